package com.torvera.exceptions;

/**
 * Error raised by the API client, the parser and the local database.
 * Codes: 0 database, 1 HTTP or server, 2 parse, 3 no connection (the request may be queued).
 */
public class ErrorException extends RuntimeException {

    private final int errorCode;

    public ErrorException(String message, int code) {
        super(message);
        this.errorCode = code;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }
}

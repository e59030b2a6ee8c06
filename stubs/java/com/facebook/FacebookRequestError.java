// Stand-in for the Facebook Android SDK 3.x FacebookRequestError: the error a stand-in Response carries.
package com.facebook;

public class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

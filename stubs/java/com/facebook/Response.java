// Stand-in for the Facebook Android SDK 3.x Response: carries the error a stand-in Request ended with.
package com.facebook;

public class Response {

    private final FacebookException error;

    Response(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}

// Stand-in for the Facebook Android SDK 3.x Response: carries the error a stand-in Request ended with.
package com.facebook;

public class Response {

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}

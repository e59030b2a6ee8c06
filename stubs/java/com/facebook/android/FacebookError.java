// Stand-in for the Facebook Android SDK's com.facebook.android.FacebookError (unchecked).
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}

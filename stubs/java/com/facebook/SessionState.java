// Stand-in for the Facebook Android SDK 3.x SessionState (states a stand-in Session can be in).
package com.facebook;

public enum SessionState {
    CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() {
        return this == OPENING || this == OPENED;
    }
}

// Stand-in for the Facebook Android SDK 3.x Session: a sign-in service that can't be had here, so no session ever opens.
package com.facebook;

import android.app.Activity;
import android.content.Context;

/**
 * Unlike the Facebook SDK, where openActiveSession can open a session, this stub marks it
 * CLOSED_LOGIN_FAILED and calls back at once, and getAccessToken always gives null.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        return failToOpen(activity, callback);
    }

    public static Session openActiveSession(Context context, android.support.v4.app.Fragment fragment,
            boolean allowLoginUI, StatusCallback callback) {
        return failToOpen(context, callback);
    }

    /** Every login attempt ends in CLOSED_LOGIN_FAILED, reported to the callback. */
    private static Session failToOpen(Context context, StatusCallback callback) {
        Session session = activeSession != null ? activeSession : new Session(context);
        session.state = SessionState.CLOSED_LOGIN_FAILED;
        setActiveSession(session);
        if (callback != null) {
            callback.call(session, session.state, new FacebookException("Facebook sign-in is not available"));
        }
        return session;
    }

    public String getAccessToken() {
        return null;
    }

    public SessionState getState() {
        return state;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }
}

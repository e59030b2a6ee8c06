// Stand-in for the Facebook Android SDK 3.x Request: without an open session every request completes with an error.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Facebook SDK, which sends the request over the network and calls back later, this
 * stub ignores the graph path and method and calls back at once, on the calling thread, with an
 * error.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final Callback callback;
    private final GraphUserListCallback userListCallback;
    private Bundle parameters;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this(session, parameters, callback, null);
    }

    private Request(Session session, Bundle parameters, Callback callback, GraphUserListCallback userListCallback) {
        this.session = session;
        this.parameters = parameters;
        this.callback = callback;
        this.userListCallback = userListCallback;
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Response response = new Response(new FacebookRequestError(session == null || !session.getState().isOpened()
                ? "Session is not open" : "Facebook is not available"));
        if (callback != null) {
            callback.onCompleted(response);
        }
        if (userListCallback != null) {
            userListCallback.onCompleted(new ArrayList<GraphUser>(), response);
        }
    }

    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }
}

// Stand-in for the Parse 1.x PushService (a push service that can't be had here): keeps the default callback
// activity and the channels it is subscribed to; no push ever arrives.
package com.parse;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PushService {

    private static Class<?> defaultPushCallback;
    private static final Map<String, Class<?>> channels = new HashMap<String, Class<?>>();

    public static synchronized void setDefaultPushCallback(Context context, Class<?> activityClass, int icon) {
        defaultPushCallback = activityClass;
    }

    public static synchronized void subscribe(Context context, String channel, Class<?> activityClass) {
        channels.put(channel, activityClass);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        channels.remove(channel);
    }
}

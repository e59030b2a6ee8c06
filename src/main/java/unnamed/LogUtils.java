/*
 * Static logging helpers: errors go to Android's error log, and debug messages are dropped.
 */
package unnamed;

import android.util.Log;

public class LogUtils {
    public static void logError(String tag, String s) {
        Log.e(tag, "" + s);
    }

    public static void logDebug(String tag, String s) {
    }
}

// Stand-in for an analytics manager (Google Analytics' EasyTracker, named as this project names it): hands out
// one tracker and notes the activities' starts and stops in the debug log.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AnalyticsManager {

    private static final AnalyticsManager instance = new AnalyticsManager();
    private static final AnalyticsTracker tracker = new AnalyticsTracker();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public static AnalyticsTracker getTracker() {
        return tracker;
    }

    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
        Log.d("AnalyticsManager", "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("AnalyticsManager", "stop " + activity.getClass().getSimpleName());
    }
}

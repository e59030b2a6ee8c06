// Stand-in for an analytics tracker (Google Analytics' Tracker, named as this project names it): events go to the
// debug log only.
package unnamed;

import android.util.Log;

public class AnalyticsTracker {

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d("AnalyticsTracker", category + " / " + action + " / " + label + " / " + value);
    }
}

// Stand-in for Google Play services' GooglePlayServicesUtil, named as this project names it: the stand-in maps
// are always there, so the services answer that they are available.
package unnamed;

import android.app.Activity;
import android.app.Dialog;

public class PlayServicesUtil {

    /** 0: available. */
    public static int getAvailabilityCode(Activity activity) {
        return 0;
    }

    /** Nothing can be installed or updated here, so there is no dialog to offer. */
    public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        return null;
    }
}

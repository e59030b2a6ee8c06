package unnamed;

import android.location.Location;
import android.location.LocationManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class LocationUtils implements StoragePaths {

    /**
     * Identifies wich provider has got the best location
     *
     * @param mLocationManager LocationManager
     * @return the best location or <code>null</code> if no location can be retrieved
     */
    public static Location getBestLocation(LocationManager mLocationManager) {
        // A provider is read only when it exists and is enabled. Either fix may still be null.
        Location mGpsLocation = null, mNetworkLocation = null;

        if (isProviderAvailable(mLocationManager, LocationManager.NETWORK_PROVIDER)) {
            mNetworkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (isProviderAvailable(mLocationManager, LocationManager.GPS_PROVIDER)) {
            mGpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // Check the last known location, do some checks.

        if (mGpsLocation == null) {
            // if only netLoc is available
            return mNetworkLocation;
        }

        if (mNetworkLocation == null) {
            // if only gpsLoc is available
            return mGpsLocation;
        }

        // The times are in milliseconds. A fix more than two minutes newer wins outright.
        final long dTime = mGpsLocation.getTime() - mNetworkLocation.getTime();

        if (dTime > 1000 * 60 * 2) {
            // gpsLoc > netLoc
            return mGpsLocation;
        }

        if (dTime < -1000 * 60 * 2) {
            // gpsLoc < netLoc
            return mNetworkLocation;
        }

        // Within two minutes the smaller accuracy radius wins, and a tie goes to GPS.
        return mNetworkLocation.getAccuracy() < mGpsLocation.getAccuracy() ? mNetworkLocation : mGpsLocation;
    }

    /**
     * Check if the new location is better of the current one
     *
     * @param location        new location
     * @param currentLocation current location
     * @return weather the new location is better or not
     */
    public static boolean isBetterLocation(Location location, Location currentLocation) {
        // location itself must not be null.
        if (currentLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentLocation.getTime();

        // 120000 ms is two minutes.
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;

        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder) return false;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
        // The cast truncates toward zero, so differences under 1 m count as equal. Example: 0.7 -
        // 0.2 gives 0.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = stringEquals(location.getProvider(),
                currentLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }


    /**
     * Null-safe equality, where two null providers count as equal.
     */
    private static boolean stringEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Convert distance in readable string
     *
     * @param meters distance in meters
     * @return distance as a readable string
     */
    public static String formatDistance(float meters) {
        // '#.##' rounds to two decimals with half-even rounding. The '.' separator keeps the text
        // parsable by Float.valueOf in any locale. Example: 1234 m gives "1.23 km", and 0 m gives
        // "0.0 km".
        float km = meters / 1000;

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');

        DecimalFormat df = new DecimalFormat("#.##", dfs);
        String kmString = df.format(km);

        try {
            km = Float.valueOf(kmString);
        } catch (NumberFormatException e) {
            LogUtils.logDebug("", "Error: " + km + " " + kmString + " " + e.getMessage());
        }
        return String.valueOf(km) + " km";
    }

    /**
     * Check if provider with [providerName] is available
     *
     * @param locationManager LocationManager
     * @param providerName    String
     * @return boolean
     */
    public static boolean isProviderAvailable(LocationManager locationManager, String providerName) {
        // getProvider returns null for a provider the device does not have.
        return locationManager.getProvider(providerName) != null && locationManager.isProviderEnabled(providerName);
    }

}

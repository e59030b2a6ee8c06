/*
 * Fills a city place with its child points of interest for a given trip. load() starts from the
 * city passed in the bundle and sets the children on that same object. A normal load reads the
 * trip database and falls back to the network only when no children are found. A refresh goes to
 * the network directly. The children are then sorted by status, and PlaceSaveTask writes them back
 * under the trip id.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Place;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TripCityLoader extends ResultLoader {
    private Context context;
    private Place city;
    private int tripId;
    /**
     * When true, load() skips the local database and pages through the API.
     */
    private boolean refreshing = false;

    @Override
    public Object loadInBackground() {
        return load();
    }

    public TripCityLoader(Context context, Bundle args) {
        super(context);
        this.context = context;
        if (args != null) {
            if (args.containsKey("isRefreshing"))
                refreshing = args.getBoolean("isRefreshing");
            if (args.containsKey("city"))
                city = args.getParcelable("city");
            if (args.containsKey("trip_id"))
                tripId = args.getInt("trip_id");
        }
    }

    public Place load() {
        // result is the very city object from the bundle, so setChildPlaces mutates it; a "city"
        // entry is required, because fetchTripPlaces dereferences it.
        result = city;
        if (refreshing) {
            fetchCityPlaces();
        } else {
            fetchTripPlaces();
            // An empty database result (size 0) triggers a network fetch; offline, that fetch
            // leaves the children from the database unchanged.
            if (result == null || ((Place) result).getChildPlaces().size() <= 0) {
                fetchCityPlaces();
            }
        }
        sortPlaces();
        return (Place) result;
    }

    public void fetchTripPlaces() {
        // Reads the trip's points of interest under this city for the current user id.
        TripDB tripDb = new TripDB(DbAdapter.getInstance(context));
        ((Place) result).setChildPlaces(tripDb.getTripPoiPlaces(city.getPlaceId(), tripId, AppUtils.getUserId(context)));
    }

    public void fetchCityPlaces() {
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient ws = ApiClient.getInstance();
            SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> args = new HashMap<String, String>();
            HashMap<String, String> requestData = new HashMap<String, String>();

            // success keeps the paging loop running; start is the offset for the next request,
            // beginning at 0.
            boolean success = true;
            int start = 0;
            String response;
            int[] range;
            ArrayList<Place> places = new ArrayList<Place>();
            // Requests pages of 100 POIs until the response has no valid range. The next offset is
            // range[0] + range[1]; for example, a range of [0, 100] gives start 100, and then
            // [100, 100] gives start 200.
            while (success) {
                try {
                    // Both maps are cleared each iteration and rebuilt, so only the current offset
                    // is sent.
                    requestData.clear();
                    args.clear();

                    //query
                    requestData.put("trip_id", tripId + "");

                    //params
                    args.put("start", start + "");
                    args.put("num", "100");
                    args.put("parent_id", this.city.getPlaceId() + "");
                    args.put("placelevel", "poi");

                    //authtoken
                    args.put("authtoken", prefs.getString("authtoken", ""));
                    args.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                    //send request
                    String endpoint = String.format("trips/%d/places.json", tripId);
                    response = ws.executeSigned(context, endpoint, args, requestData, 0, false);
                    LogUtils.logDebug("", response);

                    //parse response
                    places.addAll(ApiResponseParser.parsePlaceList(response));
                    // The pagination range decides whether another page is requested; without a
                    // valid range the loop ends after appending this page.
                    if (AppUtils.isRangeValid(response)) {
                        range = ApiResponseParser.parsePagination(response);
                        start = range[0] + range[1];
                    } else {
                        success = false;
                    }
                } catch (ErrorException e) {
                    // Records the error and leaves the loop; places gathered from earlier pages
                    // are still set on the city.
                    setException(e);
                    break;
                }
            }
            ((Place) result).setChildPlaces(places);
        }
    }

    private void sortPlaces() {
        // Reorders the city's children in place by status, whichever source filled them.
        if (result != null) {
            EntitySorter.sortPlacesByStatus(((Place) result).getChildPlaces());
        }
    }

    /**
     * Captures the trip id at construction and inserts the place's sub-places under that trip;
     * insert errors are ignored.
     */
    public static class PlaceSaveTask extends AsyncTask<Place, Void, Void> {
        WeakReference<Context> contextRef;
        DbAdapter db;
        int tripId;

        public PlaceSaveTask(Context context, int tripId) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.tripId = tripId;
        }

        @Override
        protected Void doInBackground(Place... places) {
            db = DbAdapter.getInstance(contextRef.get());
            Place place = places[0];
            PlaceDB placeDb = new PlaceDB(db);
            try {
                placeDb.insertSubPlaces(place, tripId);
            } catch (ErrorException e) {
                //ignore
            }
            return null;
        }
    }
}

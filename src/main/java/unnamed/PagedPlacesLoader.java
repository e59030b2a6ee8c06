/*
 * Loads one page of up to 30 places for a search. It asks the places.json endpoint when the
 * network is up and the local place database otherwise. The constructor reads paging and filter
 * values from the Bundle, and loadInBackground picks the source. Both source methods append into
 * the result list that is created fresh at the start of each load. PagedPlacesCacheTask is the
 * separate write path that stores a list into the same database on a background thread.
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

public class PagedPlacesLoader extends ResultLoader<ArrayList<Place>> {
    /**
     * Both filters stay null when the Bundle lacks their key, and fetchPlaces then leaves them out
     * of the request instead of sending them.
     */
    private String searchText = null;
    private String placeLevel = null;
    private String order;
    private int start;
    private Context context;

    public PagedPlacesLoader(Context context, Bundle args) {
        super(context);
        this.context = context;

        if (args != null) {
            if (args.containsKey("start")) {
                start = args.getInt("start");
            }

            if (args.containsKey("order")) {
                order = args.getString("order");
            }

            if (args.containsKey("s")) {
                searchText = args.getString("s");
            }

            if (args.containsKey("placelevel")) {
                placeLevel = args.getString("placelevel");
            }
        }
    }

    @Override
    public ArrayList<Place> loadInBackground() {
        // A new list per load means the two source methods only ever add to it, so nothing from an
        // earlier page carries over.
        result = new ArrayList<Place>();
        if (AppUtils.isNetworkAvailable(context)) {
            fetchPlaces();
        } else {
            loadPlacesFromCache();
        }
        return result;
    }

    public void loadPlacesFromCache() {
        DbAdapter database = DbAdapter.getInstance(context);
        PlaceDB db = new PlaceDB(database);
        // The count 30 passed here is the same value the network path sends as "num", together
        // with the same start offset.
        result.addAll(db.searchPlaces(searchText, placeLevel, start, 30, AppUtils.getUserId(context)));
        // The trailing Place(-1) is appended only when the cache returned at least one place, so
        // an empty page stays empty.
        if (result.size() > 0) {
            result.add(new Place(-1));
        }
    }

    public void fetchPlaces() {
        // This repeats the check in loadInBackground, so calling fetchPlaces directly while
        // offline leaves result unchanged.
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient api = ApiClient.getInstance();
            SharedPreferences settings = context.getSharedPreferences(
                    "Settings", Context.MODE_PRIVATE);
            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String, String> files = new HashMap<String, String>();
            try {
                params.put("num", "30");
                params.put("start", "" + start);
                params.put("order", order);
                if (placeLevel != null) {
                    params.put("placelevel", placeLevel);
                }
                if (searchText != null) {
                    params.put("s", searchText);
                }
                // A missing token is sent as an empty string rather than left out.
                params.put("authtoken", settings.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                String response = api.executeSigned(context, "places.json", params, files,
                        0, false);
                result.addAll(ApiResponseParser.parsePlaceList(response));
                // Unlike the cache path, whether Place(-1) is appended depends on
                // AppUtils.isRangeValid for the raw response, not on how many places were parsed.
                if (AppUtils.isRangeValid(response)) {
                    result.add(new Place(-1));
                }

                LogUtils.logDebug("", response);

            } catch (ErrorException e) {
                // The failure is stored through setException instead of thrown. result keeps
                // whatever was added before it, which is nothing if executeSigned or the parser
                // threw.
                setException(e);
            }
        }
    }

    public static class PagedPlacesCacheTask extends AsyncTask<ArrayList<Place>, Void, Void> {

        WeakReference<Context> contextRef;
        DbAdapter database;

        public PagedPlacesCacheTask(Context context) {
            // Only the application context is held, and only weakly, so the task does not keep an
            // Activity alive. If that context is collected, get() returns null when the task runs.
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(ArrayList<Place>... params) {
            ArrayList<Place> places = new ArrayList<Place>();
            database = DbAdapter.getInstance(contextRef.get());
            // Only the first list passed to execute is stored. It is copied into a new list before
            // the insert.
            places.addAll(params[0]);
            PlaceDB db = new PlaceDB(database);
            db.insertPlaces(places);
            return null;
        }
    }
}

/*
 * Fetches up to 30 "getaway" places for a user from the API, sorts them by rating and returns the
 * list. When offline, or when the request fails, the list comes back empty and the error is
 * recorded through setException. GetawaysSaveTask separately inserts such a list into the local
 * place cache.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Place;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GetawaysLoader extends ResultLoader {
    private Context context;
    private User user;

    @Override
    public Object loadInBackground() {
        return load();
    }

    public GetawaysLoader(Context context, Bundle args) {
        super(context);
        this.context = context;
        // When online, fetchGetaways calls user.getAuthToken(), so the bundle needs a "user" entry
        // for a request to be made.
        if (args != null) {
            if (args.containsKey("user"))
                user = args.getParcelable("user");
        }
    }

    public ArrayList<Place> load() {
        // A new empty list is created on every load, so results from an earlier load never carry
        // over.
        result = new ArrayList<Place>();
        fetchGetaways();
        sortGetaways();
        return (ArrayList<Place>) result;
    }

    public void fetchGetaways() {
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient ws = ApiClient.getInstance();
            context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> args = new HashMap<String, String>();
            HashMap<String, String> requestData = new HashMap<String, String>();
            try {
                //min and limit
                args.put("num", "30");

                //authtoken
                args.put("authtoken", user.getAuthToken());
                // The auth token comes from the passed User object rather than from the "Settings"
                // preferences; the locale falls back to "en".
                args.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                //send request
                String endpoint = "places/getaways.json";
                // The place id list is parsed and appended before logging; a parse or request
                // failure jumps to the catch and leaves the list empty.
                String response = ws.executeSigned(context, endpoint, args, requestData, 0, false);
                ((ArrayList<Place>) result).addAll(ApiResponseParser.parsePlaceList(response));
                LogUtils.logDebug("", response);
            } catch (ErrorException e) {
                // Records the error; load() still sorts and returns the list, which may be empty.
                setException(e);
            }
        }
    }

    private void sortGetaways() {
        // Sorting is skipped for an empty list; a non-empty list is reordered in place by rating.
        if (result != null && ((ArrayList<Place>) result).size() != 0) {
            EntitySorter.sortPlacesByRating((ArrayList<Place>) result);
        }
    }

    public static class GetawaysSaveTask extends AsyncTask<ArrayList<Place>, Void, Void> {
        WeakReference<Context> contextRef;
        DbAdapter db;

        /**
         * Keeps only a weak reference to the application context, so a queued save does not hold
         * an activity.
         */
        public GetawaysSaveTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(ArrayList<Place>... args) {
            db = DbAdapter.getInstance(contextRef.get());
            ArrayList<Place> places = new ArrayList<Place>();
            // Copies the passed list before inserting, so the insert works on a separate list.
            places.addAll(args[0]);
            PlaceDB placeCache = new PlaceDB(db);
            placeCache.insertPlaces(places);
            return null;
        }
    }
}

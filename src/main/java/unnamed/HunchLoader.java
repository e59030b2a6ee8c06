/*
 * Fetches up to 30 suggested ("hunch") places from the API and returns them as a list, optionally
 * telling the server which entries to exclude. No cache is read, so when offline the result is an
 * empty list. Request errors are recorded with setException. HunchSaveTask separately inserts such
 * a list into the local place cache.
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

public class HunchLoader extends ResultLoader {
    private Context context;
    /**
     * Passed to the server exactly as supplied in the bundle, without any parsing.
     */
    private String exclude = null;

    @Override
    public Object loadInBackground() {
        return load();
    }

    public HunchLoader(Context context, Bundle args) {
        super(context);
        this.context = context;
        if (args != null) {
            if (args.containsKey("exclude"))
                exclude = args.getString("exclude");
        }
    }

    public ArrayList<Place> load() {
        result = new ArrayList<Place>();
        // The network check here and again inside fetchHunch means offline loads return an empty
        // list without touching the cache.
        if (AppUtils.isNetworkAvailable(context))
            fetchHunch();
        return (ArrayList<Place>) result;
    }

    public void fetchHunch() {
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient ws = ApiClient.getInstance();
            SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> args = new HashMap<String, String>();
            HashMap<String, String> requestData = new HashMap<String, String>();
            try {
                //min and limit
                args.put("num", "30");
                // The parameter is left out only when exclude is null; an empty string is still
                // sent.
                if (exclude != null)
                    args.put("exclude", exclude);

                //authtoken
                args.put("authtoken", prefs.getString("authtoken", ""));
                // The token comes from the "Settings" preferences (empty if missing) and the
                // locale falls back to "en".
                args.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                //send request
                String endpoint = "places/hunch.json";
                // Parsed places are appended to the list that load() created; on failure the list
                // stays empty.
                String response = ws.executeSigned(context, endpoint, args, requestData, 0, false);
                ((ArrayList<Place>) result).addAll(ApiResponseParser.parsePlaceList(response));
                LogUtils.logDebug("", response);
            } catch (ErrorException e) {
                // Records the error; load() still returns the possibly empty list.
                setException(e);
            }
        }
    }

    /**
     * Keeps a weak reference to the application context and inserts a copy of the given list into
     * the place cache.
     */
    public static class HunchSaveTask extends AsyncTask<ArrayList<Place>, Void, Void> {
        WeakReference<Context> contextRef;
        DbAdapter db;

        public HunchSaveTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(ArrayList<Place>... args) {
            db = DbAdapter.getInstance(contextRef.get());
            ArrayList<Place> places = new ArrayList<Place>();
            places.addAll(args[0]);
            PlaceDB placeCache = new PlaceDB(db);
            placeCache.insertPlaces(places);
            return null;
        }
    }
}

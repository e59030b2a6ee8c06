/*
 * Loads the travelers of a trip. It reads the local traveler database first and fetches the trip's
 * travelers.json list when refreshing or when the cache is empty. Reading the cache first gives
 * fetchTravelers the cached photo URLs, which it copies into fetched travelers that come back
 * without one. The fetch replaces the cached entries in result rather than adding to them. The
 * list is then sorted with the trip owner's id. TravelersCacheTask writes a list back to the
 * database on a background thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TravelersLoader extends ResultLoader<ArrayList<Traveler>> {
    private boolean isRefreshing = false;
	private Context context;
	/**
	 * trip must come from the Bundle: the cache query, the request path and the sort all read it.
	 */
	private Trip trip;

	public TravelersLoader(Context context, Bundle args) {
		super(context);
        this.context = context;

		if (args != null) {
            if (args.containsKey("isRefreshing")) {
                isRefreshing = args.getBoolean("isRefreshing");
            } else {
                isRefreshing = false;
            }

			if (args.containsKey("trip")) {
				trip = args.getParcelable("trip");
			}
		}
	}

    @Override
	public ArrayList<Traveler> loadInBackground() {
		result = new ArrayList<Traveler>();

        if (isRefreshing) {
            // The cache is read even when refreshing. If the device is offline, fetchTravelers
            // does nothing and this cached list is what is returned.
            loadTravelersFromCache();
            fetchTravelers();
        } else {
            loadTravelersFromCache();
            if (result == null || result.size() <= 0) {
                fetchTravelers();
            }
        }

        sortTravelers();

        return result;
	}

	public void loadTravelersFromCache() {
		DbAdapter database = DbAdapter.getInstance(context);
		TravelerDb db = new TravelerDb(database);

		result.addAll(db.getByTrip(trip.getId()));
	}

	public void fetchTravelers() {
		if (AppUtils.isNetworkAvailable(context)) {
            // The cached entries are copied before result is cleared so their photo URLs can still
            // be read after the fetch.
            ArrayList<Traveler> cachedTravelers = new ArrayList<Traveler>();
            if (result != null) {
                cachedTravelers.addAll(result);
            }
            // After this clear, a failed request leaves result empty with the exception set. The
            // cached travelers are not put back.
            result.clear();
			ApiClient api = ApiClient.getInstance();
            SharedPreferences settings = context.getSharedPreferences(
                    "Settings", Context.MODE_PRIVATE);
			HashMap<String, String> params = new HashMap<String, String>();
			HashMap<String, String> files = new HashMap<String, String>();
			try {
				// The trip id goes both into the files map and into the path. For example, trip id
				// 7 requests trips/7/travelers.json.
				files.put("trip_id", String.valueOf(trip.getId()));
                // One request for up to 1000 travelers starting at 0, with no further pages.
                params.put("start", "0");
                params.put("num", "1000");
				params.put("authtoken", settings.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(context, "language", "en"));
				String response = api.executeSigned(context, String.format("trips/%d/travelers.json", trip.getId()), params, files,
						0, false);
                LogUtils.logDebug("", response);
                result.addAll(ApiResponseParser.parseTravelers(response));

                // keep the cached photo url when the fetched traveler has none
                for (Traveler traveler : result) {
                    // contains and indexOf match through Traveler.equals. A null URL and an empty
                    // one are both replaced.
                    if (cachedTravelers.contains(traveler) && (traveler.getPhotoUrl() == null || traveler.getPhotoUrl().equals(""))) {
                        traveler.setPhotoUrl(cachedTravelers.get(cachedTravelers.indexOf(traveler)).getPhotoUrl());
                    }
                }
			} catch (ErrorException e) {
				setException(e);
			}
		}
	}

	private void sortTravelers() {
        if (result == null || result.size() == 0) {
            return;
        }

		// trip.getUser() must be non-null, because its id is passed to the sorter.
		EntitySorter.sortTravelers(result, trip.getUser().getId());
	}

    public static class TravelersCacheTask extends AsyncTask<ArrayList<Traveler>, Void, Void> {

        WeakReference<Context> contextRef;
        DbAdapter database;

        public TravelersCacheTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(ArrayList<Traveler>... params) {
            ArrayList<Traveler> travelers = new ArrayList<Traveler>();
            database = DbAdapter.getInstance(contextRef.get());
            travelers.addAll(params[0]);
            TravelerDb db = new TravelerDb(database);
            db.insertAll(travelers);
            return null;
        }
    }
}

/*
 * Loads one page of tips for a place. It reads the local tip database unless a refresh is
 * requested, and fetches from tips.json when refreshing or when the cache gave nothing. The
 * preferred tip languages are read once in the constructor as a set. That set is used as-is for
 * the cache query and joined into a comma-separated string for the request. requestTips is static
 * and takes every input as an argument, so it uses none of the loader's fields. TipsCacheTask
 * stores a list of tips on a background thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Place;
import com.torvera.entities.Tip;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TipsLoader extends ResultLoader<ArrayList<Tip>> {
    private boolean isRefreshing = false;
	private Context context;
	private int start = 0;
	private int pageSize = 30;
	private Place place;
    /**
     * languageSet is null when no preference is stored. languages then stays null and the request
     * leaves out "locales".
     */
    private Set<String> languageSet;
    private String languages = null;

	public TipsLoader(Context context, Bundle args) {
		super(context);
        this.context = context;

        languageSet = AppUtils.getStringSetPreference(context, "languages_tips", (HashSet<String>) null);
        languages = joinLanguages(languageSet);

		if (args != null) {
			if (args.containsKey("place")) {
				// place has no default, and both the cache query and requestTips call
				// place.getPlaceId(), so the Bundle must carry it.
				place = args.getParcelable("place");
			}
            if (args.containsKey("isRefreshing")) {
                isRefreshing = args.getBoolean("isRefreshing");
            } else {
                isRefreshing = false;
            }

            if (args.containsKey("start")) {
                start = args.getInt("start");
            }

            if (args.containsKey("num")) {
                pageSize = args.getInt("num");
            }
		}
	}

    @Override
	public ArrayList<Tip> loadInBackground() {
		result = new ArrayList<Tip>();

        // A refresh goes only to the network, so an offline refresh returns an empty list.
        // Otherwise the cache is read first and the network is tried only if the cache gave
        // nothing.
        if (isRefreshing) {
            fetchTips();
        } else {
            loadTipsFromCache();
            if (result == null || result.size() <= 0) {
                fetchTips();
            }
        }

        sortTips();

        return result;
	}

	public void loadTipsFromCache() {
		DbAdapter database = DbAdapter.getInstance(context);
		TipDb db = new TipDb(database);

		// The cache query gets the same start and pageSize that the request would send as start
		// and num.
		result.addAll(db.getByPlace(place.getPlaceId(), start, pageSize, languageSet));
        if (result.size() > 0) {
            // Tip(-1) follows any non-empty cache page, without checking whether more tips exist.
            result.add(new Tip(-1));
        }
	}

	public void fetchTips() {
		if (AppUtils.isNetworkAvailable(context)) {
            try {
                // requestTips declares ErrorException for a failed request. It is caught here and
                // recorded with setException, leaving result as it was.
                String response = requestTips(context, place, start, pageSize, languages);
                result.addAll(ApiResponseParser.parseTips(response));
                if (AppUtils.isRangeValid(response)) {
                    result.add(new Tip(-1));
                }
            } catch (ErrorException e) {
                setException(e);
            }
		}
	}

    /**
     * Example: a set holding "en" and "de" builds "en,de," and is cut at the last comma to
     * "en,de", in the set's iteration order. An empty set returns "" rather than null, so
     * "locales" is then sent empty. A null set returns null.
     */
    public static String joinLanguages(Set<String> languages) {
        String result = null;
        if (languages != null) {
            result = "";
            for (String language : languages) {
                result += language + ",";
            }
            if (!result.equals("")) {
                result = result.substring(0, result.lastIndexOf(","));
            }
            result.trim();
        }
        return result;
    }

    /**
     * Returns null when offline, and passes any ErrorException from executeSigned to the caller.
     */
    public static String requestTips(Context context, Place place, int start, int num, String languages) throws ErrorException {
        String response = null;
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient api = ApiClient.getInstance();
            SharedPreferences settings = context.getSharedPreferences(
                    "Settings", Context.MODE_PRIVATE);
                HashMap<String, String> params = new HashMap<String, String>();
                HashMap<String, String> files = new HashMap<String, String>();

                    // place must be non-null, since its id is read before the request.
                    params.put("place_id", String.valueOf(place.getPlaceId()));
                    params.put("start", "" + start);
                    params.put("num", "" + num);
                    if (languages != null) {
                        params.put("locales", languages);
                    }
                    params.put("authtoken", settings.getString("authtoken", ""));
                    params.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                    response = api.executeSigned(context, "tips.json", params, files,
                            0, false);


                    LogUtils.logDebug("", response);
        }
        return response;
    }

	private void sortTips() {
        if (result == null || result.size() == 0) {
            return;
        }

		// The whole list is sorted, including any trailing Tip(-1).
		EntitySorter.sortTips(result);
	}

    public static class TipsCacheTask extends AsyncTask<ArrayList<Tip>, Void, Void> {

        WeakReference<Context> contextRef;
        DbAdapter database;

        public TipsCacheTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(ArrayList<Tip>... params) {
            ArrayList<Tip> tips = new ArrayList<Tip>();
            database = DbAdapter.getInstance(contextRef.get());
            // Only the first list passed to execute is copied and stored.
            tips.addAll(params[0]);
            TipDb ldb = new TipDb(database);
            try {
                ldb.insertAll(tips);
            } catch (ErrorException ex) {

            }
            return null;
        }
    }
}

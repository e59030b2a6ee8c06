/*
 * Loads one place with its offers, preferring the local cache. A cached place is used as is, and
 * the network detail is fetched only when the cache has none. The offers are refetched when
 * isFresh() judges the cached ones stale. isFresh() also fills the place's offers from the
 * database as a side effect when they are recent. PlaceDetailSaveTask stores the fetched offers
 * and stamps the time of the offer update.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Place;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

public class PlaceDetailLoader extends ResultLoader {
    private Context context;
    private Place place = null;
    /**
     * Defaults to 0 when "user_id" is missing; it is passed to the cache lookup.
     */
    private int userId;

    @Override
    public Object loadInBackground() {
        return load();
    }

    public PlaceDetailLoader(Context context, Bundle args) {
        super(context);
        this.context = context;
        if (args != null) {
            if (args.containsKey("place"))
                place = args.getParcelable("place");
            if (args.containsKey("user_id"))
                userId = args.getInt("user_id");
        }
    }

    public Place load() {
        // result is set by the cache lookup (possibly null) before deciding whether the network is
        // needed; a "place" entry is required, because place.getPlaceId() is used without a null
        // check.
        fetchFromCache();
        if (result == null)
            fetchDetail();
        // The null check must come first, because isFresh() dereferences result; a stale place is
        // marked verified and its offers are replaced from the API.
        if (result != null && !isFresh()) {
            ((Place) result).setVerified(true);
            fetchOffers();
        }
        return (Place) result;
    }

    public void fetchFromCache() {
        PlaceDB cache = new PlaceDB(DbAdapter.getInstance(context));
        result = cache.getPlace(place.getPlaceId(), userId);
    }

    /**
     * A place with offer count 0 is fresh, since there is nothing to fetch. A timestamp older than
     * 86400 seconds is stale. Otherwise the cached offers are loaded onto the place, and it is
     * fresh only if at least one exists. For example, a count of 3, a timestamp 10 hours old and
     * no cached offers gives false, so offers are fetched.
     */
    public boolean isFresh() {
        boolean isFresh;
        if (((Place) result).getOfferCount() == 0) {
            isFresh = true;
        } else if (new Date().getTime() / 1000 - ((Place) result).getTimestamp() > 24 * 60 * 60) {
            isFresh = false;
        } else {
            OfferDao offerHandler = new OfferDao(DbAdapter.getInstance(context));
            ((Place) result).setOffers(offerHandler.findByPlace(place.getPlaceId()));
            isFresh = ((Place) result).getOffers().size() != 0;
        }
        return isFresh;
    }

    public void fetchOffers() {
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient ws = ApiClient.getInstance();
            SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> args = new HashMap<String, String>();
            HashMap<String, String> requestData = new HashMap<String, String>();
            try {
                //query
                args.put("place_id", place.getPlaceId() + "");

                //authtoken
                args.put("authtoken", prefs.getString("authtoken", ""));
                // The place id is sent among the query args here, whereas fetchDetail puts it in
                // requestData.
                args.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                //send request
                String endpoint = "offers.json";
                // Parsed offers replace the place's offer list; on an error the list loaded
                // earlier (if any) stays.
                String response = ws.executeSigned(context, endpoint, args, requestData, 0, false);
                LogUtils.logDebug("", response);

                //parse response
                ((Place) result).setOffers(ApiResponseParser.parseOffers(response, place.getPlaceId()));
            } catch (ErrorException e) {
                setException(e);
            }
        }
    }

    /**
     * Reached only on a cache miss; the id appears both in the endpoint path and in requestData.
     */
    public void fetchDetail() {
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient ws = ApiClient.getInstance();
            SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> args = new HashMap<String, String>();
            HashMap<String, String> requestData = new HashMap<String, String>();
            try {
                //query
                requestData.put("place_id", place.getPlaceId() + "");

                //authtoken
                args.put("authtoken", prefs.getString("authtoken", ""));
                args.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                //send request
                String endpoint = String.format("places/%d.json", place.getPlaceId());
                String response = ws.executeSigned(context, endpoint, args, requestData, 0, false);
                LogUtils.logDebug("", response);
                // Replaces result with the parsed place; if the request fails, result stays null
                // and load() skips the offer step and returns null.
                result = ApiResponseParser.parsePlace(response);
            } catch (ErrorException e) {
                setException(e);
            }
        }
    }

    public static class PlaceDetailSaveTask extends AsyncTask<Place, Void, Void> {
        WeakReference<Context> contextRef;
        DbAdapter db;

        public PlaceDetailSaveTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(Place... places) {
            db = DbAdapter.getInstance(contextRef.get());
            Place place = places[0];
            OfferDao offerHandler = new OfferDao(db);
            PlaceDB placeCache = new PlaceDB(db);
            // Stores the current time in seconds as the place's last offer update, then deletes
            // and reinserts its offers so that the cache holds only the latest set; any
            // ErrorException is ignored, and steps after a failing one do not run.
            try {
                //max age (1 day)
                placeCache.setLastOfferUpdate(place.getPlaceId(), new Date().getTime() / 1000);
                //replace cached offers
                offerHandler.deleteByPlace(place.getPlaceId());
                offerHandler.insertAll(place.getOffers());
            } catch (ErrorException e) {
                //ignore
            }
            return null;
        }
    }
}

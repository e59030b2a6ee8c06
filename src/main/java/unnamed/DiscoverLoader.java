/*
 * Loads the places and wishlists shown on a discover screen, choosing between the network API and
 * the local database cache. load() sends the first unfiltered page through refreshDiscover(),
 * which applies a six-hour cache age rule. Other pages and searches go to fetchDiscover() when
 * online and to fetchPage() when offline. Both fetch methods append to the DiscoverResult held in
 * the inherited result field, so load() must create that object first. A Place with id -1 appended
 * to the list marks a load-more entry, and DiscoverSaveTask writes a finished result into the
 * database on a background thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Place;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DiscoverLoader extends ResultLoader {
    private Context context;

    private PlaceDB placeCache;
    private WishlistDb wishlistCache;

    /**
     * start stays 0 (the first page) unless the bundle sets it; pageSize defaults to 30 and is
     * replaced by the "num" argument.
     */
    private int start, pageSize = 30;
    private String query = null;
    private Location location = null;
    private boolean refreshing = false;

    @Override
    public Object loadInBackground() {
        return load();
    }

    public DiscoverLoader(Context context, Bundle args) {
        super(context);
        this.context = context;

        placeCache = new PlaceDB(DbAdapter.getInstance(this.context));
        wishlistCache = new WishlistDb(DbAdapter.getInstance(this.context));

        // location, query and refreshing are reset to null or false when their key is absent,
        // while start and pageSize keep their field defaults; a null bundle leaves every default
        // in place.
        if (args != null) {
            if (args.containsKey("location"))
                this.location = args.getParcelable("location");
            else
                this.location = null;
            if (args.containsKey("start"))
                this.start = args.getInt("start");
            if (args.containsKey("s"))
                this.query = args.getString("s");
            else
                this.query = null;
            if (args.containsKey("num"))
                this.pageSize = args.getInt("num");
            if (args.containsKey("isRefreshing"))
                this.refreshing = args.getBoolean("isRefreshing");
            else
                this.refreshing = false;
        }
    }

    public DiscoverResult load() {
        result = new DiscoverResult(new ArrayList<Place>(), new ArrayList<Wishlist>());

        // Only the first page with no search text uses the cache-age logic. As an example, with
        // start=30, no query and no network, fetchPage(false) adds no places (it reads the cache
        // only for a search or for start 0), so the result comes back with empty lists.
        if (start == 0 && (query == null || query.equals(""))) {
            refreshDiscover();
        } else {
            if (AppUtils.isNetworkAvailable(context))
                fetchDiscover(false, false);
            else
                fetchPage(false);
        }
        return (DiscoverResult) result;
    }

    /**
     * The age check compares seconds since the epoch with the stored "discover_last_update" value,
     * which reads as 0 if never set; a gap above 21600 seconds (6 hours) forces a refresh, so the
     * very first call always refreshes.
     */
    public void refreshDiscover() {
        // refresh every 6 hours
        boolean refresh = new Date().getTime() / 1000 - AppUtils.getLongPreference(context, "discover_last_update", 0L) > 60 * 60 * 6;
        // An explicit pull-to-refresh or an expired cache goes to the network with
        // clearCache=true, which replaces the cached discover data; offline it falls back to
        // whatever the database holds.
        if (refresh || refreshing) {
            //pullToRefresh
            if (AppUtils.isNetworkAvailable(context)) {
                fetchDiscover(true, true);
            } else {
                fetchPage(true);
            }
        } else {
            fetchPage(true);
        }
    }

    /**
     * Reads from the database only: a non-empty query searches cached places with a fixed page
     * size of 30 starting at start, and otherwise only page 0 returns discovered places. The
     * load-more marker is appended whenever at least one place was found, and wishlists are read
     * only when refreshWishlists is set.
     */
    public void fetchPage(boolean refreshWishlists) {
        //db
        if (query != null && !query.equals(""))
            ((DiscoverResult) result).places.addAll(placeCache.searchPlaces(query, null, start, 30, AppUtils.getUserId(context)));
        else if (start == 0)
            ((DiscoverResult) result).places.addAll(placeCache.getDiscoveredPlaces(AppUtils.getUserId(context)));
        //add load more button
        if (((DiscoverResult) result).places.size() > 0)
            ((DiscoverResult) result).places.add(new Place(-1));
        //wishlists
        if (refreshWishlists)
            ((DiscoverResult) result).wishlists.addAll(wishlistCache.findDiscovered(AppUtils.getUserId(context)));
    }

    /**
     * Does nothing offline, so the result keeps whatever it already holds. Places are requested
     * first, then optionally the wishlists, then the cache is updated, and the load-more marker
     * comes last so that it is never written to the database.
     */
    public void fetchDiscover(boolean clearCache, boolean refreshWishlists) {
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient ws = ApiClient.getInstance();
            SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> args = new HashMap<String, String>();
            HashMap<String, String> requestData = new HashMap<String, String>();
            try {
                //min and limit
                String enpoint = "places/discover.json";
                // Coordinates are sent only when a location was supplied and AppUtils.getUserId
                // returns -1.
                if (location != null && AppUtils.getUserId(context) == -1) {
                    args.put("lat", location.getLatitude() + "");
                    args.put("lng", location.getLongitude() + "");
                }
                args.put("num", pageSize + "");
                args.put("start", start + "");
                // search
                if (query != null && !query.equals("")) {
                    args.put("s", query);
                    // A search switches from the discover endpoint to the general places endpoint,
                    // with the query passed as "s".
                    enpoint = "places.json";
                }
                //authtoken
                args.put("authtoken", prefs.getString("authtoken", ""));
                args.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                //send request
                String response = ws.executeSigned(context, enpoint, args, requestData, 0, false);
                LogUtils.logDebug("", response);

                //parse response
                ((DiscoverResult) result).places.addAll(ApiResponseParser.parsePlaceList(response));
                // hasMore must be read here, because the response variable is overwritten by the
                // wishlist request below.
                boolean hasMore = AppUtils.isRangeValid(response);

                //store wishlists
                if (refreshWishlists) {
                    // The maps are cleared before reuse so that paging and search parameters from
                    // the place request are not sent again; the wishlist request always asks for 5
                    // items from offset 0.
                    args.clear();
                    requestData.clear();
                    args.put("num", "5");
                    args.put("start", "0");
                    args.put("authtoken", prefs.getString("authtoken", ""));
                    args.put("locale", AppUtils.getStringPreference(context, "language", "en"));
                    response = ws.executeSigned(context, "wishlists/discover.json", args, requestData
                            , 0, false);
                    LogUtils.logDebug("", response);
                    ((DiscoverResult) result).wishlists.addAll(ApiResponseParser.parseWishlists(response));
                }

                //cache places
                if (clearCache) {
                    // The timestamp is stored in seconds to match the comparison in
                    // refreshDiscover, and the clear runs before the inserts below so that the
                    // cache holds only this fetch.
                    AppUtils.setLongPreference(context, "discover_last_update", new Date().getTime() / 1000);
                    placeCache.clearDiscovered();
                    wishlistCache.clearDiscover();
                }
                // Search results are never cached; only the unfiltered discover feed is stored,
                // and wishlists are stored only when they were fetched in this call.
                if (query == null || query.equals("")) {
                    placeCache.addDiscoveredPlaces(((DiscoverResult) result).places);
                    if (refreshWishlists)
                        wishlistCache.insertDiscovered(((DiscoverResult) result).wishlists);
                }

                //add load more button
                if (hasMore)
                    ((DiscoverResult) result).places.add(new Place(-1));
            } catch (ErrorException e) {
                // Records the error for the loader's caller; any places or wishlists already
                // appended before the failure stay in the result.
                setException(e);
            }
        }
    }

    /**
     * Plain holder whose constructor stores the given list references as they are; fetch methods
     * append to these same lists.
     */
    public static class DiscoverResult {
        public DiscoverResult(ArrayList<Place> places, ArrayList<Wishlist> wishlists) {
            this.places = places;
            this.wishlists = wishlists;
        }

        public ArrayList<Place> places;
        public ArrayList<Wishlist> wishlists;
    }

    /**
     * Holds only a weak reference to the application context, so a pending task does not keep an
     * activity reachable.
     */
    public static class DiscoverSaveTask extends AsyncTask<DiscoverResult, Void, Void> {
        WeakReference<Context> contextRef;
        DbAdapter db;

        public DiscoverSaveTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(DiscoverResult... args) {
            DiscoverResult discover = args[0];

            db = DbAdapter.getInstance(contextRef.get());
            ArrayList<Place> places = new ArrayList<Place>();
            // Inserts from fresh shallow copies of the result's lists rather than the lists
            // themselves.
            places.addAll(discover.places);
            ArrayList<Wishlist> wishlists = new ArrayList<Wishlist>();
            wishlists.addAll(discover.wishlists);
            PlaceDB placeCache = new PlaceDB(db);
            placeCache.insertPlaces(places);
            WishlistDb wishlistDb = new WishlistDb(db);
            // A wishlist insert error is swallowed, and places are inserted before it, outside the
            // try, so they are stored either way.
            try {
                wishlistDb.insertAll(wishlists);
            } catch (ErrorException e) {
                //ignore
            }
            return null;
        }
    }
}

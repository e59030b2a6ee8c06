/*
 * Loads places under a parent place, either as a filtered list or, in near mode, as the places
 * near that parent. It chooses between the local place database and the places.json or near.json
 * endpoints. The constructor reads filters, paging, coordinates and flags from the Bundle.
 * loadInBackground picks a source from mode, isSearching, isRefreshing and network state, and each
 * source method appends into the shared result list. sortPlaces reorders that list by order as the
 * final step, and PlacesCacheTask writes a list back to the database on a background thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Category;
import com.torvera.entities.Place;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PlacesLoader extends ResultLoader<ArrayList<Place>> {
	/**
	 * mode is compared only with MODE_NEAR, so any value other than 1 takes the list path.
	 */
	public static int MODE_LIST = 0;
	public static int MODE_NEAR = 1;
	private boolean isRefreshing = false;
    private boolean isSearching = false;
    /**
     * Filled by the first cache load of this loader instance and not queried again afterwards.
     */
    private Place cachedPlace = null;
    /**
     * A default Category is used when the Bundle has none. fetchPlaces sends category_id only when
     * its id is not -1.
     */
    private Category category = new Category();
    private String searchText = null;
    /**
     * Defaults are order "top" (sorted by rating), placelevel "poi" and 30 per page. Each can be
     * overridden by the Bundle.
     */
    private String order = "top";
    private String placeLevel = "poi";
    private int parentId;
    /**
     * lat and lng default to 0. fetchPlaces treats 0 in either one as no coordinates.
     */
    private double lat;
    private double lng;
    private int start;
    private Context context;
    private Location location;
    private int pageSize = 30;
    /**
     * hasLoadingMore switches the cache path between paged queryPlaces and unpaged getPois. It
     * also gates the trailing Place(-1) on both network paths.
     */
    private boolean hasLoadingMore = false;
    private boolean withOffers = false;
    private int mode = MODE_LIST;

    /**
     * The Bundle is parsed first and mode is set afterwards, so mode can only come from this
     * argument.
     */
    public PlacesLoader(Context context, Bundle args, int mode) {
        this(context, args);
        this.mode = mode;
    }

	public PlacesLoader(Context context, Bundle args) {
		super(context);
        this.context = context;

		if (args != null) {
            if (args.containsKey("isRefreshing")) {
                isRefreshing = args.getBoolean("isRefreshing");
            } else {
                isRefreshing = false;
            }

            if (args.containsKey("isSearching")) {
                isSearching = args.getBoolean("isSearching");
            } else {
                isSearching = false;
            }

            if (args.containsKey("with_offers")) {
                withOffers = args.getBoolean("with_offers");
            } else {
                withOffers = false;
            }

            if (args.containsKey("parent_id")) {
                parentId = args.getInt("parent_id");
            }

	        if (args.containsKey("category")) {
	            category = args.getParcelable("category");
            }

            if (args.containsKey("lat")) {
                lat = args.getDouble("lat");
            } else {
                lat = 0;
            }

            if (args.containsKey("lng")) {
                lng = args.getDouble("lng");
            } else {
                lng = 0;
            }

            if (args.containsKey("location")) {
                location = args.getParcelable("location");
            }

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

            if (args.containsKey("num")) {
                pageSize = args.getInt("num");
            }

            if (args.containsKey("has_loading_more")) {
                hasLoadingMore = args.getBoolean("has_loading_more");
            }
		}
	}

    @Override
	public ArrayList<Place> loadInBackground() {
		result = new ArrayList<Place>();

        // Near mode always goes to the network and yields an empty list offline. Searching uses
        // the network when available and the cache otherwise. Refreshing always calls fetchPlaces,
        // which adds nothing offline. Every other case reads the cache first and fetches only when
        // the cache gave nothing.
        if (mode == MODE_NEAR) {
            fetchNearPlaces();
        } else {
            if (isSearching) {
                if (AppUtils.isNetworkAvailable(context)) {
                    fetchPlaces();
                } else {
                    loadPlacesFromCache();
                }
            } else if (isRefreshing) {
                fetchPlaces();
            } else {
                loadPlacesFromCache();
                // result was created just above, so the size check is what decides the fallback.
                if (result == null || result.size() <= 0) {
                    fetchPlaces();
                }
            }
        }

        // Sorting runs after every path, with any trailing Place(-1) already in the list, so where
        // that entry ends up depends on EntitySorter.
        sortPlaces();

		return result;
	}

	public void loadPlacesFromCache() {
		DbAdapter database = DbAdapter.getInstance(context);
		PlaceDB db = new PlaceDB(database);
		if (cachedPlace == null) {
			cachedPlace = db.getPlace(parentId, AppUtils.getUserId(context));
		}

        // With hasLoadingMore, the cache is read one page at a time using start, pageSize, order
        // and coordinates, and Place(-1) follows a non-empty page. Without it, getPois returns the
        // whole set in one call and nothing is appended.
        if (hasLoadingMore) {
            result.addAll(db.queryPlaces(parentId, category.getId(), order, lat, lng, searchText, placeLevel, start, pageSize, AppUtils.getUserId(context), withOffers));
            if (result.size() > 0) {
                result.add(new Place(-1));
            }
        } else {
            result.addAll(db.getPois(parentId, category.getId(), searchText,
                    AppUtils.getUserId(context), withOffers));
        }
	}

	public void fetchPlaces() {
		if (AppUtils.isNetworkAvailable(context)) {
			ApiClient api = ApiClient.getInstance();
            SharedPreferences settings = context.getSharedPreferences(
                    "Settings", Context.MODE_PRIVATE);
			HashMap<String, String> params = new HashMap<String, String>();
			HashMap<String, String> files = new HashMap<String, String>();
			try {
				// parent_id is always sent, as 0 when the Bundle had none.
				params.put("parent_id", "" + parentId);
                if (category.getId() != -1) {
                    params.put("category_id", "" + category.getId());
                }
				// Both coordinates are sent only when both are non-zero. For example, lat 48.2
				// with lng 0 sends neither.
				if (lat != 0 && lng != 0) {
					params.put("lat", "" + lat);
					params.put("lng", "" + lng);
				}
				params.put("num", "" + pageSize);
                params.put("start", "" + start);
				params.put("order", order);
                // placelevel is always sent here because it defaults to "poi", while
                // PagedPlacesLoader omits it when null.
                params.put("placelevel", placeLevel);
                if (searchText != null) {
                    params.put("s", searchText);
                }
                if (withOffers) {
                    params.put("with_offers", "1");
                }
                params.put("authtoken", settings.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(context, "language", "en"));

					String response = api.executeSigned(context, "places.json", params, files,
                            0, false);
					result.addAll(ApiResponseParser.parsePlaceList(response));
                    // Place(-1) needs both hasLoadingMore and a response that
                    // AppUtils.isRangeValid accepts.
                    if (hasLoadingMore && AppUtils.isRangeValid(response)) {
                        result.add(new Place(-1));
                    }
                    LogUtils.logDebug("", response);

			} catch (ErrorException e) {
				setException(e);
			}
		}
	}

    public void fetchNearPlaces() {
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient api = ApiClient.getInstance();
            SharedPreferences settings = context.getSharedPreferences(
                    "Settings", Context.MODE_PRIVATE);
            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String, String> files = new HashMap<String, String>();
            try {
                // parentId goes into the files map and into the path. For example, parentId 42
                // requests places/42/near.json. Only the token and locale go in params, so
                // filters, paging and coordinates play no part in near mode.
                files.put("place_id", "" + parentId);
                params.put("authtoken", settings.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                String response = api.executeSigned(context, String.format("places/%d/near.json", parentId), params, files,
                        0, false);
                result.addAll(ApiResponseParser.parsePlaceList(response));
                if (hasLoadingMore && AppUtils.isRangeValid(response)) {
                    result.add(new Place(-1));
                }

                LogUtils.logDebug("", response);

            } catch (ErrorException e) {
                setException(e);
            }
        }
    }

	private void sortPlaces() {
        if (result == null || result.size() == 0) {
            return;
        }

		// The three checks are independent equals tests. Any other order value leaves the list in
		// the order it was loaded.
		if (order.equals("top")) {
            EntitySorter.sortPlacesByRating(result);
        }

		if (order.equals("title")) {
            EntitySorter.sortPlacesByName(result);
        }

        if (order.equals("distance")) {
            // The distance sort uses the Location from the Bundle, not the lat and lng fields.
            EntitySorter.sortPlacesByDistance(result, location);
        }
	}

    public static class PlacesCacheTask extends AsyncTask<ArrayList<Place>, Void, Void> {

        WeakReference<Context> contextRef;
        DbAdapter database;

        /**
         * Holds the application context weakly, so a collected context reaches
         * DbAdapter.getInstance as null.
         */
        public PlacesCacheTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(ArrayList<Place>... params) {
            ArrayList<Place> places = new ArrayList<Place>();
            database = DbAdapter.getInstance(contextRef.get());
            // Only the first list passed to execute is copied and inserted.
            places.addAll(params[0]);
            PlaceDB db = new PlaceDB(database);
            db.insertPlaces(places);
            return null;
        }
    }
}

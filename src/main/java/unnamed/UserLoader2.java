/*
 * Builds a User with their own wishlists, loved wishlists and trips, from the local database or
 * from four server requests made in sequence. loadInBackground fetches first only when refreshing
 * with network. Otherwise it reads the cache and fetches only if no cached user exists. When a
 * profile is private and not the signed-in user's, neither path loads its lists. For the signed-in
 * user, the order of loved wishlists is saved as a preference after a fetch and reapplied after a
 * cache read. UserCacheTask writes the user, wishlists and trips back in one background pass.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Photo;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class UserLoader2 extends ResultLoader<User> {
    private boolean isRefreshing = false;
    private Context context;
    /**
     * Stays 0 when the Bundle has no "user_id".
     */
    private int userId;

	public UserLoader2(Context context, Bundle args) {
		super(context);
        this.context = context;

		if (args != null) {
            if (args.containsKey("user_id")) {
                userId = args.getInt("user_id");
            }
            if (args.containsKey("isRefreshing")) {
                isRefreshing = args.getBoolean("isRefreshing");
            }
		}
	}

    @Override
	public User loadInBackground() {

        // A refresh while offline falls through to the cache path.
        if (isRefreshing && AppUtils.isNetworkAvailable(context)) {
            fetchUser();
        } else {
            loadUserFromCache();
            // Only a missing cached user triggers the fetch. A cached user with empty lists is
            // returned as it is.
            if (result == null) {
                fetchUser();
            }
        }

        sortUserLists();

        return result;
	}

    public void loadUserFromCache() {
        UserDB userDb = new UserDB(DbAdapter.getInstance(context), AppUtils.getUserId(context));
        WishlistDb wishlistDb = new WishlistDb(DbAdapter.getInstance(context));
        TripDB tripDB = new TripDB(DbAdapter.getInstance(context));

        // Null here means no cached user, and the method stops before loading any lists.
        result = userDb.getUserHidingPassword(userId);

        if (result == null) {
            return;
        }

        if (!result.isPrivate() || result.getId() == AppUtils.getUserId(context)) {
            result.setOwnWishlists(wishlistDb.findUserWishlists(result.getId(), AppUtils.getUserId(context)));
            result.setLovedWishlists(wishlistDb.findLovedWishlists(result.getId(), AppUtils.getUserId(context)));
            if (result.getId() == AppUtils.getUserId(context)) {
                // The saved loved order is applied only to the signed-in user's own profile,
                // matching where saveLovedOrder is called.
                applyLovedOrder(result.getLovedWishlists());
            }
            result.setTrips(tripDB.getUserTrips(result.getId()));
        }
    }

	public void fetchUser() {
		if (AppUtils.isNetworkAvailable(context)) {
			ApiClient api = ApiClient.getInstance();
            SharedPreferences settings = context.getSharedPreferences(
                    "Settings", Context.MODE_PRIVATE);
			HashMap<String, String> params = new HashMap<String, String>();
			HashMap<String, String> files = new HashMap<String, String>();
			try {
				// userId goes into the files map and into the path. For example, userId 15
				// requests users/15.json.
				files.put("user_id", String.valueOf(userId));
				params.put("authtoken", settings.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(context, "language", "en"));
				String response = api.executeSigned(context, String.format("users/%d.json", userId), params, files,
						0, false);
				result = ApiResponseParser.parseUser(response);
                LogUtils.logDebug("", response);

                // For someone else's private profile, only the parsed user is returned and the
                // three list requests are skipped.
                if (result.isPrivate() && result.getId() != AppUtils.getUserId(context)) {
                    return;
                }

				// The two maps are reused for each request, so they are cleared and the token and
				// locale are put back each time.
				files.clear();
				params.clear();

				params.put("created_by", "" + userId);
                params.put("num", "1000");
                params.put("authtoken", settings.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(context, "language", "en"));
                response = api.executeSigned(context, "wishlists.json", params, files,
                        0, false);
                ArrayList<Wishlist> wishlists = ApiResponseParser
                        .parseWishlists(response);
                result.setOwnWishlists(wishlists);

                LogUtils.logDebug("", response);

                // put the stored cover photo on the matching own wishlist
                loop: {
                    if (AppUtils.getApp(context).getCoverPhoto() != null) {
                        // This list holds exactly one photo, the stored cover, and replaces the
                        // matching wishlist's photos.
                        ArrayList<Photo> empty = new ArrayList<>();
                        empty.add(AppUtils.getApp(context).getCoverPhoto());
                        int wishlistId = AppUtils.getApp(context).getCoverWishlistId();
                        for (Wishlist myWishlist : result.getOwnWishlists()) {
                            if (myWishlist.getId() == wishlistId) {
                                myWishlist.setPhotos(empty);
                                AppUtils.getApp(context).clearCover();
                                break loop;
                            }
                        }
                    }
                }

                files.clear();
                params.clear();
				params.put("loved_by", "" + userId);
                params.put("num", "1000");
                params.put("authtoken", settings.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(context, "language", "en"));
                response = api.executeSigned(context, "wishlists.json", params, files,
                        0, false);

				result
                        .setLovedWishlists(ApiResponseParser.parseWishlists(response));

                if (result.getId() == AppUtils.getUserId(context)) {
                    // The order is saved as the server returned it, before anything else reorders
                    // the loved list.
                    saveLovedOrder();
                }


                if (userId == AppUtils.getUserId(context)) {
                    // On the signed-in user's own profile, every loved wishlist is marked loved,
                    // and so is any own wishlist whose id is in that loved list. Own wishlists not
                    // in the list keep their parsed flag.
                    ArrayList<Integer> lovedOrOwn = new ArrayList<Integer>();
                    for (Wishlist wishlist : result.getLovedWishlists()) {
                        lovedOrOwn.add(wishlist.getId());
                        wishlist.setLoved(true);
                    }
                    for (Wishlist wishlist : result.getOwnWishlists()) {
                        if (lovedOrOwn.contains(wishlist.getId())) {
                            wishlist.setLoved(true);
                        }
                    }
                } else {
                    // For another user's profile, each wishlist's flag comes from the local
                    // database's record of whether the signed-in user loves it.
                    for (Wishlist wishlist : result.getLovedWishlists()) {
                        wishlist.setLoved(WishlistDb.isLovedBy(DbAdapter.getInstance(context), wishlist.getId(), AppUtils.getUserId(context)));
                    }
                    for (Wishlist wishlist : result.getOwnWishlists()) {
                        wishlist.setLoved(WishlistDb.isLovedBy(DbAdapter.getInstance(context), wishlist.getId(), AppUtils.getUserId(context)));
                    }
                }
                LogUtils.logDebug("", response);

                files.clear();
                params.clear();
                params.put("user_id", "" + userId);
                params.put("num", "1000");
                params.put("authtoken", settings.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(context, "language", "en"));
                response = api.executeSigned(context, "trips.json", params, files,
                        0, false);

                result.setTrips(ApiResponseParser.parseTrips(response));

                LogUtils.logDebug("", response);

                //load progress for trips
                TripDB db = new TripDB(DbAdapter.getInstance(context));
                // Progress is copied from cached trips that equal a fetched trip. Fetched trips
                // with no cached match keep the progress they were parsed with.
                ArrayList<Trip> cachedTrips = db.getUserTrips(result.getId());
                for(Trip trip : result.getTrips()) {
                    if (cachedTrips.contains(trip)) {
                        trip.setProgress(cachedTrips.get(cachedTrips.indexOf(trip)).getProgress());
                    }
                }

			} catch (ErrorException e) {
				setException(e);
			}
		}
	}

	private void sortUserLists() {
        if (result == null) {
            return;
        }

        // Only own wishlists and trips are sorted, so loved wishlists keep either the saved order
        // or the server order.
        EntitySorter.sortWishlistsByDate(result.getOwnWishlists());
        EntitySorter.sortTrips(result.getTrips());
	}

    private void saveLovedOrder() {
        // Example: loved ids 5 then 9 are stored as "5|9|".
        String idsOrder = "";
        for (Wishlist wishlist : result.getLovedWishlists()) {
            idsOrder += wishlist.getId() + "|";
        }
        AppUtils.setStringPreference(context, "order_wishlists_loved", idsOrder);
    }

    /**
     * Example: a saved value of "9|5|" and a list [5, 7, 9] give [9, 5, 7]. Saved ids are taken in
     * order and moved across, ids not in the list are skipped, and the rest follow in their
     * current order. Matching uses Wishlist equality against new Wishlist(id). The list passed in
     * is refilled in place, so the User's own list is updated.
     */
    private void applyLovedOrder(ArrayList<Wishlist> lovedWishlists) {
        String idsOrder = AppUtils.getStringPreference(context, "order_wishlists_loved", "");
        ArrayList<Wishlist> newOrderedList = new ArrayList<Wishlist>();
        StringTokenizer st = new StringTokenizer(idsOrder, "|");
        while (st.hasMoreTokens()) {
            String id = st.nextToken().trim();
            if (id.equals("")) {
                continue;
            }
            int wishlistId = Integer.valueOf(id);
            int index = lovedWishlists.indexOf(new Wishlist(wishlistId));
            if (index == -1) {
                continue;
            }
            Wishlist wishlist = lovedWishlists.get(index);
            if (wishlist != null) {
                newOrderedList.add(wishlist);
                // Removing here is possible because the loop walks the tokens, not the list. It
                // also stops a repeated id from being moved twice.
                lovedWishlists.remove(wishlist);
            }
        }
        for (Wishlist wishlist : lovedWishlists) {
            newOrderedList.add(wishlist);
        }
        lovedWishlists.clear();
        lovedWishlists.addAll(newOrderedList);
    }

    public static class UserCacheTask extends AsyncTask<User, Void, Void> {

        WeakReference<Context> contextRef;
        DbAdapter database;

        public UserCacheTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(User... params) {
            // Only the first User passed to execute is saved.
            User user = params[0];
            database = DbAdapter.getInstance(contextRef.get());
            UserDB db = new UserDB(database, AppUtils.getUserId(contextRef.get()));
            WishlistDb wdb = new WishlistDb(database);
            TripDB tripDB = new TripDB(database);
            // The three saves run in this order, and an ErrorException from one of them skips the
            // ones after it.
            try {
                db.saveUser(user);
                wdb.saveUserWishlists(user);
                tripDB.insertUserTrips(user);
            } catch (ErrorException ex) {
            }
            return null;
        }
    }
}

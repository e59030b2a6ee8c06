/*
 * Shows a grid of places from GetawaysLoader and lets the user toggle each one, using each Place's
 * visited flag as its checked state. The save menu item collects the checked places and hands them
 * to SaveGetawaysTask. That task creates the wishlist on the server, adds the place ids to it,
 * mirrors both in the local database, and on success closes the screen with RESULT_OK. The user
 * from the extra reaches the loader through its args bundle and the task through its constructor.
 */
package com.torvera.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import unnamed.ApiClient;
import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.DbAdapter;
import unnamed.DialogUtils;
import unnamed.GetawaysLoader;
import unnamed.LoadingDialogFragment;
import unnamed.PlaceGridAdapter;
import unnamed.ResultLoader;
import unnamed.WishlistDb;

/**
 * Onboarding: a checkable grid of getaway places; "Save" creates the user's "getaways" wishlist
 * with the picked places and returns RESULT_OK. The "user" extra carries the auth token, which
 * is not stored yet while the login is being completed.
 */
public class AddPlacesToFirstWishlistActivity extends BaseDrawerActivity implements LoaderManager.LoaderCallbacks<ArrayList<Place>> {

    /**
     * Its token signs both server requests in SaveGetawaysTask, and its id links the new wishlist
     * to the user locally.
     */
    private User user;
    private ArrayList<Place> places = new ArrayList<Place>();
    private PlaceGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_add_places_to_trip);
        getSupportActionBar().setTitle(R.string.title_first_wishlist);
        user = getIntent().getParcelableExtra("user");

        // Item, loading and create rows each get their own layout; the adapter reads the same
        // places list the click handler indexes.
        adapter = new PlaceGridAdapter(this, R.layout.places_check_grid_item, R.layout.loading_grid_item, R.layout.create_place_grid_item, places);
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Place place = places.get(position);
                // The visited flag stands for "picked" here; a second tap unchecks the place.
                place.setVisited(!place.isVisited());
                adapter.notifyDataSetChanged();
            }
        });

        Bundle args = new Bundle();
        args.putParcelable("user", user);
        // Loader id 0; initLoader reuses an existing loader with that id instead of starting a new
        // load.
        getSupportLoaderManager().initLoader(0, args, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(R.string.menu_save).setIcon(R.drawable.ic_menu_done_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Collected in grid order when Save is tapped; with nothing checked the
                        // wishlist is still created, with no places.
                        ArrayList<Place> picked = new ArrayList<Place>();
                        for (Place place : places) {
                            if (place.isVisited()) {
                                picked.add(place);
                            }
                        }
                        new SaveGetawaysTask(AddPlacesToFirstWishlistActivity.this, user).execute(picked.toArray(new Place[picked.size()]));
                        return true;
                    }
                });
        return result;
    }

    @Override
    public Loader<ArrayList<Place>> onCreateLoader(int id, Bundle args) {
        return new GetawaysLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Place>> loader, ArrayList<Place> data) {
        findViewById(R.id.progress).setVisibility(View.GONE);
        try {
            // checkResult throws when the loader reported an error; then the local save is skipped
            // and the message is shown as a toast, but the grid below is still filled with the
            // data.
            checkResult((ResultLoader) loader);
            // The loaded places are stored through GetawaysSaveTask only when the load succeeded.
            new GetawaysLoader.GetawaysSaveTask(this).execute(data);
        } catch (Exception e) {
            AppUtils.showToast(this, AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
        }
        places.clear();
        places.addAll(data);
        adapter.notifyDataSetChanged();
        // The empty-state text shows only when no places were loaded.
        findViewById(R.id.tv_no_data).setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Place>> loader) {
    }

    /**
     * Creates the "getaways" wishlist, titled after the user's city, adds the picked places and
     * stores both locally.
     */
    static class SaveGetawaysTask extends AsyncTask<Place, Void, String> {
        WeakReference<AddPlacesToFirstWishlistActivity> activityRef;
        Context context;
        User user;
        String title;

        SaveGetawaysTask(AddPlacesToFirstWishlistActivity activity, User user) {
            this.activityRef = new WeakReference<AddPlacesToFirstWishlistActivity>(activity);
            this.context = activity.getApplicationContext();
            this.user = user;
            String city = user.getCityTitle();
            // The city title is cut at its first comma: "Lisbon, Portugal" gives "Lisbon", and a
            // title with no comma is used whole; the result fills the placeholder of
            // first_wishlist_title.
            this.title = String.format(activity.getString(R.string.first_wishlist_title),
                    city.indexOf(",") != -1 ? city.substring(0, city.indexOf(",")) : city);
        }

        @Override
        protected void onPreExecute() {
            LoadingDialogFragment dialog = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            // Not cancelable, so the user cannot leave the dialog while the requests run;
            // onPostExecute hides it.
            dialog.setCancelable(false);
            dialog.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
        }

        /**
         * Built anew for each request: the token from the passed user and the current language,
         * default "en".
         */
        private HashMap<String, String> params() {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("authtoken", user.getAuthToken());
            params.put("locale", AppUtils.getStringPreference(context, "language", "en"));
            return params;
        }

        @Override
        protected String doInBackground(Place... picked) {
            ApiClient client = ApiClient.getInstance();
            try {
                HashMap<String, Object> body = new HashMap<String, Object>();
                body.put("title", title);
                body.put("is_collaborative", "0");
                body.put("type", "getaways");
                // The first request creates the wishlist; its parsed id is needed for the path and
                // query of the second.
                Wishlist wishlist = ApiResponseParser.parseWishlist(
                        client.requestSigned(context, "wishlists.json", params(), new HashMap<String, String>(), 2, false, body));

                JSONArray ids = new JSONArray();
                for (Place place : picked) {
                    // The picked ids go as one JSON array, so places 12 and 40 send [12,40].
                    ids.put(place.getPlaceId());
                }
                HashMap<String, String> query = new HashMap<String, String>();
                query.put("wishlist_id", String.valueOf(wishlist.getId()));
                HashMap<String, Object> idsBody = new HashMap<String, Object>();
                idsBody.put("ids", ids);
                // The wishlist id appears in both path and query: id 7 gives
                // "wishlists/7/places.json" with wishlist_id=7.
                client.requestSigned(context, String.format("wishlists/%d/places.json", wishlist.getId()), params(), query, 2, false, idsBody);

                // The count comes from the picked array, since the wishlist is not read back from
                // the server.
                wishlist.setPlaceCount(picked.length);
                WishlistDb wishlistDb = new WishlistDb(DbAdapter.getInstance(context));
                // Local writes run only after both requests succeed; an ErrorException from either
                // skips them and returns its message.
                wishlistDb.save(wishlist);
                wishlistDb.insertWishlistUser(wishlist, user.getId());
                for (Place place : picked) {
                    wishlistDb.insertPlace(wishlist.getId(), place);
                }
                // Null tells onPostExecute the save worked; any other string is the error to show.
                return null;
            } catch (ErrorException e) {
                return e.getErrorMessage();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            AddPlacesToFirstWishlistActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The dialog is hidden in both cases; after an error the screen stays open, so Save
            // can be tapped again.
            DialogUtils.hideLoadingDialog(activity);
            if (error != null) {
                AppUtils.showToast(context, error, Toast.LENGTH_LONG);
            } else {
                activity.setResult(RESULT_OK);
                activity.finish();
            }
        }
    }
}

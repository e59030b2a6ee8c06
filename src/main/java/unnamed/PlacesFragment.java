/*
 * The constructor seeds the list with suggestions. Submitting a search resets the offset and list,
 * then restarts loader 6. Each finished page advances start and is merged by addPlaces, which
 * strips and re-adds the negative-id rows. Scrolling to the end while a loading row exists fetches
 * the next page, and the loading flag keeps loads from overlapping. The fragment is retained, so
 * the list, query and offset outlive activity recreation.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.AddPlacesToTripActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;

import java.util.ArrayList;

/**
 * Searches places of one level by text, paging with a trailing loading row (id -1) and leaving out
 * placesIds. Suggested places show before the first search; canCreatePlace adds a "create place"
 * row (id -2). A pick goes back to the caller as "place" and "city", or, for a trip opened
 * without a caller, on to AddPlacesToTripActivity.
 */
public class PlacesFragment extends ErrorCheckingListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Place>>, AbsListView.OnScrollListener {

    private Trip trip;
    private Wishlist wishlist;
    private User user;
    private String placeLevel;
    private boolean canCreatePlace;
    private String hint;
    /**
     * Ids filtered out of every page and out of the suggestions.
     */
    private ArrayList<Integer> placesIds = new ArrayList<Integer>();
    private ArrayList<Place> places = new ArrayList<Place>();
    private PlaceAdapter adapter;
    private String query = null;
    /**
     * Offset of the next page: the count of non-loading rows received for the current query.
     */
    private int start = 0;
    /**
     * Set while a load is running, so onScroll does not start another one.
     */
    private boolean loading = false;

    /**
     * Created this way, all fields stay at their defaults: no suggestions, no exclusions, no
     * create row.
     */
    public PlacesFragment() {
    }

    public PlacesFragment(Trip trip, Wishlist wishlist, User user, String placeLevel, boolean canCreatePlace,
                          String hint, ArrayList<Integer> placesIds, ArrayList<Place> suggestedPlaces) {
        this.trip = trip;
        this.wishlist = wishlist;
        this.user = user;
        this.placeLevel = placeLevel;
        this.canCreatePlace = canCreatePlace;
        this.hint = hint;
        this.placesIds.addAll(placesIds);
        // Suggestions go through the same filter as pages, so excluded ids are dropped and the
        // create row is appended.
        addPlaces(suggestedPlaces);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so places, query and start survive recreation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter wraps the same places list, so every change to it must be followed by
        // notifyDataSetChanged.
        adapter = new PlaceAdapter(getActivity(), R.layout.cities_list_item, R.layout.loading_item, R.layout.create_place_item, places);
        setListAdapter(adapter);
        getListView().setOnScrollListener(this);
        ((BaseDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchView searchView = new SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
        searchView.setQueryHint(hint != null ? hint : getString(R.string.hint_search_place));
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);
        if (query != null) {
            searchView.setQuery(query, false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Only submission searches; onQueryTextChange does nothing, so typing alone loads
                // nothing.
                search(s.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });
        menu.add(R.string.menu_search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void search(String s) {
        // A blank submission keeps the current results.
        if (s.equals("")) {
            return;
        }
        query = s;
        // A new query starts at offset 0 and drops all rows, suggestions included.
        start = 0;
        places.clear();
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        loadPage();
    }

    private void loadPage() {
        loading = true;
        // The first page hides the list while it loads; later pages keep it shown with the loading
        // row at its end.
        setListShown(start > 0);
        Bundle args = new Bundle();
        if (placeLevel != null) {
            args.putString("placelevel", placeLevel);
        }
        args.putInt("start", start);
        args.putString("order", "top");
        args.putString("s", query);
        // restartLoader, unlike initLoader, takes the new arguments and replaces any running load
        // with the same id.
        getLoaderManager().restartLoader(6, args, this);
    }

    /**
     * Appends the places that are not excluded, keeping a loading row (-1) last but one and the
     * create row (-2) last.
     */
    private void addPlaces(ArrayList<Place> newPlaces) {
        // Negative-id rows are stripped first so they can be re-added at the end. Example: [A, B,
        // -1, -2] plus a page [C, -1] gives [A, B, C, -1, -2].
        boolean more = false;
        for (int i = places.size() - 1; i >= 0; i--) {
            if (places.get(i).getPlaceId() < 0) {
                places.remove(i);
            }
        }
        for (Place place : newPlaces) {
            if (place.getPlaceId() == -1) {
                more = true;
            } else if (!placesIds.contains(place.getPlaceId())) {
                places.add(place);
            }
        }
        if (more) {
            places.add(new Place(-1));
        }
        if (canCreatePlace) {
            places.add(new Place(-2));
        }
    }

    @Override
    public Loader<ArrayList<Place>> onCreateLoader(int id, Bundle args) {
        return new PagedPlacesLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Place>> loader, ArrayList<Place> data) {
        // Cleared even on error, so later scrolling can still load.
        loading = false;
        try {
            throwIfError((ResultLoader) loader);
            // The page is passed on to the cache task only when the loader reported no error.
            new PagedPlacesLoader.PagedPlacesCacheTask(getActivity()).execute(new ArrayList[]{data});
        } catch (Exception e) {
            // After an error the toast shows, and the data is still appended below.
            AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
        }
        // Counted before filtering, so excluded places still advance the offset. A page of 20
        // places plus a loading row, with 3 excluded, moves start by 20 and shows 17.
        for (Place place : data) {
            if (place.getPlaceId() != -1) {
                start++;
            }
        }
        addPlaces(data);
        adapter.notifyDataSetChanged();
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Place>> loader) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads only when the last row is visible, a search has been made and a loading row is
        // present. Suggestions before the first search therefore never page.
        if (!loading && query != null && firstVisibleItem + visibleItemCount >= totalItemCount
                && places.contains(new Place(-1))) {
            loadPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Place place = places.get(position);
        Activity activity = getActivity();
        if (place.getPlaceId() == -2) {
            // The create row opens the editor with the current query, which is still null before
            // any search.
            PlaceActions.startPlaceEditor(activity, query, null, R.string.com_torvera_activities_WishlistActivity, wishlist, trip);
        } else if (place.getPlaceId() != -1) {
            // Opened without a caller and with a trip, the pick moves on to adding places;
            // otherwise it is returned as the result, with the same place under both "place" and
            // "city".
            if (activity.getCallingActivity() == null && trip != null) {
                Intent intent = new Intent(activity, AddPlacesToTripActivity.class);
                intent.putExtra("trip", trip);
                intent.putExtra("user", user);
                intent.putExtra("city", place);
                startActivity(intent);
            } else {
                Intent data = new Intent();
                data.putExtra("place", place);
                data.putExtra("city", place);
                activity.setResult(Activity.RESULT_OK, data);
            }
            // Both branches finish the activity; a tap on the loading row does nothing.
            activity.finish();
        }
    }
}

/*
 * Shows a paged grid of places that belong to one parent place, with search, refresh, filter, map,
 * add-place and rate actions in the action bar. Every request goes through the single loader with
 * id 5. The first page, the next page, a search, a refresh, a filter change and a nearby load each
 * build a fresh argument bundle and restart that loader. onLoadFinished merges each result into
 * the shared places list and recomputes the paging counters, and onScroll uses those counters to
 * ask for the next page. When the chosen order is "distance", loading waits for a location fix
 * from the network and GPS providers, and a 5 second timer gives up if no accurate fix arrives.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.torvera.R;
import com.torvera.activities.FilterPlacesActivity;
import com.torvera.activities.MapActivity;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.entities.Category;
import com.torvera.entities.Place;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the callback for loader 5 and as the list's scroll listener. restartLoader replaces any
 * unfinished request on that id, so only the newest request's result is delivered. The list can
 * hold two marker entries besides real places: an id of -1 as the last item, and an id of -2 for
 * the add-place item this fragment inserts itself.
 */
public class PlacesGridFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks<ArrayList<Place>>, AbsListView.OnScrollListener {
    /**
     * Bundle keys used by onSaveInstanceState and onCreate; the other saved values use inline
     * string keys.
     */
    private final static String locationKey         = "location";
    private final static String locFixedKey         = "locFixed";
    private final static String placesAnimatedKey   = "placesAnimated";
    private final static String placesKey           = "places";

    /**
     * Created in onCreate when state is restored, otherwise in onActivityCreated. It is given the
     * places list, and the fragment shows changes by editing places and then calling
     * notifyDataSetChanged.
     */
    protected PlaceGridAdapter2 adapter             = null;
    protected ListView listView;

    private View searchView;

    /**
     * Set once a reading accurate to 100 m or better has started the nearby load. The location
     * timeout task checks it to decide whether to give up.
     */
    private boolean locationFixed                   = false;
    private Location location;
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * True after a first result has been shown, or after restored places were shown. It stops
     * onActivityCreated from loading again and lets onCreateView show the existing data at once.
     */
    private boolean dataLoaded                      = false;
    
    /**
     * MODE_NEAR turns off paging in loadMore, and only MODE_LIST gets a search item.
     */
    private int loaderType                          = PlacesLoader.MODE_LIST;
    /**
     * Real places in load order, possibly followed by a -1 item or the -2 add-place item.
     */
    private ArrayList<Place> places                 = new ArrayList<Place>();;
    private String searchQuery                      = null;
    private Category category                       = new Category();
    /**
     * "distance" makes loads wait for a location fix; any other value loads at once.
     */
    private String order                            = "top";
    /**
     * loadingMore and endReached together gate onScroll, so only one next-page request is in
     * flight and none is sent once an empty page has arrived.
     */
    private boolean loadingMore                     = false;
    private boolean endReached                      = false;
    private boolean refreshing                      = false;
    /**
     * Count of real places received across pages, leaving out each trailing -1 item and never
     * counting the local -2 item. loadMore sends it as the start offset of the next page.
     */
    private int totalCount                          = 0;
    private boolean withOffers                      = false;
    /**
     * "poi" enables the add-place and filter items. "state_and_region" turns search into local
     * adapter filtering and turns off paging.
     */
    private String placeLevel                       = "poi";
    private Place parent;

    protected ProgressBar progressBar;
    protected TextView noDataText;

    /**
     * Used when the framework recreates the fragment. The fields set by the other constructor then
     * come back from the saved bundle in onCreate; placeLevel is not among them and falls back to
     * "poi".
     */
    public PlacesGridFragment() {
    }
    
    /**
     * Takes the parent place whose children are listed, the initial category filter, the offers
     * flag, the place level string and the PlacesLoader mode.
     */
    public PlacesGridFragment(Place parent, Category category, boolean withOffers, String placeLevel, int loaderType) {
        this.parent = parent;
        this.category = category;
        this.withOffers = withOffers;
        this.placeLevel = placeLevel;
        this.loaderType = loaderType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and no search, map or refresh item
        // appears.
        setHasOptionsMenu(true);

        this.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // get last best known location - used for load places nearby
        if(this.location == null) this.location = LocationUtils.getBestLocation(this.locationManager);

        // On restore, the saved location replaces the last known one read just above, and the
        // saved list, filters and counters are put back before any view exists.
        if (savedInstanceState != null) {
            this.location = savedInstanceState.getParcelable(locationKey);
            this.locationFixed = savedInstanceState.getBoolean(locFixedKey);
            // Appends to the empty list created at field init; onActivityCreated later sees it is
            // not empty and skips the first load.
            this.places.addAll((ArrayList<Place>) savedInstanceState.getSerializable(placesKey));
            // The adapter is built here instead of in onActivityCreated so its animated positions
            // can be restored from the same bundle. onActivityCreated then keeps this instance.
            this.adapter = new PlaceGridAdapter2(getActivity(), R.layout.places_grid_item, R.layout.loading_grid_item, this.places, true);
            // restore animated places
            this.adapter.setAnimatedPositions((ArrayList<Integer>) savedInstanceState.getSerializable(placesAnimatedKey));
            // parent has to be back before onActivityCreated, which reads its name and id.
            this.parent = savedInstanceState.getParcelable("parent");
            this.category = (Category) savedInstanceState.getParcelable("category");
            this.order = savedInstanceState.getString("order");
            this.searchQuery = savedInstanceState.getString("s");
            // Restoring totalCount keeps the next page's start offset in line with the restored
            // list.
            this.totalCount = savedInstanceState.getInt("total_count");
            this.loaderType = savedInstanceState.getInt("type_loader");
            this.withOffers = savedInstanceState.getBoolean("with_offers");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves everything onCreate reads back, so a recreated fragment can show the same list
        // without a new request.
        outState.putParcelable(locationKey, location);
        outState.putBoolean(locFixedKey, locationFixed);
        outState.putSerializable(placesAnimatedKey, this.adapter.getAnimatedPositions());
        outState.putSerializable(placesKey, this.places);
        outState.putParcelable("parent", this.parent);
        outState.putParcelable("category", this.category);
        outState.putString("order", this.order);
        // Saves the live text of the search box, not the searchQuery field. On restore it goes
        // into searchQuery, which is only used to prefill the box when the menu is rebuilt.
        outState.putString("s", this.getSearchQuery());
        outState.putInt("total_count", this.totalCount);
        outState.putInt("type_loader", this.loaderType);
        outState.putBoolean("with_offers", this.withOffers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_places_grid, container, false);

        this.progressBar = (ProgressBar) v.findViewById(R.id.progress);
        this.noDataText = (TextView) v.findViewById(R.id.tv_no_data);
        this.listView = (ListView) v.findViewById(R.id.list);
        // Removes the list's own row spacing.
        this.listView.setDividerHeight(0);
        // Scroll events drive paging through onScroll.
        this.listView.setOnScrollListener(this);        

        // When the view is rebuilt for an instance that already has data, hide the progress state
        // and show the list directly instead of waiting for a load.
        if(this.dataLoaded) {
            updateViews();
        }
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(this.adapter == null) this.adapter = new PlaceGridAdapter2(getActivity(), R.layout.places_grid_item, R.layout.loading_grid_item, this.places, true);
        // Called before the adapter is attached to the list.
        this.adapter.computeColumns();
        this.listView.setAdapter(this.adapter);

        // First display for this instance: set the title from the parent and either start loading
        // or show the restored places.
        if (!dataLoaded) {
            ((BaseDrawerActivity) getActivity()).getSupportActionBar().setTitle(this.parent.getName());
            ((BaseDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((BaseDrawerActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

            // First-page request: start offset 0 with the current order and category. No
            // coordinates are sent here, even for "distance" order.
            Bundle args = new Bundle();
            args.putInt("parent_id", this.parent.getPlaceId());
            args.putBoolean("has_loading_more", true);
            args.putBoolean("isSearching", true);
            args.putBoolean("with_offers", this.withOffers);
            args.putString("placelevel", this.placeLevel);
            args.putInt("start", 0);            
            args.putString("order", this.order);
            args.putParcelable("category", this.category);
            LoaderManager manager = getLoaderManager();
            // initLoader creates loader 5 through onCreateLoader with these args. If the
            // LoaderManager already holds loader 5, it reuses it and ignores these args.
            if (this.places.isEmpty()) {
                manager.initLoader(5, args, this);
            } else {
                // Restored places are shown as they are. Destroying loader 5 stops a loader kept
                // by the LoaderManager from delivering its last page again, which onLoadFinished
                // would append to the restored list.
                manager.destroyLoader(5);
                this.dataLoaded = true;
                updateViews();
            }
        }
    }

    @Override
    public Loader<ArrayList<Place>> onCreateLoader(int id, Bundle args) {
        // Only id 5 is used. The loader reads paging, filter and search values from args, and
        // loaderType picks its mode.
        if (id == 5)
            return new PlacesLoader(getActivity(), args, this.loaderType);

        return null;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Place>> loader, ArrayList<Place> data) {
        // Calls from initLoader and from every restartLoader end here.
        int load_id = loader.getId();
        try {
            if (load_id == 5) {
                // throwIfError throws if the loader recorded a failure. The catch below then shows
                // a toast, clears loadingMore and shows an emptied list; refreshing and dataLoaded
                // keep their previous values.
                throwIfError((ResultLoader<ArrayList<Place>>) loader);
                // Each delivered page is passed to the cache task before it is merged into the
                // list.
                new PlacesLoader.PlacesCacheTask(getActivity()).execute(new ArrayList[] { data });
                // Drops the -1 item left at the end by the previous page, so after the append only
                // the newest page's -1 item, if any, is last.
                if (this.places.size() > 0 && this.places.get(this.places.size() - 1).getPlaceId() == -1)
                    this.places.remove(this.places.size() - 1);
                
                // An empty page ends paging: onScroll stops calling loadMore until resetList
                // clears the flag.
                if(data.size() == 0) {
                    this.endReached = true;
                }
                else {
                    this.endReached = false;
                }

                // count only the newly loaded places, not a trailing loading item
                if(data.size() > 0 && data.get(data.size() - 1).getPlaceId() == -1) {
                    // Example: data holds 20 places plus a trailing -1 item, so data.size() is 21
                    // and totalCount grows by 20. If it was 20 before, the next loadMore asks for
                    // start 40.
                    this.totalCount += data.size() - 1;
                }
                else {
                    this.totalCount += data.size();
                }
                // The whole page is appended, including its trailing -1 item, which becomes the
                // list's last entry.
                this.places.addAll(data);

                // The -2 item is added once, at the end of a poi list after the last page, unless
                // the category id is 3. contains depends on Place.equals to find an earlier one.
                // This is the same condition that adds the add-place menu item.
                Place addPlace = new Place(-2);
                if(this.placeLevel.equals("poi") && endReached && !this.places.contains(addPlace) && this.category.getId() != 3) this.places.add(addPlace);

                updateViews();

                // Cleared after a successful page (loadingMore also after a failure), which lets
                // onScroll request the next one.
                this.refreshing = false;
                this.loadingMore = false;
                this.dataLoaded = true;
            }
        } catch (Exception ex) {
            // Any failure, including the one raised by throwIfError, ends up here.
            AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(ex), Toast.LENGTH_LONG);
            this.loadingMore = false;
            // An empty list gets its empty-state message; a non-empty list keeps its current
            // entries.
            if (this.places.size() == 0) updateViews();
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Place>> loader) {
        int load_id = loader.getId();
        // Only logs; places and the adapter are left unchanged.
        if (load_id == 5)
            LogUtils.logDebug(getTag(), "LOADER PLACES FROM CITY RESETED");

    }

    /**
     * Runs before every request that starts again from offset 0. Resetting totalCount and
     * endReached lets the next page start at 0 and lets onScroll page again, and the adapter's
     * animated positions are cleared together with its items.
     */
    private void resetList() {
        this.totalCount = 0;
        this.endReached = false;

        // reset places list and refresh the adapter
        this.places.clear();
        this.adapter.clearAnimatedPositions();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Always moves from the loading state to the list. For an empty list it passes the progress
     * bar and text view to AppUtils.showLoadingError, with a message chosen by network
     * availability.
     */
    private void updateViews() {
        this.progressBar.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);
        this.noDataText.setVisibility(View.GONE);

        if (this.places.size() == 0) {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                AppUtils.showLoadingError(this.progressBar, this.noDataText, R.string.no_data_conn);
            } else {
                AppUtils.showLoadingError(this.progressBar, this.noDataText, R.string.no_data_places);
            }

        }
        
        // Also runs for an empty list so the grid drops any old rows.
        this.adapter.notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (this.loaderType == PlacesLoader.MODE_LIST) {
            final com.actionbarsherlock.view.MenuItem searchItem = menu.add("Search");
            searchItem.setIcon(R.drawable.ic_menu_search_selector);

            // Below API 11 the ActionBarSherlock SearchView is used, otherwise the framework one.
            // The two branches set up the same behaviour, and getSearchQuery casts searchView by
            // the same SDK test.
            if (Build.VERSION.SDK_INT < 11) {
                searchView = new SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
                ((SearchView) searchView).setQueryHint(getString(R.string.hint_search_place));
                
                // At the state_and_region level results are filtered locally as the user types, so
                // there is nothing to submit. Other levels search the server on submit.
                if(this.placeLevel.equals("state_and_region")) {
                    ((SearchView) searchView).setSubmitButtonEnabled(false);
                }
                else {
                    ((SearchView) searchView).setSubmitButtonEnabled(true);
                }
                
                // Restores a saved query with submit set to false, so the text comes back without
                // starting a search.
                if(this.searchQuery != null) {
                    ((SearchView) searchView).setQuery(this.searchQuery, false);
                }
                ((SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Losing focus collapses the expanded search item back into the bar.
                        if(!hasFocus) {
                            searchItem.collapseActionView();
                        }
                    }
                });
                ((SearchView) searchView).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting starts a fresh first-page search.
                        searchPlaces(query);
                        AppUtils.hideKeyboard(getActivity(), searchView);

                        return true;
                    }
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if(adapter != null && placeLevel.equals("state_and_region")) {
                            // Filtering only narrows the adapter's entries; places and totalCount
                            // stay as they are.
                            adapter.getFilter().filter(newText);
                        }
                     
                        return true;
                    }
                });
    
                // The item stays in the bar and can expand into the search field.
                searchItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }
            else {
                // Same setup as the branch above, for the framework SearchView on API 11 and
                // above.
                searchView = new android.widget.SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
                ((android.widget.SearchView) searchView).setQueryHint(getString(R.string.hint_search_place));
                
                if(this.placeLevel.equals("state_and_region")) {
                    ((android.widget.SearchView) searchView).setSubmitButtonEnabled(false);
                }
                else {
                    ((android.widget.SearchView) searchView).setSubmitButtonEnabled(true);
                }
                
                if(this.searchQuery != null) {
                    ((android.widget.SearchView) searchView).setQuery(this.searchQuery, false);
                }
                ((android.widget.SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            searchItem.collapseActionView();
                        }
                    }
                });
                ((android.widget.SearchView) searchView).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        searchPlaces(query);
                        AppUtils.hideKeyboard(getActivity(), searchView);

                        return true;
                    }
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if(adapter != null && placeLevel.equals("state_and_region")) {
                            adapter.getFilter().filter(newText);
                        }
                     
                        return true;
                    }
                });
    
                searchItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }
            // Attached for both branches, so searchView is non-null from here on and
            // getSearchQuery can read it.
            searchItem.setActionView(searchView);
        }

        // Opens the map. When the list is empty, MapActivity starts with no extras.
        com.actionbarsherlock.view.MenuItem menuItem = menu.add(R.string.menu_mapmode);
        menuItem.setIcon(R.drawable.ic_menu_mapmode_selector);
        menuItem.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                Intent i = new Intent(getActivity(), MapActivity.class);

                // The map is centred on the first entry's coordinates at zoom 14 and gets the
                // whole list, the category and the parent.
                if (places.size() > 0) {
                    i.putExtra("title", parent.getName());
                    i.putExtra("places", places);

                    ArrayList<String> mbtiles = new ArrayList<String>();
                    mbtiles.add(parent.getPlaceId() + "");

                    i.putExtra("mbtiles_ids", mbtiles);
                    i.putExtra("zoom", 14);
                    i.putExtra("lat", places.get(0).getLatitude());
                    i.putExtra("lng", places.get(0).getLongitude());
                    i.putExtra("category", category);

                    // Only list mode tells the map it may load more.
                    if (loaderType == PlacesLoader.MODE_LIST) {
                        i.putExtra("has_loading_more", true);
                    } else {
                        i.putExtra("has_loading_more", false);
                    }
                    i.putExtra("city", parent);
                }

                startActivity(i);
                return false;
            }
        });

        // Same condition as the -2 add-place entry added in onLoadFinished.
        if(this.placeLevel.equals("poi") && this.category.getId() != 3) {
            menuItem = menu.add(R.string.menu_add_place_google);
            menuItem.setIcon(R.drawable.ic_menu_add_selector);
            menuItem.setShowAsActionFlags(0);
            menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                    // A user id of -1 sends the user to login first, with this screen's title
                    // resource; any other id opens the place editor.
                    if (AppUtils.getUserId(getActivity()) == -1) {
                        DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_PlacesGridActivity);
                    } else {
                        openAddPlace();
                    }

                    return false;
                }
            });
        }

        // At the poi level the filter item also exists, so refresh goes into the overflow; other
        // levels keep it always in the bar.
        int showAsAction = com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER;
        if(!this.placeLevel.equals("poi")) showAsAction = com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS; 
        
        menuItem = menu.add(R.string.menu_refresh);
        menuItem.setIcon(R.drawable.ic_menu_refresh_selector);
        menuItem.setShowAsActionFlags(showAsAction);
        menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                // Ignored while any loader is running, so a refresh cannot replace a page load
                // that is still in progress.
                if (!getLoaderManager().hasRunningLoaders()) {                    
                    resetList();
                    
                    listView.setVisibility(View.GONE);
                    AppUtils.showLoading(progressBar, noDataText);
    
                    Bundle args = new Bundle();
                    // The refresh request sends isRefreshing and, unlike the other requests, no
                    // isSearching. refreshing is cleared again in onLoadFinished.
                    refreshing = true;
                    args.putBoolean("isRefreshing", refreshing);
                    
                    args.putInt("parent_id", parent.getPlaceId());
                    args.putBoolean("has_loading_more", true);
                    
                    args.putBoolean("with_offers", withOffers);
                    args.putString("placelevel", placeLevel);
                    args.putInt("start", 0);
                    // Coordinates are sent only for distance order and only when a location is
                    // already known; refresh does not wait for a new fix.
                    if ("distance".equals(order) && location != null) {
                        args.putDouble("lat", location.getLatitude());
                        args.putDouble("lng", location.getLongitude());
                        args.putParcelable("location", location);
                    }
                    args.putString("order", order);                    
                    args.putParcelable("category", category);
                    if (getSearchQuery() != null)
                        args.putString("s", getSearchQuery());
    
                    getLoaderManager().restartLoader(5, args, PlacesGridFragment.this);
                }
    
                return false;
            }
        });

        // The filter screen gets the current order and category. Request code 9 is the one
        // onActivityResult handles.
        if(this.placeLevel.equals("poi")) {
            menuItem = menu.add(R.string.menu_order_filter);
            menuItem.setShowAsActionFlags(0);
            menuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                    Intent i = new Intent(getActivity(), FilterPlacesActivity.class);
                    i.putExtra("order", order);
                    i.putExtra("category", category);
        
                    startActivityForResult(i, 9);
        
                    return false;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result from the filter screen (code 9) that was not cancelled reloads the list.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == 9) {
            Bundle args = data.getExtras();
            if (args != null) {
                // A key missing from the result keeps the current value, so the filter screen can
                // return just one of them.
                if(args.containsKey("category")) this.category = args.getParcelable("category");
                if(args.containsKey("order")) this.order = args.getString("order");
            }

            // The list is cleared before either branch, so the empty state shows if the location
            // wait times out.
            resetList();

            listView.setVisibility(View.GONE);
            AppUtils.showLoading(progressBar, noDataText);

            // Orders other than distance reload at once from offset 0 with the current search
            // text.
            if (!"distance".equals(this.order)) {
                args = new Bundle();
                args.putInt("parent_id", parent.getPlaceId());
                args.putBoolean("has_loading_more", true);
                args.putBoolean("isSearching", true);
                args.putBoolean("with_offers", withOffers);
                args.putString("placelevel", placeLevel);
                args.putInt("start", 0);
                args.putString("order", this.order);
                args.putParcelable("category", category);
                if (getSearchQuery() != null)
                    args.putString("s", getSearchQuery());

                getLoaderManager().restartLoader(5, args, this);
            } else {
                // for distance order wait for a location fix before loading nearest places
                this.locationFixed = false;

                // Cancels an earlier wait so only the newest 5 second timeout can fire.
                if (this.locationTimer != null)
                    this.locationTimer.cancel();
                Timer timeout = new Timer();
                this.locationTimer = timeout;
                this.locationTimeout = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so the UI work is posted
                        // through handler to the thread that created the fragment.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If a fix arrived within the 5 seconds, the load has already been
                                // started and the timeout does nothing.
                                if (!locationFixed) {
                                    if (locationListener != null)
                                        locationManager.removeUpdates(locationListener);
                                    AppUtils.showToastResource(getActivity(), R.string.error_fixing_location, Toast.LENGTH_SHORT);

                                    // The list was emptied by resetList, so this shows the
                                    // empty-state message.
                                    updateViews();
                                }
                            }
                        });
                    }
                };
                timeout.schedule(locationTimeout, 5000L);
                // locationFixed was cleared above, so startLocationUpdates always registers the
                // providers here.
                startLocationUpdates();
            }
        }
    }
    
    private void searchPlaces(String query) {
        // The trimmed text is sent as "s" directly rather than read back through getSearchQuery.
        query = query.trim();

        resetList();

        listView.setVisibility(View.GONE);
        AppUtils.showLoading(progressBar, noDataText);

        Bundle args = new Bundle();
        args.putInt("parent_id", this.parent.getPlaceId());
        args.putBoolean("has_loading_more", true);
        args.putBoolean("isSearching", true);
        args.putBoolean("with_offers", this.withOffers);
        args.putString("placelevel", this.placeLevel);
        args.putInt("start", 0);
        args.putString("order", this.order);
        args.putParcelable("category", this.category);        
        args.putString("s", query);

        // Restarting loader 5 replaces any page load still running for the old query.
        getLoaderManager().restartLoader(5, args, this);
    }

    private void loadMore(int start) {
        // These modes have no further pages. The trailing -1 item is removed and endReached stops
        // onScroll from calling again.
        if (this.placeLevel.equals("state_and_region") || this.loaderType == PlacesLoader.MODE_NEAR) {
            this.endReached = true;
            if (this.places.size() > 0 && this.places.get(this.places.size() - 1).getPlaceId() == -1)
                this.places.remove(this.places.size() - 1);
            this.adapter.notifyDataSetChanged();
        } else {
            // Set before the request so later scroll events do not send a second one.
            // onLoadFinished clears it on success and on failure.
            this.loadingMore = true;

            LogUtils.logDebug("", "LOAD MORE: " + start);

            Bundle args = new Bundle();
            args.putInt("parent_id", this.parent.getPlaceId());
            args.putBoolean("has_loading_more", true);
            args.putBoolean("isSearching", true);
            args.putBoolean("with_offers", this.withOffers);
            args.putString("placelevel", this.placeLevel);
            // start is the totalCount that onScroll passes in, the number of real places loaded so
            // far.
            args.putInt("start", start);
            args.putString("order", this.order);

            // With distance order the current location goes with every page. Without a known
            // location the request is sent with no coordinates.
            if ("distance".equals(this.order) && this.location != null) {
                args.putBoolean("isSearching", true);
                args.putDouble("lat", this.location.getLatitude());
                args.putDouble("lng", this.location.getLongitude());
                args.putParcelable("location", this.location);
            }
            args.putParcelable("category", category);            
            if (getSearchQuery() != null)
                args.putString("s", getSearchQuery());

            getLoaderManager().restartLoader(5, args, this);
        }
    }

    /**
     * Returns the trimmed text of the search box, for example "  cafe " becomes "cafe". It returns
     * null when no search view was built, which is the case outside list mode or before the menu
     * is created.
     */
    public String getSearchQuery() {
        String query = null;

        if (Build.VERSION.SDK_INT < 11) {
            if (((SearchView) this.searchView) != null && ((SearchView) this.searchView).getQuery() != null) {
                query = ((SearchView) this.searchView).getQuery().toString();
            }
        }
        else {
            if (((android.widget.SearchView) this.searchView) != null && ((android.widget.SearchView) this.searchView).getQuery() != null) {
                query = ((android.widget.SearchView) this.searchView).getQuery().toString();
            }        
        }

        if (query != null)
            query = query.trim();

        return query;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skips scroll events that arrive while the list is empty.
        if (totalItemCount > 0) {
            if (!this.loadingMore && !this.endReached)
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount - 5) {
                    loadMore(this.totalCount);
                }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * The pending timeout set up in onActivityResult; locationTimer is the Timer that runs it and
     * is cancelled on the next wait or in onDestroy.
     */
    public TimerTask locationTimeout;
    private Timer locationTimer;

    /**
     * Registers one listener with both the network and GPS providers. The first reading, from
     * either one, that is kept and accurate to 100 m or better triggers the nearby load and
     * removes the listener.
     */
    private void startLocationUpdates() {
        // Unregisters an earlier listener so two listeners never start two loads.
        if (this.locationListener != null)
            this.locationManager.removeUpdates(this.locationListener);
        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                if (location != null)
                    LogUtils.logDebug("LOCATION", "ACTUAL LOCATION ACC: " + location.getAccuracy() + " PROVIDER: " + location.getProvider());
                LogUtils.logDebug("LOCATION", "NEW LOCATION ACC: " + loc.getAccuracy() + " PROVIDER: " + loc.getProvider());

                // keep the new result only if the location is better
                if (LocationUtils.isBetterLocation(loc, location)) {
                    location = loc;
                }

                // Coarser readings are stored but ignored, and listening continues until a better
                // one arrives or the timeout removes the listener.
                if (location.getAccuracy() <= 100.0F) {
                    // The adapter gets the same fix that the request uses.
                    adapter.location = location;
                    loadNearbyPlaces();

                    // Marks the fix before removing updates, so a pending timeout task sees it and
                    // does nothing.
                    locationFixed = true;
                    if (locationListener != null)
                        locationManager.removeUpdates(locationListener);
                }
            }
            @Override
            public void onProviderDisabled(String provider) {
            }
            @Override
            public void onProviderEnabled(String provider) {
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // A time and distance of 0 ask for updates as often as each provider gives them; providers
        // that are not available are skipped.
        if (!locationFixed) {
            if (LocationUtils.isProviderAvailable(locationManager, LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            if (LocationUtils.isProviderAvailable(locationManager, LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    /**
     * Reads location without a null check. The only caller is the listener after a fix has been
     * kept.
     */
    public void loadNearbyPlaces() {
        // load places nearby for distance order
        Bundle args = new Bundle();
        args.putInt("parent_id", parent.getPlaceId());
        args.putBoolean("isSearching", true);
        args.putBoolean("has_loading_more", true);
        args.putBoolean("with_offers", this.withOffers);
        args.putString("placelevel", this.placeLevel);
        args.putInt("start", 0);
        args.putString("order", order);
        args.putDouble("lat", location.getLatitude());
        args.putDouble("lng", location.getLongitude());
        args.putParcelable("location", location);
        args.putParcelable("category", category);                
        if (getSearchQuery() != null)
            args.putString("s", getSearchQuery());

        // Restarting from offset 0 replaces any running load with the nearby results.
        getLoaderManager().restartLoader(5, args, PlacesGridFragment.this);
    }

    public void openAddPlace() {
        // Passes the current search text, which may be null, and the parent place to the editor,
        // along with this screen's title resource.
        PlaceActions.startPlaceEditor(getActivity(), getSearchQuery(), this.parent, R.string.com_torvera_activities_PlacesGridActivity, null, null);
    }

    @Override
    public void onDestroy() {
        // Stops location updates and the timeout, and clears handler, so a posted timeout never
        // runs after the fragment is destroyed.
        if (this.locationListener != null)
            this.locationManager.removeUpdates(locationListener);
        if (this.locationTimer != null)
            this.locationTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        
        super.onDestroy();
    }    

    public void showRateDialog(final Place place) {
        // A user id of -1 goes to login instead of opening the dialog.
        if (AppUtils.getUserId(getActivity()) == -1) {
            DialogUtils.startLoginActivity(getActivity(), PlaceActions.getPlaceInfoTitleRes(place));
        } else {
            AppUtils.logEventFromResource(getActivity(), "City info", "Open rate", PlaceActions.getPlaceInfoTitleRes(place));
            // Preselects the current rate: love 0, like 1, ok 2, dislike 3. Any other value leaves
            // nothing checked (-1).
            int checkedItem = -1;
            if (place.getRate().getValue().equals("love"))
                checkedItem = 0;
            if (place.getRate().getValue().equals("like"))
                checkedItem = 1;
            if (place.getRate().getValue().equals("ok"))
                checkedItem = 2;
            if (place.getRate().getValue().equals("dislike"))
                checkedItem = 3;

            int items = R.array.select_dialog_rate;
            // The with-delete item array is used only when the place already has a non-empty rate.
            if (place.getRate().getValue().equals("")) {
                items = R.array.select_dialog_rate;
            } else {
                items = R.array.select_dialog_rate_with_delete;
            }
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog))
                    .setTitle(R.string.dialog_rate_title).setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Items 0 to 3 map back to the same names as above. Any other index,
                            // such as a fifth entry, sends an empty rate name.
                            String rateName = "";
                            switch (which) {
                                case 0:
                                    rateName = "love";
                                    break;
                                case 1:
                                    rateName = "like";
                                    break;
                                case 2:
                                    rateName = "ok";
                                    break;
                                case 3:
                                    rateName = "dislike";
                                    break;
                            }
                            AppUtils.logEventFromResource(getActivity(), "City info", "Save rate", PlaceActions.getPlaceInfoTitleRes(place));
                            // RateTask gets the chosen name and the place; the dialog is dismissed
                            // right after, without waiting for the task.
                            new PlaceActions.RateTask(getActivity(), rateName).execute(place);

                            if (dialog != null)
                                dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    }).create().show();
        }
    }
    
    /**
     * Called with the adapter that owns the row; the adapter parameter hides the field of the same
     * name.
     */
    public void onItemClick(BaseAdapter adapter, int position, long id)
    {
        final Place place = (Place) adapter.getItem(position);

        // The -1 item does nothing when tapped.
        if (place.getPlaceId() == -1)
            return;

        // The -2 add-place item needs a logged-in user, like the add-place menu item; every other
        // item opens its info screen.
        if (place.getPlaceId() == -2) {
            if (AppUtils.getUserId(getActivity()) == -1) {
                DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_PlacesGridActivity);
            } else {
                openAddPlace();
            }
        } else {
            Intent i = new Intent(getActivity(), PlaceInfoActivity.class);
            i.putExtra("place", place);

            startActivity(i);
        }
    }

    @SuppressLint("NewApi")
    public void showItemMenu(BaseAdapter adapter, int position, long id, View view)
    {
        final Place place = (Place) adapter.getItem(position);

        if (place.getPlaceId() == -1)
            return;

        if (Build.VERSION.SDK_INT < 11) {
            CharSequence[] items = {
                    getString(R.string.button_save), getString(R.string.button_rate)
            };

            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog)).setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Save hands the place to the hosting BaseDrawerActivity.
                    if (which == 0) {
                        ((BaseDrawerActivity) getActivity()).onPlaceReady(place);
                    }
                    if (which == 1) {
                        showRateDialog(place);
                    }
                }
            }).create().show();
        } else {
            // Item ids 1 and 2 are matched in the switch below.
            PopupMenu menu = new PopupMenu(getActivity(), view);
            menu.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.button_save));
            menu.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.button_rate));

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem item) {
                    switch (item.getItemId()) {
                        case 1:
                            ((BaseDrawerActivity) getActivity()).onPlaceReady(place);
                            break;
                        case 2:
                            showRateDialog(place);
                            break;
                    }

                    // Returning false leaves the click unconsumed; the handling has already run in
                    // the switch.
                    return false;
                }
            });
            menu.show();
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment. The location
     * timeout uses it to get back from the Timer thread, and onDestroy clears it.
     */
    private final Handler handler = new Handler();
}

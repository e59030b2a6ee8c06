/*
 * An Android screen that lists places in a scrolling grid, with a header pager of wishlists that
 * advances by itself every four seconds. Every data request goes through loader id 12. onCreate
 * either shows restored lists or calls loadPlaces, and each result flows through onLoadFinished,
 * handleLoadResult and showPlaces, which also starts the slideshow. Scrolling near the end,
 * searching from the action bar and refreshing all restart that same loader with different
 * "start", "s" and "location" parameters. The shared fields places, totalCount, loadingMore and
 * endOfResults carry the paging state between these calls. For a user id of -1, the first load
 * waits up to five seconds for a location fix.
 */
package com.torvera.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Wishlist;
import com.torvera.util.AnimationUtil;
import com.torvera.util.VerticalOnlyListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import unnamed.BaseDrawerActivity;
import unnamed.DiscoverLoader;
import unnamed.LocationUtils;
import unnamed.LogUtils;
import unnamed.PlaceActions;
import unnamed.PlaceGridAdapter2;
import unnamed.PlacePagerAdapter;
import unnamed.ResultLoader;
import unnamed.DialogUtils;
import unnamed.AppUtils;

/**
 * Serves as its own loader callback and list scroll listener, so results and paging triggers
 * arrive here directly. All list, search and pager state lives in the fields below.
 */
public class DiscoverActivity extends BaseDrawerActivity implements
        LoaderManager.LoaderCallbacks, AbsListView.OnScrollListener {
    protected ProgressBar progressBar;
    protected TextView noDataView;
    protected LinearLayout headerView2;
    protected VerticalOnlyListView listView;
    protected PlaceGridAdapter2 placesAdapter = null;
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate. The
     * "wishlists", "s" and "total_count" entries use literal keys instead, and both methods must
     * keep using the same ones.
     */
    private final String locationKey = "location";
    private final String locFixedKey = "locFixed";
    private final String wishlistPositionKey = "wishlistPosition";
    private final String lastChangeKey = "lastChange";
    private final String placesAnimatedKey = "placesAnimated";
    private final String placesKey = "places";
    private final String placesPreSearchKey = "placesPreSearch";
    private final String dataLoadedKey = "dataLoaded";
    /**
     * Best location known so far. It is added to every loader request when non-null, and
     * onLocationChanged replaces it only when LocationUtils.isBetterLocation prefers the new
     * reading.
     */
    private Location lastLocation;
    /**
     * Becomes true when the listener receives its first update. While it is false, loadPlaces for
     * a user id of -1 takes the wait-for-location path.
     */
    private boolean locationFixed = false;
    /**
     * Only read from saved state. When true, onCreate shows the restored lists instead of
     * requesting data again.
     */
    private boolean dataLoaded = false;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * The same list object is handed to placesAdapter, so any change here must be followed by
     * notifyDataSetChanged. A final entry whose place id is -1 is a marker: it is not counted in
     * totalCount, and it is removed before the next page is appended.
     */
    private ArrayList<Place> places = new ArrayList<Place>();
    /**
     * Snapshot of the first non-empty list, put back when the search action view collapses so the
     * default list returns without a new request.
     */
    private ArrayList<Place> placesPreSearch = new ArrayList<Place>();
    private ArrayList<Wishlist> wishlists = new ArrayList<Wishlist>();
    /**
     * Query from the "s" intent extra or saved state, used to prefill the search view and to run
     * the deferred search. getSearchQuery reads the live view instead.
     */
    private String searchQuery = null;
    public TimerTask locationTimeoutTask;
    private int userId;
    private View searchView2;
    private boolean unusedFlag = false;
    /**
     * Set in onResume so that the next focus change of the search view is skipped instead of
     * collapsing it.
     */
    private boolean ignoreFocusLoss = false;
    /**
     * True from loadMore until a result or error arrives, which keeps onScroll from issuing the
     * same page request repeatedly.
     */
    private boolean loadingMore = false;
    /**
     * Set when a page comes back empty, which stops onScroll from requesting further pages until
     * clearPlaces resets it.
     */
    private boolean endOfResults = false;
    /**
     * Number of real places received so far, without markers. It becomes the "start" offset of the
     * next page request.
     */
    private int totalCount = 0;
    /**
     * Created with the activity, so posted work runs on the main thread. The location timeout
     * posts here, and onDestroy clears everything queued on it.
     */
    private final Handler handler = new Handler();
    private ViewPager wishlistsPager;
    private CirclePageIndicator pagerIndicator;
    private PlacePagerAdapter wishlistsAdapter;
    /**
     * Current pager page. It is written by user swipes and by the slideshow, and updateWishlists
     * uses it to place the indicator.
     */
    private int wishlistIndex = 0;
    /**
     * Time in milliseconds of the last page selection. Zero means no recent change. A nonzero
     * value makes the slideshow wait out the rest of its four-second interval before advancing.
     */
    private long lastChangeTime = 0;
    public TimerTask slideshowTask;
    /**
     * Holds the pager's own scroller and the animated replacement, so the slideshow can switch
     * between them when it wraps around.
     */
    private AnimationUtil.PagerScroller animatedScroller;
    private Scroller scroller;
    /**
     * Set only when a fresh start carries an "s" extra. It is consumed after the first result so
     * the search runs on top of a loaded list.
     */
    private boolean pendingSearch = false;
    /**
     * Opens the navigation drawer once, after the first result arrives.
     */
    private boolean firstLaunch = false;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast relies on onCreateLoader building only DiscoverLoader instances, for id 12, so
        // every result handled here is a DiscoverResult.
        handleLoadResult(loader, (DiscoverLoader.DiscoverResult) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters here: extras, location, user id and restored state are set
        // before the views are built, and the views must exist before showPlaces or loadPlaces
        // touch them.
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_discover);

        getSupportActionBar().setTitle(R.string.label_discover);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Get extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra is honoured only when there is no saved state, so recreating the activity
            // does not run the same search again.
            if (extras.containsKey("s") && savedInstanceState == null) {
                pendingSearch = true;
                searchQuery = extras.getString("s");
            }

            if (extras.containsKey("is_first_launch")) {
                firstLaunch = extras.getBoolean("is_first_launch");
            }
        }

        // Get last location
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // On a new instance the field is still null, so this seeds it with a location from
        // LocationUtils. The restore branch below overwrites it with the saved value, even when
        // that value is null.
        if (lastLocation == null)
            lastLocation = LocationUtils.getBestLocation(locationManager);

        // Get user id
        userId = AppUtils.getUserId(this);

        // Restored activity
        if (savedInstanceState != null) {
            lastLocation = savedInstanceState.getParcelable(locationKey);
            locationFixed = savedInstanceState.getBoolean(locFixedKey);
            dataLoaded = savedInstanceState.getBoolean(dataLoadedKey);

            // The restored entries go into the existing list before the adapter is built over that
            // same list. The adapter's saved animated positions are also restored.
            places.addAll((ArrayList<Place>) savedInstanceState.getSerializable(placesKey));
            placesPreSearch.addAll((ArrayList<Place>) savedInstanceState.getSerializable(placesPreSearchKey));
            placesAdapter = new PlaceGridAdapter2(this, R.layout.places_grid_item, R.layout.loading_grid_item,places, true);
            placesAdapter.setAnimatedPositions((ArrayList) savedInstanceState.getSerializable(placesAnimatedKey));

            wishlists.addAll((ArrayList<Wishlist>) savedInstanceState.getSerializable("wishlists"));
            // Built here so that updateWishlists reuses it instead of creating another adapter.
            wishlistsAdapter = new PlacePagerAdapter(getSupportFragmentManager(), wishlists);

            searchQuery = savedInstanceState.getString("s");
            totalCount = savedInstanceState.getInt("total_count");
            wishlistIndex = savedInstanceState.getInt(wishlistPositionKey);
            lastChangeTime = savedInstanceState.getLong(lastChangeKey);
        }
        // New activity
        else {
            // Only users with an id get the view event, and only on a fresh start.
            if (userId != -1) {
                AppUtils.trackEvent(this, "Discover AddTo: View", (JSONObject) null);
            }
        }

        // Get views
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        noDataView = (TextView) findViewById(R.id.tv_no_data);
        listView = (VerticalOnlyListView) findViewById(R.id.list);
        // Inflated with the list as parent for layout parameters but not attached. addHeaderView
        // attaches it below.
        headerView2 = (LinearLayout) inflater.inflate(R.layout.header_discover, listView, false);
        wishlistsPager = (ViewPager) headerView2.findViewById(R.id.wishlists_pager);
        pagerIndicator = (CirclePageIndicator) headerView2.findViewById(R.id.pager_indicator);
        // Indicator styling: unselected dots are white at 102/255 alpha (about 40%), the current
        // dot is opaque white, and the outline is black at 38/255 alpha (about 15%).
        pagerIndicator.setRadius(AppUtils.dipToPixels(this, 4));
        pagerIndicator.setPageColor(Color.argb(102, 255, 255, 255));
        pagerIndicator.setFillColor(Color.rgb(255, 255, 255));
        pagerIndicator.setStrokeColor(Color.argb(38, 0, 0, 0));
        // Registered on the indicator, which is bound to the pager in updateWishlists. Recording
        // the position and time keeps the slideshow from advancing right after a manual swipe.
        pagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the slideshow's next step relative to the page the user chose.
                wishlistIndex = position;
                lastChangeTime = new Date().getTime();
            }
        });
        try {
            Field mScroller = null;
            // Reads ViewPager's private field named "mScroller" as a Scroller and swaps in an
            // AnimationUtil.PagerScroller, keeping the original in scroller for the slideshow. If
            // the field is absent or inaccessible, the exception is swallowed and the pager keeps
            // its default scrolling.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
            scroller = (Scroller) mScroller.get(wishlistsPager);
            animatedScroller = new AnimationUtil.PagerScroller(wishlistsPager.getContext(), sInterpolator);
            mScroller.set(wishlistsPager, animatedScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        // The scroll listener drives paging through onScroll.
        listView.setOnScrollListener(this);
        listView.setDividerHeight(0);
        // The header is added before setAdapter, which older ListView implementations require.
        listView.addHeaderView(headerView2);

        // Reuses the adapter built from restored state. Otherwise it wraps the empty places list.
        if (placesAdapter == null)
            placesAdapter = new PlaceGridAdapter2(this, R.layout.places_grid_item, R.layout.loading_grid_item,
                    places, true);

        placesAdapter.computeColumns();
        listView.setAdapter(placesAdapter);

        // Only a restored instance has dataLoaded true. A new one starts the first load.
        if (dataLoaded)
            showPlaces();
        else
            loadPlaces(false);

        // For a user id of -1, a welcome screen opens once per app version code. For example, with
        // nothing stored, the default 1 is read; a versionCode of 5 then shows the screen and
        // stores 5, and the next launch compares 5 < 5 and skips it.
        if (userId == -1) {
            int currentVersion = -1;
            try {
                PackageManager manager = getPackageManager();
                if (manager != null) {
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    if (info != null)
                        currentVersion = info.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }

            // A failed package lookup leaves currentVersion at -1, and then no welcome screen is
            // shown.
            if (currentVersion != -1
                    && AppUtils.getIntPreference(this, "welcome_dialog_last_version_shown", 1) < currentVersion) {
                // Save current version
                AppUtils.setIntPreference(this, "welcome_dialog_last_version_shown", currentVersion);
                AppUtils.trackEvent(this, "Welcome Dialog: View", (JSONObject) null);

                // Show dialog
                DialogUtils.startWelcomeActivity(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The dataLoaded key is always saved as true, so a restored instance always shows the
        // saved lists rather than loading again.
        savedInstanceState.putParcelable(locationKey, lastLocation);
        savedInstanceState.putBoolean(locFixedKey, locationFixed);
        savedInstanceState.putBoolean(dataLoadedKey, true);
        savedInstanceState.putSerializable(placesAnimatedKey, placesAdapter.getAnimatedPositions());
        savedInstanceState.putSerializable(placesKey, this.places);
        savedInstanceState.putSerializable(placesPreSearchKey, this.placesPreSearch);
        savedInstanceState.putSerializable("wishlists", this.wishlists);
        // The query comes from the live search view. It is null if the menu was never created.
        savedInstanceState.putString("s", getSearchQuery());
        savedInstanceState.putInt("total_count", totalCount);
        savedInstanceState.putInt(wishlistPositionKey, wishlistIndex);
        savedInstanceState.putLong(lastChangeKey, lastChangeTime);
    }

    /**
     * Does nothing while places holds entries, so callers that want fresh data must call
     * clearPlaces first, as the refresh action does. A user id of -1 without a fix waits for
     * location. Everyone else requests the first page at once.
     */
    public void loadPlaces(boolean isRefreshing) {
        if (places.size() <= 0) {
            AppUtils.showLoading(progressBar, noDataView);
            listView.setVisibility(View.GONE);

            // Non-registered user
            if (userId == -1 && !locationFixed) {
                // Cancels any earlier timeout so that only one fallback load can be pending.
                if (locationTimeoutTask != null)
                    locationTimeoutTask.cancel();
                Timer locationTimeoutTimer = new Timer();
                // The Timer runs this on its own thread after 5000 ms. It only posts to handler,
                // so the check and the loader restart happen on the main thread. If no fix came,
                // it stops listening and loads with whatever lastLocation holds, which may be
                // none.
                locationTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (locationFixed == false) {
                                    if (locationListener != null)
                                        locationManager.removeUpdates(locationListener);

                                    Bundle params = new Bundle();
                                    params.putInt("start", 0);
                                    if (lastLocation != null)
                                        params.putParcelable("location", lastLocation);
                                    // This fallback request carries no "isRefreshing" flag.
                                    getSupportLoaderManager().restartLoader(12, params, DiscoverActivity.this);
                                }
                            }
                        });
                    }
                };
                // The timeout is armed before updates start, so it is running when the first
                // location callback could arrive.
                locationTimeoutTimer.schedule(locationTimeoutTask, 5000);
                startLocationUpdates();
            }
            // Registered user or location already fixed
            else {
                // Immediate request for the first page. Only this path forwards isRefreshing to
                // the loader.
                Bundle params = new Bundle();
                params.putInt("start", 0);
                params.putBoolean("isRefreshing", isRefreshing);

                if (lastLocation != null)
                    params.putParcelable("location", lastLocation);
                getSupportLoaderManager().restartLoader(12, params, DiscoverActivity.this);
            }
        }
    }

    @Override
    public Loader<DiscoverLoader.DiscoverResult> onCreateLoader(int id, final Bundle args) {
        // Only id 12 yields a loader. Any other id gets null.
        switch (id) {
            case 12:
                return new DiscoverLoader(this, args);
        }

        return null;
    }

    /**
     * Merges one loaded page into the shared list. Any exception, including one from checkResult,
     * skips the merge, resets loadingMore so scrolling can try again, and shows the error in a
     * toast.
     */
    public void handleLoadResult(Loader<DiscoverLoader.DiscoverResult> loader, final DiscoverLoader.DiscoverResult result) {
        int id = loader.getId();

        try {
            switch (id) {
                case 12:
                    checkResult((ResultLoader) loader);
                    // The raw result goes to DiscoverSaveTask before it is merged.
                    new DiscoverLoader.DiscoverSaveTask(this).execute(result);

                    // Drops the previous page's trailing marker so it does not end up in the
                    // middle of the list.
                    if (places.size() > 0 && places.get(places.size() - 1).getPlaceId() == -1)
                        places.remove(places.size() - 1);
                    // An empty page marks the end, which stops onScroll from requesting more.
                    if (result.places.size() == 0)
                        endOfResults = true;
                    else
                        endOfResults = false;

                    // Markers are left out of the offset. For example, a 20-entry page ending in a
                    // -1 entry adds 19, so the next request starts 19 further on.
                    if (result.places.size() > 0
                            && result.places.get(result.places.size() - 1).getPlaceId() == -1) {
                        totalCount += result.places.size() - 1;
                    } else {
                        totalCount += result.places.size();
                    }

                    // The whole page is appended, including any marker, which therefore stays
                    // last.
                    places.addAll(result.places);

                    // Wishlists are replaced only by a non-empty set, so pages without wishlists
                    // keep the current pager content.
                    if (result.wishlists.size() > 0) {
                        wishlists.clear();
                        wishlists.addAll(result.wishlists);
                    }

                    // The snapshot is taken from the first load that leaves places non-empty, and
                    // later loads do not change it.
                    if (placesPreSearch.size() == 0)
                        placesPreSearch.addAll(places);

                    showPlaces();
                    loadingMore = false;

                    // Runs after showPlaces, so the drawer opens over a populated screen.
                    if (firstLaunch) {
                        firstLaunch = false;
                        drawerLayout.openDrawer(drawerList);
                    }

                    // The search from the launching intent runs only now, after the first list has
                    // loaded and been snapshotted.
                    if (pendingSearch) {
                        pendingSearch = false;
                        openDiscoverSearch(searchQuery);
                    }
                    break;
            }
        } catch (Exception e) {
            loadingMore = false;
            AppUtils.showToast(this, AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset only logs. The places list and adapter keep their contents.
        switch (loader.getId()) {
            case 12:
                LogUtils.logDebug("", "DISCOVER LOADER RESETED");
                break;
        }
    }

    /**
     * Resets the paging counters together with the list, so the next request starts from 0 and
     * scrolling can page again. placesPreSearch is left alone.
     */
    private void clearPlaces() {
        totalCount = 0;
        endOfResults = false;

        places.clear();

        placesAdapter.clearAnimatedPositions();
        placesAdapter.notifyDataSetChanged();
    }

    /**
     * While a non-empty query is active, the header is hidden and its image area is set to height
     * 0 so it takes no space. Without a query, both are restored. Rebinding the indicator with
     * wishlistIndex keeps the pager on the current page.
     */
    private void updateWishlists() {
        if (getSearchQuery() != null && !getSearchQuery().equals("")) {
            headerView2.setVisibility(View.GONE);
            headerView2.findViewById(R.id.fl_image).getLayoutParams().height = 0;
        } else {
            headerView2.setVisibility(View.VISIBLE);
            headerView2.findViewById(R.id.fl_image).getLayoutParams().height = (int) getResources().getDimension(R.dimen.place_info_image_height);
        }

        if (wishlistsAdapter == null)
            wishlistsAdapter = new PlacePagerAdapter(getSupportFragmentManager(), wishlists);
        wishlistsPager.setAdapter(wishlistsAdapter);
        pagerIndicator.setViewPager(wishlistsPager, wishlistIndex);
    }

    /**
     * The list is made visible first. If places is empty, the message shown is chosen by network
     * state: a no-connection message and icon, or a no-results message and icon. The adapter is
     * notified and the slideshow started after that.
     */
    private void showPlaces() {
        updateWishlists();

        progressBar.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        if (places.size() == 0) {
            if (!AppUtils.isNetworkAvailable(DiscoverActivity.this)) {
                AppUtils.showLoadingError(progressBar, noDataView, R.string.label_no_data_conn);
                noDataView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_no_conn, 0, 0);
            } else {
                AppUtils.showLoadingError(progressBar, noDataView,
                        R.string.label_no_data_search_destinations);
                noDataView.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_search_no_data, 0, 0);
            }
        }

        placesAdapter.notifyDataSetChanged();
        // Has no effect while a slideshow is already running.
        startSlideshow();
    }

    @Override
    protected void onStop() {
        // Nulling the task lets startSlideshow create a new one later. Clearing lastChangeTime
        // makes that new one advance on its normal schedule.
        if (slideshowTask != null) {
            slideshowTask.cancel();
            slideshowTask = null;
            lastChangeTime = 0;
        }

        super.onStop();
    }

    @Override
    protected void onRestart() {
        // Restarts the slideshow stopped in onStop, but only if the wishlist adapter exists.
        startSlideshow();

        super.onRestart();
    }

    /**
     * Starts at most one slideshow, and only after the wishlist adapter exists. The first step
     * comes after 4000 ms. After that, the runnable reposts itself on its own handler rather than
     * relying on the Timer to repeat.
     */
    public void startSlideshow() {
        if (slideshowTask == null && wishlistsAdapter != null) {
            final Timer slideshowTimer = new Timer();
            // The slideshow task's run() is executed on the Timer thread. It only posts to a
            // Handler created here, on the main thread that calls startSlideshow, so every
            // pager change happens on the UI thread.
            slideshowTask = new TimerTask() {
                final Handler handler = new Handler();
                boolean cancelled = false;

                @Override
                public boolean cancel() {
                    cancelled = true;
                    slideshowTimer.cancel();
                    return super.cancel();
                }

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                // Daca pozitia a schimbat recent, se face sleep
                                if (lastChangeTime != 0) {
                                    // Waits out the rest of the interval. For example, a swipe
                                    // 1500 ms ago gives a 2500 ms delay. A swipe more than 4000 ms
                                    // ago gives a negative delay, so the runnable runs at once.
                                    // Clearing the time makes that run advance the pager.
                                    long timeWait = new Date().getTime()
                                            - lastChangeTime;
                                    handler.postDelayed(this, 4000 - timeWait);
                                    lastChangeTime = 0;
                                }
                                // Altfel face scroll la urmatoarea pozitie
                                else {
                                    // Advances one page and wraps past the last wishlist. For
                                    // example, with 3 wishlists, index 2 becomes 3 and then 0. The
                                    // jump back to 0 uses the pager's original scroller, and
                                    // normal steps use the animated one.
                                    wishlistIndex++;
                                    try {
                                        Field mScroller = ViewPager.class
                                                .getDeclaredField("mScroller");
                                        mScroller.setAccessible(true);
                                        if (wishlistIndex >= wishlists.size()) {
                                            wishlistIndex = 0;
                                            mScroller.set(wishlistsPager,
                                                    scroller);
                                        } else {
                                            mScroller.set(wishlistsPager,
                                                    animatedScroller);
                                        }
                                        pagerIndicator
                                                .setCurrentItem(wishlistIndex);
                                    } catch (Exception e) {
                                        // If the reflection fails, the index is reverted so it
                                        // still matches the page shown.
                                        wishlistIndex--;
                                    }

                                    // Schedules the next step 4000 ms later unless the task was
                                    // cancelled meanwhile.
                                    if (!cancelled)
                                        handler.postDelayed(this, 4000);
                                }
                            }
                        }
                    });
                }
            };
            slideshowTimer.schedule(slideshowTask, 4000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requesting focus on the list can take focus from the search view. The flag makes that
        // focus change be skipped instead of collapsing an expanded search.
        ignoreFocusLoss = true;
        listView.requestFocus();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Below Honeycomb the ActionBarSherlock SearchView is used, otherwise the platform one.
        // Both branches attach the same behaviour: losing focus collapses the view, submitting
        // starts a search, and collapsing puts back the default list.
        boolean result = super.onCreateOptionsMenu(menu);

        final MenuItem searchItem = menu.add("Search");
        searchItem.setIcon(R.drawable.ic_menu_search_selector);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            searchView2 = new SearchView(getSupportActionBar().getThemedContext());
            ((SearchView) searchView2).setQueryHint(getString(R.string.hint_search_place));
            ((SearchView) searchView2).setSubmitButtonEnabled(true);

            // Prefills the query without submitting it.
            if (searchQuery != null)
                ((SearchView) searchView2).setQuery(searchQuery, false);

            ((SearchView) searchView2).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (ignoreFocusLoss == true)
                        ignoreFocusLoss = false;
                    else {
                        // Collapsing the item fires onMenuItemActionCollapse below, which puts
                        // back the default list.
                        if (hasFocus == false)
                            searchItem.collapseActionView();
                    }
                }
            });
            ((SearchView) searchView2).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    // Starts a new search from offset 0 and then hides the keyboard.
                    openDiscoverSearch(query);
                    AppUtils.hideKeyboard(DiscoverActivity.this, searchView2);
                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    return true;
                }
            });
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // With a snapshot, the default list returns without a request: clear, copy and
                    // recount. For example, a 21-entry snapshot ending in a -1 marker sets
                    // totalCount to 20. Without a snapshot, an empty-query search requests the
                    // first page.
                    if (placesPreSearch.size() > 0) {
                        ((SearchView) searchView2).setQuery("", false);

                        clearPlaces();

                        places.addAll(placesPreSearch);

                        if (places.size() > 0 && places.get(places.size() - 1).getPlaceId() == -1) {
                            totalCount += places.size() - 1;
                        } else {
                            totalCount += places.size();
                        }

                        showPlaces();
                    } else {
                        openDiscoverSearch("");
                    }

                    return true; // Return true to collapse action view
                }
            });
        } else {
            // Same wiring as the branch above, using the platform SearchView.
            searchView2 = new android.widget.SearchView(getSupportActionBar().getThemedContext());
            ((android.widget.SearchView) searchView2).setQueryHint(getString(R.string.hint_search_place));
            ((android.widget.SearchView) searchView2).setSubmitButtonEnabled(true);

            if (searchQuery != null)
                ((android.widget.SearchView) searchView2).setQuery(searchQuery, false);

            ((android.widget.SearchView) searchView2).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (ignoreFocusLoss == true)
                        ignoreFocusLoss = false;
                    else {
                        if (hasFocus == false)
                            searchItem.collapseActionView();
                    }
                }
            });
            ((android.widget.SearchView) searchView2).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    openDiscoverSearch(query);
                    AppUtils.hideKeyboard(DiscoverActivity.this, searchView2);
                    return true;
                }
            });
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (placesPreSearch.size() > 0) {
                        ((android.widget.SearchView) searchView2).setQuery("", false);

                        clearPlaces();

                        places.addAll(placesPreSearch);

                        if (places.size() > 0 && places.get(places.size() - 1).getPlaceId() == -1) {
                            totalCount += places.size() - 1;
                        } else {
                            totalCount += places.size();
                        }

                        showPlaces();
                    } else {
                        openDiscoverSearch("");
                    }

                    return true; // Return true to collapse action view
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true; // Return true to expand action view
                }
            });
        }
        // Attaches whichever search view was built, so getSearchQuery can read it from now on.
        searchItem.setActionView(searchView2);

        menu.add(R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh_selector)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Ignored while any loader is running. Otherwise it empties the list
                        // first, because loadPlaces does nothing while places is non-empty.
                        if (!getSupportLoaderManager().hasRunningLoaders()) {
                            clearPlaces();
                            loadPlaces(true);
                        }

                        return false;
                    }
                });

        return result;
    }

    /**
     * s must be non-null, since it is trimmed first. The list is cleared and a first-page request
     * is sent with the query; an empty string still goes out as an empty "s" parameter.
     */
    private void openDiscoverSearch(String s) {
        s = s.trim();

        clearPlaces();

        AppUtils.showLoading(progressBar, noDataView);
        listView.setVisibility(View.GONE);

        Bundle params = new Bundle();
        params.putInt("start", 0);
        params.putString("s", s);

        if (lastLocation != null)
            params.putParcelable("location", lastLocation);
        getSupportLoaderManager().restartLoader(12, params, DiscoverActivity.this);
    }

    /**
     * start is the number of real places already loaded. The live query, if any, is included so
     * that search results are paged rather than the default list.
     */
    private void loadMore(int start) {
        loadingMore = true;
        LogUtils.logDebug("", "LOAD MORE: " + start);
        Bundle params = new Bundle();

        params.putInt("start", start);

        if (getSearchQuery() != null)
            params.putString("s", getSearchQuery());

        if (lastLocation != null)
            params.putParcelable("location", lastLocation);

        getSupportLoaderManager().restartLoader(12, params, this);
    }

    /**
     * Reads the live search view, whose type depends on the API level. It returns null before the
     * menu is created, and otherwise the trimmed text.
     */
    @SuppressLint("NewApi")
    public String getSearchQuery() {
        String s = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if ((SearchView) searchView2 != null && ((SearchView) searchView2).getQuery() != null)
                s = ((SearchView) searchView2).getQuery().toString();
        } else {
            if ((android.widget.SearchView) searchView2 != null && ((android.widget.SearchView) searchView2).getQuery() != null)
                s = ((android.widget.SearchView) searchView2).getQuery().toString();
        }

        if (s != null)
            s = s.trim();

        return s;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page once the last visible row is within 5 of the end. For example, with
        // 45 items including the header, a first visible item of 35 and 6 visible items give 41 ≥
        // 40. The guards stop repeat requests while one is pending or after an empty page.
        if (totalItemCount > 0 && !loadingMore && !endOfResults && firstVisibleItem + visibleItemCount >= (totalItemCount - 5)) {
            loadMore(totalCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Any previous listener is removed before a new one is created. Both the network and GPS
     * providers are used when available, with no minimum time or distance, so whichever reports
     * first produces the fix.
     */
    private void startLocationUpdates() {
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (lastLocation != null)
                    LogUtils.logDebug("LOCATION",
                            "ACTUAL LOCATION ACC: " + lastLocation.getAccuracy() + " PROVIDER: " + lastLocation.getProvider());
                LogUtils.logDebug("LOCATION",
                        "NEW LOCATION ACC: " + location.getAccuracy() + " PROVIDER: " + location.getProvider());

                // Determine whether one Location reading is better than the
                // current Location fix
                if (LocationUtils.isBetterLocation(location, lastLocation)) {
                    // A worse reading still counts as a fix, but lastLocation is kept.
                    lastLocation = location;
                }
                // Gives the chosen location to the adapter, marks the fix and stops updates, then
                // requests the first page. The pending timeout sees locationFixed and skips its
                // own load.
                placesAdapter.location = lastLocation;
                locationFixed = true;
                if (locationListener != null)
                    locationManager.removeUpdates(locationListener);

                Bundle params = new Bundle();
                params.putInt("start", 0);
                if (lastLocation != null)
                    params.putParcelable("location", lastLocation);
                getSupportLoaderManager().restartLoader(12, params, DiscoverActivity.this);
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

        // Register the listener with the Location Manager to receive location
        // updates
        if (!locationFixed) {
            if (LocationUtils.isProviderAvailable(locationManager, LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        locationListener);

            if (LocationUtils.isProviderAvailable(locationManager, LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                        locationListener);
        }
    }

    @Override
    public void onDestroy() {
        // Remove location update
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        if (locationTimeoutTask != null)
            locationTimeoutTask.cancel();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onPlaceReady(final Place place) {
        // Reads the user id again, since the user may have logged in after onCreate. Without an
        // id, the login screen opens. Otherwise the add-to dialog task runs for the place.
        int userId = AppUtils.getUserId(this);

        // Handle not logged in user
        if (userId == -1) {
            DialogUtils.startLoginActivity(DiscoverActivity.this, R.string.com_torvera_activities_DiscoverActivity);
        } else {
            String label = "Discover AddTo: Pressed";

            AppUtils.trackEvent(this, label, (JSONObject) null);
            new PlaceActions.AddToDialogTask(this, place, false).execute();
        }
    }

    /**
     * A user id of -1 opens login. Otherwise, the place's current rate preselects its entry, and
     * any other value leaves nothing selected. A non-empty rate switches to the item list that
     * includes a delete entry.
     */
    public void ratePlace(final Place place) {
        int userId = AppUtils.getUserId(this);

        // Handle not logged in user
        if (userId == -1) {
            DialogUtils.startLoginActivity(this, PlaceActions.getPlaceInfoTitleRes(place));
        } else {
            AppUtils.logEventFromResource(this, "Discover", "Open rate", PlaceActions.getPlaceInfoTitleRes(place));

            int selectedIndex = -1;
            if (place.getRate().getValue().equals("love"))
                selectedIndex = 0;
            if (place.getRate().getValue().equals("like"))
                selectedIndex = 1;
            if (place.getRate().getValue().equals("ok"))
                selectedIndex = 2;
            if (place.getRate().getValue().equals("dislike"))
                selectedIndex = 3;

            int resource = R.array.select_dialog_rate;
            if (!place.getRate().getValue().equals("")) {
                resource = R.array.select_dialog_rate_with_delete;
            }

            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_TorveRa_Light_Dialog)).setTitle(R.string.dialog_rate_title)
                    .setSingleChoiceItems(resource, selectedIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do the rating
                            String rateN = "";
                            // Indexes 0 to 3 map to the four rate names. Any other index sends an
                            // empty rate string to RateTask.
                            if (which == 0)
                                rateN = "love";
                            if (which == 1)
                                rateN = "like";
                            if (which == 2)
                                rateN = "ok";
                            if (which == 3)
                                rateN = "dislike";

                            // Track save button
                            AppUtils.logEventFromResource(DiscoverActivity.this, "Discover", "Save rate", PlaceActions.getPlaceInfoTitleRes(place));

                            new PlaceActions.RateTask(DiscoverActivity.this, rateN).execute(place);

                            if (dialog != null)
                                dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    @Override
    public void onItemSelected(final BaseAdapter adapter, int position, long id) {
        Place place = (Place) adapter.getItem(position);

        // Entries with place id -1 are markers and do nothing when tapped. Any other entry opens
        // PlaceInfoActivity with the place as the "place" extra.
        if (place.getPlaceId() != -1) {
            Intent placeIntent = new Intent(this, PlaceInfoActivity.class);
            placeIntent.putExtra("place", (Place) adapter.getItem(position));
            startActivity(placeIntent);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onItemSelectedView(final BaseAdapter adapter, int position, long id, View selectedView) {
        final Place place = (Place) adapter.getItem(position);

        // Marker entries get no menu. Below Honeycomb a dialog lists save and rate. Newer versions
        // show a PopupMenu anchored to the tapped view, where ids 1 and 2 map to save and rate.
        if (place.getPlaceId() != -1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                final CharSequence[] items = {getString(R.string.button_save),
                        getString(R.string.button_rate)};

                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_TorveRa_Light_Dialog)).setItems(
                        items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0)
                                    onPlaceReady(place);

                                if (item == 1)
                                    ratePlace(place);
                            }
                        }).create().show();
            } else {
                PopupMenu popup = new PopupMenu(this, selectedView);

                popup.getMenu().add(0, 1, 0, getString(R.string.button_save));
                popup.getMenu().add(0, 2, 0, getString(R.string.button_rate));

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(android.view.MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                onPlaceReady(place);
                                break;
                            case 2:
                                ratePlace(place);
                                break;
                        }

                        return false;
                    }
                });
                popup.show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // A first Back press closes an open drawer. Otherwise it starts Dispatcher with CLEAR_TOP
        // and "exit" set to true and finishes this activity. Repeated Back events and other keys
        // go to the superclass.
        if (drawerLayout != null && (keyCode) == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                Intent intent = new Intent(this, Dispatcher.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("exit", true);
                startActivity(intent);
                finish();
            }
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }
}

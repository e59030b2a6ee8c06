package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.DiscoverActivity;
import com.torvera.activities.PassportActivity;
import com.torvera.activities.PreferencesActivity;
import com.torvera.activities.TripsActivity;
import com.torvera.activities.WishlistsUserActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Tip;
import com.torvera.entities.Traveler;
import com.torvera.entities.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base class activity of the application, it has a drawer to launch Discover, Trips, Wishlists and Passport activity.
 * It also has a search bar and is capable of asynchronous loading user.
 */
public abstract class BaseDrawerActivity extends SherlockFragmentActivity implements LoadListener {

    /**
     * Static, so one value is shared by every activity built on this class.
     */
    public static CurrencyRates session;
    public DbAdapter dataStore;
    private View headerView;
    protected boolean ready = false;
    /**
     * Set only in onDestroy and read by isDestroyed.
     */
    private boolean destroyed = false;
    /**
     * Stays null until LoadUserTask delivers a non-null user. While it is null, the Trips,
     * Wishlists and Passport drawer rows do nothing for a logged-in user.
     */
    private User currentUser = null;
    /**
     * Drawer in/out listener
     */
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Drawer reference
     */
    public DrawerLayout drawerLayout;
    /**
     * Drawer list view reference
     */
    public ListView drawerList;
    /**
     * Search option menu item
     */
    private View searchView;

    /**
     * Initializes the drawer layout.
     *
     * @param layoutResId layout id of the activity.
     */
    public void initLayout(int layoutResId) {
        // Set content view
        setContentView(layoutResId);
        // Save current application screen position
        saveNavigationPosition();
        // Get list view reference
        drawerList = (ListView) findViewById(R.id.left_drawer);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Load header view
        headerView = layoutInflater.inflate(R.layout.header_drawer, null);
        // Listen to connection gesture
        headerView.findViewById(R.id.bt_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If user has not connected, open/connect dialog
                DialogUtils.startLoginActivity(BaseDrawerActivity.this, R.string.com_torvera_activities_NavigationDrawer);
            }
        });
        // Update drawer header
        updateHeader(AppUtils.getUserId(getApplicationContext()));
        // Load drawer adapter
        drawerList.setAdapter(new DrawerAdapter(this, R.layout.drawer_item, Arrays.asList(getResources().getStringArray(R.array.array_drawer_options))));
        // Listen to drawer item clicks
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Get drawer layout reference
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Build toggle drawer layout
        drawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
                R.string.label_city, /* "open drawer" description for accessibility */
                R.string.label_user_private /* "close drawer" description for accessibility */
        ) {
            // Invalidating the menu makes onPrepareOptionsMenu run again, so item visibility
            // follows the drawer state.
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        // Set listener
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Figures out the drawer index of the current screen and saves it.
     */
    private void saveNavigationPosition() {
        // These indices must match the order of array_drawer_options, the DrawerAdapter icon
        // arrays and the DrawerItemClickListener cases. A screen of any other type leaves the
        // stored position as it was. This runs before the drawer adapter is set, so the adapter
        // reads the new position.
        if (this instanceof DiscoverActivity) {
            AppUtils.getApp(this).setDrawerPosition(0);
        }
        if (this instanceof TripsActivity) {
            AppUtils.getApp(this).setDrawerPosition(1);
        }
        if (this instanceof WishlistsUserActivity) {
            AppUtils.getApp(this).setDrawerPosition(2);
        }
        if (this instanceof PassportActivity) {
            AppUtils.getApp(this).setDrawerPosition(3);
        }
    }

    /**
     * Updates drawer header with/without user.
     *
     * @param userId        user identifier
     */
    public void updateHeader(int userId) {
        // Remove current header
        drawerList.removeHeaderView(headerView);
        // The header is shown only when no user is logged in (-1). Removing it first keeps
        // repeated calls from adding it twice. DrawerItemClickListener relies on this rule to
        // shift row indices by one.
        if (userId != -1) {
            // Load user
            new LoadUserTask(this).execute(userId);
        } else {
            // Show non logged user header
            drawerList.addHeaderView(headerView, null, false);
        }
    }

    // Callbacks that subclasses may override; they do nothing by default.
    public void onUserReady(User user) {}

    /**
     * Base asynchronous task for loading user.
     */
    public static class LoadUserTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Context reference
         */
        WeakReference<Context> contextRef;
        /**
         * Activity reference
         */
        WeakReference<BaseDrawerActivity> activityRef;
        /**
         * User reference
         */
        User user;

        /**
         * Constructor
         *
         * @param context reference
         */
        public LoadUserTask(Context context) {
            // The application context is kept for database access, so the background work holds no
            // activity.
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            // The activity is held weakly so a closed screen can still be collected. The context
            // passed in must be a BaseDrawerActivity, or this cast throws ClassCastException.
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
        }

        /**
         * Runs off the main thread. The first parameter is the user id, and calling execute with
         * no argument throws ArrayIndexOutOfBoundsException.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            // Get user id
            int userId = params[0];
            // Load user
            user = new UserDB(DbAdapter.getInstance(contextRef.get()), AppUtils.getUserId(contextRef.get())).getUserHidingPassword(userId);
            // The loaded user is passed through the field, not the result. AsyncTask makes the
            // field visible to onPostExecute on the main thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Kept separate and protected so subclasses can change how the user is handed over.
            deliverUser(v);
        }

        protected void deliverUser(Void v) {
            // If the activity has already been collected, the loaded user is dropped.
            if (activityRef.get() != null) {
                activityRef.get().setUser(user);
            }
        }
    }

    /**
     * Changes currentUser reference.
     *
     * @param user new user
     */
    public void setUser(User user) {
        // A null user is ignored, so a failed load keeps the previous user.
        if (user != null) {
            this.currentUser = user;
        }
    }

    /**
     * Starts the activity for the item selected in the drawer.
     */
    public class DrawerItemClickListener implements ListView.OnItemClickListener {

        /**
         * Default constructor
         */
        protected DrawerItemClickListener() {
        }

        /**
         * The index counts header rows. For example, with no user, the header is row 0, so tapping
         * row 2 gives newIndex 1 (Trips). With a user there is no header, and row 2 gives newIndex
         * 2 (Wishlists).
         */
        @Override
        public void onItemClick(AdapterView adapterView, View view, int index, long row) {
            // Get user id to see if logged in
            int user = AppUtils.getUserId(getApplicationContext());
            // The header takes the first row when no user is logged in
            int space = user == -1 ? 1 : 0;
            // Switch the new index
            int newIndex = index - space;
            // Cases 0 to 4 follow the drawer option order. Any other value, such as -1 from the
            // header row, falls through and does nothing.
            switch (newIndex) {
                case 0:
                    // Create intent for discover activity
                    Intent intent = new Intent(BaseDrawerActivity.this, DiscoverActivity.class);
                    // Clear activities on top of the target
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Launch activity
                    startActivity(intent);
                    break;
                case 1:
                    // Trips, Wishlists and Passport need a login. Without one, the login dialog
                    // opens instead.
                    if (user == -1) {
                        // If user has not connected, open/connect dialog
                        DialogUtils.startLoginActivity(BaseDrawerActivity.this, R.string.com_torvera_activities_NavigationDrawer);
                    } else {
                        // For a logged-in user, the tap does nothing until LoadUserTask has set
                        // currentUser.
                        if (currentUser != null) {
                            // Create intent for trips activity
                            Intent tripsIntent = new Intent(BaseDrawerActivity.this, TripsActivity.class);
                            // Clear activities on top of the target
                            tripsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Bundle user
                            tripsIntent.putExtra("user", currentUser);
                            // Launch activity
                            startActivity(tripsIntent);
                        }
                    }
                    break;
                case 2:
                    if (user == -1) {
                        // If user has not connected, open/connect dialog
                        DialogUtils.startLoginActivity(BaseDrawerActivity.this, R.string.com_torvera_activities_NavigationDrawer);
                    } else {
                        if (currentUser != null) {
                            // Create intent for wishlists activity
                            Intent wishlistIntent = new Intent(BaseDrawerActivity.this, WishlistsUserActivity.class);
                            // Clear activities on top of the target
                            wishlistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Bundle user
                            wishlistIntent.putExtra("user", currentUser);
                            // Pick first tab
                            wishlistIntent.putExtra("tab", 0);
                            // Launch activity
                            startActivity(wishlistIntent);
                        }
                    }
                    break;
                case 3:
                    if (user == -1) {
                        // If user has not connected, open/connect dialog
                        DialogUtils.startLoginActivity(BaseDrawerActivity.this, R.string.com_torvera_activities_NavigationDrawer);
                    } else {
                        if (currentUser != null) {
                            // Create intent for passport activity
                            Intent passportIntent = new Intent(BaseDrawerActivity.this, PassportActivity.class);
                            // Clear activities on top of the target
                            passportIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Bundle user
                            passportIntent.putExtra("user", currentUser);
                            // Launch activity
                            startActivity(passportIntent);
                        }
                    }
                    break;
                // Preferences needs no login and uses no CLEAR_TOP flag, so each tap stacks a new
                // instance.
                case 4:
                    // Create intent for preferences activity
                    Intent preferencesIntent = new Intent(BaseDrawerActivity.this, PreferencesActivity.class);
                    // Launch activity
                    startActivity(preferencesIntent);
                    break;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle and drawerLayout stay null in subclasses that never call initLayout. These
        // guards let such screens use this base class.
        if (drawerToggle != null) {
            // Called after state restore so the drawer indicator matches the restored open or
            // closed state.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item toggles the drawer. Other items, and the home item too, still reach the
        // superclass.
        if (drawerToggle != null && drawerLayout != null) {
            // Toggle the drawer when the app icon is pressed
            if (item.getItemId() == android.R.id.home) {
                // Hide/Open drawer
                if (drawerLayout.isDrawerOpen(drawerList)) {
                    drawerLayout.closeDrawer(drawerList);
                } else {
                    drawerLayout.openDrawer(drawerList);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show only the first item while the drawer is open, the rest otherwise
        if (drawerLayout != null) {
            // Calculate drawer visibility
            boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
            // Update every single menu item
            for (int index = 0; index < menu.size(); index++) {
                // Hide or show item according to open/close drawer
                if (index < 1) {
                    // Only the item at position 0 shows while the drawer is open, and every other
                    // item only while it is closed. If nothing was added before the search item,
                    // search is at position 0 and shows only while the drawer is open.
                    menu.getItem(index).setVisible(drawerOpen);
                } else {
                    menu.getItem(index).setVisible(!drawerOpen);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The search item is added only on screens that have a drawer.
        if (drawerLayout != null) {
            final MenuItem searchItem = menu.add("Search");
            searchItem.setIcon(R.drawable.ic_menu_search_selector);
            // The platform SearchView exists only from API 11 (Honeycomb), so older devices use
            // the library's own SearchView.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                searchView = new com.actionbarsherlock.widget.SearchView(getSupportActionBar().getThemedContext());
                ((com.actionbarsherlock.widget.SearchView) searchView).setQueryHint(getString(R.string.hint_search_place));
                ((com.actionbarsherlock.widget.SearchView) searchView).setSubmitButtonEnabled(true);
                ((com.actionbarsherlock.widget.SearchView) searchView).setOnQueryTextFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (!focused) {
                            // The search box collapses as soon as it loses focus.
                            searchItem.collapseActionView();
                        }
                    }
                });
                ((com.actionbarsherlock.widget.SearchView) searchView).setOnQueryTextListener(new com.actionbarsherlock.widget.SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // On submit, Discover opens with the query and this screen is finished.
                        openDiscoverSearch(s);
                        // Hide keyboard
                        AppUtils.hideKeyboard(BaseDrawerActivity.this, searchView);
                        // Returning true marks the submit as handled, so SearchView skips its
                        // default action.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Returning true stops SearchView from doing its own default work on each
                        // keystroke.
                        return true;
                    }
                });
                searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        // Returning false here would block the expansion.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        return true;
                    }
                });
            } else {
                // From API 11 the platform SearchView is used. Its listeners do the same as in the
                // branch above.
                searchView = new android.widget.SearchView(getSupportActionBar().getThemedContext());
                ((android.widget.SearchView) searchView).setQueryHint(getString(R.string.hint_search_place));
                ((android.widget.SearchView) searchView).setSubmitButtonEnabled(true);
                ((android.widget.SearchView) searchView).setOnQueryTextFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (!focused) {
                            searchItem.collapseActionView();
                        }
                    }
                });
                ((android.widget.SearchView) searchView).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        openDiscoverSearch(s);
                        // Hide keyboard
                        AppUtils.hideKeyboard(BaseDrawerActivity.this, searchView);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        return true;
                    }
                });
                searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        return true;
                    }
                });
            }
            // The same view is also stored in searchView so the submit handlers can hide the
            // keyboard for it.
            searchItem.setActionView(searchView);
        }
        return result;
    }

    /**
     * Opens discover activity with the given search query
     *
     * @param query search query
     */
    private void openDiscoverSearch(String query) {
        // Explicit intent
        Intent intent = new Intent(this, DiscoverActivity.class);
        // Pick search term
        intent.putExtra("s", query);
        // Clear activities on top of the target
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Start searching screen
        startActivity(intent);
        // Finish current screen
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so each visible period is reported once.
        AnalyticsManager.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance().activityStop(this);
    }

    /**
     * Show a dialog as long as the activity is not finishing.
     *
     * @param dialog dialog to show.
     */
    public void showDialog(AlertDialog dialog) {
        // Showing a dialog on a finishing activity can fail because its window is going away.
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Empty defaults so subclasses override only the callbacks they use.
     */
    public void onBitmapReady(Bitmap bitmap) {}

    public void onTravelerReady(Traveler traveler) {}

    public void onRefresh() {}

    public void onReload() {}

    public void onUserUpdated(User user) {}

    public void onPlaceReady(Place place) {}

    public void onClear() {}

    public void onTipsReady(ArrayList<Tip> reviews) {}

    public void onLoadingChanged(final boolean loading) {}

    public void onItemSelected(BaseAdapter adapter, int position, long id) {}

    public void onItemSelectedView(BaseAdapter adapter, int position, long id, View v) {}

    public void onTwitterLogin(String callId, String result, long resultId) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set after super.onDestroy. Before that call it still reads false.
        destroyed = true;
    }

    /**
     * Backed by this class's own flag, so it works on API levels before 17, where Activity has no
     * isDestroyed.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Rethrows the exception held by the given result, if any.
     *
     * @param result result wrapper instance
     * @throws Exception the exception held by the result
     */
    public void checkResult(ResultLoader result) throws Exception {
        // A null result throws NullPointerException. A result with no exception returns normally.
        if (result.getException() != null) {
            throw result.getException();
        }
    }

}

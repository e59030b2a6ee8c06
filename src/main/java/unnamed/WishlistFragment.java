/*
 * Shows one wishlist as a header (cover, owner, love button) above a list of its places, and sends
 * the user's changes to the local database and the server. Loader id 1 builds a WishlistLoader;
 * onWishlistLoaded saves the result in the background, replaces the current wishlist and rebuilds
 * the header and the displayed place list from it. Love, add and remove change the in-memory
 * wishlist and the screen right away, then hand the same objects to an AsyncTask. Each task writes
 * the local database, calls the API, and on error code 3 stores the request in PendingDB instead
 * of reporting it. Because the instance is retained, the tasks outlive the activity, and
 * onActivityCreated reattaches each one to the new context.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.EditWishlistActivity;
import com.torvera.activities.MapActivity;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.activities.ProfileActivity;
import com.torvera.activities.SearchPlaceActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the callback object for a single loader, id 1, which the lifecycle methods, the map
 * and place-info returns and the refresh menu item all start or restart.
 */
public class WishlistFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks<Wishlist> {
    protected LinearLayout header;
    protected ListView listView;
    protected ImageView userPhoto;
    protected ImageView wishlistPhoto;
    protected RelativeLayout loveButton;
    protected TextView loveCount;
    protected TextView wishlistName;
    protected TextView ownerName;
    protected TextView collaborativeLabel;
    protected ProgressBar progressBar;
    protected TextView noDataText;
    protected RelativeLayout wholeProgress;

    /**
     * Shares the places list by reference. The fragment changes that list and then calls
     * notifyDataSetChanged, so the adapter never gets a new list.
     */
    protected PlaceGridAdapter2 adapter = null;
    /**
     * Built in deleteWishlist and kept in a field only so its context can be reattached after the
     * activity is recreated.
     */
    private ProfileFragment.WishlistLoveTask deleteTask;
    /**
     * This task and the two below are kept for the same reason: the retained fragment keeps them
     * across activity recreation, and onActivityCreated hands them the new context.
     */
    private LoveTask loveTask;
    private AddPlaceTask addPlaceTask;
    private RemovePlaceTask removePlaceTask;

    /**
     * Replaced as a whole by every successful load. Between loads it is changed in place by the
     * love, add and remove paths, and the tasks receive this same object.
     */
    private Wishlist wishlist;
    /**
     * When true, the first load hides the list behind the full-screen progress and marks the
     * loader as refreshing, and several tracking events are sent.
     */
    private boolean suggested;
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; the two must
     * stay in step.
     */
    private final String animatedKey = "placesAnimated";
    private final String placesKey = "places";
    /**
     * Holds what the list shows: a copy of the wishlist's places, sometimes followed by one Place
     * with id -1 that stands for the add item.
     */
    private ArrayList<Place> places = new ArrayList<Place>();
    /**
     * Set just before a loader is started with isRefreshing. onWishlistLoaded reads it to choose
     * the refresh flag for SaveWishlistTask and then clears it.
     */
    private boolean refreshing = false;
    /**
     * Set when the user opens the map or a place's info screen. onResume consumes it to reload the
     * wishlist once the user comes back.
     */
    private boolean reloadOnResume = false;


    /**
     * Android recreates fragments through a public no-argument constructor. This path leaves
     * wishlist null, so it depends on the saved state read in onCreate.
     */
    public WishlistFragment() {
    }


    /**
     * Builds the fragment for a given wishlist. suggested chooses the full-screen first load and
     * the tracking events.
     */
    public WishlistFragment(Wishlist wishlist, boolean suggested) {
        super();
        this.wishlist = wishlist;
        this.suggested = suggested;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        if (suggested) {
            AppUtils.trackEvent(getActivity(), "Suggested Wishlist: Browse", null);
        }
        // Runs only with a saved state, for example after the process was killed. The saved places
        // and animated positions go into a new adapter.
        if (null != savedInstanceState) {
            wishlist = savedInstanceState.getParcelable("wishlist");
            places.addAll((ArrayList<Place>) savedInstanceState.getSerializable(placesKey));
            // The viewer counts as owner when the owner's id equals the logged-in user's id. The
            // adapter takes this as its last argument.
            boolean owner = wishlist.getOwner().getId() == AppUtils.getUserId(getActivity());
            adapter = new PlaceGridAdapter2(getActivity(), R.layout.places_grid_item, R.layout.grid_add_item, places, owner);
            adapter.setAnimatedPositions((ArrayList<Integer>) savedInstanceState.getSerializable(animatedKey));
            // suggested is read back from the "only_wishlist_id" key, the same key
            // onSaveInstanceState writes it under.
            suggested = savedInstanceState.getBoolean("only_wishlist_id");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reloadOnResume) {
            // Clearing the flag first means the reload happens once per return, not on every later
            // resume.
            reloadOnResume = false;
            Bundle args = new Bundle();
            args.putParcelable("wishlist", wishlist);
            args.putBoolean("hasToReload", true);
            getLoaderManager().restartLoader(1, args, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(animatedKey, adapter.getAnimatedPositions());
        outState.putSerializable(placesKey, places);
        outState.putParcelable("wishlist", wishlist);
        outState.putBoolean("only_wishlist_id", suggested);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wishlist, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);
        // The header is inflated with the list as parent so it gets list layout params, but it is
        // not attached; addHeaderView below attaches it.
        header = (LinearLayout) inflater.inflate(R.layout.header_wishlist, listView, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);
        wholeProgress = (RelativeLayout) rootView.findViewById(R.id.whole_progress);

        // The header is added here, before onActivityCreated calls setAdapter; older Android
        // versions reject addHeaderView after setAdapter.
        listView.addHeaderView(header);
        listView.setDividerHeight(0);

        loveButton = (RelativeLayout) header.findViewById(R.id.bt_love);
        loveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A user id of -1 sends the user to the login screen instead of toggling the love.
                if (AppUtils.getUserId(getActivity()) == -1) {
                    DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_WishlistActivity);
                } else {

                    // The count is adjusted from the old flag before the flag flips. For example,
                    // loved with 5 loves becomes 4 loves and not loved.
                    if (wishlist.isLoved()) {
                        wishlist.setLoveCount(wishlist.getLoveCount() - 1);
                    } else {
                        wishlist.setLoveCount(wishlist.getLoveCount() + 1);
                    }
                    wishlist.setLoved(!wishlist.isLoved());

                    // Read after the flip, so "Love" is logged when the wishlist has just become
                    // loved.
                    String action = !wishlist.isLoved() ? "Unloved" : "Love";
                    AppUtils.logEventFromResource(getActivity(), "Wishlist", action, R.string.com_torvera_activities_WishlistActivity);
                    // The task gets this same Wishlist object and decides between love and unlove
                    // from its flag when the task runs.
                    loveTask = new LoveTask(getActivity());
                    loveTask.execute(new Wishlist[]{wishlist});


                    // Repeats the love block of updateHeader so the button reflects the change
                    // before the server answers.
                    if (wishlist.isLoved()) {
                        loveButton.setBackgroundResource(R.drawable.place_button_grey_selector);
                        loveCount.setText(wishlist.getLoveCount() + " " + getString(R.string.label_you_love_it));
                    } else {
                        loveButton.setBackgroundResource(R.drawable.place_button_selector);
                        loveCount.setText("" + wishlist.getLoveCount());
                    }
                }


            }
        });
        // Assigned after the listener is set. That works because the listener only reads loveCount
        // when clicked, which is after onCreateView returns.
        loveCount = (TextView) header.findViewById(R.id.tv_love);

        wishlistName = (TextView) header.findViewById(R.id.tv_wishlist_name);
        ownerName = (TextView) header.findViewById(R.id.tv_owner);
        collaborativeLabel = (TextView) header.findViewById(R.id.tv_collaborative);

        userPhoto = (ImageView) header.findViewById(R.id.iv_user_photo);
        wishlistPhoto = (ImageView) header.findViewById(R.id.iv_wishlist_photo);

        // The photo and the owner name both open the owner's profile through openProfile.
        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });

        ownerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        ((BaseDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((BaseDrawerActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        // The adapter is built again for the current activity; one rebuilt from saved state in
        // onCreate or kept by the retained instance only hands over its animated positions.
        ArrayList<Integer> animatedPositions = null != adapter ? adapter.getAnimatedPositions() : null;
        boolean owner = wishlist.getOwner().getId() == AppUtils.getUserId(getActivity());
        adapter = new PlaceGridAdapter2(getActivity(), R.layout.places_grid_item, R.layout.grid_add_item, places, owner);
        if (null != animatedPositions) {
            adapter.setAnimatedPositions(animatedPositions);
        }

        // computeColumns runs on the new adapter before it is set on the list.
        adapter.computeColumns();

        // Each retained task replaces its weak reference with the application context of the new
        // activity.
        if (null != removePlaceTask)
            removePlaceTask.setContext(getActivity());

        if (null != deleteTask)
            deleteTask.attachContext(getActivity());

        if (null != loveTask)
            loveTask.setContext(getActivity());

        if (null != addPlaceTask)
            addPlaceTask.setContext(getActivity());

        listView.setAdapter(adapter);

        ((BaseDrawerActivity) getActivity()).getSupportActionBar().setLogo(R.drawable.te_logo);

        // For a suggested wishlist, the list stays hidden until onWishlistLoaded calls
        // updateHeader. The else branch shows the header at once from the wishlist it was given.
        if (suggested) {
            listView.setVisibility(View.GONE);
            wholeProgress.setVisibility(View.VISIBLE);
            Bundle args = new Bundle();
            args.putParcelable("wishlist", wishlist);
            refreshing = true;
            args.putBoolean("isRefreshing", refreshing);
            // initLoader reuses an existing loader with id 1 if there is one, for example across a
            // retained recreation, and delivers its last result instead of starting over.
            getLoaderManager().initLoader(1, args, this);
        } else {
            wholeProgress.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            Bundle args = new Bundle();
            args.putParcelable("wishlist", wishlist);
            getLoaderManager().initLoader(1, args, this);
            updateHeader();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != Activity.RESULT_CANCELED && null != intent) {
            Bundle extras;
            Place place;
            switch (requestCode) {
                case 0: {
                    extras = intent.getExtras();
                    if (null != extras && extras.containsKey("place")) {
                        place = (Place) extras.getParcelable("place");
                        // contains decides whether the place is already present; if it is, nothing
                        // is added, counted or sent.
                        if (!wishlist.getPlaces().contains(place)) {

                            wishlist.getPlaces().add(place);
                            // The place is shown at once, before the task has written it locally
                            // or sent it to the server.
                            refreshPlaces();

                            wishlist.setPlaceCount(wishlist.getPlaceCount() + 1);
                            // A place counts as visited when it has a rate with a non-empty value.
                            // removePlace applies the same test when it decrements.
                            if (null != place.getRate() && !place.getRate().getValue().equals("")) {
                                wishlist.setVisitedCount(wishlist.getVisitedCount() + 1);
                            }

                            AppUtils.logEventFromResource(getActivity(), "Add place", "Added", R.string.com_torvera_activities_WishlistActivity);
                            AppUtils.trackEvent(getActivity(), "Wish: Added", null);
                            if (suggested)
                                AppUtils.trackEvent(getActivity(), "Suggested Wishlist: Item Added", null);
                            // The task writes the already-incremented place and visited counts of
                            // this wishlist to the local database.
                            addPlaceTask = new AddPlaceTask(getActivity(), wishlist);
                            addPlaceTask.execute(new Place[]{place});


                        }
                    }
                    break;
                }

            }
        }
    }

    @Override
    public Loader<Wishlist> onCreateLoader(int id, Bundle args) {

        Loader<Wishlist> loader = null;
        switch (id) {
            case 1:
                loader = new WishlistLoader(getActivity(), args);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Wishlist> wishlistLoader, Wishlist wishlist) {
        onWishlistLoaded(wishlistLoader, wishlist);
    }

    /**
     * Handles loader 1. throwIfError throws when the loader reports an error, and the catch block
     * turns that into a toast, leaving the current wishlist and view as they were.
     */
    public void onWishlistLoaded(Loader<Wishlist> wishlistLoader, Wishlist wishlist) {


        switch (wishlistLoader.getId()) {
            case 1: {
                try {
                    throwIfError((ResultLoader) wishlistLoader);
                    boolean refresh = false;
                    // Uses the previous wishlist, not the loaded one. For example, a suggested
                    // first load sets refreshing, so the result is saved with refresh true; a
                    // stored visited count of -1 has the same effect.
                    if (refreshing || this.wishlist.getVisitedCount() == -1)
                        refresh = true;

                    // Saving runs in the background before the field is replaced. Header and
                    // places are then rebuilt from the loaded object.
                    new WishlistLoader.SaveWishlistTask(getActivity(), refresh).execute(new Wishlist[]{wishlist});
                    refreshing = false;
                    this.wishlist = wishlist;
                    updateHeader();
                    refreshPlaces();
                } catch (Exception ex) {
                    AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(ex), Toast.LENGTH_LONG);
                }


                break;
            }

        }


    }

    @Override
    public void onLoaderReset(Loader<Wishlist> wishlistLoader) {
        switch (wishlistLoader.getId()) {
            case 1: {
                LogUtils.logDebug(getTag(), "LOADER WISHLIST RESETED");
                break;
            }

        }
    }

    /**
     * Fills every header view from the current wishlist. It ends by hiding the full-screen
     * progress and showing the list, which ends the suggested first load and the refresh state.
     */
    private void updateHeader() {
        wishlistName.setText(wishlist.getTitle());
        wishlistName.setSelected(true);

        ownerName.setText(wishlist.getOwner().getFullName());

        if (wishlist.isCollaborative()) {
            collaborativeLabel.setVisibility(View.VISIBLE);
        } else {
            collaborativeLabel.setVisibility(View.GONE);
        }

        ImageUtils.displayPhotoScaled(getActivity(), null, wishlist.getCoverPhoto(), wishlistPhoto, 2, R.drawable.loading_grid_image, R.drawable.img_city_trip_empty, false, ImageView.ScaleType.CENTER_CROP);
        ImageUtils.displayPhoto(getActivity(), null, wishlist.getOwner().getPhoto(), userPhoto, 4, R.drawable.loading_user_image, R.drawable.img_user_empty, true);

        // Loved wishlists get the grey button and the count followed by the "you love it" label;
        // others show only the number.
        if (wishlist.isLoved()) {
            loveButton.setBackgroundResource(R.drawable.place_button_grey_selector);
            loveCount.setText(wishlist.getLoveCount() + " " + getString(R.string.label_you_love_it));

        } else {
            loveButton.setBackgroundResource(R.drawable.place_button_selector);
            loveCount.setText("" + wishlist.getLoveCount());
        }

        wholeProgress.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void refreshPlaces() {
        // Hides the small progress bar and shows the list before the content is rebuilt.
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        places.clear();
        // For example, an owner who is offline, with a place count of 3 but no loaded places, gets
        // no add item. The list is then empty, and the no-connection message below is shown.
        places.addAll(wishlist.getPlaces());
        // The "add place" item (id -1) is shown only to users who can edit the wishlist
        if ((0 != places.size() || AppUtils.isNetworkAvailable(getActivity()) || 0 == wishlist.getPlaceCount()) && (wishlist.isCollaborative() || wishlist.getOwner().getId() == AppUtils.getUserId(getActivity())))
            places.add(new Place(-1));
        noDataText.setVisibility(View.GONE);
        // An empty list here also means no add item was appended. The message and icon depend on
        // whether the network is available.
        if (places.size() == 0) {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                AppUtils.showLoadingError(progressBar, noDataText, R.string.label_no_data_conn);
                noDataText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_conn, 0, 0);
            } else {
                AppUtils.showLoadingError(progressBar, noDataText, R.string.label_no_data_search_destinations);
                noDataText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_search_no_data, 0, 0);
            }
        }

        // Animated positions are cleared whenever the contents are rebuilt, because positions from
        // the old list no longer match.
        adapter.clearAnimatedPositions();

        adapter.notifyDataSetChanged();
    }

    /**
     * Used by the refresh menu item so the old places disappear before the reload.
     */
    private void clearPlaces() {
        places.clear();
        adapter.clearAnimatedPositions();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


        final int currentUserId = AppUtils.getUserId(getActivity());

        int temp = -1;

        if (wishlist.getOwner() != null) {
            temp = wishlist.getOwner().getId();
        }

        final int owner = temp;

        // The share text is a format string chosen by ownership and collaboration, filled with the
        // wishlist title and its URL.
        menu.add(R.string.menu_share).setIcon(R.drawable.ic_menu_share_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (null != wishlist) {

                    int msgId;
                    // The "my wishlist" texts need a logged-in user who owns the list; everyone
                    // else gets the "other wishlist" texts.
                    if (owner == currentUserId && currentUserId != -1) {
                        msgId = wishlist.isCollaborative() ? R.string.share_my_wishlist_col : R.string.share_my_wishlist;
                    } else {
                        msgId = wishlist.isCollaborative() ? R.string.share_other_wishlist_col : R.string.share_other_wishlist;
                    }


                    AppUtils.logEventFromResource(getActivity(), "Share", "Wishlist", R.string.com_torvera_activities_WishlistActivity);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(getActivity().getString(msgId),
                            wishlist.getTitle(), wishlist.getUrl()));
                    startActivity(Intent.createChooser(intent, getString(R.string.dialog_title_share_chooser)));

                }

                return false;
            }
        });

        menu.add(R.string.menu_mapmode).setIcon(R.drawable.ic_menu_mapmode_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Set before the size check, so the toast path also leads to a reload on the next
                // resume.
                reloadOnResume = true;
                // The intent is built from the wishlist's places, not from the displayed list,
                // which ends with the add item or is empty while a refresh loads. The map opens
                // centred on the first place.
                if (wishlist.getPlaces().size() > 0) {
                    AppUtils.logEventFromResource(getActivity(), "Wishlist", "Map", R.string.com_torvera_activities_WishlistActivity);

                    Intent i = new Intent(getActivity(), MapActivity.class);
                    i.putExtra("title", wishlist.getTitle());
                    ArrayList<String> mbtiles = new ArrayList<String>();
                    for (Place place : wishlist.getPlaces()) {
                        // Cities add their own id and points of interest add their parent's id;
                        // other levels add nothing. A city 10 and a point of interest under it
                        // give ["10", "10"], and duplicates are kept.
                        if (place.getLevel().equals("city"))
                            mbtiles.add("" + place.getPlaceId());
                        if (place.getLevel().equals("poi"))
                            mbtiles.add("" + place.getParentId());
                    }
                    i.putExtra("mbtiles_ids", mbtiles);
                    i.putExtra("places", wishlist.getPlaces());
                    i.putExtra("zoom", 2);
                    i.putExtra("lat", wishlist.getPlaces().get(0).getLatitude());
                    i.putExtra("lng", wishlist.getPlaces().get(0).getLongitude());
                    startActivity(i);

                } else
                    AppUtils.showToastResource(getActivity(), R.string.wishlist_map_without_places, Toast.LENGTH_LONG);
                return false;
            }
        });

        // The add item appears for collaborative wishlists or for the logged-in owner.
        if (wishlist.isCollaborative() || (currentUserId == owner && currentUserId != -1)) {
            menu.add(R.string.menu_add).setIcon(R.drawable.ic_menu_add_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Only a collaborative wishlist viewed while logged out reaches the login
                    // branch. That branch returns true, while opening the search returns false.
                    boolean toContinue = false;
                    if (currentUserId == -1) {
                        DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_WishlistActivity);
                        toContinue = true;
                    } else {
                        openSearch();
                    }
                    return toContinue;
                }
            });
        }

        menu.add(R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // A tap while any loader is running is ignored, so refreshes cannot overlap.
                if (!getLoaderManager().hasRunningLoaders()) {
                    // The places are cleared and the full-screen progress covers the list. The
                    // loaded result then brings the list back through updateHeader and
                    // refreshPlaces.
                    clearPlaces();
                    wholeProgress.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    Bundle args = new Bundle();
                    args.putParcelable("wishlist", wishlist);
                    refreshing = true;
                    args.putBoolean("isRefreshing", refreshing);
                    getLoaderManager().restartLoader(1, args, WishlistFragment.this);
                }
                return false;
            }
        });

        // Edit and delete are offered only to the logged-in owner, not to collaborators.
        if (currentUserId == owner && currentUserId != -1) {
            menu.add(R.string.menu_edit).setIcon(R.drawable.ic_menu_edit_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    AppUtils.logEventFromResource(getActivity(), "Edit wishlist", "Open", R.string.com_torvera_activities_WishlistActivity);
                    Intent i = new Intent(getActivity(), EditWishlistActivity.class);
                    i.putExtra("wishlist", wishlist);
                    startActivity(i);
                    return false;
                }
            });
            menu.add(R.string.contextmenu_delete_wishlist).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    confirmDelete();
                    return false;
                }
            });
        }
    }

    /**
     * Returns the current object, which may be replaced after each load.
     */
    public Wishlist getWishlist() {
        return wishlist;
    }

    /**
     * Passes the ids of the places already in the wishlist to the search screen. The chosen place
     * comes back through onActivityResult with request code 0.
     */
    public void openSearch() {
        AppUtils.logEventFromResource(getActivity(), "Add place", "Open", R.string.com_torvera_activities_WishlistActivity);
        if (suggested)
            AppUtils.trackEvent(getActivity(), "Suggested Wishlist: Adding Item", null);
        Intent i = new Intent(getActivity(), SearchPlaceActivity.class);
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Place p : wishlist.getPlaces()) {
            ids.add(p.getPlaceId());
        }
        i.putExtra("places_ids", ids);
        i.putExtra("wishlist", wishlist);
        i.putExtra("canCreatePlace", true);
        startActivityForResult(i, 0);
    }

    /**
     * Finds the place by id in the displayed list and removes it from both lists. It then lowers
     * the counts and starts RemovePlaceTask. The add item (id -1) never gets here, because
     * onPlaceLongClick excludes it.
     */
    private void removePlace(int place_id) {
        Place place = null;

        // Keeps the last place with the given id
        for (Place p : places) {
            place = p.getPlaceId() == place_id ? p : place;
        }

        // The same object is removed from the wishlist's list first and then from the displayed
        // list, before the adapter is told.
        wishlist.getPlaces().remove(place);
        places.remove(place);
        adapter.notifyDataSetChanged();

        // The place count always drops by one. The visited count drops only under the same rate
        // test used when the place was added.
        wishlist.setPlaceCount(wishlist.getPlaceCount() - 1);
        if (null != place.getRate() && !place.getRate().getValue().equals("")) {
            wishlist.setVisitedCount(wishlist.getVisitedCount() - 1);
        }
        removePlaceTask = new RemovePlaceTask(getActivity(), wishlist, place);
        removePlaceTask.execute(new Void[0]);
    }

    /**
     * Asks for confirmation. The positive button calls deleteWishlist; the negative one only
     * dismisses the dialog.
     */
    private void confirmDelete() {
        DialogUtils.createTitledDialog(getActivity(), R.string.dialog_title_atention,
                R.string.dialog_msg_delete_wishlist, R.string.label_afirmative,
                R.string.label_negative, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        deleteWishlist();
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Without a network the connection dialog is shown and no task starts; otherwise a
     * WishlistLoveTask runs with both boolean flags set to true.
     */
    private void deleteWishlist() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showConnectionDialog(getActivity());
        } else {
            deleteTask = new ProfileFragment.WishlistLoveTask(getActivity(), wishlist, AppUtils.getUserId(getActivity()), true, true);
            deleteTask.execute(new Void[0]);
        }
    }

    /**
     * Opens the profile of the wishlist's owner by passing the owner's id.
     */
    public void openProfile() {
        Intent i = new Intent(getActivity(), ProfileActivity.class);
        i.putExtra("user_id", wishlist.getOwner().getId());
        startActivity(i);
    }

    /**
     * Tapping the add item (id -1) sends a logged-out user to login and opens the search
     * otherwise. Any other place opens its info screen and sets the wishlist to reload on return.
     */
    public void onPlaceClick(BaseAdapter adapter, int position, long id) {
        final Place place = (Place) adapter.getItem(position);
        if (place.getPlaceId() == -1) {
            if (AppUtils.getUserId(getActivity()) == -1) {
                DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_WishlistActivity);
            } else {
                openSearch();
            }
        } else {
            reloadOnResume = true;
            Intent i = new Intent(getActivity(), PlaceInfoActivity.class);
            i.putExtra("place", place);
            startActivity(i);
        }
    }

    /**
     * Only the owner gets the delete option, and not on the add item. Before Honeycomb, where
     * PopupMenu does not exist, a one-item dialog is used instead; both call removePlace with the
     * place's id.
     */
    public void onPlaceLongClick(BaseAdapter adapter, int position, long id, View view) {
        final Place place = (Place) adapter.getItem(position);
        if (place.getPlaceId() != -1 && wishlist.getOwner().getId() == AppUtils.getUserId(getActivity())) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                final CharSequence[] items = {getString(R.string.contextmenu_delete_from_wishlist)};
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: {
                                removePlace(place.getPlaceId());
                                break;
                            }
                        }

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.getMenu().add(0, 1, 0, getString(R.string.contextmenu_delete_from_wishlist));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case 1: {
                                removePlace(place.getPlaceId());
                                break;
                            }
                        }
                        return false;
                    }
                });
                popup.show();
            }
        }
    }

    /**
     * Adds one place to a wishlist: it writes the local database, then calls the API, and queues
     * the request on error code 3. The result is an error string, or null, and it is shown as a
     * toast.
     */
    public static class AddPlaceTask extends AsyncTask {
        /**
         * Only an application context is held, weakly, so the task does not keep an activity
         * alive.
         */
        WeakReference<Context> contextRef;
        DbAdapter database;
        Wishlist wishlist;

        public AddPlaceTask(Context context, Wishlist wishlist) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.wishlist = wishlist;
        }

        /**
         * Only the first place is used. If the local database already has it, the "repeated"
         * message is returned and no request is sent. Otherwise null means sent or queued, and any
         * other string is the server's error message.
         */
        protected String addPlace(Place... places) {
            Place place = places[0];
            database = DbAdapter.getInstance(contextRef.get());
            WishlistDb wishlistDb = new WishlistDb(database);
            String error;
            if (wishlistDb.hasPlace(wishlist.getId(), place.getPlaceId())) {
                error = contextRef.get().getString(R.string.place_repeated_in_wishlist);
            } else {

                // The wishlist-user row is stored before the place is inserted. The counts written
                // here come from the in-memory wishlist, which the caller has already incremented.
                wishlistDb.insertWishlistUser(wishlist, AppUtils.getUserId(contextRef.get()));
                wishlistDb.insertPlace(wishlist.getId(), place);
                wishlistDb.setPlaceCount(wishlist.getId(), wishlist.getPlaceCount());
                wishlistDb.setVisitedCount(wishlist.getId(), wishlist.getVisitedCount());
                linkPlaceToWishlist(place);
                int uid = AppUtils.getUserId(contextRef.get());
                // Moves this wishlist to the front of the user's order after the local change.
                EntitySorter.moveWishlistToFront(contextRef.get(), uid, wishlist);
                HashMap<String, String> extras = new HashMap<String, String>();
                HashMap<String, Object> params = new HashMap<String, Object>();
                HashMap<String, String> meta = new HashMap<String, String>();
                ApiClient client = ApiClient.getInstance();
                SharedPreferences preferences = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
                try {

                    String authtoken = preferences.getString("authtoken", "");
                    extras.put("authtoken", authtoken);
                    extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));

                    meta.put("wishlist_id", "" + wishlist.getId());

                    // The ids go as a JSON array with one element under the "ids" parameter.
                    JSONArray ja = new JSONArray();
                    ja.put(place.getPlaceId());

                    params.put("ids", ja);

                    String s = client.requestSigned(contextRef.get(), String.format("wishlists/%d/places.json", wishlist.getId()), extras, meta, 2, false, params);
                    LogUtils.logDebug("", s);

                    error = null;

                } catch (ErrorException e) {
                    // Error code 3 stores the request in PendingDB and reports no error. Any other
                    // code returns the exception's message for the toast.
                    if (e.getErrorCode() == 3) {

                        // Store the request so it can be sent later
                        String name = client.buildUrl(String.format("wishlists/%d/places.json", wishlist.getId()), extras, meta, params);
                        ViewState view = new ViewState();
                        // The stored method 2 matches the value passed to requestSigned above. The
                        // queued request has to be replayed the same way.
                        view.setMethod(2);
                        // The form is stored as JSON of the same params map, so the queued request
                        // keeps the ids array.
                        JSONObject json = new JSONObject(params);
                        view.setForm(json.toString());
                        view.setObjectId(place.getPlaceId());
                        view.setUrl(name);
                        view.setPath(String.format("wishlists/%d/places.json", wishlist.getId()));
                        view.setExtras(extras);
                        view.setMetadata(meta);

                        PendingDB db = new PendingDB(database);
                        try {
                            // A failed insert is ignored; error is still set to null, so the user
                            // sees no toast.
                            db.insertRequest(view);
                        } catch (ErrorException e1) {

                        }
                        error = null;
                    } else {
                        error = e.getErrorMessage();
                    }
                }
            }
            return error;
        }

        /**
         * A null error shows nothing.
         */
        protected void showError(String error) {
            if (null != error) {
                AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            return addPlace((Place[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showError((String) result);
        }

        public void setContext(Context context) {
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        /**
         * Only when the wishlist has no cover and the place has a main photo is that photo saved
         * under the wishlist's id with the type "wishlist".
         */
        private void linkPlaceToWishlist(Place place) {

            // Use the place's photo as cover when the wishlist has none
            if (null == wishlist.getCoverPhoto() && null != place.findMainPhoto()) {
                PhotoDB photoDb = new PhotoDB(database);
                try {
                    photoDb.savePhoto(place.findMainPhoto(), wishlist.getId(), "wishlist");
                } catch (ErrorException e) {
                }
            }
        }

    }

    /**
     * Removes one place: it deletes the local row, stores the counts the caller already lowered,
     * then calls the API, and queues the request on error code 3.
     */
    public static class RemovePlaceTask extends AsyncTask {
        WeakReference<Context> contextRef;
        DbAdapter database;
        Wishlist wishlist;
        Place place;

        public RemovePlaceTask(Context context, Wishlist wishlist, Place place) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.wishlist = wishlist;
            this.place = place;
        }

        protected String removePlace(Void... params) {
            String error = null;
            // A null place returns before the database or network is touched.
            if (null == place)
                return null;

            database = DbAdapter.getInstance(contextRef.get());
            WishlistDb wishlistDb = new WishlistDb(database);

            // Local removal and counts are written before the network call, so they stay even when
            // the call fails.
            wishlistDb.removePlace(wishlist.getId(), place.getPlaceId());
            wishlistDb.setPlaceCount(wishlist.getId(), wishlist.getPlaceCount());
            wishlistDb.setVisitedCount(wishlist.getId(), wishlist.getVisitedCount());
            ApiClient client = ApiClient.getInstance();
            SharedPreferences preferences = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> extras = new HashMap<String, String>();
            HashMap<String, String> meta = new HashMap<String, String>();
            try {
                meta.put("wishlist_id", String.valueOf(wishlist.getId()));
                meta.put("place_id", String.valueOf(place.getPlaceId()));

                String authtoken = preferences.getString("authtoken", "");

                extras.put("authtoken", authtoken);
                extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));

                // The request carries only meta and extras, with no params; method 3 is also the
                // value stored if the request is queued.
                String s = client.executeSigned(contextRef.get(), String.format("wishlists/%d/places/%d.json", wishlist.getId(), place.getPlaceId()), extras, meta, 3, false);
                LogUtils.logDebug("", s);

            } catch (ErrorException e) {
                if (e.getErrorCode() == 3) {

                    // Store the request so it can be sent later
                    String name = client.buildUrl(String.format("wishlists/%d/places/%d.json", wishlist.getId(), place.getPlaceId()), extras, meta);
                    ViewState view = new ViewState();
                    // The stored method 3 matches the value passed to executeSigned above.
                    view.setMethod(3);
                    view.setObjectId(place.getPlaceId());
                    view.setUrl(name);
                    view.setPath(String.format("wishlists/%d/places/%d.json", wishlist.getId(), place.getPlaceId()));
                    view.setExtras(extras);
                    view.setMetadata(meta);

                    PendingDB db = new PendingDB(database);
                    try {
                        db.insertRequest(view);
                    } catch (ErrorException e1) {

                    }
                    // A queued request counts as success, so no toast is shown.
                    error = null;
                } else {
                    error = e.getErrorMessage();
                }
            }


            return error;
        }

        protected void showError(String error) {
            if (null != error) {
                AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The cast works because removePlace starts the task with a Void[].
            return removePlace((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showError((String) result);
        }

        public void setContext(Context context) {
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

    }

    /**
     * Records a love or unlove for the wishlist given to execute. It writes the local database
     * first, then sends the matching API request.
     */
    public static class LoveTask extends AsyncTask {
        WeakReference<Context> contextRef;
        DbAdapter database;
        Wishlist wishlist;

        public LoveTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        protected String applyLove(Wishlist... wishlists) {
            String error;

            // Stores the whole wishlist, flag and count, which the click handler has already
            // changed. A failed update is ignored and the love rows are still written.
            database = DbAdapter.getInstance(contextRef.get());
            wishlist = wishlists[0];
            WishlistDb wishlistDb = new WishlistDb(database);
            try {
                wishlistDb.update(wishlist);
            } catch (ErrorException e) {
            }

            // The branch follows the flag on the shared object at the moment this runs: loved
            // inserts the user's love row and sends a love, otherwise the row is removed and an
            // unlove is sent.
            if (wishlist.isLoved()) {

                wishlistDb.insertWishlistLove(wishlist, AppUtils.getUserId(contextRef.get()));
                error = sendLove();
            } else {
                wishlistDb.removeLove(wishlist.getId(), AppUtils.getUserId(contextRef.get()));
                error = sendUnlove();
            }
            return error;
        }

        /**
         * Sends the unlove to the wishlist's love path. It returns null on success or when queued
         * on error code 3, and the error message otherwise.
         */
        private String sendUnlove() {
            String error;
            ApiClient client = ApiClient.getInstance();
            SharedPreferences preferences = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> extras = new HashMap<String, String>();
            HashMap<String, String> meta = new HashMap<String, String>();
            try {
                meta.put("wishlist_id", String.valueOf(wishlist.getId()));
                String authtoken = preferences.getString("authtoken", "");
                extras.put("authtoken", authtoken);
                extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
                String s = client.executeSigned(contextRef.get(), String.format("wishlists/%d/love.json", wishlist.getId()), extras, meta, 3, false);
                LogUtils.logDebug("", s);
                error = null;
            } catch (ErrorException e) {
                if (e.getErrorCode() == 3) {

                    // Store the request so it can be sent later
                    String name = client.buildUrl(String.format("wishlists/%d/love.json", wishlist.getId()), extras, meta);
                    ViewState view = new ViewState();
                    // The stored method 3 matches the executeSigned call in this method. sendLove
                    // stores 2 to match its own call.
                    view.setMethod(3);
                    view.setObjectId(wishlist.getId());
                    view.setUrl(name);
                    view.setPath(String.format("wishlists/%d/love.json", wishlist.getId()));
                    view.setExtras(extras);
                    view.setMetadata(meta);
                    PendingDB db = new PendingDB(database);
                    try {
                        db.insertRequest(view);
                    } catch (ErrorException e1) {

                    }
                    error = null;
                } else {
                    error = e.getErrorMessage();
                }
            }

            return error;
        }

        /**
         * Same path and queuing as sendUnlove, but with method 2 in both the call and the stored
         * request.
         */
        private String sendLove() {
            String error;
            ApiClient client = ApiClient.getInstance();
            SharedPreferences preferences = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> extras = new HashMap<String, String>();
            HashMap<String, String> meta = new HashMap<String, String>();
            try {
                meta.put("wishlist_id", String.valueOf(wishlist.getId()));
                String authtoken = preferences.getString("authtoken", "");
                extras.put("authtoken", authtoken);
                extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
                String s = client.executeSigned(contextRef.get(), String.format("wishlists/%d/love.json", wishlist.getId()), extras, meta, 2, false);
                LogUtils.logDebug("", s);
                error = null;
            } catch (ErrorException e) {
                if (e.getErrorCode() == 3) {
                    // Store the request so it can be sent later
                    String name = client.buildUrl(String.format("wishlists/%d/love.json", wishlist.getId()), extras, meta);
                    ViewState view = new ViewState();
                    view.setMethod(2);
                    view.setObjectId(wishlist.getId());
                    view.setUrl(name);
                    view.setPath(String.format("wishlists/%d/love.json", wishlist.getId()));
                    view.setExtras(extras);
                    view.setMetadata(meta);
                    PendingDB db = new PendingDB(database);
                    try {
                        db.insertRequest(view);
                    } catch (ErrorException e1) {

                    }
                    error = null;
                } else {
                    error = e.getErrorMessage();
                }
            }
            return error;
        }

        /**
         * A null error shows nothing.
         */
        protected void showError(String error) {
            if (null != error) {
                AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected Object doInBackground(Object... wishlist) {
            // The cast works because the love button passes a Wishlist[] to execute.
            return applyLove((Wishlist[]) wishlist);
        }

        @Override
        protected void onPostExecute(Object result) {
            showError((String) result);
        }

        /**
         * Called from onActivityCreated so the retained task uses the new activity's application
         * context.
         */
        public void setContext(Context context) {
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

    }
}

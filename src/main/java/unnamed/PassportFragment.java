/*
 * Shows a user's travel passport as four counters and a map of clustered place markers, with a
 * slide-up info panel for the tapped place. Loader 18 fetches the user, and its first successful
 * result recentres the map and starts two PlacesLoadTask instances: mode 0 for rated places and
 * mode 1 for wishes. Each task pages through the API and hands every page to the hosting
 * PassportActivity. addPlaces and addWishes turn pages into markers through createClusterItems,
 * which deduplicates against places and feeds updateClusters. The fragment is retained across
 * configuration changes, so onActivityCreated re-attaches running tasks. Results from the
 * place-info screen (request 0) and the complete-passport screen (request 17) patch the clusters
 * and reload the user.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torvera.R;
import com.torvera.activities.CompletePassportActivity;
import com.torvera.activities.PassportActivity;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.entities.Place;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;
import com.twotoasters.clusterkraf.Options;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the loader callbacks itself, so every loader started with this fragment reports here;
 * only id 18 is handled.
 */
public class PassportFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks<User> {
    /**
     * Created in configureClusterOptions, so it stays null until the first cluster manager is
     * built; showPlaceInfo and hidePlaceInfo check for that.
     */
    private PlaceClusterRenderer markerRenderer;
    private LinearLayout zoomControls;
    private RelativeLayout placeInfoView;
    private LinearLayout mapProgressBar;
    /**
     * Created lazily by updateClusters on the first non-empty batch; onActivityResult calls
     * updateItems on it directly.
     */
    ClusterManager clusterManager;
    private TextView counterCountries, counterPlaces, counterCities, counterWish;
    private MapWrapper map;
    private RelativeLayout progressView;

    /**
     * Is -1 unless set by the one-argument constructor or restored from saved state; it is passed
     * to the loader and to UserDB.
     */
    private int userId;
    public User user;
    /**
     * Set by reloadPassport so the next loader result only refreshes the counters and does not
     * recentre the map or start the list tasks again; cleared after each successful result.
     */
    private boolean isReloading;
    /**
     * Every place already turned into a cluster item; used to skip duplicates through Place.equals
     * and to find places by id in onActivityResult.
     */
    private ArrayList<Place> places;

    /**
     * The value -1 and the 0,0 centre are what onActivityCreated applies when nothing was saved;
     * the first loader result replaces them with zoom 2.
     */
    private int zoom;
    private double centerLat, centerLng;
    /**
     * Full set of items given to the cluster manager, grown by createClusterItems and edited in
     * onActivityResult; findClusterItem searches it by place id.
     */
    ArrayList<ClusterItem> clusterItems;
    /**
     * True while the matching task has not yet delivered its finished page; the map progress bar
     * hides only when both are false. Both flags are saved and restored with the instance state.
     */
    private boolean isLoadingRates, isLoadingWishes;
    /**
     * Place shown in the info panel; clicking the panel opens its details with request code 0.
     */
    private Place selectedPlace;

    /**
     * Kept on the retained fragment so a running task survives an activity recreation and can be
     * re-attached; a non-null ratesTask also stops onLoadFinished from starting the lists twice.
     */
    private PlacesLoadTask ratesTask;

    private PlacesLoadTask wishesTask;

    /**
     * No-argument constructor used when the framework recreates the fragment; userId then comes
     * back from the saved state in onCreate.
     */
    public PassportFragment() {
        userId = -1;
        user = null;
        isReloading = false;
        places = new ArrayList<Place>();
        zoom = -1;
        centerLat = 0d;
        centerLng = 0d;
        clusterItems = new ArrayList<ClusterItem>();
        isLoadingRates = false;
        isLoadingWishes = false;
        selectedPlace = null;
        ratesTask = null;
        wishesTask = null;
    }

    /**
     * Builds the fragment for a given user id with the same defaults as the no-argument
     * constructor.
     */
    public PassportFragment(int userId) {
        this.userId = userId;
        this.user = null;
        this.isReloading = false;
        this.places = new ArrayList<Place>();
        this.zoom = -1;
        this.centerLat = 0d;
        this.centerLng = 0d;
        this.clusterItems = new ArrayList<ClusterItem>();
        this.isLoadingRates = false;
        this.isLoadingWishes = false;
        this.selectedPlace = null;
        this.ratesTask = null;
        this.wishesTask = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields, running tasks and the cluster manager alive across
        // configuration changes; the bundle below restores state when the fragment itself is
        // created anew.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id");
            user = savedInstanceState.getParcelable("user");
            places = savedInstanceState.getParcelableArrayList("places");
            // Bundle.getInt returns 0 when the key is missing, which happens when the map was null
            // at save time, so the camera then starts at zoom 0.
            zoom = savedInstanceState.getInt("zoom");
            LatLng center = savedInstanceState.getParcelable("center");
            if (center != null) {
                centerLat = center.latitude;
                centerLng = center.longitude;
            }

            // Restored flags keep the map progress bar visible until addPlaces or addWishes report
            // a finished page.
            isLoadingRates = savedInstanceState.getBoolean("isLoadingRates");
            isLoadingWishes = savedInstanceState.getBoolean("isLoadingWishes");
        }
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("user_id", userId);
        outState.putParcelable("user", user);
        outState.putParcelableArrayList("places", places);

        // Camera state is read only when a map exists; the zoom is truncated to an int, so 5.8 is
        // stored as 5.
        if (map != null) {
            zoom = (int) map.getCameraPosition().zoom;
            centerLat = map.getCameraPosition().target.latitude;
            centerLng = map.getCameraPosition().target.longitude;
            outState.putInt("zoom", zoom);
            outState.putParcelable("center", map.getCameraPosition().target);
        }

        outState.putBoolean("isLoadingRates", isLoadingRates);
        outState.putBoolean("isLoadingWishes", isLoadingWishes);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_passport, container, false);

        counterCountries = (TextView) layout.findViewById(R.id.counter_countries);
        counterPlaces = (TextView) layout.findViewById(R.id.counter_places);
        counterCities = (TextView) layout.findViewById(R.id.counter_cities);
        counterWish = (TextView) layout.findViewById(R.id.counter_wish);
        progressView = (RelativeLayout) layout.findViewById(R.id.progress);

        // Opens the complete-passport screen, whose result arrives with request code 17.
        View bt = layout.findViewById(R.id.bt_complete_passport);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                openCompletePassport();
            }
        });

        FrameLayout mapContainer = (FrameLayout) layout.findViewById(R.id.map);

        // The info panel sits inside the map container; a click opens PlaceInfoActivity with
        // request code 0 only when a place is selected.
        placeInfoView = (RelativeLayout) mapContainer.findViewById(R.id.rl_place_info);
        placeInfoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (selectedPlace != null) {
                    Intent intent = new Intent(getActivity(), PlaceInfoActivity.class);
                    intent.putExtra("place_id", selectedPlace.getPlaceId());
                    startActivityForResult(intent, 0);
                }
            }
        });

        // These custom zoom buttons replace the map's own controls, which onActivityCreated
        // disables.
        zoomControls = (LinearLayout) mapContainer.findViewById(R.id.ll_zoom_controls);
        bt = mapContainer.findViewById(R.id.bt_zoom_in);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                map.animateCamera(Factory.zoomIn());
            }
        });
        bt = mapContainer.findViewById(R.id.bt_zoom_out);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                map.animateCamera(Factory.zoomOut());
            }
        });
        // The map progress bar is inflated separately and pinned 10dp from the bottom-left of the
        // map container; showPlaceInfo moves it up and hidePlaceInfo moves it back.
        mapProgressBar = (LinearLayout) inflater.inflate(R.layout.progress_bar_map, null);
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        pbParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        pbParams.leftMargin = pbParams.bottomMargin = AppUtils
                .dipToPixels(getActivity(), 10);
        mapProgressBar.setLayoutParams(pbParams);
        mapContainer.addView(mapProgressBar);

        return layout;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a retained or restored user, the copy read from UserDB is used until the loader
        // delivers.
        if (user == null) {
            UserDB storage = new UserDB(DbAdapter.getInstance(getActivity()));
            user = storage.getUser(userId);
        }

        // After a recreation the retained tasks still point at the old activity; attach swaps in
        // the new one so later pages reach it.
        if (ratesTask != null) {
            ratesTask.attach(getActivity());
        }
        if (wishesTask != null) {
            wishesTask.attach(getActivity());
        }

        // When the Play services check fails nothing more happens. Without network a dialog is
        // shown and the activity is finished, so the loader never starts.
        if (AppUtils.checkPlayServices(getActivity(), R.string.err_service_google_place)) {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                AppUtils.showConnectionDialog(getActivity());
                getActivity().finish();
            } else {

                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.fragment_map);
                map = mapFragment.getMap();

                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);

                map.setOnMapClickListener(new MapWrapper.OnMapClickListener() {

                    @Override
                    public void onMapClick(final LatLng arg0) {
                        // A tap on empty map moves the camera by 0.000001 degrees of latitude over
                        // 1 ms at the same zoom, a movement too small to see, and then closes the
                        // info panel.
                        LatLng newTarget = new LatLng(map.getCameraPosition().target.latitude + 0.000001,
                                map.getCameraPosition().target.longitude);
                        map.animateCamera(Factory.newLatLngZoom(newTarget, map.getCameraPosition().zoom), 1, null);
                        hidePlaceInfo();
                    }
                });

                // Applies the saved or default camera; with the constructor defaults this is zoom
                // -1 at 0,0 until the first loader result recentres it.
                LatLng center = new LatLng(centerLat, centerLng);
                map.moveCamera(Factory.newLatLngZoom(center, zoom));

                Bundle args = new Bundle();
                args.putInt("user_id", userId);
                // initLoader reuses an existing loader with this id and its last result when one
                // exists, so a recreation does not force a new fetch.
                getLoaderManager().initLoader(18, args, this);
            }
        }
    }

    /**
     * Needs a non-null user and the views from onCreateView; it also hides the initial progress
     * overlay.
     */
    public void updateCounters() {

        progressView.setVisibility(View.GONE);
        counterCountries.setText(user.getCountryCount() + "");
        counterPlaces.setText(user.getPlaceCount() + "");
        counterCities.setText(user.getCityCount() + "");
        counterWish.setText(user.getWishCount() + "");
    }

    /**
     * Stores the camera so onSaveInstanceState and onActivityCreated agree with it, then moves the
     * map without animation; map must already be set.
     */
    public void setZoomAndCenter(int zoom, LatLng center) {
        this.zoom = zoom;
        centerLat = center.latitude;
        centerLng = center.longitude;
        this.map.moveCamera(Factory.newLatLngZoom(center, this.zoom));
    }

    /**
     * Sets both flags before starting, so the map progress bar stays until both tasks report a
     * finished page. Each task casts the activity to PassportActivity, so the fragment must be
     * hosted by one.
     */
    public void startLoadingLists() {
        isLoadingRates = true;
        isLoadingWishes = true;
        ratesTask = new PlacesLoadTask(getActivity(), 0);
        ratesTask.execute(user);
        wishesTask = new PlacesLoadTask(getActivity(), 1);
        wishesTask.execute(user);
    }

    @Override
    public Loader<User> onCreateLoader(final int loaderId, final Bundle args) {
        switch (loaderId) {
            case 18:
                return new UserLoader(getActivity(), args);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(final Loader<User> loader, final User result) {
        switch (loader.getId()) {
            case 18:

                try {
                    // Throws when the loader recorded an error, which skips the save and the
                    // counter update and shows the message as a toast instead.
                    throwIfError((ResultLoader) loader);

                    // The fresh user is handed to UserLoader.UserSaveTask before the field is
                    // replaced.
                    UserLoader.UserSaveTask updateUserTask = new UserLoader.UserSaveTask(getActivity());
                    updateUserTask.execute(result);

                    user = result;
                    updateCounters();
                    // Only the first result starts the lists. Reloads set isReloading, and an
                    // existing ratesTask, such as one kept by the retained instance, also blocks a
                    // second start. On that first result the map is recentred at zoom 2 on a fixed
                    // coordinate.
                    if (!isReloading && ratesTask == null) {
                        setZoomAndCenter(2, new LatLng(40.416763, -3.703765));
                        startLoadingLists();
                    }
                    // Cleared only on success; after an error result the flag stays set for the
                    // next result.
                    isReloading = false;
                } catch (Exception e) {
                    AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<User> loader) {
        switch (loader.getId()) {
            case 18:
                LogUtils.logDebug(getTag(), "LOADER PASSPORT RESETED");
                break;
            default:
                break;
        }

    }


    /**
     * Handles a page of rated places, and finished marks the rates list done. Duplicates and
     * places without coordinates are dropped by createClusterItems.
     */
    public void addPlaces(ArrayList<Place> result, boolean finished) {

        if (finished) {
            isLoadingRates = false;
        }

        updateClusters(createClusterItems(result));

        if (!isLoadingRates && !isLoadingWishes) {
            mapProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same as addPlaces for the wish list, clearing isLoadingWishes instead.
     */
    public void addWishes(ArrayList<Place> result, boolean finished) {
        if (finished) {
            isLoadingWishes = false;
        }

        updateClusters(createClusterItems(result));

        if (!isLoadingRates && !isLoadingWishes) {
            mapProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns only the items built in this call while also appending them to clusterItems and
     * places. Code 0 marks a place with a rate (rate id other than -1) and code 1 one without;
     * onActivityResult relies on these codes. A place at exactly 0,0 gets its code but no marker
     * and is not recorded in places, so it is checked again in later pages.
     */
    public ArrayList<ClusterItem> createClusterItems(ArrayList<Place> result) {

        ArrayList<ClusterItem> mItems = new ArrayList<ClusterItem>();
        for (Place p : result) {
            // contains uses Place.equals, so whether a repeated place is skipped depends on that
            // method.
            if (places.contains(p)) {
                continue;
            }
            if (p.getRate().getId() != -1) {
                p.setCode(0);
            } else {
                p.setCode(1);
            }

            // A position of exactly 0,0 is treated as having no location.
            if (!(p.getLatitude() == 0d && p.getLongitude() == 0d)) {
                LatLng position = new LatLng(p.getLatitude(), p.getLongitude());
                ClusterItem mClusterItem = new ClusterItem(position, p);
                mItems.add(mClusterItem);
                clusterItems.add(mClusterItem);
                places.add(p);
            }
        }
        return mItems;
    }


    /**
     * Does nothing until a map exists and at least one item has been collected. The first call
     * builds the manager with the whole clusterItems list; later calls pass only the new batch to
     * setItems.
     */
    private void updateClusters(ArrayList<ClusterItem> mItems) {
        if (map != null && clusterItems != null && clusterItems.size() > 0) {
            if (clusterManager == null) {
                Options clusterOptions = new Options();
                configureClusterOptions(clusterOptions);
                clusterManager = new ClusterManager(map, clusterOptions, clusterItems);
            } else {
                clusterManager.setItems(mItems);
            }
        }
    }

    private void configureClusterOptions(final Options clusterOptions) {
        // Markers join into a cluster when they are closer than the height of the cluster pin
        // drawable, in pixels.
        clusterOptions.setPixelDistanceToJoinCluster(getResources().getDrawable(R.drawable.ic_map_pin_cluster_rates)
                .getIntrinsicHeight());
        markerRenderer = new PlaceClusterRenderer(getActivity());
        clusterOptions.setMarkerOptionsChooser(markerRenderer);
        // Marker taps go to ClusterTapHandler, which decides whether to show the info panel.
        clusterOptions.setOnMarkerClickDownstreamListener(new ClusterTapHandler(getActivity()));
    }



    /**
     * Keeps only a weak reference to the context and ignores taps once it is gone.
     */
    public class ClusterTapHandler implements ClusterTapListener {

        private final WeakReference<Context> contextRef;

        public ClusterTapHandler(Context context) {
            super();
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public boolean onClusterTap(Marker arg0, Cluster arg1) {
            boolean returnValue = false;
            if (contextRef.get() != null && arg0 != null && arg1 != null) {
                if (arg1.getSize() > 1) {
                    hidePlaceInfo();
                } else {
                    ClusterItem item = arg1.getItem(0);
                    Place place = (Place) item.getTag();
                    showPlaceInfo(place);
                    map.animateCamera(Factory.newLatLngZoom(arg1.getPosition(), map.getCameraPosition().zoom),
                            250, null);
                    returnValue = true;
                }

            }
            return returnValue;
        }

    }

    /**
     * Clears the renderer's selection right away but hides the panel only after the move-down
     * animation. If the panel is not visible or the animation fails to load, only the selection is
     * cleared.
     */
    public void hidePlaceInfo() {
        if (markerRenderer != null) {
            markerRenderer.clearSelectedPlace();
        }
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.move_down);

        if (placeInfoView.getVisibility() == View.VISIBLE && anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Resets the progress bar to 10dp from the bottom-left and the zoom controls
                    // to the bottom-right with no margin, undoing the offsets set by
                    // showPlaceInfo.
                    placeInfoView.setVisibility(View.GONE);
                    FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    pbParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    pbParams.leftMargin = pbParams.bottomMargin = AppUtils.dipToPixels(getActivity(),
                            10);
                    mapProgressBar.setLayoutParams(pbParams);

                    FrameLayout.LayoutParams zControlParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    zControlParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    zoomControls.setLayoutParams(zControlParams);
                }
            });
            // Animations

            if (mapProgressBar.getVisibility() == View.VISIBLE) {
                // The one animation instance is started on up to three views so they slide down
                // together; the progress bar moves only when it is shown.
                mapProgressBar.startAnimation(anim);
            }
            zoomControls.startAnimation(anim);
            placeInfoView.startAnimation(anim);
        }
    }


    /**
     * Sets the selection and raises the progress bar to 92dp and the zoom controls to 82dp above
     * the bottom so they clear the panel, then fills the panel from the place. The slide-up runs
     * only when the panel was GONE, so tapping another place while it is open just replaces its
     * contents.
     */
    public void showPlaceInfo(Place place) {
        selectedPlace = place;
        if (markerRenderer != null) {
            markerRenderer.setSelectedPlace(place);
        }

        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        pbParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        int leftMargin = AppUtils.dipToPixels(getActivity(), 10);
        int bottomMargin = AppUtils.dipToPixels(getActivity(), 92);
        pbParams.leftMargin = leftMargin;
        pbParams.bottomMargin = bottomMargin;
        mapProgressBar.setLayoutParams(pbParams);

        FrameLayout.LayoutParams zControlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        zControlParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        zControlParams.bottomMargin = AppUtils.dipToPixels(getActivity(), 82);
        zoomControls.setLayoutParams(zControlParams);

        ImageView placePhoto = (ImageView) placeInfoView.findViewById(R.id.iv_place);

        // Loads the place's main photo, showing a loading image meanwhile and an empty image as
        // fallback.
        ImageUtils.displayPhoto(getActivity(), null, place.findMainPhoto(), placePhoto, 0,
                R.drawable.loading_grid_image, R.drawable.img_item_empty, false);

        ((TextView) placeInfoView.findViewById(R.id.tv_place_name)).setText(place.getName());
        ((TextView) placeInfoView.findViewById(R.id.tv_distance)).setText(place.getBelongsTo());

        // A grade of 0 or less hides the grade label.
        if (place.getGrade() > 0d) {
            placeInfoView.findViewById(R.id.tv_grade).setVisibility(View.VISIBLE);
            ((TextView) placeInfoView.findViewById(R.id.tv_grade)).setText(place.getGrade() + "");
        } else {
            placeInfoView.findViewById(R.id.tv_grade).setVisibility(View.GONE);
        }

        // Animations
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.move_up);

        if (placeInfoView.getVisibility() == View.GONE && anim != null) {
            placeInfoView.setVisibility(View.VISIBLE);
            if (mapProgressBar.getVisibility() == View.VISIBLE) {
                mapProgressBar.startAnimation(anim);
            }
            zoomControls.startAnimation(anim);
            placeInfoView.startAnimation(anim);
        }
    }

    /**
     * Sends the current user, which may still be null before any load; the result returns with
     * request code 17.
     */
    public void openCompletePassport() {

        Intent intent = new Intent(getActivity(), CompletePassportActivity.class);

        intent.putExtra("user", user);

        startActivityForResult(intent, 17);
    }


    /**
     * Restarts loader 18 with a fresh request; isReloading makes onLoadFinished update only the
     * counters.
     */
    public void reloadPassport() {
        isReloading = true;
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        getLoaderManager().restartLoader(18, args, this);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; any other result leaves the map unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (requestCode == 17) {

                if (bundle != null && bundle.containsKey("places")) {
                    ArrayList<Place> result = bundle.getParcelableArrayList("places");
                    // Returned places become new markers after a reload of the user is started; an
                    // empty or missing list changes nothing.
                    if (result != null && result.size() != 0) {
                        reloadPassport();
                        updateClusters(createClusterItems(result));
                    }
                }
            }
            if (requestCode == 0) {
                if (bundle != null && bundle.containsKey("place")) {

                    Place result = bundle.getParcelable("place");
                    if (result != null) {
                        Place placefound = null;
                        // Looks up the returned place by id and stops at the first match.
                        for (Place place : places) {
                            if (place.getPlaceId() == result.getPlaceId()) {
                                // A former wish (code 1) that now has a rate becomes a rated
                                // place. Its old cluster item is swapped for a new one, and the
                                // manager receives the whole list.
                                if (result.getRate().getId() != -1 && place.getCode() == 1) {
                                    reloadPassport();
                                    place.setCode(0);

                                    ClusterItem found = findClusterItem(place);
                                    if (found != null) {
                                        clusterItems.remove(found);
                                    }
                                    clusterItems.add(new ClusterItem(new LatLng(place.getLatitude(),
                                            place.getLongitude()), place));
                                    clusterManager.updateItems(clusterItems);

                                }
                                // A rated place (code 0) whose rate was removed is remembered and
                                // taken off the map after the loop, so places is not modified
                                // while it is being iterated.
                                if (result.getRate().getId() == -1 && place.getCode() == 0) {
                                    placefound = place;
                                    break;
                                }
                                break;
                            }
                        }
                        // Removes the marker and the place, refreshes the manager with the full
                        // list and closes the info panel.
                        if (placefound != null) {
                            reloadPassport();

                            ClusterItem found = findClusterItem(placefound);
                            if (found != null) {
                                clusterItems.remove(found);
                            }
                            places.remove(placefound);
                            clusterManager.updateItems(clusterItems);
                            hidePlaceInfo();
                        }
                    }
                }
            }
        }
    }


    /**
     * Linear search by place id; returns the first match or null.
     */
    public ClusterItem findClusterItem(Place place) {
        for (ClusterItem cl : clusterItems) {
            if (((Place) cl.getTag()).getPlaceId() == place.getPlaceId()) {
                return cl;
            }
        }
        return null;
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Share action: with a loaded user it sends a text containing the user's URL through a
        // chooser. Returning false leaves the click unconsumed.
        MenuItem item = menu.add(R.string.menu_share);
        item.setIcon(R.drawable.ic_menu_share_selector);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (user != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            String.format(getActivity().getString(R.string.share_my_passport), user.getUrl()));
                    startActivity(Intent.createChooser(sendIntent,
                            getString(R.string.dialog_title_share_chooser)));
                }
                return false;
            }
        });

    }

    /**
     * Pages through the user's rated places (mode 0) or wish list (mode 1) in the background. Each
     * page is handed, on the UI thread, to PassportActivity.setPlaces or setVisitedPlaces.
     */
    public static class PlacesLoadTask extends AsyncTask<User, ArrayList<Place>, Void> {

        /**
         * Holds the application context for the database, preference and API calls, so the task
         * does not keep the activity alive.
         */
        WeakReference<Context> contextRef;
        boolean finished = false;
        DbAdapter storage;
        int mode;
        /**
         * Volatile because it is written on the background thread and compared on the UI thread in
         * deliverPlaces.
         */
        volatile ArrayList<Place> lastPage;

        /**
         * Receives each page. Once the activity is collected, pages are dropped until attach is
         * called.
         */
        WeakReference<PassportActivity> activityRef;

        public PlacesLoadTask(Context context, int mode) {
            super();
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            // The cast requires the context to be a PassportActivity.
            this.activityRef = new WeakReference<PassportActivity>((PassportActivity) context);
            this.mode = mode;
        }

        @Override
        protected Void doInBackground(User... params) {
            return loadPlaces(params);
        }

        @Override
        protected void onProgressUpdate(ArrayList<Place>... values) {
            deliverPlaces(values);
        }

        protected Void loadPlaces(User... params) {
            storage = DbAdapter.getInstance(contextRef.get());
            User user = params[0];

            // Without network nothing is published, so the receiver never gets a finished page.
            if (AppUtils.isNetworkAvailable(contextRef.get())) {
                int start = 0;
                String call;
                if (mode == 0) {
                    call = "places/user/%d/rates.json";
                } else {
                    call = "places/user/%d/wishes.json";
                }
                SharedPreferences mPrefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
                HashMap<String, String> urlParams = new HashMap<String, String>();
                HashMap<String, String> dynUrlParams = new HashMap<String, String>();
                ApiClient client = ApiClient.getInstance();
                String url;
                // Each pass requests up to 100 places from the current start. The loop ends when
                // the response range is no longer valid or an ErrorException occurs.
                while (!finished) {
                    try {
                        // Add parameters to url
                        dynUrlParams.put("user_id", user.getId() + "");
                        urlParams.put("start", start + "");
                        urlParams.put("num", "100");
                        // The auth token comes from the Settings preferences and is empty if none
                        // was stored.
                        urlParams.put("authtoken", mPrefs.getString("authtoken", ""));
                        urlParams.put("locale",
                                AppUtils.getStringPreference(contextRef.get(), "language", "en"));

                        // The user id is both filled into the path and given as the user_id
                        // dynamic parameter.
                        url = String.format(call, user.getId());
                        String result = client.executeSigned(contextRef.get(), url, urlParams, dynUrlParams,
                                0, false);

                        LogUtils.logDebug("", result);
                        // lastPage is set before the last page is published, so only that page
                        // reaches the activity marked as finished and the receiver can stop its
                        // progress indicator.
                        finished = !AppUtils.isRangeValid(result);
                        ArrayList<Place> page = ApiResponseParser.parsePlaceList(result);
                        if (finished) {
                            lastPage = page;
                        }
                        publishProgress(page);
                        // The next start is the sum of the two pagination values; for example 200
                        // and 100 give a next start of 300.
                        int[] pagination = ApiResponseParser.parsePagination(result);
                        start = pagination[0] + pagination[1];
                    } catch (ErrorException e) {
                        // An API error ends the loop and publishes an empty page marked as last,
                        // so the receiver still sees the list finish; other exceptions are not
                        // caught here.
                        finished = true;
                        ArrayList<Place> empty = new ArrayList<Place>();
                        lastPage = empty;
                        publishProgress(empty);
                    }
                }

            }
            return null;
        }

        protected void deliverPlaces(ArrayList<Place>... values) {

            // Pages arriving after the activity is gone or the task is cancelled are discarded.
            if (activityRef.get() != null && !isCancelled()) {
                if (mode == 0) {
                    // Whether a page is finished is decided by reference identity with lastPage,
                    // so only the exact list object stored as the last page counts.
                    this.activityRef.get().setPlaces(values[0], values[0] == lastPage);
                } else {
                    this.activityRef.get().setVisitedPlaces(values[0], values[0] == lastPage);
                }
            }
        }

        /**
         * Called from onActivityCreated after a recreation to point both references at the new
         * activity.
         */
        public void attach(Context context) {
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.activityRef = new WeakReference<PassportActivity>((PassportActivity) context);

        }

    }


}

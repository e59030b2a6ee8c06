/*
 * Shows a trip's nearby places in two sections, fed by the loader result's nearbyPlaces list
 * (titled attractions) and otherPlaces list (titled restaurants), above a small map preview.
 * checkSetup picks the first path: it either runs PlacesLoadTask to download the trip's places, or
 * it starts location updates directly. A fix of 60 m accuracy or better, or a test result on
 * request 14, triggers loadPlaces. loadPlaces restarts loader 17, and handleLoadResult fills the
 * lists that showPlaces and refreshOverlays render. The place lists, the location, the override
 * time and position, and the progress flags are shared across these steps, kept by
 * setRetainInstance and saved in the instance-state bundle. Activities started with request 15
 * hand back places that are then dropped from every list.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.MapActivity;
import com.torvera.activities.NextPlacesListActivity;
import com.torvera.activities.NextTestActivity;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.activities.TripActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class NextFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Trip and user are sent in the loader bundle and in every intent; after a restore they come
	 * from the saved bundle, not the constructor.
	 */
	private Trip trip;
	private User user;
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; a value written under one key must
	 * be read back under the same key.
	 */
	private final String locationKey = "location";
	private final String locFixedKey = "locFixed";
	private final String placesDownloadedKey = "placesDownloaded";
	private final String indexDoKey = "indexDo";
	private final String indexEatKey = "indexEat";
	private final String askingForPlacesKey = "isAskingForPlaces";

	/**
	 * Caps the rows per section in addPlaceSection; buildOverlayItems and getMapPlaces use their
	 * own literal 3, so changing this alone leaves the map showing three per list.
	 */
	private final int maxPlacesPerSection = 3;
	/**
	 * Last center set by centerMap or zoomToPlace, in microdegrees; intents divide by 1000000.0,
	 * so 41385064 is sent as 41.385064.
	 */
	private GeoPoint mapCenter;

	private LinearLayout noDataLayout;
	private TextView noDataText;
	private LayoutInflater inflater;
	/**
	 * Wall-clock millis of the last load request; onResume restarts location when it is more than
	 * five minutes old.
	 */
	private long lastUpdate;
	private LinearLayout progressContainer;
	private TextView progressText;
	private ProgressBar progressBar;
	private ProgressBar downloadProgressBar;
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Best known fix, replaced only when LocationUtils.isBetterLocation prefers a new one;
	 * getCurrentLocation writes the override coordinates into this same object.
	 */
	private Location location;
	private LocationMarkerOverlay locationOverlay;
	private MapView mapView;
	private PlaceItemOverlay<ExtendedOverlayItem> placeOverlay;
	/**
	 * Union of attractions and restaurants, attractions first; it feeds the initial map markers,
	 * the bundle and the test screen, while showPlaces reads only the two section lists.
	 */
	private ArrayList<Place> places = new ArrayList<Place>();
	private ArrayList<Place> restaurants = new ArrayList<Place>();
	private ArrayList<Place> attractions = new ArrayList<Place>();
	/**
	 * Becomes true after a fix of 60 m or better or a test result; it picks the progress text and
	 * whether startLocationUpdates requests updates at all.
	 */
	private boolean locationFixed = false;
	private ArrayList<String> mbtilesIds = new ArrayList<String>();
	private LinearLayout placesLayout1;
	private LinearLayout placesLayout2;
	/**
	 * Counts taken from the loader result and sent as the "index" extra when a section header
	 * opens the full list.
	 */
	private int indexDo = 0;
	private int indexEat = 0;
	/**
	 * Set by startLocationUpdates; onActivityCreated shows the setup progress again only while
	 * this is still false.
	 */
	private boolean placesDownloaded = false;
	/**
	 * True from loadPlaces until a result is handled without error, so a recreated view with no
	 * places asks again.
	 */
	private boolean askingForPlaces = false;
	/**
	 * An hour of -1 means "use the current time"; lat and lng both 0 mean "no position override".
	 */
	int hour = -1;
	int minute = -1;
	double lat = 0;
	double lng = 0;
	/**
	 * Kept so a recreated activity can be re-bound to a download that is still running.
	 */
	private PlacesLoadTask setupTask;

	/**
	 * The framework re-creates fragments through a public no-argument constructor; state then
	 * comes from the saved bundle.
	 */
	public NextFragment() {

	}

	/**
	 * Copies the tile ids into the fragment's own list, and stamps lastUpdate so the first
	 * onResume does not reload at once.
	 */
	public NextFragment(Trip trip, User user, ArrayList<String> mbtilesIds) {

		this.trip = trip;
		this.user = user;
		lastUpdate = new Date().getTime();
		this.mbtilesIds.addAll(mbtilesIds);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The location manager is needed both for the last-known fallback here and for the
        // listener registered later.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // A retained instance may already hold a location, so the last-known fix is only read when
        // none is set.
        if (location == null)
            location = LocationUtils.getBestLocation(locationManager);
        setRetainInstance(true);
        // Restoring overwrites the last-known fix with the saved one, and the constructor's trip
        // and user with the saved ones.
        if (savedInstanceState != null) {
            places.addAll((ArrayList<Place>) savedInstanceState.getSerializable("places"));
            location = savedInstanceState.getParcelable(locationKey);
            locationFixed = savedInstanceState.getBoolean(locFixedKey);
            placesDownloaded = savedInstanceState.getBoolean(placesDownloadedKey);
            trip = savedInstanceState.getParcelable("trip");
            user = savedInstanceState.getParcelable("user");
            hour = savedInstanceState.getInt("hour");
            minute = savedInstanceState.getInt("minute");
            lat = savedInstanceState.getDouble("lat");
            lng = savedInstanceState.getDouble("lng");
            lastUpdate = savedInstanceState.getLong("last_update");
            indexDo = savedInstanceState.getInt(indexDoKey);
            indexEat = savedInstanceState.getInt(indexEatKey);
            askingForPlaces = savedInstanceState.getBoolean(askingForPlacesKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every field restored in onCreate is written here under the same key; adding state means
        // updating both places.
        outState.putSerializable("places", places);
        outState.putParcelable(locationKey, location);
        outState.putBoolean(locFixedKey, locationFixed);
        outState.putBoolean(placesDownloadedKey, placesDownloaded);
        outState.putParcelable("trip", trip);
        outState.putParcelable("user", user);
        outState.putInt("hour", hour);
        outState.putInt("minute", minute);
        outState.putDouble("lat", lat);
        outState.putDouble("lng", lng);
        outState.putLong("last_update", lastUpdate);
        outState.putInt(indexDoKey, indexDo);
        outState.putInt(indexEatKey, indexEat);
        outState.putBoolean(askingForPlacesKey, askingForPlaces);

    }

    @Override
    public void onResume() {
        super.onResume();
        // 5 * 60 * 1000 = 300000 ms; for example, with lastUpdate at 10:00:00, a resume at
        // 10:05:01 resets the places and seeks a new fix.
        if (new Date().getTime() - lastUpdate > 5 * 60 * 1000)
            restartLocation();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_next, container, false);

        FrameLayout mapLayout = (FrameLayout) v.findViewById(R.id.fl_map);
        View viewMapButton = mapLayout.findViewById(R.id.bt_map);
        ImageButton ibCenterPosition = (ImageButton) mapLayout.findViewById(R.id.ib_center_pos);
		// Map preview with 256-pixel tiles from a provider built on mbtilesIds; the subclass
		// watches the zoom in dispatchDraw and rebuilds the markers whenever it changes.
		mapView = new MapView(getActivity().getApplicationContext(), 256, new DefaultResourceProxyImpl(getActivity().getApplicationContext()), MapHelper.createTileProvider(getActivity(), mbtilesIds)) {
			@Override
			public void dispatchDraw(Canvas pC) {
				super.dispatchDraw(pC);
				if (getZoomLevel() != lastZoom) {
					lastZoom = getZoomLevel();
					refreshOverlays();
				}
			}
            // Starts at -1, so the first draw at any zoom level counts as a change and triggers a
            // marker refresh.
            int lastZoom = -1;
		};

		viewMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the full map with at most three places per section, at the current zoom,
				// centered on the last map center or, failing that, on the current location.
				Intent mapIntent = new Intent(getActivity(), MapActivity.class);
				mapIntent.putExtra("places", getMapPlaces());
				mapIntent.putExtra("zoom", mapView.getZoomLevel());
				if (mapCenter != null) {
					mapIntent.putExtra("lat", mapCenter.getLatitudeE6() / 1000000.0);
					mapIntent.putExtra("lng", mapCenter.getLongitudeE6() / 1000000.0);
				}
				else if (getCurrentLocation() != null) {
					mapIntent.putExtra("lat", getCurrentLocation().getLatitude());
					mapIntent.putExtra("lng", getCurrentLocation().getLongitude());
				}
				mapIntent.putExtra("mbtiles_ids", mbtilesIds);
				mapIntent.putExtra("hasToSetZoom", false);
				mapIntent.putExtra("filterRestaurantsWithoutZoom", false);
				// Passes the selected marker's place so the full map can show the same selection.
				if (placeOverlay.getSelectedItem() != null) {
					mapIntent.putExtra("place", (Place) placeOverlay.getSelectedItem().getRelatedObject());
				}
				startActivity(mapIntent);
			}
		});

		// Whether tiles may be fetched is decided once, when the view is created; a later network
		// change has no effect here.
		mapView.setUseDataConnection(AppUtils.isNetworkAvailable(getActivity()));
        // Inserted at child index 0 so the FrameLayout draws it beneath the map and center buttons
        // from the layout; its height is 165 dp converted to pixels.
        mapLayout.addView(mapView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dipToPixels(getActivity(), 165)));

		ibCenterPosition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				centerMap();
			}
		});

		placesLayout1 = (LinearLayout) v.findViewById(R.id.ll_places1);
		placesLayout2 = (LinearLayout) v.findViewById(R.id.ll_places2);
		progressBar = (ProgressBar) v.findViewById(R.id.progress);
        downloadProgressBar = (ProgressBar) v.findViewById(R.id.pb_download);
		progressContainer = (LinearLayout) v.findViewById(R.id.ll_progress);
		progressText = (TextView) v.findViewById(R.id.tv_progress);
		noDataLayout = (LinearLayout) v.findViewById(R.id.ll_no_data);
		noDataText = (TextView) v.findViewById(R.id.tv_no_data);

		return v;
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null task means a download was started before recreation; it is re-bound to the
        // new activity, and the download progress UI is restored while placesDownloaded is still
        // false.
        if (setupTask != null) {
            setupTask.setContext(getActivity());
            if (!placesDownloaded) {
                noDataLayout.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressText.setText(R.string.label_setup_next);
                downloadProgressBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
        // The host must be a BaseDrawerActivity, or this cast throws.
        BaseDrawerActivity ac = (BaseDrawerActivity) getActivity();
        ac.getSupportActionBar().setLogo(R.drawable.te_logo);
        ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ac.getSupportActionBar().setHomeButtonEnabled(true);
        // Kept for addPlaceSection, which inflates the section headers and rows with it.
        inflater = getLayoutInflater(savedInstanceState);

        // Runs before placeOverlay exists, so it only sets zoom and center here.
        centerMap();

        // Builds a marker for every cached place, not just three per list; the next
        // refreshOverlays, on the first draw, replaces them with the capped set.
        ArrayList<ExtendedOverlayItem> placeItems = new ArrayList<ExtendedOverlayItem>();
        for (Place place : places) {
            ExtendedOverlayItem item = new ExtendedOverlayItem(place.getName(), place
                    .getAddress(), new GeoPoint(place.getLatitude(), place
                    .getLongitude()), getActivity());
            item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            item.setMarker(getActivity().getResources().getDrawable(
                    MapHelper.getCategoryMarkerResource(place.getCategory(), -1, false)));
            item.setRelatedObject(place);
            placeItems.add(item);
        }
        // Both gesture callbacks return false, so marker taps are not consumed here.
        placeOverlay = new PlaceItemOverlay<ExtendedOverlayItem>(getActivity(), placeItems,
                new ItemizedIconOverlay.OnItemGestureListener<Object>() {

                    @Override
                    public boolean onItemSingleTapUp(int arg0, Object pOverlayItem) {
                        return false;
                    }

                    @Override
                    public boolean onItemLongPress(int arg0, Object pOverlayItem) {
                        return false;
                    }
                });

        // The place overlay is added before the location overlay, so the location marker is drawn
        // on top.
        mapView.getOverlays().add(placeOverlay);
        locationOverlay = new LocationMarkerOverlay(getActivity());
        if (location != null)
            locationOverlay.setLocation(location);
        mapView.getOverlays().add(locationOverlay);
        // Cached places are shown at once; with none cached, a load is re-issued only if one was
        // in progress.
        if (places.size() > 0)
            showPlaces();
        else
        if (askingForPlaces)
            loadPlaces();
    }

    public void checkSetup() {
	    // Download runs only while the trip's progress is not exactly 100 and the per-trip
	    // "setup_next_<id>" flag is unset; otherwise the flag is set and location tracking starts.
	    if (trip.getProgress() != 100.f && !AppUtils.getBooleanPreference(getActivity(), "setup_next_" + trip.getId(), false))
            downloadPlaces();
        else {
            AppUtils.setBooleanPreference(getActivity(), "setup_next_" + trip.getId(), true);
            startLocationUpdates();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 14 is the test screen; any non-cancelled result with data applies whichever of
        // hour, minute, lat and lng it carries, marks the location fixed, stops GPS and loads.
        if (resultCode != Activity.RESULT_CANCELED && data != null)
            if ((requestCode == 14)) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("hour"))
                        hour = bundle.getInt("hour");
                    if (bundle.containsKey("minute"))
                        minute = bundle.getInt("minute");
                    if (bundle.containsKey("lat")) {
                        lat = bundle.getDouble("lat");
                    }
                    if (bundle.containsKey("lng")) {
                        lng = bundle.getDouble("lng");
                    }
                }

                locationFixed = true;
                if (locationListener != null)
                    locationManager.removeUpdates(locationListener);
                loadPlaces();
            }
        // Request 15 results are read whatever their result code; each returned place is removed
        // from all three lists by equality before redrawing.
        if (data != null && requestCode == 15) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey("places")) {
                ArrayList<Place> placesNew = bundle.getParcelableArrayList("places");
                attractions.removeAll(placesNew);
                restaurants.removeAll(placesNew);
                places.removeAll(placesNew);
                showPlaces();
            }
        }
    }

    private void centerMap() {
        // The zoom is always reset to 15; centering needs a location, and getCurrentLocation
        // applies any override, so the center may be the test position.
        mapView.getController().setZoom(15);
        if (location != null) {
            mapCenter = new GeoPoint(getCurrentLocation().getLatitude(), getCurrentLocation()
                    .getLongitude());
            mapView.getController().setCenter(mapCenter);
        }
        // Re-centering also clears the marker selection, once the overlay exists.
        if (placeOverlay != null)
            placeOverlay.setSelectedItem(null);
    }

    public void loadPlaces() {
        // A detached fragment has no loader manager or views, so the call is ignored then.
        if (getActivity() != null) {
            resetPlaces();
            lastUpdate = new Date().getTime();
            askingForPlaces = true;
            Bundle bundle = new Bundle();
            bundle.putParcelable("trip", trip);
            bundle.putParcelable("user", user);
            bundle.putLong("date", getSearchTimeMillis());
            bundle.putParcelable("location", getCurrentLocation());
            // restartLoader drops the previous loader 17 and its results, so only the latest
            // bundle's places arrive.
            getLoaderManager().restartLoader(17, bundle, this);
        }
    }

    public void resetPlaces() {
        // Indexes and lists are cleared first so a failed load cannot leave old rows; the spinner
        // text tells whether a fix or the data is being awaited.
        indexDo = 0;
        indexEat = 0;
        places.clear();
        attractions.clear();
        restaurants.clear();
        downloadProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        if (locationFixed)
            progressText.setText(R.string.label_loading);
        else
            progressText.setText(R.string.label_fixing_gps);
        placesLayout1.removeAllViews();
        placesLayout2.removeAllViews();
    }

    public void showPlaces() {
        // Both sections are rebuilt from scratch; the selection is cleared before refreshOverlays,
        // so the markers come back unselected.
        progressContainer.setVisibility(View.GONE);
        placesLayout1.removeAllViews();
        placesLayout2.removeAllViews();
        placeOverlay.clearSelection();
        refreshOverlays();
        // The no-data view appears only when both sections are empty; otherwise each section hides
        // itself if its own list is empty.
        if (restaurants.size() == 0 && attractions.size() == 0)
            noDataLayout.setVisibility(View.VISIBLE);
        else {
            noDataLayout.setVisibility(View.GONE);
            // Within a meal window restaurants go in the top slot; for example, at 13:00
            // restaurants come first, and at 10:30 attractions do.
            if (isLunchTime()) {
                addPlaceSection(2, restaurants, placesLayout1);
                addPlaceSection(1, attractions, placesLayout2);
            } else {
                addPlaceSection(1, attractions, placesLayout1);
                addPlaceSection(2, restaurants, placesLayout2);
            }
        }
    }

    /**
     * Section 1 means attractions and section 2 restaurants; the header listeners read the fields,
     * not the list argument, so both must match.
     */
    public void addPlaceSection(int section, ArrayList<Place> places, LinearLayout parent) {
        if (places.size() == 0) {
            parent.setVisibility(View.GONE);
        }
        else {
            parent.setVisibility(View.VISIBLE);
            // Inflated with a null root, so the XML root's layout params are dropped and
            // parent.addView assigns defaults.
            RelativeLayout titleLayout = (RelativeLayout) inflater.inflate(R.layout.title_places_next, null);
            TextView titleTxt = (TextView) titleLayout.findViewById(R.id.tv_title);
            if (section == 1) {
                titleTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_city_things_to_do),null, null, null);
                titleTxt.setText(getString(R.string.label_attractions).toUpperCase());
                titleTxt.setTextColor(getResources().getColor(R.color.text_grey_title));
                titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                titleTxt.setGravity(Gravity.CENTER_VERTICAL);
                titleLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openPlaceList(1, attractions, indexDo);
                    }
                });
            }
            if (section == 2) {
                titleTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_city_food),null, null, null);
                titleTxt.setText(getString(R.string.label_restaurants).toUpperCase());
                titleTxt.setTextColor(getResources().getColor(R.color.text_grey_title));
                titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                titleTxt.setGravity(Gravity.CENTER_VERTICAL);
                titleLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openPlaceList(2, restaurants, indexEat);
                    }
                });
            }

            parent.addView(titleLayout);

            // Adds at most maxPlacesPerSection rows; a list of five places gives three rows, and
            // one of two gives two.
            for (int i = 0; i < places.size() && i < maxPlacesPerSection; i++) {
                final Place place = places.get(i);
                RelativeLayout placeLayout = (RelativeLayout) inflater.inflate(R.layout.place_next_row, null);
                final TextView placeName = (TextView) placeLayout.findViewById(R.id.tv_place_name);
                final ImageView placePhoto = (ImageView) placeLayout.findViewById(R.id.iv_place);
                final TextView placeDistanceTxt = (TextView) placeLayout.findViewById(R.id.tv_distance);
                final TextView recommTxt = (TextView) placeLayout.findViewById(R.id.tv_recommendation);
                final TextView dashTxt = (TextView) placeLayout.findViewById(R.id.tv_dash);
                final TextView nextGradeTxt = (TextView) placeLayout.findViewById(R.id.tv_next_grade);
                final TextView gradeTxt = (TextView) placeLayout.findViewById(R.id.tv_grade);
                final RelativeLayout centerLayout = (RelativeLayout) placeLayout.findViewById(R.id.rl_center_place);

                placeName.setText(place.getName());
                ImageUtils.displayPhoto(getActivity(), null, place.findMainPhoto(), placePhoto, 0, R.drawable.loading_grid_image, R.drawable.img_item_empty, false);
                // Distance is taken from a copy of the location with the place's coordinates put
                // in; distanceTo gives meters, which are then formatted.
                if (location != null) {
                    Location l = new Location(location);
                    l.setLatitude(place.getLatitude());
                    l.setLongitude(place.getLongitude());
                    placeDistanceTxt.setText(LocationUtils.formatDistance(location.distanceTo(l)));
                } else {
                    placeDistanceTxt.setText(R.string.calculating_distance);
                }

                nextGradeTxt.setVisibility(View.GONE);
                gradeTxt.setText("" + place.getGrade());
                // A popularity above zero shows the "wanted to go" text, else a grade of 9 or more
                // shows "popular"; a place with popularity 0 and grade 8 hides both the text and
                // its dash.
                if (place.getPopularity() > 0) {
                    recommTxt.setText(R.string.recomm_wanted_go);
                } else {
                    if (place.getGrade() >= 9)
                        recommTxt.setText(R.string.recomm_popular);
                    else {
                        recommTxt.setVisibility(View.GONE);
                        dashTxt.setVisibility(View.GONE);
                    }
                }

                // A long press offers the rate and not-interested actions, a tap opens the place
                // page, and a tap on the center area zooms the map to the place.
                placeLayout.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        showPlaceActions(place);
                        return true;
                    }
                });

                placeLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openPlaceInfo(place);
                    }
                });

                centerLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        zoomToPlace(place);
                    }
                });

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The top margin of -1 dp pulls each row up over the child above it.
                layoutParams.setMargins(0, AppUtils.dipToPixels(getActivity(), -1), 0,
                        0);
                parent.addView(placeLayout, layoutParams);
            }
        }
    }

    /**
     * Builds one dialog row with an icon and a title; the caller's listener is expected to dismiss
     * the dialog.
     */
    private View createOptionView(int icon, int title, OnClickListener listener) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout option = (LinearLayout) inflater.inflate(R.layout.dialog_option, null);
        ((ImageView) option.findViewById(R.id.iv_icon)).setImageResource(icon);
        ((TextView) option.findViewById(R.id.tv_option)).setText(title);
        option.setOnClickListener(listener);
        return option;
    }

	/**
	 * The dialog is shown with this layout as its content, and the two options and the divider are
	 * added afterwards.
	 */
	public void showPlaceActions(final Place place) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		View divider = new View(getActivity());
		divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dipToPixels(getActivity(), 1)));
		divider.setBackgroundResource(R.color.divider_lists);

		final AlertDialog dialog = DialogUtils.createViewDialog(getActivity(), layout);
		dialog.show();

		layout.addView(createOptionView(R.drawable.ic_dialog_rate, R.string.dialog_rate_title, new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ratePlace(place);
                dialog.dismiss();
			}
		}));
		
		layout.addView(divider);
		layout.addView(createOptionView(R.drawable.ic_dialog_not_interested, R.string.dialog_not_interested, new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Records the place as discarded for this user in the local database, then drops
				// it from every list and redraws.
				DbAdapter api = DbAdapter.getInstance(getActivity());
				PlaceDB placeApi = new PlaceDB(api);
                placeApi.addDiscarded(AppUtils.getUserId(getActivity()), place.getPlaceId());
                restaurants.remove(place);
				attractions.remove(place);
				places.remove(place);
				showPlaces();
				dialog.dismiss();
			}
		}));
	}

	public void zoomToPlace(Place place) {
		// Starts min and max at the opposite integer limits, so the first point sets all four
		// bounds.
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLong = Integer.MAX_VALUE, maxLong = Integer.MIN_VALUE;

		if (place != null) {

			ArrayList<GeoPoint> locs = new ArrayList<GeoPoint>();

			locs.add(new GeoPoint(place.getLatitude(), place.getLongitude()));
			// The box spans the place and the current position, so the zoom shows both of them.
			locs.add(new GeoPoint(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude()));

            // Selects the first marker whose place id matches, and refreshOverlays then keeps it
            // apart from the capped lists.
            for (ExtendedOverlayItem item : placeOverlay.getItems()) {
                if (((Place) item.getRelatedObject()).getPlaceId() == place.getPlaceId()) {
                    placeOverlay.setSelectedItem(item);
                    break;
                }
            }

            refreshOverlays();

			for (GeoPoint loc : locs) {
				minLat = Math.min(loc.getLatitudeE6(), minLat);
				minLong = Math.min(loc.getLongitudeE6(), minLong);
				maxLat = Math.max(loc.getLatitudeE6(), maxLat);
				maxLong = Math.max(loc.getLongitudeE6(), maxLong);
			}

			// pad the latitude span only
			maxLat += 200;
			minLat -= 200;

			// For example, a place at (41.400000, 2.170000) and a position at (41.390000,
			// 2.160000) give a latitude span of 10400 after padding and a longitude span of 10000.
			int lanSpanE6 = Math.abs(maxLat - minLat);
			int lonSpanE6 = Math.abs(maxLong - minLong);

			mapView.getController().zoomToSpan( lanSpanE6, lonSpanE6);
			// Integer midpoint of the padded box; in the example above the center is (41395000,
			// 2165000).
			mapCenter = new GeoPoint((maxLat + minLat) / 2, (maxLong + minLong) / 2);
			mapView.getController().setCenter(mapCenter);

		}
	}

	/**
	 * Logs the opening, then offers one rating choice; whichever row is picked, the place leaves
	 * all lists at once, before the rating task finishes.
	 */
	public void ratePlace(final Place place) {
        AppUtils.logEventFromResource(getActivity(), "Block place", "Open rate", R.string.com_torvera_activities_NextActivity);
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog))
                .setTitle(R.string.dialog_rate_title)
                .setSingleChoiceItems(R.array.select_dialog_rate, -1,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int item) {
                                        // Indexes 0 to 3 map to the four rating words; any other
                                        // index sends an empty string.
                                        String rate = item == 0 ? "love" : item == 1 ? "like" : item == 2 ? "ok" : item == 3 ? "dislike" : "";
                                AppUtils.logEventFromResource(getActivity(), "Block place", "Save rate", R.string.com_torvera_activities_NextActivity);
                                PlaceActions.RateTask task = new PlaceActions.RateTask(getActivity(), rate);
                                task.execute(new Place[]{place});
                                if (dialog != null)
                                    dialog.dismiss();
                                restaurants.remove(place);
                                attractions.remove(place);
                                places.remove(place);
                                showPlaces();
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create()
                .show();
    }

    /**
     * Sends the whole section list with its start index and the map state; request 15 lets the
     * list hand back places that should leave this screen.
     */
    public void openPlaceList(int section, ArrayList<Place> places, int openElement) {
        Intent placesIntent = new Intent(getActivity(), NextPlacesListActivity.class);
        placesIntent.putExtra("trip", trip);
        placesIntent.putExtra("user", user);
        placesIntent.putExtra("type", section);
        placesIntent.putExtra("places", places);
        placesIntent.putExtra("mbtiles_ids", mbtilesIds);
        placesIntent.putExtra("location", location);
        placesIntent.putExtra("index", openElement);
        placesIntent.putExtra("zoom", mapView.getZoomLevel());
        if (mapCenter != null) {
            placesIntent.putExtra("lat", mapCenter.getLatitudeE6() / 1000000.0);
            placesIntent.putExtra("lng", mapCenter.getLongitudeE6() / 1000000.0);
        }
        else {
            placesIntent.putExtra("lat", getCurrentLocation().getLatitude());
            placesIntent.putExtra("lng", getCurrentLocation().getLongitude());
        }
        if (placeOverlay.getSelectedItem() != null) {
            placesIntent.putExtra("place", (Place) placeOverlay.getSelectedItem().getRelatedObject());
        }

        startActivityForResult(placesIntent, 15);
    }

    /**
     * Rebuilds the markers as at most three per list plus the selected item, which is re-added
     * first so it survives the cap.
     */
    private void refreshOverlays() {
        ExtendedOverlayItem selectedItem = placeOverlay.getSelectedItem();

        // -1 stands for "nothing selected" and is passed to buildOverlayItems as the id to skip.
        int selectedPlaceId = -1;
        if (selectedItem != null)
            selectedPlaceId = ((Place) selectedItem.getRelatedObject()).getPlaceId();

        ArrayList<ExtendedOverlayItem> buildedOverlays = new ArrayList<ExtendedOverlayItem>();
        buildedOverlays.addAll(buildOverlayItems(attractions, selectedPlaceId));
        buildedOverlays.addAll(buildOverlayItems(restaurants, selectedPlaceId));

        placeOverlay.removeAllItems();
        if (selectedItem != null) {
            placeOverlay.addItem(selectedItem);
        }
        placeOverlay.addItems(buildedOverlays);

        mapView.invalidate();
    }

    /**
     * The counter also counts a skipped selected place, so the selection uses up one of the three
     * slots; for [A, B, C, D] with B selected, A and C are returned.
     */
    private ArrayList<ExtendedOverlayItem> buildOverlayItems(ArrayList<Place> sourcePlaces, int selectedPlaceId) {
        ArrayList<ExtendedOverlayItem> buildedOverlays = new ArrayList<ExtendedOverlayItem>();
        int i = 0;
        for (Place place : sourcePlaces) {
            if (i >= 3)
                break;
            if (place.getPlaceId() != selectedPlaceId) {
                ExtendedOverlayItem item = new ExtendedOverlayItem(place
                        .getName(), place.getAddress(), new GeoPoint(
                        place.getLatitude(), place.getLongitude()), getActivity());
                item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                item.setMarker(getActivity().getResources().getDrawable(
                        MapHelper.getCategoryMarkerResource(place.getCategory(), -1, false)));
                item.setRelatedObject(place);
                buildedOverlays.add(item);
            }
            i++;
        }
        return buildedOverlays;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // Only id 17 is served; any other id gets no loader.
        if (id == 17) {
            return new TripPlanLoader(getActivity(), bundle);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader is expected to deliver a TripPlanResult; any other type throws a
        // ClassCastException here.
        handleLoadResult(loader, (TripPlanLoader.TripPlanResult) data);
    }

    public void handleLoadResult(Loader loader, TripPlanLoader.TripPlanResult result) {
        if (loader.getId() == 17) {
            // Any exception here, including one from throwIfError, is shown as a toast and leaves
            // askingForPlaces true, so a recreated view asks again.
            try {
                throwIfError((ResultLoader) loader);
                askingForPlaces = false;
                attractions.clear();
                // nearbyPlaces fill attractions and otherPlaces fill restaurants; their counts
                // become the open indexes.
                attractions.addAll(result.nearbyPlaces);
                restaurants.clear();
                restaurants.addAll(result.otherPlaces);
                indexDo = result.nearbyCount;
                indexEat = result.otherCount;
                places.clear();
                places.addAll(attractions);
                places.addAll(restaurants);

                // Moves the location marker and the map to the location the search used.
                locationOverlay.setLocation(location);
                mapView.getController().animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
                showPlaces();
            } catch (Exception e) {
                AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 17) {
            LogUtils.logDebug(getTag(), "LOADER NEXT RESETED");
        }
    }

    public void startLocationUpdates() {
        // Marks setup as done; at most one listener from this fragment stays registered, since the
        // old one is removed before it is replaced.
        placesDownloaded = true;
        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);
        locationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location l) {
                if (location != null)
                    Log.d("LOCATION", "ACTUAL LOCATION ACC: " + location.getAccuracy() + " PROVIDER: " + location.getProvider());
                Log.d("LOCATION", "NEW LOCATION ACC: " + l.getAccuracy() + " PROVIDER: " + l.getProvider());
                // The stored fix changes only when the new one is judged better, so a worse
                // reading cannot replace a good one.
                if (LocationUtils.isBetterLocation(l, location))
                    location = l;

                // 60 m is the acceptance threshold; for example, a 45 m reading fixes and loads,
                // while a 120 m reading keeps updates running.
                if (location.getAccuracy() <= 60.0F) {
                    locationFixed = true;
                    locationManager.removeUpdates(locationListener);
                    mapView.getController().animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    loadPlaces();
                }
            }
        };
        // Without a view, nothing at all is requested, not even location updates.
        if (noDataLayout != null) {
            noDataLayout.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            if (!locationFixed) {
                progressText.setText(R.string.label_fixing_gps);
                // Both providers share one listener with no minimum time or distance, so whichever
                // first delivers an accurate fix ends the search.
                if (LocationUtils.isProviderAvailable(locationManager, LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                if (LocationUtils.isProviderAvailable(locationManager, LocationManager.GPS_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
            else
                progressText.setText(R.string.label_loading);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The search item opens the list screen with no preset places, and request 15 still
        // applies its removals; returning false leaves the event to later handlers.
        menu.add(R.string.menu_search).setIcon(R.drawable.ic_menu_search_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent placesIntent = new Intent(getActivity(), NextPlacesListActivity.class);
                placesIntent.putExtra("trip", trip);
                placesIntent.putExtra("user", user);
                placesIntent.putExtra("mbtiles_ids", mbtilesIds);
                placesIntent.putExtra("zoom", mapView.getZoomLevel());
                if (mapCenter != null) {
                    placesIntent.putExtra("lat", mapCenter.getLatitudeE6() / 1000000.0);
                    placesIntent.putExtra("lng", mapCenter.getLongitudeE6() / 1000000.0);
                }
                else if (getCurrentLocation() != null) {
                    placesIntent.putExtra("lat", getCurrentLocation().getLatitude());
                    placesIntent.putExtra("lng", getCurrentLocation().getLongitude());
                }
                startActivityForResult(placesIntent, 15);

                return false;
            }
        });
        // Refresh clears the fix and the lists, so a new position is sought even when one was
        // already fixed.
        menu.add(R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh_selector).setShowAsActionFlags(Menu.NONE).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                restartLocation();
                return false;
            }
        });
        // Simulates a time and a position for testing; the choice returns as request 14.
        menu.add("Test").setShowAsActionFlags(Menu.NONE).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Sends the current overrides and places so the test screen starts from them; its
                // answer comes back as request 14.
                Intent testIntent = new Intent(getActivity(), NextTestActivity.class);
                testIntent.putExtra("hour", hour);
                testIntent.putExtra("minute", minute);
                testIntent.putExtra("lat", lat);
                testIntent.putExtra("lng", lng);
                testIntent.putParcelableArrayListExtra("places", places);
                startActivityForResult(testIntent, 14);
                return false;
            }
        });

    }

    public void restartLocation() {
        // Clearing the flag first makes resetPlaces show the fixing-GPS text and makes
        // startLocationUpdates request updates.
        locationFixed = false;
        resetPlaces();
        startLocationUpdates();
    }

	public void openPlaceInfo(Place place) {
		// A place id of -1 opens nothing; otherwise the page uses request 15, so removals made
		// there come back.
		if (place.getPlaceId() != -1) {
			Intent placeIntent = new Intent(getActivity(), PlaceInfoActivity.class);
			placeIntent.putExtra("place", place);
			startActivityForResult(placeIntent, 15);
		}

	}

	public long getSearchTimeMillis() {
		// Keeps today's date, seconds and millis and replaces only the hour and minute; with hour
		// 13 and minute 30 at 09:12:45, it returns today at 13:30:45.
		Calendar now = Calendar.getInstance();
		if (hour != -1) {
			now.set(Calendar.HOUR_OF_DAY, hour);
			now.set(Calendar.MINUTE, minute);
		}
		return now.getTime().getTime();
	}

	public Location getCurrentLocation() {
		// Falls back to the best last-known fix lazily; the result can still be null.
		if (location == null)
			location = LocationUtils.getBestLocation(locationManager);
		// The override is written into the shared location object, so later readers of the field
		// see the test position too; only lat and lng both 0 skip it.
		if (location != null && (lat != 0 || lng != 0)) {
			location.setLatitude(lat);
			location.setLongitude(lng);
		}
		return  location;
	}

	// True within the 6-9, 12-15 and 19-22 meal windows
	public boolean isLunchTime() {
		// Each boundary is today at that hour with the current seconds; times before 06:00 and
		// after 22:00 fall through and stay false, for example 23:15.
		boolean result = false;
		Calendar date = Calendar.getInstance();
		
		date.setTime(new Date(getSearchTimeMillis()));
		
		Calendar time6 = Calendar.getInstance();
		time6.set(Calendar.HOUR_OF_DAY, 6);
		time6.set(Calendar.MINUTE, 0);
		
		Calendar time9 = Calendar.getInstance();
		time9.set(Calendar.HOUR_OF_DAY, 9);
		time9.set(Calendar.MINUTE, 0);
		
		Calendar time12 = Calendar.getInstance();
		time12.set(Calendar.HOUR_OF_DAY, 12);
		time12.set(Calendar.MINUTE, 0);
		
		Calendar time15 = Calendar.getInstance();
		time15.set(Calendar.HOUR_OF_DAY, 15);
		time15.set(Calendar.MINUTE, 0);
		
		Calendar time19 = Calendar.getInstance();
		time19.set(Calendar.HOUR_OF_DAY, 19);
		time19.set(Calendar.MINUTE, 0);
		
		Calendar time22 = Calendar.getInstance();
		time22.set(Calendar.HOUR_OF_DAY, 22);
		time22.set(Calendar.MINUTE, 0);
		
		if (date.before(time6)) {
			result = false;
		}
		else
			if (date.after(time6) && date.before(time9))
				result = true;
			else
				if (date.after(time9) && date.before(time12))
					result = false;
				else
					if (date.after(time12) && date.before(time15))
						result = true;
					else
						if (date.after(time15) && date.before(time19))
							result = false;
						else
							if (date.after(time19) && date.before(time22))
								result = true;
		
		
		return result;
	}

    private void downloadPlaces() {
        // Without a network the progress UI is hidden and a connection dialog is shown; location
        // tracking is not started then.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            progressContainer.setVisibility(View.GONE);
            AppUtils.showConnectionDialog(getActivity());
        }
        else {
            noDataLayout.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            progressText.setText(R.string.label_setup_next);
            downloadProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The task is kept in setupTask so onActivityCreated can re-bind it after recreation.
            setupTask = new PlacesLoadTask(getActivity());
            setupTask.execute(new Trip[]{trip});
        }
    }

    /**
     * Static, so it holds no fragment reference; it reaches the host only through weak references
     * to the application context and the TripActivity.
     */
    public static class PlacesLoadTask extends AsyncTask {

        DbAdapter apiSession;
        PlaceDB placeApi;
        WeakReference<Context> contextRef;
        WeakReference<TripActivity> activityRef;
        int totalCount = 0;
        int progressCount = 0;

        public PlacesLoadTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            // The context passed in must be a TripActivity, or this cast throws.
            activityRef = new WeakReference<TripActivity>((TripActivity) context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTripPlaces((Trip[])params);
        }

        protected String loadTripPlaces(Trip... trips) {
            apiSession = DbAdapter.getInstance(contextRef.get());
            placeApi = new PlaceDB(apiSession);
            Trip trip = trips[0];
            String result = null;
            try {
                // One step for the trip's own places plus three category fetches per city; with 2
                // cities, totalCount is 7.
                totalCount = trip.getCityCount() * 3 + 1;
                fetchTripPlaces(trip);
                // Iterates over a copy of the trip's places, so the loop does not depend on later
                // changes to the trip's own list.
                ArrayList copy = new ArrayList();
                copy.addAll(trip.getPlaces());
                for (Place place : (ArrayList<Place>)copy) {
                    // Only places at the "city" level get their three category fetches, in the
                    // order 3, 1, 2.
                    if (place.getLevel().equals("city")) {
                        fetchCategoryPlaces(place, 3);
                        fetchCategoryPlaces(place, 1);
                        fetchCategoryPlaces(place, 2);
                    }
                }
                // The setup flag is set only after every fetch succeeds; on an ErrorException it
                // stays unset and the message is returned instead.
                AppUtils.setBooleanPreference(contextRef.get(), "setup_next_" + trip.getId(), true);
            } catch (ErrorException e) {
                result = e.getErrorMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            finishLoading((String)result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            publishUpdate((Void[])values);
        }

        protected void publishUpdate(Void... values) {
            // progressCount advances only while the activity is alive and not finishing, so
            // updates made while it is gone are not counted.
            if (activityRef.get() != null && !activityRef.get().isFinishing())
                activityRef.get().setNextPosition(totalCount, ++progressCount);
        }

        /**
         * Pages through the trip's places 100 at a time, with the auth token from the "Settings"
         * preferences and the stored language, defaulting to "en".
         */
        private void fetchTripPlaces(Trip trip) throws ErrorException {
            ApiClient client = ApiClient.getInstance();
            SharedPreferences sp = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            String response = null;
            int offset = 0;
            boolean finished = false;
            int limit = 100;
            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String, String> path = new HashMap<String, String>();
            while (!finished) {
                path.clear();
                params.clear();
                path.put("trip_id", String.valueOf(trip.getId()));
                params.put("start", offset + "");
                params.put("num", limit + "");
                params.put("placelevel", "poi");
                params.put("authtoken", sp.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));

                response = client.executeSigned(contextRef.get(), String.format("trips/%d/places.json", trip.getId()), params, path, 0, false);
                Log.d("", response);
                // Each page is stored before the next is requested, so places from pages already
                // fetched stay stored if a later page fails.
                placeApi.insertPlacesFromCityAndTrip(ApiResponseParser.parsePlaceList(response), trip.getId());
                if (AppUtils.isRangeValid(response)) {
                    int range[] = ApiResponseParser.parsePagination(response);
                    // The next offset is the sum of the first two pagination values; for {0, 100},
                    // the next request starts at 100.
                    offset = range[0] + range[1];
                }
                else
                    finished = true;
            }
            publishProgress(new Void[0]);
        }

        /**
         * Pages through one category under a parent place, ordered by top, and stores each page as
         * it arrives.
         */
        private void fetchCategoryPlaces(Place place, int categoryId) throws ErrorException {
            ApiClient client = ApiClient.getInstance();
            SharedPreferences sp = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            String response = null;
            int offset = 0;
            int limit = 100;
            boolean finished = false;
            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String, String> path = new HashMap<String, String>();
            while (!finished) {
                path.clear();
                params.clear();
                params.put("start", offset + "");
                params.put("order", "top");
                params.put("num", limit + "");
                params.put("parent_id", place.getPlaceId() + "");
                params.put("category_id", categoryId + "");
                params.put("placelevel", "poi");
                params.put("authtoken", sp.getString("authtoken", ""));
                params.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));

                response = client.executeSigned(contextRef.get(), "places.json", params, path, 0, false);
                Log.d("", response);
                placeApi.insertPlaces(ApiResponseParser.parsePlaceList(response));
                int range[] = ApiResponseParser.parsePagination(response);
                // Continues while the next offset is under 200 and under range[2]; {0, 100, 350}
                // moves to 100, {100, 100, 350} stops at 200, and {0, 80, 80} stops at once.
                if (range[0] + range[1] < 200 && range[0] + range[1] < range[2]) {
                    offset = range[0] + range[1];
                }
                else
                    finished = true;
            }
            publishProgress(new Void[0]);
        }

        /**
         * Shows any error, then asks the activity to refresh either way, provided it still exists.
         */
        protected void finishLoading(String errorMessage) {
            if (errorMessage != null)
                AppUtils.showToast(contextRef.get(), errorMessage, Toast.LENGTH_LONG);
            if (activityRef.get() != null)
                activityRef.get().refreshNext();
        }

        public void setContext(Context context) {
            // Re-bound from onActivityCreated after recreation, so progress and the final refresh
            // reach the new activity.
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            activityRef = new WeakReference<TripActivity>((TripActivity) context);

        }
    }

    public void setDownloadProgress(int total, int actual) {
        // The bar's maximum is set before the value, so each call is read against its own total.
        downloadProgressBar.setMax(total);
        downloadProgressBar.setProgress(actual);
    }

    public void retryLoad() {
        // Repeats whichever step was unfinished: the load when a fix exists, or the location
        // search otherwise.
        if (locationFixed)
            loadPlaces();
        else
            startLocationUpdates();
    }

    /**
     * Takes at most the first three attractions, then the first three restaurants; five
     * attractions and one restaurant give four places.
     */
    private ArrayList<Place> getMapPlaces() {
        ArrayList<Place> placesC1 = new ArrayList<Place>();
        int count = 0;
        for (Place place : attractions) {
            if (count < 3) {
                placesC1.add(place);
                count++;
            }
            else
                break;
        }
        count = 0;
        for (Place place : restaurants) {
            if (count < 3) {
                placesC1.add(place);
                count++;
            }
            else
                break;
        }
        return placesC1;
    }

    @Override
    public void onDestroy() {
        // Stops location callbacks before destruction so the listener cannot touch released views
        // afterwards.
        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
}

/*
 * Shows a scrollable, paged list of places for a trip next to a small map, and keeps the two in
 * sync. A background PlacesLoadTask reads candidate places from the local database, filters and
 * sorts them, and cuts out a page of up to 30. It hands that page to the hosting activity's
 * setPlaces. The shared places list feeds both the list adapter and the map overlay, and
 * refreshList rebuilds markers and rows together after every change. Scrolling near the end,
 * submitting a search or collapsing the search box drives the paging state kept in totalCount,
 * isSearching and isComplete.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.torvera.R;
import com.torvera.activities.MapActivity;
import com.torvera.activities.NextPlacesListActivity;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class NextPlacesListFragment extends ErrorCheckingFragment implements AbsListView.OnScrollListener {

	/**
	 * Rebuilt in onActivityCreated on every attach, because the retained fragment outlives the
	 * views the old adapter drew into.
	 */
	protected PlaceListAdapter adapter = null;
	
	private ListView listView;
	private LinearLayout noDataLayout;
	private TextView noDataText;
		
	private View footerView;
	
	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private final String adapterStateKey = "PlacesAnimated";
	private final String placesKey = "places";
	private final String placesPreSearchKey = "places_pre_search";
	private final String removedPlacesKey = "removedPlaces";
	private final String locationKey = "location";
	private final String dataLoadedKey = "dataLoaded";
	private final String locFixedKey = "locFixed";
	
	/**
	 * Backing list shared by the adapter and the map markers, so both always show the same
	 * entries; a trailing Place with id -1 marks that more results can be loaded.
	 */
	private ArrayList<Place> places = new ArrayList<Place>();
	/**
	 * Snapshot of the list before any search, restored when the search box collapses.
	 */
	private ArrayList<Place> placesPreSearch = new ArrayList<Place>();
	/**
	 * Places the user rated, discarded or got back from the detail screen; kept so callers can
	 * read them through getRemovedPlaces.
	 */
	private ArrayList<Place> removedPlaces = new ArrayList<Place>();
	
	/**
	 * Static so it holds no reference to the fragment; it reaches the UI only through weak
	 * references, so a finished activity can be collected while the query is still running.
	 */
	public static class PlacesLoadTask extends AsyncTask<String, Integer, ArrayList<Place>> {
		
		WeakReference<Context> contextRef;
		WeakReference<NextPlacesListActivity> activityRef;
		
		Trip trip;
		User user;
		
		int type;
		Location location;
		int startIndex = 0;
		
		/**
		 * Number of sorted candidates examined for this page, kept ones and skipped rated ones
		 * alike; the caller adds it to totalCount so the next page starts right after them.
		 */
		int loadedCount = 0;
		
		public PlacesLoadTask(Context context, Trip trip, User user, int type, Location location, int startIndex) {
			// The application context is kept for database access because it outlives any one
			// activity.
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<NextPlacesListActivity>((NextPlacesListActivity) context);
			this.trip = trip;
			this.user = user;
			this.type = type;
			this.location = location;
			this.startIndex = startIndex;
		}
		
		/**
		 * Collects trip places and recommended places of the requested type, merges them, sorts
		 * them by popularity and returns one page starting at startIndex. For type 1 each query is
		 * run a second time with type 3, and both results go into the same lists.
		 */
		@Override
		protected ArrayList<Place> doInBackground(String... params) {
			String query = params[0];
			ArrayList<Place> priorityPlaces = new ArrayList<Place>(); // Places with relevance 1.
			ArrayList<Place> allTripPlaces = new ArrayList<Place>();
			ArrayList<Place> recommendedPois = new ArrayList<Place>();
			ArrayList<Place> tripCities = new ArrayList<Place>();
			ArrayList<Place> resultPlaces = new ArrayList<Place>();
			
			TripDB tripDb = new TripDB(DbAdapter.getInstance(contextRef.get()));
			PlaceDB placeDb = new PlaceDB(DbAdapter.getInstance(contextRef.get()));
			
			// query may be null or empty here; in both cases the whole type is loaded, not a text
			// match.
			allTripPlaces.addAll(tripDb.getFilteredTripPlaces(trip.getId(), user.getId(), "poi", type, query));
			if (type == 1) {
				allTripPlaces.addAll(tripDb.getFilteredTripPlaces(trip.getId(), user.getId(), "poi", 3, query));
			}
			tripCities.addAll(tripDb.getTripCityPlaces(trip.getId(), user.getId()));
			for (Place city : tripCities) {
				recommendedPois.addAll(placeDb.getRecommendedPois(city.getPlaceId(), type, query, user.getId()));
				if (type == 1) {
					recommendedPois.addAll(placeDb.getRecommendedPois(city.getPlaceId(), 3, query, user.getId()));
				}
			}
			
			// A place that is both in the trip and recommended for one of its cities is kept only
			// once, as a trip place.
			recommendedPois.removeAll(allTripPlaces);
			
			// Trip places and recommendations call updateDistance with different flags; both end
			// up in resultPlaces.
			for (Place place : allTripPlaces) {
				TripPlanLoader.updateDistance(location, place, true);
				if (place.getRelevance() == 1) {
					priorityPlaces.add(place);
				}
				resultPlaces.add(place);
			}
			for (Place place : recommendedPois) {
				TripPlanLoader.updateDistance(location, place, false);
				if (place.getRelevance() == 1) {
					priorityPlaces.add(place);
				}
				resultPlaces.add(place);
			}
			
			// Priority places are collected in both loops, but they only leave the result when
			// there is no search text.
			if (query == null || query.equals("")) {
				// Without a search query the places with relevance 1 are left out.
				resultPlaces.removeAll(priorityPlaces);
			}
			
			EntitySorter.sortPlacesByPopularity(resultPlaces);
			
			// Example: startIndex 0 and 40 candidates, five of them rated among the first 35. At i
			// = 34 the thirtieth kept place is added. At i = 35 the limit check adds the -1 marker
			// and stops, so loadedCount is 35 and the next page starts at 35. If the candidates
			// run out first, no marker is added.
			int currentRsultLength = 0;
			ArrayList<Place> fullList = new ArrayList<Place>();
			for (int i = startIndex; i < resultPlaces.size(); i++) {
				if (currentRsultLength >= 30) {
					fullList.add(new Place(-1));
					break;
				}
				
				Place place = resultPlaces.get(i);
				// Relations are loaded one place at a time and only for places this page looks at,
				// which is what fills in the rate checked below.
				place = PlaceDB.loadRelations(DbAdapter.getInstance(contextRef.get()), user.getId(), place);
				loadedCount ++;
				// Only places without a rate are kept, unless searching.
				boolean ratedPlace;
				if (place.getRate().getValue() != null && !place.getRate().getValue().equals("")) {
					ratedPlace = true;
				} else {
					ratedPlace = false;
				}
				// During a search every examined place is kept, whether rated or not.
				if ((query != null && !query.equals("")) || !ratedPlace) {
					// This is done so when searching for a query all elements are added.
					fullList.add(place);
					currentRsultLength++;
				}
			}
	
			return fullList;
		}
		
		/**
		 * The result is dropped when the activity has already been collected.
		 */
		@Override
		protected void onPostExecute(ArrayList<Place> result) {
			if (result != null && activityRef.get() != null) {
				activityRef.get().setPlaces(result, loadedCount);
			}
		}
		
		/**
		 * Called from onActivityCreated after the activity is recreated, so a task still running
		 * delivers its page to the new activity and not the old one.
		 */
		public void setContext(Context context) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<NextPlacesListActivity>((NextPlacesListActivity) context);
		}
	};
	
	private PlacesLoadTask loadTask;
	
	private int placeType = -1;
	
	/**
	 * Number of candidates already consumed before this fragment was created; used as the
	 * loadedCount when the pre-search list is restored.
	 */
	private int index = 0;
	/**
	 * Start index of the next page in the sorted candidate list, not the number of rows shown,
	 * because rated places that were skipped still count.
	 */
	private int totalCount = 0;
	
	/**
	 * True while a load task is running; it blocks a second paging or search request until
	 * addPlaces clears it.
	 */
	private boolean isSearching = false;
    /**
     * Set when a page comes back empty, which stops scroll-triggered paging.
     */
    private boolean isComplete = false;
    
    private MapView mapView;
	private PlaceItemOverlay<ExtendedOverlayItem> placesOverlay;
	private LocationMarkerOverlay locationOverlay;
	
	private ArrayList<String> mbtilesIds = new ArrayList<String>();
	private int zoom = -1;
	private GeoPoint center;
	
	private double latitude;
	private double longitude;
	
	private boolean dataLoaded = false;
    
	private LinearLayout progressLayout;
	private TextView progressText;
	private ProgressBar progressBar;
    
	private View searchView;
	
	private Place selectedPlace = null;
	
	private LocationManager locationManager;
	
	private User user;
	private Trip trip;
	private Location location;
	
	/**
	 * Used when the first page has already been loaded by the caller; index is both the paging
	 * start point and the initial totalCount.
	 */
	public NextPlacesListFragment(int placeType, ArrayList<Place> places, Trip trip,
			User user, Location location, int index, int zoom, GeoPoint center,
			Place selectedPlace, ArrayList<String> mbtilesIds) {
		this.placeType = placeType;
		this.places.addAll(places);
		this.trip = trip;
		this.user = user;
		this.location = location;
		this.index = index;
		if (this.zoom == -1) {
			this.zoom = zoom;
		}
		if (this.center == null) {
			this.center = center;
		}
		this.selectedPlace = selectedPlace;
		this.mbtilesIds.addAll(mbtilesIds);
		this.totalCount = index;
		// A non-empty first page gets the -1 marker, so the list shows that more can follow.
		if (this.places.size() > 0) {
			this.places.add(new Place(-1));
		}
		// The snapshot includes the marker, so restoring it after a search brings the marker back
		// as well.
		if (this.placesPreSearch.size() == 0) {
			this.placesPreSearch.addAll(this.places);
		}
	}
	
	public NextPlacesListFragment() {
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Keep this fragment instance across activity recreation.
		setRetainInstance(true);
		
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		// Falls back to the best last-known location when the caller gave none; a saved bundle
		// below overrides this.
		if (location == null) {
			location = LocationUtils.getBestLocation(locationManager);
		}
		
		// Restores every list and the paging flags written by onSaveInstanceState, so a recreated
		// fragment resumes the same page position and search state.
		if (savedInstanceState != null) {
			location = savedInstanceState.getParcelable(locationKey);
			dataLoaded = savedInstanceState.getBoolean(dataLoadedKey);
			
			places.addAll((ArrayList<Place>) savedInstanceState.getSerializable(placesKey));
			placesPreSearch.addAll((ArrayList<Place>) savedInstanceState.getSerializable(placesPreSearchKey));
			removedPlaces.addAll((ArrayList<Place>) savedInstanceState.getSerializable(removedPlacesKey));
			
			adapter = new PlaceListAdapter(getActivity(), R.layout.places_list_item, places, placeClickListener);
			adapter.setAnimatedPositions((ArrayList<Integer>) savedInstanceState.getSerializable(adapterStateKey));
			adapter.setLocation(location);
			
			placeType = savedInstanceState.getInt("type");
			latitude = savedInstanceState.getDouble("lat");
			longitude = savedInstanceState.getDouble("lng");
			isSearching = savedInstanceState.getBoolean("isSearching");
			isComplete = savedInstanceState.getBoolean("is_complete");
			totalCount = savedInstanceState.getInt("total_count");
			index = savedInstanceState.getInt("index");
			zoom = savedInstanceState.getInt("zoom");
			center = savedInstanceState.getParcelable("center");
		}
	}
	
	/**
	 * Requires onCreateView and onActivityCreated to have run, since both mapView and adapter are
	 * used without a null check.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(locationKey, location);
		outState.putBoolean(dataLoadedKey, dataLoaded);
		outState.putSerializable(adapterStateKey, adapter.getAnimatedPositions());
		outState.putSerializable(placesKey, places);
		outState.putSerializable(placesPreSearchKey, placesPreSearch);
		outState.putSerializable(removedPlacesKey, removedPlaces);
		outState.putInt("type", placeType);
		outState.putDouble("lat", latitude);
		outState.putDouble("lng", longitude);
		outState.putBoolean("isSearching", isSearching);
		outState.putBoolean("is_complete", isComplete);
		outState.putInt("total_count", totalCount);
		outState.putInt("index", index);
		// The live map camera is read here, so the stored zoom and center reflect the user's
		// panning rather than the values passed at construction.
		this.center = (GeoPoint) mapView.getMapCenter();
		this.zoom = mapView.getZoomLevel();
		outState.putInt("zoom", zoom);
		outState.putParcelable("center", center);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_next_places_list, container, false);
		FrameLayout flMap = (FrameLayout) root.findViewById(R.id.fl_map);
		View mapBtn = flMap.findViewById(R.id.bt_map);
		ImageButton centerPos = (ImageButton) flMap.findViewById(R.id.ib_center_pos);
		listView = (ListView) root.findViewById(R.id.list);
		
		// The map is built in code because it needs the tile provider created from mbtilesIds.
		mapView = new MapView(getActivity().getApplicationContext(), 256, new DefaultResourceProxyImpl(getActivity().getApplicationContext()), 
				MapHelper.createTileProvider(getActivity(), mbtilesIds)) {
			// Last drawn zoom level; the markers are rebuilt whenever it changes.
			int lastZoom = -1;
            // Markers are rebuilt on the first draw and after each zoom change, detected by
            // comparing against the last drawn level.
            @Override
            public void dispatchDraw(Canvas c) {
                super.dispatchDraw(c);
                if (this.getZoomLevel() != lastZoom) {
                	lastZoom = this.getZoomLevel();
                	updateMarkers();
                }
            }
        };
        // Opens the full map with the same places, zoom and tiles, plus the selected marker's
        // place when one is selected.
        mapBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mapIntent = new Intent(getActivity(), MapActivity.class);
				mapIntent.putExtra("places", places);
				mapIntent.putExtra("zoom", mapView.getZoomLevel());
				if (center != null) {
					// GeoPoint stores microdegrees, so for example 41385064 becomes 41.385064.
					mapIntent.putExtra("lat", (double) center.getLatitudeE6() / 1e6);
					mapIntent.putExtra("lng", (double) center.getLongitudeE6() / 1e6);
				} else if (location != null) {
					// Without a stored center the map is centered on the user's location.
					mapIntent.putExtra("lat", location.getLatitude());
					mapIntent.putExtra("lng", location.getLongitude());
				}
				mapIntent.putExtra("mbtiles_ids", mbtilesIds);
				mapIntent.putExtra("hasToSetZoom", false);
				mapIntent.putExtra("filterRestaurantsWithoutZoom", false);
				if (placesOverlay.getSelectedItem() != null) {
					mapIntent.putExtra("place", (Place) ((ExtendedOverlayItem) placesOverlay.getSelectedItem()).getRelatedObject());
				}
				startActivity(mapIntent);
			}
		});
        
        mapView.setUseDataConnection(AppUtils.isNetworkAvailable(getActivity()));
        // Index 0 places the map beneath the buttons already in the frame layout; the height is
        // 165 dp converted to pixels.
        flMap.addView(mapView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dipToPixels(getActivity(), 165)));

        centerPos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetMapView();
			}
		});
        
		progressBar = (ProgressBar) root.findViewById(R.id.progress);
		progressLayout = (LinearLayout) root.findViewById(R.id.ll_progress);
		progressText = (TextView) root.findViewById(R.id.tv_progress);
		
		noDataLayout = (LinearLayout) root.findViewById(R.id.ll_no_data);
		noDataText = (TextView) root.findViewById(R.id.tv_no_data);
		
		return root;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after every view rebuild; it wires the new views to the state kept in the retained
		// fields.
		super.onActivityCreated(savedInstanceState);
		
		if (loadTask != null) {
			loadTask.setContext(getActivity());
		}
		
		// Animated row positions are copied from the old adapter so rows that already animated do
		// not animate again.
		ArrayList<Integer> animatedPositions = adapter != null ? adapter.getAnimatedPositions() : null;
		adapter = new PlaceListAdapter(getActivity(), R.layout.places_list_item, places, placeClickListener);
		adapter.setLocation(location);
		if (animatedPositions != null) {
			adapter.setAnimatedPositions(animatedPositions);
		}
		
		listView.setAdapter(adapter);
		
		updateTitle();
		
		((BaseDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((BaseDrawerActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        
		LayoutInflater inflater = getLayoutInflater(savedInstanceState);
		footerView = inflater.inflate(R.layout.footer_no_data, null);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The -1 marker row is not a real place and opens nothing; the result of the detail
			// screen comes back in onActivityResult under the same request code.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Place place = adapter.getItem(position);
				if (place.getPlaceId() != -1) {
					Intent intent = new Intent(getActivity(), PlaceInfoActivity.class);
					intent.putExtra("place", place);
					startActivityForResult(intent, 15);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Returns true even for the marker row, so a long press there is consumed without
			// showing anything.
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Place place = adapter.getItem(position);
				if (place.getPlaceId() != -1) {
					showPlaceOptions(place);
				}
				return true;
			}
		});
		
		// Restores the zoom and center from the constructor or saved state; center may be null
		// when neither supplied one.
		mapView.getController().setZoom(zoom);
		mapView.getController().setCenter(center);
		ExtendedOverlayItem selectedItem = null;
        final ArrayList<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();
        for (final Place place : places) {
        	ExtendedOverlayItem item = new ExtendedOverlayItem(place.getName(), place.getAddress(), new GeoPoint(place.getLatitude(), place.getLongitude()), getActivity());
        	item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
        	Drawable icon = getActivity().getResources().getDrawable(MapHelper.getCategoryMarkerResource(place.getCategory(), -1, false));
			item.setMarker(icon);
			item.setRelatedObject(place);
			items.add(item);
			// When several entries share the selected id, the last one wins, since later matches
			// overwrite earlier ones.
			selectedItem = (selectedPlace != null && selectedPlace.getPlaceId() == place.getPlaceId() ? item : selectedItem);
        }
        // Both gesture callbacks return false, so taps and long presses on markers are left to the
        // overlay's default handling.
        placesOverlay = new PlaceItemOverlay<ExtendedOverlayItem>(getActivity(), items, new ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem>() {
        	@Override
        	public boolean onItemSingleTapUp(int index, ExtendedOverlayItem item) {
        		return false;
        	}
        	@Override
        	public boolean onItemLongPress(final int index, final ExtendedOverlayItem item) {
        		return false;
        	}
        });
        
        if (selectedItem != null) {
        	placesOverlay.setSelectedItem(selectedItem);
        }
        
        mapView.getOverlays().add(placesOverlay);
		
		// Add the location marker overlay.
		locationOverlay = new LocationMarkerOverlay(getActivity());
		if (location != null) {
			locationOverlay.setLocation(location);
		}
		mapView.getOverlays().add(locationOverlay);
		
        // Skipped for an empty list, which is then filled only by a search or by the activity
        // passing a page to addPlaces.
        if (places.size() > 0) {
        	refreshList();
        }
	}
	
	// Zooms the map to the place stored in the clicked view's tag.
	public View.OnClickListener placeClickListener = new View.OnClickListener() {
		
		// The adapter is expected to put the row's Place in the clicked view's tag.
		@Override
		public void onClick(View v) {
			Place place = (Place) v.getTag();
			zoomToPlace(place);
		}
	};
	
	/**
	 * Builds one icon-and-text row for the long-press dialog; the caller's listener is attached to
	 * the whole row.
	 */
	private View createOptionView(int iconId, int stringId, View.OnClickListener listener) {
    	LinearLayout optionView = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_option, null);
    	ImageView icon = (ImageView) optionView.findViewById(R.id.iv_icon);
    	icon.setImageResource(iconId);
    	TextView text = (TextView) optionView.findViewById(R.id.tv_option);
    	text.setText(stringId);
    	optionView.setOnClickListener(listener);
    	return optionView;
    }
	
	/**
	 * The dialog is shown before its rows are added; they appear because ll is already its content
	 * view.
	 */
	private void showPlaceOptions(final Place place) {
		if (place.getPlaceId() != -1) {
			LinearLayout ll = new LinearLayout(getActivity());
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			
			View separator = new View(getActivity());
			separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dipToPixels(getActivity(), 1)));
			separator.setBackgroundResource(R.color.divider_lists);
			
			final AlertDialog dialog = DialogUtils.createViewDialog(getActivity(), ll);
			dialog.show();
			
			ll.addView(createOptionView(R.drawable.ic_dialog_rate, R.string.dialog_rate_title, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ratePlace(place);
					dialog.dismiss();
				}
			}));
			ll.addView(separator);
			ll.addView(createOptionView(R.drawable.ic_dialog_not_interested, R.string.dialog_not_interested, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissPlace(place);
					dialog.dismiss();
				}
			}));
		}
	}
	
	/**
	 * Records the discard in the database for the current user and removes the place from the list
	 * and the map at once.
	 */
	private void dismissPlace(Place place) {
		PlaceDB db = new PlaceDB(DbAdapter.getInstance(getActivity()));
		db.addDiscarded(AppUtils.getUserId(getActivity()), place.getPlaceId());
		places.remove(place);
		removedPlaces.add(place);
		refreshList();
	}
	
	/**
	 * Rebuilds every marker from places while keeping the selected one. The old selected item
	 * object is re-added first and excluded from the new items by id, so the selection survives
	 * the rebuild.
	 */
	private void updateMarkers() {
		ExtendedOverlayItem oldSelection = (ExtendedOverlayItem) placesOverlay.getSelectedItem();
		int selectedPlaceId = (oldSelection != null ? ((Place) oldSelection.getRelatedObject()).getPlaceId() : -1);
		
		ArrayList<ExtendedOverlayItem> stops = new ArrayList<ExtendedOverlayItem>();
		stops.addAll(createItems(places, selectedPlaceId));
		
		placesOverlay.removeAllItems();
		if (oldSelection != null) {
			placesOverlay.addItem(oldSelection);
		}
		placesOverlay.addItems(stops);
		
        mapView.invalidate();
	}
	
	/**
	 * Returns markers for all real places except selectedId; -1 markers are skipped, and with no
	 * selection (selectedId -1) only they are left out.
	 */
	private ArrayList<ExtendedOverlayItem> createItems(ArrayList<Place> places, int selectedId) {
		ArrayList<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();
		int i = 0;
		for (Place place : places) {
			if (place.getPlaceId() != selectedId && place.getPlaceId() != -1) {
				ExtendedOverlayItem item = new ExtendedOverlayItem(place.getName(), place.getAddress(), new GeoPoint(place.getLatitude(), place.getLongitude()), getActivity());
				
				item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
				Drawable icon = getActivity().getResources().getDrawable(MapHelper.getCategoryMarkerResource(place.getCategory(), -1, false));
				item.setMarker(icon);
				item.setRelatedObject(place);
				items.add(item);
			}
			i++;
		}
		return items;
    }
	
	/**
	 * Sends the chosen rate in the background and removes the place from the list at once, without
	 * waiting for the task to finish.
	 */
	public void ratePlace(final Place place) {
		AppUtils.logEventFromResource(getActivity(), "Block place", "Open rate", R.string.com_torvera_activities_NextActivity);
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog))
				.setTitle(R.string.dialog_rate_title)
				.setSingleChoiceItems(R.array.select_dialog_rate, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rows 0 to 3 map to the four rate words; any other index gives an empty rate.
				String rate = which == 0 ? "love" : which == 1 ? "like" : which == 2 ? "ok" : which == 3 ? "dislike" : "";
				AppUtils.logEventFromResource(getActivity(), "Block place", "Save rate", R.string.com_torvera_activities_NextActivity);
				new PlaceActions.RateTask(getActivity(), rate).execute(new Place[] { place });
				if (dialog != null) {
					dialog.dismiss();
				}
				places.remove(place);
				removedPlaces.add(place);
				refreshList();
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	/**
	 * Zooms to level 15 and centers on the user when the location is known; otherwise only the
	 * zoom changes and the old center stays.
	 */
	private void resetMapView() {
		mapView.getController().setZoom(15);
		if (location != null) {
			center = new GeoPoint(location.getLatitude(), location.getLongitude());
			mapView.getController().setCenter(center);
		}
		if (placesOverlay != null) {
			placesOverlay.clearSelection();
		}
	}
    
    /**
     * Selects the place's marker and fits the map to a box around the place and, when known, the
     * user. Marker rebuilding runs after selection so the selected marker is kept by
     * updateMarkers.
     */
    public void zoomToPlace(Place place) {
    	if (place == null) {
    		return;
    	}
    	
    	ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
    	
		geoPoints.add(new GeoPoint(place.getLatitude(), place.getLongitude()));
		// The user's location is included only when known.
		if (location != null) {
			geoPoints.add(new GeoPoint(location.getLatitude(), location.getLongitude()));
		}
		
		// If the place has no marker, the previous selection stays as it was.
		for (OverlayItem item : placesOverlay.getItems()) {
			if (((Place) ((ExtendedOverlayItem) item).getRelatedObject()).getPlaceId() == place.getPlaceId()) {
				placesOverlay.setSelectedItem((ExtendedOverlayItem) item);
				break;
			}
		}
		
    	updateMarkers();
    	
    	// Min and max are computed in microdegrees over the one or two points collected above.
    	int north = Integer.MIN_VALUE, south = Integer.MAX_VALUE, east = Integer.MIN_VALUE;
		int west = Integer.MAX_VALUE;
		
		for (GeoPoint point : geoPoints) {
			south = Math.min(point.getLatitudeE6(), south);
			west = Math.min(point.getLongitudeE6(), west);
			north = Math.max(point.getLatitudeE6(), north);
			east = Math.max(point.getLongitudeE6(), east);
		}
		
		// Latitude is padded by 200 microdegrees on each side. Example: place at 41000000 and user
		// at 41010000 give north 41010200 and south 40999800, a span of 10400 and a center
		// latitude of 41005000. A single point gives a latitude span of 400 and a longitude span
		// of 0.
		int extra = 200;
		north = north + extra;
		south = south - extra;
		
		mapView.getController().zoomToSpan(Math.abs(north - south), Math.abs(east - west));
		
    	center = new GeoPoint((north + south) / 2, (east + west) / 2);
		mapView.getController().setCenter(center);
    }

	public ArrayList<Place> getRemovedPlaces() {
		return removedPlaces;
	}
	
	/**
	 * Appends one loaded page. The old trailing -1 marker is dropped first, so a marker only ever
	 * ends the list and comes back only if the new page carries one.
	 */
	public void addPlaces(ArrayList<Place> places, int loadedCount) {
		try {
			if (this.places.size() > 0 && this.places.get(this.places.size() - 1).getPlaceId() == -1) {
				this.places.remove(this.places.size() - 1);
			}
			// No results means the list is complete.
			if (places.size() == 0) {
				isComplete = true;
			} else {
				isComplete = false;
			}
			
			// Advances the next page's start index by every candidate the task examined, not by
			// the size of this page.
			totalCount = totalCount + loadedCount;
			this.places.addAll(places);
			refreshList();
			// Cleared only after a successful append; if an exception is thrown, isSearching stays
			// true and blocks further loads.
			isSearching = false;
			
			dataLoaded = true;
		} catch (Exception e) {
			AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
		}
	}
	
	private void refreshList() {
		updateMarkers();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		final MenuItem searchMenuItem = menu.add("Search");
        searchMenuItem.setIcon(R.drawable.ic_menu_search_selector);
        // Below API 11 the support SearchView is used and the platform one otherwise; both
        // branches wire the same behaviour.
        if (Build.VERSION.SDK_INT < 11) {
        	searchView = new SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
        	((SearchView) searchView).setSubmitButtonEnabled(true);
        	((SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
  				@Override
  				public void onFocusChange(View view, boolean hasFocus) {
  					// Losing focus collapses the search, which runs the collapse handler below.
  					if (!hasFocus) {
  						searchMenuItem.collapseActionView();
  					}
  				}
  			});
        	((SearchView) searchView).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					searchPlaces(query);
					AppUtils.hideKeyboard(getActivity(), searchView);
					return true;
				}
				@Override
				public boolean onQueryTextChange(String newText) {
					return true;
				}
			});
  			
  			searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
  			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Clears the query and restores the pre-search snapshot. resetSearch zeroes
					// totalCount and addPlaces then adds index, so paging resumes where the
					// original list ended.
					if (placesPreSearch.size() > 0) {
						((SearchView) searchView).setQuery("", false);
						resetSearch();
						addPlaces(placesPreSearch, index);
					}
					return true;
				}
			});
        } else {
        	searchView = new android.widget.SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
  			((android.widget.SearchView) searchView).setSubmitButtonEnabled(true);
  			((android.widget.SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
  				@Override
  				public void onFocusChange(View view, boolean hasFocus) {
  					if (!hasFocus) {
  						searchMenuItem.collapseActionView();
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
					return true;
				}
			});
  			
  			searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
  			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					if (placesPreSearch.size() > 0) {
						((android.widget.SearchView) searchView).setQuery("", false);
						resetSearch();
						addPlaces(placesPreSearch, index);
					}
					return true;
				}
			});
        }
        
  		// This applies to both branches.
  		searchMenuItem.setActionView(searchView);
  		
  		// Without a place type the screen opens with the search box expanded, so the user starts
  		// by typing a query.
  		if (placeType == -1) {
  			searchMenuItem.expandActionView();
  		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: 31 rows, first visible 20 and 7 visible give 27, which is at least 26, so the
		// next page loads. totalCount 0 means no page has been loaded yet, so no paging happens.
		if (totalCount > 0 && !isSearching && !isComplete && firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
    		loadPage(totalCount);
    	}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Empties the list and the map view, and restarts paging from index 0 without touching the
	 * pre-search snapshot.
	 */
	private void resetSearch() {
		totalCount = 0;
		isComplete = false;
		
		resetMapView();
		
		places.clear();
		adapter.clearAnimatedPositions();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Uses the text currently in the search box, so scrolling during a search pages through the
	 * same query.
	 */
	private void loadPage(int startIndex) {
		if (!isSearching) {
			isSearching = true;
			
			loadTask = new PlacesLoadTask(getActivity(), trip, user, placeType, location, startIndex);
			loadTask.execute(getSearchQuery());
		}
	}
	
	/**
	 * isSearching is set before resetSearch, so a scroll event caused by clearing the list cannot
	 * start a second load.
	 */
	private void searchPlaces(String query) {
		if (!isSearching) {
			query = query.trim();
			isSearching = true;
			resetSearch();
			loadTask = new PlacesLoadTask(getActivity(), trip, user, placeType, location, 0);
			loadTask.execute(query);
		}
	}
	
	/**
	 * Returns the trimmed search text, or null before the search view exists; the loader treats
	 * null and empty text alike.
	 */
	public String getSearchQuery() {
		if (Build.VERSION.SDK_INT < 11) {
			if (searchView != null && (((SearchView) searchView).getQuery() != null)) {
				String query = ((SearchView) searchView).getQuery().toString();
				if (query != null) {
					query = query.trim();
				}
				return query;
			} else {
				return null;
			}
		} else {
			if (searchView != null && (((android.widget.SearchView) searchView).getQuery() != null)) {
				String query = ((android.widget.SearchView) searchView).getQuery().toString();
				if (query != null) {
					query = query.trim();
				}
				return query;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Other types keep whatever title the action bar already has.
	 */
	private void updateTitle() {
		switch (placeType) {
		case 1:
			((BaseDrawerActivity) getActivity()).getSupportActionBar().setTitle(R.string.label_attractions);
			break;
		case 2:
			((BaseDrawerActivity) getActivity()).getSupportActionBar().setTitle(R.string.label_restaurants);
			break;
		default:
			break;
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen may return a list of places under "places"; they are removed from the
		// list and map and counted as removed. Removal relies on Place equality.
		if (data != null && requestCode == 15) {
			Bundle extras = data.getExtras();
			if (extras != null && extras.containsKey("places")) {
				ArrayList returnedPlaces = extras.getParcelableArrayList("places");
				places.removeAll(returnedPlaces);
				removedPlaces.addAll(returnedPlaces);
				refreshList();
			}
		}
	}
}

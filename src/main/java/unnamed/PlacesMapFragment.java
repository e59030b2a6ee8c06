/*
 * Shows places as markers on an osmdroid map and keeps the markers in step with the visible area,
 * the chosen category and newly loaded pages. The places list comes from the constructor, then
 * grows page by page through the loader callbacks when loadMore is set. Every change to the list,
 * the view or the filter ends in updateMarkers, which rebuilds the overlay through MapHelper. The
 * instance is retained, so the fields, including the previous MapView, survive a view recreation.
 * applyZoom must be called again by its caller until the map has been laid out.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.activities.SelectCategoryActivity;
import com.torvera.entities.Category;
import com.torvera.entities.Place;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Full-screen map of places. Markers follow the visible area and the category filter; a tapped
 * marker opens the place. With loadMore, the rest of the city's places are loaded page by page.
 */
public class PlacesMapFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks<ArrayList<Place>> {

    /**
     * Source of every marker; onLoadFinished appends to it and skips any place the list already
     * contains.
     */
    private ArrayList<Place> places = new ArrayList<Place>();
    /**
     * Default zoom and center apply only with the no-argument constructor; onCreateView replaces
     * them with the old map's position when it rebuilds the view.
     */
    private int zoom = 4;
    private GeoPoint center = new GeoPoint(0, 0);
    private boolean loadMore;
    private Place city;
    private Category category = new Category();
    private String title;
    private boolean hasFilter;
    private boolean hasToSetZoomWithLoc;
    private boolean filterRestaurantsWithoutZoom;
    private Place selectedPlace;
    private ArrayList<String> mbtilesIds = new ArrayList<String>();

    private MapView mapView;
    private PlaceItemOverlay<ExtendedOverlayItem> placesOverlay;
    private Location location;
    /**
     * Never reset, so applyZoom acts once per retained instance; after a rotation the position
     * carried over in onCreateView is used instead.
     */
    private boolean zoomApplied = false;
    /**
     * Start offset of the next page. It counts every real place received, duplicates included, so
     * it tracks the server's paging rather than the list size.
     */
    private int loadedCount = 0;

    public PlacesMapFragment() {
    }

    public PlacesMapFragment(ArrayList<Place> places, int zoom, GeoPoint center, boolean loadMore, Place city,
                             Category category, String title, boolean hasFilter, boolean hasToSetZoomWithLoc,
                             boolean filterRestaurantsWithoutZoom, Place selectedPlace, ArrayList<String> mbtilesIds) {
        // The elements are copied into this fragment's own lists, so later changes to the caller's
        // lists do not reach the map.
        this.places.addAll(places);
        this.zoom = zoom;
        this.center = center;
        this.loadMore = loadMore;
        this.city = city;
        this.category = category;
        this.title = title;
        this.hasFilter = hasFilter;
        this.hasToSetZoomWithLoc = hasToSetZoomWithLoc;
        this.filterRestaurantsWithoutZoom = filterRestaurantsWithoutZoom;
        this.selectedPlace = selectedPlace;
        this.mbtilesIds.addAll(mbtilesIds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields and the previous mapView across a configuration change, which is what lets
        // onCreateView read the old center and zoom.
        setRetainInstance(true);
        // The filter menu exists only when hasFilter is set.
        setHasOptionsMenu(hasFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context appContext = getActivity().getApplicationContext();
        if (mapView != null) {
            center = (GeoPoint) mapView.getMapCenter();
            zoom = mapView.getZoomLevel();
        }
        mapView = new MapView(appContext, 256, new DefaultResourceProxyImpl(appContext), MapHelper.createTileProvider(getActivity(), mbtilesIds));
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        // With no network the map does not fetch tiles and shows only what the tile provider
        // already has.
        mapView.setUseDataConnection(AppUtils.isNetworkAvailable(getActivity()));
        mapView.getController().setZoom(zoom);
        mapView.getController().setCenter(center);

        // The overlay starts empty; markers are added only by updateMarkers.
        placesOverlay = new PlaceItemOverlay<ExtendedOverlayItem>(getActivity(), new ArrayList<ExtendedOverlayItem>(),
                new ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, ExtendedOverlayItem item) {
                        Intent intent = new Intent(getActivity(), PlaceInfoActivity.class);
                        // The cast assumes every overlay item carries a Place as its related
                        // object, as the selected item below does.
                        intent.putExtra("place", (Place) item.getRelatedObject());
                        startActivity(intent);
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, ExtendedOverlayItem item) {
                        return false;
                    }
                });
        if (selectedPlace != null) {
            ExtendedOverlayItem item = new ExtendedOverlayItem(selectedPlace.getName(), selectedPlace.getAddress(),
                    new GeoPoint(selectedPlace.getLatitude(), selectedPlace.getLongitude()), getActivity());
            // Bottom-center hotspot puts the pin's tip on the place's coordinate.
            item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            item.setRelatedObject(selectedPlace);
            placesOverlay.setSelectedItem(item);
        }
        mapView.getOverlays().add(placesOverlay);

        LocationMarkerOverlay locationOverlay = new LocationMarkerOverlay(getActivity());
        // May be null; then no location marker position is set and applyZoom skips the span step.
        location = LocationUtils.getBestLocation((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
        if (location != null) {
            locationOverlay.setLocation(location);
        }
        mapView.getOverlays().add(locationOverlay);

        mapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                updateMarkers();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                updateMarkers();
                return false;
            }
        });
        return mapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (title != null && !title.equals("")) {
            ((BaseDrawerActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
        ((BaseDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The first page is requested only on a fresh start; after recreation the retained list
        // and loader are reused instead of loading again from offset 0.
        if (loadMore && city != null && city.getPlaceId() > 0 && savedInstanceState == null) {
            loadPlaces();
        }
    }

    /**
     * Sets zoom and center once the map has a size; with hasToSetZoomWithLoc the span also takes
     * in the user's location.
     */
    public void applyZoom() {
        // A width of 0 means the map is not laid out yet, so it has no size to zoom to; the flag
        // stays false so a later call can apply the zoom.
        if (zoomApplied || mapView == null || mapView.getWidth() == 0) {
            return;
        }
        zoomApplied = true;
        mapView.getController().setZoom(zoom);
        if (hasToSetZoomWithLoc && location != null) {
            // Doubling the distance makes a span centered on center that still reaches the user.
            // For example, center latitude 41.9 (41900000 E6) and location 42.0 give 100000 × 2 =
            // 200000 microdegrees.
            int latSpan = (int) (Math.abs(location.getLatitude() * 1E6 - center.getLatitudeE6()) * 2);
            int lngSpan = (int) (Math.abs(location.getLongitude() * 1E6 - center.getLongitudeE6()) * 2);
            mapView.getController().zoomToSpan(latSpan, lngSpan);
        }
        // The center is set last, so the map ends on the configured center after the span-based
        // zoom.
        mapView.getController().setCenter(center);
        updateMarkers();
    }

    private void updateMarkers() {
        MapHelper.addPlaceMarkers(getActivity(), mapView, placesOverlay, places, category, filterRestaurantsWithoutZoom);
    }

    /**
     * Asks for 100 points of interest under the city, starting at loadedCount and filtered by the
     * current category. Restarting loader 5 replaces any load still running with these arguments.
     */
    private void loadPlaces() {
        Bundle args = new Bundle();
        args.putInt("parent_id", city.getPlaceId());
        args.putString("placelevel", "poi");
        args.putParcelable("category", category);
        args.putBoolean("has_loading_more", true);
        args.putInt("num", 100);
        args.putInt("start", loadedCount);
        getLoaderManager().restartLoader(5, args, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(R.string.menu_filter).setIcon(R.drawable.ic_menu_filter_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = new Intent(getActivity(), SelectCategoryActivity.class);
                        intent.putExtra("is_filtering", true);
                        startActivityForResult(intent, 7);
                        return false;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed choice from the chooser changes the filter. The markers are refiltered
        // from the places already loaded, and any later page uses the new category.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK && data != null) {
            category = data.getParcelableExtra("category");
            updateMarkers();
        }
    }

    @Override
    public Loader<ArrayList<Place>> onCreateLoader(int id, Bundle args) {
        return new PlacesLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Place>> loader, ArrayList<Place> data) {
        boolean more = false;
        try {
            // If the loader reports an error, the page is dropped and no further page is
            // requested.
            throwIfError((ResultLoader) loader);
        } catch (Exception e) {
            return;
        }
        int count = 0;
        for (Place place : data) {
            // An entry with id -1 only signals that more pages exist; it is neither shown nor
            // counted.
            if (place.getPlaceId() == -1) {
                more = true;
            } else {
                count++;
                if (!places.contains(place)) {
                    places.add(place);
                }
            }
        }
        loadedCount += count;
        updateMarkers();
        // Loading continues while the server signals more and the page held at least one real
        // place. For example, 100 places plus the marker move the offset from 0 to 100 and request
        // again, while a page of 40 places without the marker ends the chain.
        if (more && count > 0) {
            loadPlaces();
        }
    }

    /**
     * The places are already held in the fragment's own list, so nothing here refers to the
     * loader's data.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Place>> loader) {
    }
}

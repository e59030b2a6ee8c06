/*
 * Builds the map's tile provider and places category markers on an osmdroid map.
 * createTileProvider chains offline archive files, an on-disk tile cache and a network downloader
 * into one MapTileProviderArray. addPlaceMarkers filters a list of places by a zoom-based limit,
 * the visible area, the current selection and the category, then replaces the overlay's items in
 * one pass. getBoundingBox and isPointInBox supply its visibility test in microdegree integers,
 * and getCategoryMarkerResource with getMarkerResource picks each marker's drawable. Every method
 * is static, so calls share no state beyond the MapView and overlay passed in.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

import com.torvera.R;
import com.torvera.entities.Category;
import com.torvera.entities.Place;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class MapHelper implements StoragePaths {

    /**
     * Returns a provider whose modules are asked in array order: first the archives named in
     * mBTilesList when any are given, then the file-system cache, then the downloader. A null or
     * empty list, or an offline folder that can't be created, yields only the cache and the
     * downloader. Each name is resolved as storage path + "mbtiles/" + name + ".mbtiles", so
     * "city" becomes ".../mbtiles/city.mbtiles".
     */
    public static MapTileProviderArray createTileProvider(Context context, ArrayList<String> mBTilesList) {
        MapTileProviderArray tileProvider;
        NoPathTileSource tileSource;

        CloudmadeUtil.retrieveCloudmadeKey(context);
        int mRetina = context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_DEFAULT ? DisplayMetrics.DENSITY_HIGH : DisplayMetrics.DENSITY_DEFAULT;

        String retinaSuffix = mRetina > DisplayMetrics.DENSITY_DEFAULT?"@2x":"";

        // One tile source is shared by every module so they all agree on tile naming. It covers
        // zoom 0 to 17 with 256-pixel tiles and the ".jpg" extension, and it gives the downloader
        // four interchangeable base URLs.
        tileSource = new NoPathTileSource("MapquestStandardTiles", ResourceProxy.string.mapquest_osm, 0, 17, 256, ".jpg", new String[]{"http://otile1.mqcdn.com/tiles/1.0.0/map/", "http://otile2.mqcdn.com/tiles/1.0.0/map/", "http://otile3.mqcdn.com/tiles/1.0.0/map/", "http://otile4.mqcdn.com/tiles/1.0.0/map/"});

        // This single receiver instance is handed to every module and to the provider array.
        SimpleRegisterReceiver simpleRegisterReceiver = new SimpleRegisterReceiver(context);

        // TileWriter stores downloaded tiles on disk, where the file-system module can find them
        // on later requests.
        MapTileModuleProviderBase mTileDownloader = new MapTileDownloader(tileSource, new TileWriter(), new NetworkAvailabliltyCheck(context));
        MapTileFilesystemProvider mTileFilesystemProviderBase = new MapTileFilesystemProvider(simpleRegisterReceiver, tileSource);

        if(mBTilesList != null && mBTilesList.size() > 0) {
            File mbtilesDir = new File(AppUtils.getStoragePath(context) + "mbtiles/");
            // mkdirs runs only when the folder is missing. If it fails, the method calls itself
            // with null, which takes the else branch below and returns a provider without
            // archives.
            if (!mbtilesDir.exists() && !mbtilesDir.mkdirs()) {
                // Offline tiles folder unavailable, fall back to online tiles only
                tileProvider = createTileProvider(context, null);
            } else {
                // The array is sized to the list, and i tracks the next free slot as the loop
                // walks the names in list order.
                IArchiveFile[] files = new IArchiveFile[mBTilesList.size()];
                int i = 0;
                for (String mbtilesName : mBTilesList) {
                    files[i] = ArchiveFileFactory.getArchiveFile(new File(AppUtils.getStoragePath(context) + "mbtiles/", mbtilesName + ".mbtiles"));
                    i++;
                }
                MapTileModuleProviderBase mTileProviderBase = new MapTileFileArchiveProvider(simpleRegisterReceiver, tileSource, files);
                // Archives come first, so a tile found offline is served before the cache or the
                // network is tried.
                MapTileModuleProviderBase[] mTileProviders = new MapTileModuleProviderBase[3];
                mTileProviders[0] = mTileProviderBase;
                mTileProviders[1] = mTileFilesystemProviderBase;
                mTileProviders[2] = mTileDownloader;
                tileProvider = new MapTileProviderArray(tileSource, simpleRegisterReceiver, mTileProviders);
            }

        } else {
            MapTileModuleProviderBase[] mTileProviders = new MapTileModuleProviderBase[2];
            mTileProviders[0] = mTileFilesystemProviderBase;
            mTileProviders[1] = mTileDownloader;
            tileProvider = new MapTileProviderArray(tileSource, simpleRegisterReceiver, mTileProviders);
        }

        return tileProvider;
    }

    /**
     * @param zoom map zoom level
     * @return maximum count of markers: 20 below zoom 17, unlimited from zoom 17 on
     */
    public static int markerZoomLimit(int zoom) {
        // With these values the upper threshold is 14 + 6 - 3 = 17. Zoom 10 or 16 gives 20
        // markers, and zoom 17 or 18 gives Integer.MAX_VALUE, which means no limit.
        int fromZoomLimit = 14;
        int leastZoom = 20 - fromZoomLimit;
        int leastMarkers = 10;
        if(zoom <= fromZoomLimit) {
            return leastMarkers*2;
        } else if(zoom >= fromZoomLimit + leastZoom - 3) {
            return Integer.MAX_VALUE;
        } else {
            return leastMarkers*2;
        }
    }

    /**
     * Returns {{north, east}, {south, west}} in microdegrees (degrees × 1E6), the integer unit of
     * the MapView spans. For example, a center latitude of 45,000,000 with a latitude span of
     * 2,000,000 gives north 46,000,000 and south 44,000,000. Longitudes are worked out the same
     * way.
     */
    public static int[][] getBoundingBox(MapView mMapView) {
        IGeoPoint mapCenter = mMapView.getMapCenter();
        int spanLat = mMapView.getLatitudeSpan();
        int spanLng = mMapView.getLongitudeSpan();

        int[][] boundingBox = new int[2][2];

        boundingBox[0][0] = mapCenter.getLatitudeE6() + (spanLat/2);
        boundingBox[0][1] = mapCenter.getLongitudeE6() + (spanLng/2);
        boundingBox[1][0] = mapCenter.getLatitudeE6() - (spanLat/2);
        boundingBox[1][1] = mapCenter.getLongitudeE6() - (spanLng/2);

        return boundingBox;
    }

    /**
     * Place coordinates are in degrees, so they are scaled by 1E6 to match the box; a place at
     * latitude 45.5 is compared as 45,500,000.
     */
    public static boolean isPlaceInView(MapView mMapView, Place place) {
        int[][] boundingBox = getBoundingBox(mMapView);
        return isPointInBox(boundingBox,
                place.getLatitude()*1E6,
                place.getLongitude()*1E6);
    }

    /**
     * Expects the layout from getBoundingBox: row 0 holds the upper latitude and longitude, row 1
     * the lower ones. Both edges are inclusive, so a point exactly on the border counts as inside.
     */
    public static boolean isPointInBox(int[][] boundingBox, double lat, double lng) {
        if(lat >= boundingBox[1][0] && lat <= boundingBox[0][0]) {
            if(lng >= boundingBox[1][1] && lng <= boundingBox[0][1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isPointInBox for a box held in doubles, with the same row layout and inclusive
     * edges.
     */
    public static boolean isPointInBoxD(double[][] boundingBox, double lat, double lng) {
        if(lat >= boundingBox[1][0] && lat <= boundingBox[0][0]) {
            if(lng >= boundingBox[1][1] && lng <= boundingBox[0][1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the overlay so it holds the currently selected item plus up to markerZoomLimit
     * other places that pass every filter. If either the overlay or the list is null, the method
     * returns without touching the overlay.
     */
    public static void addPlaceMarkers(Context context,
                                       MapView mMapView,
                                       PlaceItemOverlay<ExtendedOverlayItem> markerOverlay,
                                       ArrayList<Place> places,
                                       Category category,
                                       boolean limitMaxZoom) {

        if (markerOverlay == null || places == null) {
            return;
        }

        int placeSelected = -1;
        // The selected item's related object is cast to Place, so items in this overlay must carry
        // a Place. Its id later keeps the same place from being added a second time.
        ExtendedOverlayItem selectedItem = (ExtendedOverlayItem) markerOverlay.getSelectedItem();
        if (selectedItem != null) {
            placeSelected = ((Place) selectedItem.getRelatedObject()).getPlaceId();
        }

        // The limit counts only places that pass the filters, and the selected item is not
        // counted. Places are taken in list order, so at zoom 14 the first 20 matching places in
        // view are shown and the rest are dropped.
        int limit = markerZoomLimit(mMapView.getZoomLevel());
        ArrayList<ExtendedOverlayItem> markersToAdd = new ArrayList<>();
        int markersDrawn = 0;

        for (int i = 0; i < places.size(); i++) {

            if (i > places.size()-1) {
                break;
            }

            //Stop once the marker limit is reached
            if (markersDrawn >= limit) {
                break;
            }

            Place place = places.get(i);

            //Hide eat category markers at low zoom when limiting, unless that category is filtered
            if (limitMaxZoom &&
                    (place.getCategory().getParentId() == 2 || place.getCategory().getId() == 2) &&
                    mMapView.getZoomLevel() <= 15 &&
                    category.getId() != 2 &&
                    category.getParentId() != 2) {
                // Skips a place whose category or parent category is 2, at zoom 15 or below. This
                // happens only when limitMaxZoom is set and the active filter is neither category
                // 2 nor one of its children. At zoom 16 these places show again.
                continue;
            }

            //Selected place is added separately
            if (place.getPlaceId() == placeSelected) {
                continue;
            }

            //If in map frame
            if (!isPlaceInView(mMapView, place)) {
                continue;
            }

            //Check if matches category
            if (category.getId() != -1 &&
                    !(place.getCategory().getId() == category.getId() || place.getCategory().getParentId() == category.getId())) {
                // A filter id of -1 lets every category through. Otherwise a place matches when
                // its own category or its parent equals the filter, so filtering on a parent also
                // shows its subcategories.
                continue;
            }

            // Incremented only after all filters pass, so skipped places never use up the limit.
            markersDrawn++;

            String title = place.getName();
            String description = place.getAddress();
            GeoPoint newPosition = new GeoPoint(place.getLatitude(), place.getLongitude());
            ExtendedOverlayItem placeItem = new ExtendedOverlayItem(title, description, newPosition, context);
            placeItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            // Rating -1 and unselected give the plain category marker; for a subcategory the
            // marker is resolved through its parent.
            placeItem.setMarker(context.getResources().getDrawable(MapHelper.getCategoryMarkerResource(place.getCategory(), -1, false)));
            placeItem.setRelatedObject(place);
            markersToAdd.add(placeItem);
        }

        // Old items are cleared only after the new list is built. The selected item is re-added
        // first, so it stays on the map even when it is out of view or filtered out.
        markerOverlay.removeAllItems();
        if (selectedItem != null) {
            markerOverlay.addItem(selectedItem);
        }
        markerOverlay.addItems(markersToAdd);
        // Forces the map to redraw with the replaced markers.
        mMapView.invalidate();
    }

    /**
     * Top-level categories have parent id -1 and use their own id. Subcategories use their
     * parent's id, so a category with id 7 and parent 2 gets the same marker as category 2.
     */
    public static int getCategoryMarkerResource(Category category, int rating, boolean selected) {
        int resource;
        if (category.getParentId() == -1) {
            resource = getMarkerResource(category.getId(), rating, selected);
        } else {
            resource = getMarkerResource(category.getParentId(), rating, selected);
        }
        return resource;
    }

    /**
     * A rating other than -1 overrides the category entirely and goes to getRatedMarkerResource.
     * Otherwise selected chooses the focused drawable set. Ids 1 to 5 have their own markers, and
     * -1 or any other id falls to the all-places marker.
     */
    public static int getMarkerResource(int categoryId, int rating, boolean selected) {
        int resource;
        if (rating != -1) {
            resource = getRatedMarkerResource(rating, selected);
            return resource;
        }
        if (selected) {
            switch (categoryId) {
                case 1:
                    resource = R.drawable.ic_map_marker_to_see_focused;
                    break;
                case 2:
                    resource = R.drawable.ic_map_marker_to_eat_focused;
                    break;
                case 3:
                    resource = R.drawable.ic_map_marker_experiences_focused;
                    break;
                case 4:
                    resource = R.drawable.ic_map_marker_acommodation_focused;
                    break;
                case 5:
                    resource = R.drawable.ic_map_marker_transport_focused;
                    break;
                case -1:
                default:
                    resource = R.drawable.ic_map_marker_allplaces_focused;
                    break;
            }

        } else {
            switch (categoryId) {
                case 1:
                    resource = R.drawable.ic_map_marker_to_see;
                    break;
                case 2:
                    resource = R.drawable.ic_map_marker_to_eat;
                    break;
                case 3:
                    resource = R.drawable.ic_map_marker_experiences;
                    break;
                case 4:
                    resource = R.drawable.ic_map_marker_acommodation;
                    break;
                case 5:
                    resource = R.drawable.ic_map_marker_transport;
                    break;
                case -1:
                default:
                    resource = R.drawable.ic_map_marker_allplaces;
                    break;
            }
        }
        return resource;
    }

    private static int getRatedMarkerResource(int rating, boolean selected) {
        // Starts with the unselected all-places marker, which is kept for any rating other than 0
        // or 1 even when selected is true; rating 3 with selected true returns
        // ic_map_marker_allplaces.
        int resource = R.drawable.ic_map_marker_allplaces;
        if (selected) {
            switch (rating) {
                case 0:
                    resource = R.drawable.ic_map_marker_rated_focused;
                    break;
                case 1:
                    resource = R.drawable.ic_map_marker_wished_focused;
                    break;
                default:
                    break;
            }

        } else {
            switch (rating) {
                case 0:
                    resource = R.drawable.ic_map_marker_rated;
                    break;
                case 1:
                    resource = R.drawable.ic_map_marker_wished;
                    break;
                default:
                    break;
            }
        }
        return resource;
    }

}

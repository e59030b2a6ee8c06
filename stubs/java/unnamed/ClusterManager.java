// Stand-in for clusterkraf's Clusterkraf, named as this project names it: keeps the items it is given, groups
// those that lie within the options' pixel distance at the map's zoom, and puts one marker a cluster on the map.
package unnamed;

import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the given items and, when they change or the camera zoom differs from the last clustered
 * one, removes its markers and regroups them: each item, projected to pixels at that zoom, joins
 * the first cluster whose first item lies within the options' pixel distance, and each cluster
 * gets one marker at its mean position, passed to any renderer set. Taps on these markers reach
 * the tap listener.
 */
public class ClusterManager {

    private static final double TILE_SIZE = 256;

    private final MapWrapper map;
    private final Options options;
    private final List<ClusterItem> items = new ArrayList<ClusterItem>();
    private final Map<Marker, Cluster> markers = new HashMap<Marker, Cluster>();
    private float clusteredZoom;

    public ClusterManager(MapWrapper map, Options options, ArrayList<ClusterItem> items) {
        this.map = map;
        this.options = options;
        map.setOnMarkerClickListener(new MapWrapper.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Cluster cluster = markers.get(marker);
                ClusterTapListener listener = ClusterManager.this.options.getOnMarkerClickDownstreamListener();
                return cluster != null && listener != null && listener.onClusterTap(marker, cluster);
            }
        });
        map.setOnCameraChangeListener(new MapWrapper.OnCameraChangeListener() {
            @Override
            public void onCameraChange(MapWrapper.CameraPosition position) {
                if (position.zoom != clusteredZoom) {
                    showClusters();
                }
            }
        });
        updateItems(items);
    }

    /** Adds a batch to the items already shown. */
    public void setItems(ArrayList<ClusterItem> batch) {
        items.addAll(batch);
        showClusters();
    }

    /** Replaces all items. */
    public void updateItems(ArrayList<ClusterItem> all) {
        items.clear();
        items.addAll(all);
        showClusters();
    }

    private void showClusters() {
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
        clusteredZoom = map.getCameraPosition().zoom;
        ClusterRenderer renderer = options.getMarkerOptionsChooser();
        for (Cluster cluster : cluster(clusteredZoom)) {
            MarkerOptions markerOptions = new MarkerOptions().position(cluster.getPosition());
            if (renderer != null) {
                renderer.renderCluster(markerOptions, cluster);
            }
            markers.put(map.addMarker(markerOptions), cluster);
        }
    }

    /** Each item joins the first cluster whose first item lies within the pixel distance, else starts one. */
    List<Cluster> cluster(float zoom) {
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        double maxDistance = options.getPixelDistanceToJoinCluster();
        List<Cluster> clusters = new ArrayList<Cluster>();
        for (ClusterItem item : items) {
            double x = (item.getPosition().longitude + 180) / 360 * worldSize;
            double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, item.getPosition().latitude))));
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
            Cluster joined = null;
            for (Cluster cluster : clusters) {
                if (Math.hypot(cluster.x - x, cluster.y - y) <= maxDistance) {
                    joined = cluster;
                    break;
                }
            }
            if (joined != null) {
                joined.add(item);
            } else {
                clusters.add(new Cluster(item, x, y));
            }
        }
        return clusters;
    }
}

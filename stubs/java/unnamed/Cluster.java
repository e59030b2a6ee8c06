// Stand-in for clusterkraf's ClusterPoint, named as this project names it: items close together on the screen,
// shown as one marker at their mean position.
package unnamed;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Cluster {

    private final List<ClusterItem> items = new ArrayList<ClusterItem>();
    final double x, y;

    Cluster(ClusterItem first, double x, double y) {
        items.add(first);
        this.x = x;
        this.y = y;
    }

    void add(ClusterItem item) {
        items.add(item);
    }

    public int getSize() {
        return items.size();
    }

    public ClusterItem getItem(int index) {
        return items.get(index);
    }

    public LatLng getPosition() {
        double lat = 0, lng = 0;
        for (ClusterItem item : items) {
            lat += item.getPosition().latitude;
            lng += item.getPosition().longitude;
        }
        return new LatLng(lat / items.size(), lng / items.size());
    }
}

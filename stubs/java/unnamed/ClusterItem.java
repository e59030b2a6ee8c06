// Stand-in for clusterkraf's InputPoint, named as this project names it: a position on the map and the object
// it stands for.
package unnamed;

import com.google.android.gms.maps.model.LatLng;

public class ClusterItem {

    private final LatLng position;
    private final Object tag;

    public ClusterItem(LatLng position, Object tag) {
        this.position = position;
        this.tag = tag;
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getTag() {
        return tag;
    }

    public Object getData() {
        return tag;
    }
}

// Stand-in for a Google Maps v2 marker, named as this project names it: a marker that was added to a MapWrapper.
package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class Marker {

    private final MapWrapper map;
    private final LatLng position;
    private final MarkerIcon icon;

    Marker(MapWrapper map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public MarkerIcon getIcon() {
        return icon;
    }

    public void remove() {
        map.removeMarker(this);
    }
}

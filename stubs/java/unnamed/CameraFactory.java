// Stand-in for Google Maps v2's CameraUpdateFactory, named as this project names it: builds the camera changes a
// MapWrapper applies.
package unnamed;

import com.google.android.gms.maps.model.LatLng;

public class CameraFactory {

    public static MapWrapper.CameraUpdate zoomIn() {
        return new MapWrapper.CameraUpdate(null, 1f);
    }

    public static MapWrapper.CameraUpdate zoomOut() {
        return new MapWrapper.CameraUpdate(null, -1f);
    }

    public static MapWrapper.CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new MapWrapper.CameraUpdate(target, zoom);
    }
}

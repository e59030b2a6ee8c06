// Stand-in for Google Maps v2's BitmapDescriptorFactory, named as this project names it.
package unnamed;

import android.graphics.Bitmap;

public class IconFactory {

    public static MarkerIcon fromBitmap(Bitmap bitmap) {
        return new MarkerIcon(bitmap, 0);
    }

    public static MarkerIcon fromResource(int resourceId) {
        return new MarkerIcon(null, resourceId);
    }
}

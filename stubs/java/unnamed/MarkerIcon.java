// Stand-in for Google Maps v2's BitmapDescriptor, named as this project names it: the image of a marker, as a
// bitmap or a drawable resource id.
package unnamed;

import android.graphics.Bitmap;

public class MarkerIcon {

    private final Bitmap bitmap;
    private final int resourceId;

    MarkerIcon(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }
}

// Stand-in for osmbonuspack's ExtendedOverlayItem (not to be had here): an osmdroid OverlayItem that also carries
// the object it stands for.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class ExtendedOverlayItem extends OverlayItem {

    private Object relatedObject;

    public ExtendedOverlayItem(String title, String description, GeoPoint point, Context context) {
        super(title, description, point);
    }

    public void setRelatedObject(Object relatedObject) {
        this.relatedObject = relatedObject;
    }

    public Object getRelatedObject() {
        return relatedObject;
    }
}

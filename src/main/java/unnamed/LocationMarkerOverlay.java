/*
 * On each non-shadow draw, the stored location is projected to screen pixels. Around that point it
 * paints an accuracy circle, a solid dot, and, when a bearing is set, an arrow rotated around the
 * dot. setLocation and setBearing only store values, so the caller must redraw the map for changes
 * to show.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the user's position as a dot with its accuracy circle, and a heading arrow while a
 * bearing is set (Float.MAX_VALUE means none).
 */
public class LocationMarkerOverlay extends Overlay {

    private Location location;
    private float bearing = Float.MAX_VALUE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Point point = new Point();

    public LocationMarkerOverlay(Context context) {
        super(context);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Nothing is drawn on the shadow pass or before any location is set.
        if (shadow || location == null) {
            return;
        }
        // The reused Point receives the screen position.
        mapView.getProjection().toPixels(new GeoPoint(location.getLatitude(), location.getLongitude()), point);
        // The dot radius is 8 times the overlay's scale factor, so its size follows the screen
        // scale.
        float dot = 8 * mScale;
        paint.setColor(0x332196F3);
        paint.setStyle(Paint.Style.FILL);
        // The accuracy in meters is converted to pixels at the current zoom, and the circle is
        // never smaller than the dot.
        canvas.drawCircle(point.x, point.y, Math.max(dot, mapView.getProjection().metersToEquatorPixels(location.getAccuracy())), paint);
        paint.setColor(0xFF2196F3);
        canvas.drawCircle(point.x, point.y, dot, paint);
        if (bearing != Float.MAX_VALUE) {
            Path arrow = new Path();
            // Drawn pointing up: the tip sits three dot radii above the center and the base one
            // radius above. The rotation below turns it by the bearing in degrees, clockwise.
            arrow.moveTo(point.x, point.y - 3 * dot);
            arrow.lineTo(point.x - dot, point.y - dot);
            arrow.lineTo(point.x + dot, point.y - dot);
            arrow.close();
            // save and restore keep the rotation from affecting anything drawn later on this
            // canvas.
            canvas.save();
            canvas.rotate(bearing, point.x, point.y);
            canvas.drawPath(arrow, paint);
            canvas.restore();
        }
    }
}

/*
 * Builds map marker icons for clusters of places. A cluster of several places gets a background
 * drawable chosen by the kinds of place it holds, with their counts drawn on it as text. A single
 * place gets a pin resource from MapHelper, highlighted when its id matches the selected place.
 * Places with code 0 are counted as rates and every other code as wishes. The Context is held
 * through a WeakReference, and renderCluster leaves the options untouched once that Context has
 * been collected.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.maps.model.MarkerOptions;
import com.torvera.R;
import com.torvera.entities.Place;

import java.lang.ref.WeakReference;

public class PlaceClusterRenderer extends ClusterRenderer {


    /**
     * All three paints are white, bold, sans-serif and centered, and differ only in text size.
     * whitePaint holds the medium size, and the other two copy it before changing their size.
     */
    private final Paint smallTextPaint, largeTextPaint, whitePaint;
    private final WeakReference<Context> contextRef;
    /**
     * Compared by place id in renderCluster; only single-place markers use it.
     */
    private Place selectedPlace = null;

    public PlaceClusterRenderer(Context context) {
        contextRef = new WeakReference<>(context);
        Resources resources = context.getResources();
        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAlpha(255);
        whitePaint.setTextAlign(Paint.Align.CENTER);
        whitePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        whitePaint.setTextSize(resources.getDimension(R.dimen.cluster_text_size_medium));
        smallTextPaint = new Paint(whitePaint);
        smallTextPaint.setTextSize(resources.getDimension(R.dimen.cluster_text_size_small));
        largeTextPaint = new Paint(whitePaint);
        largeTextPaint.setTextSize(resources.getDimension(R.dimen.cluster_text_size_large));
    }

    @Override
    public void renderCluster(MarkerOptions options, Cluster cluster) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        MarkerIcon markerIcon;
        Resources resources = context.getResources();
        if (cluster.getSize() > 1) {
            int rates = 0;
            int wishes = 0;
            for (int i = 0, len = cluster.getSize(); i < len; i++) {
                Place place = (Place) cluster.getItem(i).getData();
                if (place.getCode() == 0) {
                    rates++;
                } else {
                    wishes++;
                }
            }
            // The combined background is chosen here only when both counts are non-zero. Otherwise
            // the first item's code decides.
            Bitmap bitmap = createClusterBitmap(resources, getIconResId(cluster, rates != 0 && wishes != 0), rates, wishes);
            markerIcon = IconFactory.fromBitmap(bitmap);
        } else {
            Place place = (Place) cluster.getItem(0).getData();
            boolean selected = false;
            if (place != null && selectedPlace != null && place.getPlaceId() == selectedPlace.getPlaceId()) {
                selected = true;
            }
            markerIcon = IconFactory.fromResource(MapHelper.getMarkerResource(-1, place.getCode(), selected));
        }
        options.icon(markerIcon);
        // Anchors the icon at its bottom center, so that point sits on the marker position.
        options.anchor(0.5f, 1);

    }

    /**
     * Mixed clusters get the combined background. Otherwise the first item's code selects rates
     * (0), wishes (1), or the combined background for any other code.
     */
    private int getIconResId(Cluster cluster, boolean hasRatesAndWishes) {
        if (hasRatesAndWishes) {
            return R.drawable.ic_map_pin_cluster_both;
        } else {
            Place place = (Place) cluster.getItem(0).getData();
            int code = place.getCode();
            switch (code) {
                case 0:
                    return R.drawable.ic_map_pin_cluster_rates;
                case 1:
                    return R.drawable.ic_map_pin_cluster_wishes;
                default:
                    return R.drawable.ic_map_pin_cluster_both;
            }
        }
    }

    @SuppressLint("NewApi")
    private Bitmap createClusterBitmap(Resources resources, int markerResourcId, int rates, int wishes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(resources, markerResourcId, options);
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(bitmap);

        Paint paintForRates;
        Paint paintForWishes;
        float yForRates, yForWishes;
        // Larger counts get smaller text and a higher baseline. Under 100 uses the large paint at
        // 64% of the height, under 1000 the medium paint at 60%, and anything larger the small
        // paint at 56%. Example: 250 wishes are drawn with the medium paint at 0.6 of the height.
        if (rates < 100) {
            paintForRates = largeTextPaint;
            yForRates = bitmap.getHeight() * 0.64f;
        } else if (rates < 1000) {
            paintForRates = whitePaint;
            yForRates = bitmap.getHeight() * 0.6f;
        } else {
            paintForRates = smallTextPaint;
            yForRates = bitmap.getHeight() * 0.56f;
        }

        if (wishes < 100) {
            paintForWishes = largeTextPaint;
            yForWishes = bitmap.getHeight() * 0.64f;
        } else if (wishes < 1000) {
            paintForWishes = whitePaint;
            yForWishes = bitmap.getHeight() * 0.6f;
        } else {
            paintForWishes = smallTextPaint;
            yForWishes = bitmap.getHeight() * 0.56f;
        }

        // When both counts share the icon, rates are centered at 28% of the width and wishes at
        // 72%. A single count is centered. The cluster holds more than one place, so at least one
        // count is positive.
        if (rates != 0 && wishes != 0) {
            canvas.drawText(String.valueOf(rates), bitmap.getWidth() * 0.28f, yForRates, paintForRates);
            canvas.drawText(String.valueOf(wishes), bitmap.getWidth() * 0.72f, yForWishes, paintForWishes);
        } else if (rates > 0) {
            canvas.drawText(String.valueOf(rates), bitmap.getWidth() * 0.5f, yForRates, paintForRates);
        } else {
            canvas.drawText(String.valueOf(wishes), bitmap.getWidth() * 0.5f, yForWishes, paintForWishes);
        }


        return bitmap;
    }

    /**
     * Single-place markers rendered after this call are not highlighted.
     */
    public void clearSelectedPlace() {
        selectedPlace = null;
    }

    /**
     * Affects only markers rendered afterwards; icons already set on options are not changed.
     */
    public void setSelectedPlace(Place selectedPlace) {
        this.selectedPlace = selectedPlace;
    }


}

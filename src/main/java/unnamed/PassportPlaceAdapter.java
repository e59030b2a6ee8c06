package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.activities.CompletePassportActivity;
import com.torvera.entities.Place;

import java.util.ArrayList;

/**
 * Adapter class for the passport place grid.
 */
public class PassportPlaceAdapter extends ArrayAdapter<Place> implements Filterable {

    /**
     * Context reference
     */
    private Context context;
    /**
     * Layout reference
     */
    private int itemLayout;
    /**
     * The image cache to be used by the adapter.
     */
    private LruCache<String, Bitmap> imageCache;
    /**
     * Positions already shown
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

    /**
     * Constructor
     *
     * @param context    application or activity context
     * @param itemLayout layout id of the row
     * @param objects    place list
     */
    public PassportPlaceAdapter(Context context, int itemLayout, ArrayList<Place> objects) {
        // Rows for ids -1 and -2 use fixed layouts rather than itemLayout.
        super(context, itemLayout, objects);
        this.context = context;
        this.itemLayout = itemLayout;
        // Each adapter instance creates its own image cache.
        this.imageCache = AppUtils.createBitmapCache(context);
    }

    /**
     * Clears the selected positions set.
     */
    public void clearSelection() {
        selectedPositions.clear();
    }

    /**
     * Get the view at the given index, appending it to the grid.
     *
     * @param index index of the place to load
     * @param v     holder of the view
     * @param vg    parent view group
     * @return the listed view
     */
    @Override
    public View getView(int index, View v, ViewGroup vg) {
        // Pick the place from the list
        final Place place = getItem(index);
        // Id -1 is the loading row and id -2 is the "create place" row. Both are inflated fresh on
        // each call with no holder tag, so a recycled placeholder view is never mistaken for a
        // place row.
        if (place.getPlaceId() == -1) {
            // Inflate loading layout
            v = LayoutInflater.from(context).inflate(R.layout.loading_item, null);
        } else if (place.getPlaceId() == -2) {
            // Inflate create place layout
            v = LayoutInflater.from(context).inflate(R.layout.create_place_item, null);
            // Set the label
            ((TextView) v.findViewById(R.id.tv_text)).setText(R.string.label_create_place);
        } else {
            // Reference view holder
            PassportPlaceViewHolder holder;
            // Reuse view?
            if (v != null && v.getTag() instanceof PassportPlaceViewHolder) {
                // Get holder
                holder = (PassportPlaceViewHolder) v.getTag();
            } else {
                // Load the inflater
                LayoutInflater inflater = LayoutInflater.from(context);
                // Create the holder dynamically
                holder = new PassportPlaceViewHolder();
                // Inflate the view
                v = inflater.inflate(itemLayout, null);
                // Reference the place image
                holder.image = (ImageView) v.findViewById(R.id.iv_place);
                // Keep the layout's own scale type for places with a photo
                holder.defaultScaleType = holder.image.getScaleType();
                // Reference the place name
                holder.name = (TextView) v.findViewById(R.id.tv_place_name);
                // Reference the place location
                holder.subtitle = (TextView) v.findViewById(R.id.tv_place_belongs);
                // Reference the wishlist button
                holder.wishlistButton = (RelativeLayout) v.findViewById(R.id.bt_wishlist);
                // Reference rate button
                holder.rateButton = (RelativeLayout) v.findViewById(R.id.bt_rate);
                // Set view tag
                v.setTag(holder);
            }
            // If the item is new added, animate
            boolean animateItem = holder.image.getTag() == null;
            // Set the place name
            holder.name.setText(place.getName());
            // Set the place location
            holder.subtitle.setText(place.getBelongsTo());
            // Display the place first photo
            ImageUtils.displayPhoto(context, imageCache, place.findMainPhoto(), holder.image, 2, R.drawable.loading_grid_image, R.drawable.img_item_empty, false);
            // Only places with no main photo get center-crop scaling.
            if (place.findMainPhoto() == null) {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                holder.image.setScaleType(holder.defaultScaleType);
            }
            // Listen to clicks on the wishlist button
            holder.wishlistButton.setOnClickListener(new View.OnClickListener() {
                // The listener is set again on each bind, so a recycled view always acts on its
                // current place. The context must be a CompletePassportActivity, or the click
                // throws ClassCastException.
                @Override
                public void onClick(View view) {
                    ((CompletePassportActivity) context).addPlace(place);
                }
            });
            // Grey button when the place already has a rate
            if (place.getRate() == null || "".equals(place.getRate().getValue())) {
                // A place with no rate, or a rate with empty text, gets the green button. Any
                // other rate gets grey. Putting the empty string first avoids a
                // NullPointerException when the text is null.
                holder.rateButton.setBackgroundResource(R.drawable.green_button_selector);
            } else {
                holder.rateButton.setBackgroundResource(R.drawable.grey_button_selector);
            }
            // Listen to clicks on rate button
            holder.rateButton.setOnClickListener(new View.OnClickListener() {
                // This listener is also set again on each bind and needs the same
                // CompletePassportActivity context.
                @Override
                public void onClick(View view) {
                    ((CompletePassportActivity) context).ratePlace(place);
                }
            });
            // If the item is new added, animate
            if (animateItem) {
                // Each position animates once until clearSelection is called. This adapter has no
                // setter for positions, so only clearSelection resets them.
                if (!selectedPositions.contains(index)) {
                    selectedPositions.add(index);
                    // Load animation
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.grid_animation);
                    // Start animation to the temporary view
                    v.startAnimation(animation);
                }
            }
        }
        return v;
    }

    /**
     * Passport place view holder
     */
    class PassportPlaceViewHolder {

        /**
         * Image
         */
        ImageView image;

        /**
         * Scale type of the image as inflated
         */
        ImageView.ScaleType defaultScaleType;

        /**
         * Text label for name
         */
        TextView name;

        /**
         * Text label for location
         */
        TextView subtitle;

        /**
         * Wishlist button
         */
        RelativeLayout wishlistButton;

        /**
         * Rate button
         */
        RelativeLayout rateButton;

    }

}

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
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Place;

import java.util.ArrayList;

/**
 * Adapter class for list of places.
 */
public class PlaceAdapter extends ArrayAdapter<Place> implements Filterable {

    /**
     * Context reference
     */
    private Context context;
    /**
     * Layout reference
     */
    private int itemLayout;
    /**
     * Loading layout reference
     */
    private int loadingLayout;
    /**
     * The image cache to be used by the adapter.
     */
    private LruCache<String, Bitmap> imageCache;
    /**
     * Positions already shown
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Empty view
     */
    private int emptyLayout;

    /**
     * Constructor
     *
     * @param context       application or activity context
     * @param itemLayout    layout id of the row
     * @param loadingLayout layout id of the custom row for loading items in the grid
     * @param emptyLayout   layout id of the row for no result action
     * @param objects       place list
     */
    public PlaceAdapter(Context context, int itemLayout, int loadingLayout, int emptyLayout, ArrayList<Place> objects) {
        // The third argument fills ArrayAdapter's text view id slot. It matters only where
        // ArrayAdapter builds views itself, because getView is overridden here.
        super(context, itemLayout, loadingLayout, objects);
        this.context = context;
        this.itemLayout = itemLayout;
        this.loadingLayout = loadingLayout;
        this.emptyLayout = emptyLayout;
        // Each adapter instance creates its own image cache.
        this.imageCache = AppUtils.createBitmapCache(context);
    }

    /**
     * Constructor
     *
     * @param context       application or activity context
     * @param itemLayout    layout id of the row
     * @param loadingLayout layout id of the custom row for loading items in the grid
     * @param objects       place list
     */
    public PlaceAdapter(Context context, int itemLayout, int loadingLayout, ArrayList<Place> objects) {
        // The empty layout is 0 here, so lists built this way must not contain a place with id -2,
        // which would inflate resource 0.
        this(context, itemLayout, loadingLayout, 0, objects);
    }

    /**
     * Clears the selected positions set.
     */
    public void clearSelection() {
        selectedPositions.clear();
    }

    /**
     * @return positions that have been added to the view.
     */
    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Replaces the selected positions list.
     *
     * @param selectedPositions positions to update
     */
    public void setSelectedPositions(ArrayList<Integer> selectedPositions) {
        // Keeps the caller's list itself rather than a copy, so later changes on either side are
        // shared.
        this.selectedPositions = selectedPositions;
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
    public View getView(final int index, View v, ViewGroup vg) {
        // Animate item
        boolean animateItem = true;
        // Pick the place from the list
        Place place = getItem(index);
        // If place is the loading placeholder
        if (place.getPlaceId() == -1) {
            // Inflate loading layout
            v = LayoutInflater.from(context).inflate(loadingLayout, null);
        } else if (place.getPlaceId() == -2) {
            // Inflate empty layout
            v = LayoutInflater.from(context).inflate(emptyLayout, null);
        } else {
            // Reference view holder
            PlaceViewHolder holder;
            // Reuse view?
            if (v != null && v.getTag() instanceof PlaceViewHolder) {
                // Get holder
                holder = (PlaceViewHolder) v.getTag();
            } else {
                // Load the inflater
                LayoutInflater inflater = LayoutInflater.from(context);
                // Create the holder dynamically
                holder = new PlaceViewHolder();
                // Inflate the view
                v = inflater.inflate(itemLayout, null);
                // Reference the place image
                holder.image = (ImageView) v.findViewById(R.id.iv_city);
                // Reference the place name
                holder.name = (TextView) v.findViewById(R.id.tv_city_name);
                // Reference the place location
                holder.subtitle = (TextView) v.findViewById(R.id.tv_city_belongs);
                // Set view tag
                v.setTag(holder);
            }
            // Set the place name
            holder.name.setText(place.getName());
            // Set the place location
            holder.subtitle.setText(place.getBelongsTo());
            // Places with id 0 show no image
            if (place.getPlaceId() == 0) {
                // Hide image
                holder.image.setVisibility(View.GONE);
            } else {
                // Ids -1 (loading) and -2 (empty) are inflated fresh on every call and carry no
                // holder tag, so they are never reused as place rows and never animate. Among real
                // places, only image views with no tag yet animate. Places with id 0 have no image
                // and always pass to the position check.
                animateItem = holder.image.getTag() == null;
                // Display the image
                holder.image.setVisibility(View.VISIBLE);
                // Display the place first photo
                ImageUtils.displayPhoto(context, imageCache, place.findMainPhoto(), holder.image, 0, R.drawable.loading_grid_image, R.drawable.img_city_empty, false);
            }
            // If the item is new added, animate
            if (animateItem) {
                // Each position animates at most once until clearSelection is called.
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
     * Place view holder
     */
    class PlaceViewHolder {

        /**
         * Image
         */
        ImageView image;

        /**
         * Text label for name
         */
        TextView name;

        /**
         * Text label for location
         */
        TextView subtitle;
    }

}

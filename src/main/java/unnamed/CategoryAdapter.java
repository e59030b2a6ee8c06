package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Category;

import java.util.ArrayList;

/**
 * Adapter class for the list of places categories. It populates a view per category.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {

    /**
     * Context reference
     */
    private Context context;
    /**
     * Layout reference
     */
    private int resourceId;
    /**
     * Positions already shown
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Grid animation
     */
    private boolean animate = false;

    /**
     * Constructor
     *
     * @param context    application or activity context
     * @param resourceId layout id of the row
     * @param objects    category list
     */
    public CategoryAdapter(Context context, int resourceId, ArrayList<Category> objects, boolean animate) {
        super(context, resourceId, objects);
        this.context = context;
        this.resourceId = resourceId;
        this.animate = animate;
    }

    @Override
    public long getItemId(int index) {
        // The row id is the category id, not the position, so click handlers receive category ids.
        return getItem(index).getId();
    }

    /**
     * @return positions that have been added to the view.
     */
    public ArrayList<Integer> getSelectedPositions() {
        // Returns the live list, so a caller's changes decide which positions will animate.
        return selectedPositions;
    }

    /**
     * Clears the selected positions set.
     */
    public void clearSelection() {
        selectedPositions.clear();
    }

    /**
     * Replaces the selected positions with the given ones.
     *
     * @param selectedPositions positions to update
     */
    public void setSelectedPositions(ArrayList<Integer> selectedPositions) {
        this.selectedPositions.clear();
        // Copies the values, so later changes to the argument list do not affect this adapter. A
        // null argument throws NullPointerException.
        this.selectedPositions.addAll(selectedPositions);
    }

    /**
     * Get the view at the given index, appending it to the grid.
     *
     * @param index index of the category to load
     * @param v     holder of the view
     * @param vg    parent view group
     * @return the listed view
     */
    @Override
    public View getView(int index, View v, ViewGroup vg) {
        // Pick category by index
        Category category = getItem(index);
        // See if this category is top
        boolean top = category.getParentId() == -1;
        // Get or create a fresh new holder
        CategoryViewHolder holder;
        // Only views tagged with a CategoryViewHolder are reused. Any other view is replaced by a
        // fresh one. Top categories (parent id -1) get an icon, and the row with id -1 shows the
        // "all places" label.
        if (v != null && v.getTag() instanceof CategoryViewHolder)
            holder = (CategoryViewHolder) v.getTag();
        else {
            // Load the inflater
            LayoutInflater inflater = LayoutInflater.from(context);
            // Create the holder for the view
            holder = new CategoryViewHolder();
            // Inflate the view
            v = inflater.inflate(resourceId, null);
            // Reference the image
            holder.icon = (ImageView) v.findViewById(R.id.category_image);
            // Reference the label
            holder.label = (TextView) v.findViewById(R.id.category_name);
            // Tag holder
            v.setTag(holder);
        }
        // See if layout requires icon
        if (top && holder.icon != null) {
            // Set category icon
            holder.icon.setImageResource(AppUtils.getCityCategoryIcon(category.getId()));
        }
        // See if the category stands for no category filter
        if (category.getId() == -1) {
            // Update label
            holder.label.setText(context.getString(R.string.label_all_places));
        } else {
            // Set the labels' text
            holder.label.setText(category.getName());
        }
        // If the item is new added, animate
        if (!selectedPositions.contains(index)) {
            // Each position animates once until clearSelection is called. For example, scrolling
            // back to position 3 after it has been shown does not animate it again. The contains
            // check is linear in the number of positions shown.
            selectedPositions.add(index);
            if (animate) {
                // Load animation
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.grid_animation);
                // Start animation to the temporary view
                v.startAnimation(animation);
            }
        }
        return v;
    }

    /**
     * Category view holder
     */
    class CategoryViewHolder {

        /**
         * Icon
         */
        ImageView icon;

        /**
         * Text label
         */
        TextView label;
    }
}

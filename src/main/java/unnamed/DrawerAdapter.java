package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvera.R;

import java.util.List;

/**
 * Adapter class for the navigation drawer options.
 */
public class DrawerAdapter extends ArrayAdapter<String> {

    /**
     * Application context reference
     */
    private Context context;
    /**
     * Drawer item layout
     */
    private int layoutId;
    /**
     * Normal icons
     */
    private int[] normalIcons = {
            R.drawable.ic_drawer_discover_selector,
            R.drawable.ic_drawer_trips_selector,
            R.drawable.ic_drawer_wishlists_selector,
            R.drawable.ic_drawer_passport_selector,
            R.drawable.ic_drawer_preferences_selector
    };
    /**
     * Selected icons
     */
    private int[] selectedIcons = {
            R.drawable.ic_drawer_discover_white,
            R.drawable.ic_drawer_trips_white,
            R.drawable.ic_drawer_wishlists_white,
            R.drawable.ic_drawer_passport_white,
            R.drawable.ic_drawer_preferences_white
    };

    /**
     * Constructor
     *
     * @param context    application/activity context reference
     * @param resourceId the resource ID for a layout file containing a TextView to use when instantiating views.
     * @param objects    the objects to represent in the ListView.
     */
    public DrawerAdapter(Context context, int resourceId, List<String> objects) {
        // The objects list must have at most five entries, in the order Discover, Trips,
        // Wishlists, Passport, Preferences, to match both icon arrays. A sixth entry would throw
        // ArrayIndexOutOfBoundsException in getView.
        super(context, resourceId, objects);
        // Used to inflate rows and to read the stored drawer position on every bind.
        this.context = context;
        this.layoutId = resourceId;
    }

    /**
     * Get the view at the given index.
     *
     * @param index index of the option to load
     * @param v     holder of the view
     * @param vg    parent view group
     * @return the listed view
     */
    @Override
    public View getView(int index, View v, ViewGroup vg) {
        // Pick the item from the list
        String item = getItem(index);
        // Get current index
        int currentIndex = AppUtils.getApp(context).getDrawerPosition();
        // Reference view holder
        DrawerItemViewHolder holder;
        // Reuse view?
        if (v != null && v.getTag() instanceof DrawerItemViewHolder) {
            // Get holder
            holder = (DrawerItemViewHolder) v.getTag();
        } else {
            // Load the inflater
            LayoutInflater inflater = LayoutInflater.from(context);
            // Create the holder dynamically
            holder = new DrawerItemViewHolder();
            // Inflate the view
            v = inflater.inflate(layoutId, null);
            // Reference the option icon
            holder.icon = (ImageView) v.findViewById(R.id.iv_option);
            // Reference the option name
            holder.label = (TextView) v.findViewById(R.id.tv_option);
            // Set view tag
            v.setTag(holder);
        }
        // Set the option's name
        holder.label.setText(item);
        // See if item is selected
        if (currentIndex == index) {
            // Change icon
            holder.icon.setImageResource(selectedIcons[index]);
            // Change text color to white
            holder.label.setTextColor(context.getResources().getColor(android.R.color.white));
            // Change background
            v.setBackgroundResource(R.drawable.pressed_background_torvera);
        } else {
            // Change icon
            holder.icon.setImageResource(normalIcons[index]);
            // Use the drawer text color selector
            holder.label.setTextColor(context.getResources().getColorStateList(R.drawable.text_drawer_color_selector));
            // Change background
            v.setBackgroundResource(R.drawable.cell_list_grid_selector);
        }
        // Header rows belong to the ListView, not this adapter, so index 0 here is always
        // Discover, whether or not the header is shown. This numbering matches
        // saveNavigationPosition. The selected style is recomputed on every bind, so a recycled
        // row never keeps the style it had before.
        return v;
    }

    /**
     * Drawer item view holder
     */
    class DrawerItemViewHolder {

        /**
         * Image
         */
        ImageView icon;

        /**
         * Text label for option
         */
        TextView label;

    }

}

/*
 * Binds each Place to a grid row that shows its name, main photo and a radial shadow, and reuses
 * row views through a holder stored in the view's tag. getView inflates a row only when the
 * recycled view lacks a PlaceViewHolder, then rebinds every field. animatedPositions is shared
 * state that getView appends to, so each position plays the entry animation once until a caller
 * clears or replaces the list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Place;

import java.util.ArrayList;

/**
 * Adapter for binding places to a view.
 */
public class PlaceAdapter2 extends ArrayAdapter<Place> implements Filterable {

    @Override
    public long getItemId(int position) {
        // Uses the place id as the row id instead of the ArrayAdapter default of the position, so
        // ids follow the data rather than its order.
        return getItem(position).getPlaceId();
    }

    class PlaceViewHolder {
        ImageView cityImage;
        TextView cityName;
        View shadowView;
    }

    private Context context;
    private LruCache<String, Bitmap> imageCache;
    /**
     * Positions that have already played the entry animation; getAnimatedPositions hands out this
     * same list, so changes a caller makes to it affect later getView calls.
     */
    private ArrayList<Integer> animatedPositions = new ArrayList<Integer>();

    public PlaceAdapter2(Context context, int resource, ArrayList<Place> places) {
        super(context, resource, places);
        this.context = context;
        this.imageCache = AppUtils.createBitmapCache(context);
    }

    public ArrayList<Integer> getAnimatedPositions() {
        return animatedPositions;
    }

    public void clearAnimatedPositions() {
        this.animatedPositions.clear();
    }

    public void setAnimatedPositions(ArrayList<Integer> positions) {
        this.animatedPositions.clear();
        // Copies the given positions into the existing list rather than keeping a reference to the
        // caller's list.
        this.animatedPositions.addAll(positions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Place place = getItem(position);

        PlaceViewHolder holder;
        // A null tag or a tag of another type fails the instanceof test, so such views are
        // replaced by a fresh inflation instead of being cast.
        if (convertView == null || !(convertView.getTag() instanceof PlaceViewHolder)) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            holder = new PlaceViewHolder();

            convertView = inflater.inflate(R.layout.trip_list_item, null);

            holder.cityImage = (ImageView) convertView.findViewById(R.id.iv_city);
            holder.cityName = (TextView) convertView.findViewById(R.id.tv_city_name);
            holder.shadowView = convertView.findViewById(R.id.shadow);

            convertView.setTag(holder);
        } else {
            holder = (PlaceViewHolder) convertView.getTag();
        }

        // getDimension returns pixels as a float and the cast truncates, e.g. 12.75 becomes 12.
        int padding = (int) context.getResources().getDimension(R.dimen.grid_padding);

        // Only the first row gets top padding, and bottom padding is always zero, so rows sit
        // flush with one another.
        if (position == 0) {
            convertView.setPadding(padding, padding, padding, 0);
        } else {
            convertView.setPadding(padding, 0, padding, 0);
        }

        // Read before the photo is bound, so it reflects the tag left on the image view by earlier
        // binds; a view whose image already carries a tag skips the animation.
        boolean animate = holder.cityImage.getTag() == null;

        holder.cityName.setText(place.getName());

        ImageUtils.displayPhoto(context,
                                imageCache,
                                place.findMainPhoto(),
                                holder.cityImage,
                                2,
                                R.drawable.img_city_trip_empty,
                                R.drawable.img_city_trip_empty,
                                false);

        ((GradientDrawable) holder.shadowView.getBackground()).setGradientRadius(AppUtils.getScreenWidth(context) / 2);

        // Animation
        if (animate && !animatedPositions.contains(position)) {
            // Recording the position before starting means a later bind of the same position, even
            // into another view, does not replay it.
            animatedPositions.add(position);
            convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.grid_animation));
        }

        return convertView;
    }

}

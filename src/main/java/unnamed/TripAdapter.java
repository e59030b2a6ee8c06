/*
 * Binds Trip entries to grid cells, using one layout for real trips and another for the trip with
 * id -1, which is shown with the loading layout. The holder records which kind of layout a view
 * was built for, so getView re-inflates whenever a recycled view is of the other kind. Real cells
 * get dates, title, privacy icon, place count, the owner's name with a count of the other users,
 * the owner photo, and a map thumbnail from bindThumbnail. animatedPositions lets each position
 * animate once until it is cleared or replaced.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Photo;
import com.torvera.entities.Trip;

import java.util.ArrayList;

/**
 * Adapter for binding user trips to a view in grid.
 */
public class TripAdapter extends ArrayAdapter<Trip> {

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    class TripViewHolder {
        TextView loadingText;
        /**
         * Set at inflation and compared with each new item to decide whether the view can be
         * reused.
         */
        boolean isLoading;

        ImageView userPhoto;
        TextView userName;
        ImageView itemImage;
        ImageView privateIcon;
        TextView itemText;
        TextView itemDates;
        TextView placesCount;
    }

    private Context context;
    private int loadingLayoutId;
    private int itemLayoutId;
    /**
     * Suffix appended to every thumbnail URL, computed once at construction.
     */
    private String imageSuffix;
    private LruCache<String, Bitmap> imageCache;
    private ArrayList<Integer> animatedPositions = new ArrayList<Integer>();

    public TripAdapter(Context context, int resourceId1, int resourceId2, ArrayList<Trip> trips) {
        super(context, resourceId1, trips);
        this.context = context;
        this.loadingLayoutId = resourceId2;
        // resourceId1 is the item layout and is also what the superclass receives; resourceId2 is
        // used only for loading rows.
        this.itemLayoutId = resourceId1;
        this.imageCache = AppUtils.createBitmapCache(context);
        this.imageSuffix = AppUtils.getGridImageName(context);
    }

    public ArrayList<Integer> getAnimatedPositions() {
        return animatedPositions;
    }

    public void clearAnimatedPositions() {
        this.animatedPositions.clear();
    }

    public void setAnimatedPositions(ArrayList<Integer> positions) {
        this.animatedPositions.clear();
        this.animatedPositions.addAll(positions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Loading rows keep this true, so they animate once per position, like items whose images
        // have no tag.
        boolean animate = true;
        final Trip trip = getItem(position);

        boolean isLoading = (trip.getId() == -1);
        TripViewHolder holder;

        // instanceof is tested before the cast, so a null or foreign tag takes the inflate branch
        // instead of throwing.
        if (convertView == null || !(convertView.getTag() instanceof TripViewHolder) || isLoading != ((TripViewHolder) convertView.getTag()).isLoading) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            holder = new TripViewHolder();

            if (isLoading) {
                convertView = inflater.inflate(loadingLayoutId, null);
                holder.loadingText = (TextView) convertView.findViewById(R.id.loading);
            } else {
                convertView = inflater.inflate(itemLayoutId, null);
                // Item elements.
                holder.userPhoto = (ImageView) convertView.findViewById(R.id.iv_user_photo);
                holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
                holder.itemImage = (ImageView) convertView.findViewById(R.id.iv_item_image);
                holder.privateIcon = (ImageView) convertView.findViewById(R.id.iv_trip_private);
                holder.itemText = (TextView) convertView.findViewById(R.id.tv_item_text);
                holder.itemDates = (TextView) convertView.findViewById(R.id.tv_item_dates);
                holder.placesCount = (TextView) convertView.findViewById(R.id.tv_num_places);
            }

            holder.isLoading = isLoading;
            convertView.setTag(holder);
        } else {
            holder = (TripViewHolder) convertView.getTag();
        }

        if (isLoading) {
            if (holder.loadingText != null) {
                holder.loadingText.setText(R.string.label_loading);
            }
        } else {
            // Dates.
            String datesLabel;
            // A range needs both dates; otherwise the day count is shown, e.g. 5 gives "5 "
            // followed by the days string.
            if (trip.getDateInit() != null && trip.getDateEnd() != null) {
                datesLabel = DateUtils.formatDate(trip.getDateInit(), "MMM dd, yyyy") + " - " +
                        DateUtils.formatDate(trip.getDateEnd(), "MMM dd, yyyy");
            } else {
                datesLabel = trip.getDays() + " " + context.getString(R.string.days);
            }
            holder.itemDates.setText(datesLabel);

            // Item text.
            holder.itemText.setText(trip.getTitle());

            // Private icon.
            if (trip.isPrivate()) {
                holder.privateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.privateIcon.setVisibility(View.GONE);
            }

            // Main image.
            animate = holder.itemImage.getTag() == null;
            // The tag was read just before this bind, so only image views without a tag from
            // earlier binds trigger the animation.
            bindThumbnail(trip, holder);

            // Place count.
            holder.placesCount.setText(trip.getCityCount() + "");

            // User name.
            String name = trip.getUser().getFullName();
            // For more than one user, the label is formatted with the count of the other users,
            // e.g. 3 users pass 2.
            if (trip.getUserCount() > 1) {
                name += " " + String.format(context
                        .getString(R.string.label_and_x_more), trip.getUserCount() - 1);
            }
            holder.userName.setText(name);

            // Load user photo.
            ImageUtils.displayPhotoFromPath(context,
                                            imageCache,
                                            trip.getUser().getPhoto(),
                                            holder.userPhoto,
                                            4,
                                            R.drawable.loading_user_image,
                                            R.drawable.img_user_empty, true);
        }

        // Animation
        if (animate && !animatedPositions.contains(position)) {
            // The position is recorded before the animation starts, so later binds of the same
            // position do not replay it.
            animatedPositions.add(position);
            convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.grid_animation));
        }

        return convertView;
    }

    /**
     * Builds the map thumbnail photo for a trip and loads it through the cache, with a scale type
     * chosen from orientation and cell width.
     */
    private void bindThumbnail(Trip trip, TripViewHolder holder) {
        Photo photo = new Photo();
        photo.setWebUrl(trip.getMapboxThumbUrl() + imageSuffix);
        // The cache file name combines the trip id with a hash of the full URL, so a different
        // suffix yields a different file; e.g. trip 17 gives "17_", then the hash, then ".png".
        photo.setFileName(trip.getId() + "_" + ApiClient.md5(photo.getWebUrl()) + ".png");

        // Portrait with cells at most 640 wide stretches the image with FIT_XY; landscape or wider
        // cells use CENTER_CROP, e.g. portrait at 600 is FIT_XY and portrait at 720 is
        // CENTER_CROP.
        boolean smallScreen =
                (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) &&
                        (AppUtils.getGridItemWidth(context) <= 640);

        ImageView.ScaleType type = smallScreen ? ImageView.ScaleType.FIT_XY
                : ImageView.ScaleType.CENTER_CROP;

        ImageUtils.displayPhotoScaled(context,
                imageCache,
                photo,
                holder.itemImage,
                6,
                R.drawable.loading_grid_image,
                R.drawable.img_trip_empty,
                false, type);
    }

}

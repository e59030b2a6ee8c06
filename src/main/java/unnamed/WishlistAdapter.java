/*
 * Binds Wishlist entries to list rows, using a loading layout for the wishlist with id -1 and an
 * item layout otherwise. The holder records which kind each view is, so recycled views of the
 * other kind are re-inflated. Item rows show the owner's photo and name, a cached cover image, the
 * title, the place count, and a like count whose icon reflects isLoved. Outside ProfileActivity
 * each row forwards taps and long presses to the hosting BaseDrawerActivity with its position and
 * wishlist id. animatedPositions lets each position animate once until it is cleared or replaced.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.activities.ProfileActivity;
import com.torvera.entities.Wishlist;

import java.util.ArrayList;

/**
 * Adapter for binding user wishlists to a view in list.
 */
public class WishlistAdapter extends ArrayAdapter<Wishlist> {

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    class WishlistViewHolder {
        TextView loadingText;
        /**
         * The kind of layout the view was built for, compared with each new item before the view
         * is reused.
         */
        boolean isLoading;

        FrameLayout imageFrame;
        TextView ownerName;
        ImageView ownerPhoto;
        ImageView itemImage;
        TextView itemText;
        TextView placesCount;
        TextView likesCount;
    }

    private Context context;
    private int loadingLayoutId;
    private int itemLayoutId;
    private LruCache<String, Bitmap> imageCache;
    private ArrayList<Integer> animatedPositions = new ArrayList<Integer>();

    public WishlistAdapter(Context context, int resourceId1, int resourceId2, ArrayList<Wishlist> wishlists) {
        super(context, resourceId1, wishlists);
        this.context = context;
        this.loadingLayoutId = resourceId2;
        // resourceId1 is the item layout that the superclass also receives; resourceId2 is the
        // loading layout.
        this.itemLayoutId = resourceId1;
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
        this.animatedPositions.addAll(positions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Wishlist wishlist = getItem(position);

        boolean isLoading = (wishlist.getId() == -1);
        WishlistViewHolder holder;

        // The instanceof test comes first, so the cast runs only on a holder tag.
        if (convertView == null || !(convertView.getTag() instanceof WishlistViewHolder) || isLoading != ((WishlistViewHolder) convertView.getTag()).isLoading) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            holder = new WishlistViewHolder();

            if (isLoading) {
                convertView = inflater.inflate(loadingLayoutId, null);
                holder.loadingText = (TextView) convertView.findViewById(R.id.loading);
            } else {
                convertView = inflater.inflate(itemLayoutId, null);
                // Item elements.
                holder.imageFrame = (FrameLayout) convertView.findViewById(R.id.fl_item_image);
                holder.ownerName = (TextView) convertView.findViewById(R.id.tv_user_name);
                holder.ownerPhoto = (ImageView) convertView.findViewById(R.id.iv_user_photo);
                holder.itemImage = (ImageView) convertView.findViewById(R.id.ib_item_image);
                holder.itemText = (TextView) convertView.findViewById(R.id.tv_item_text);
                holder.placesCount = (TextView) convertView.findViewById(R.id.tv_num_places);
                holder.likesCount = (TextView) convertView.findViewById(R.id.tv_num_likes);
            }

            holder.isLoading = isLoading;
            convertView.setTag(holder);
        } else {
            holder = (WishlistViewHolder) convertView.getTag();
        }

        // Loading rows keep this true and so animate once per position.
        boolean animate = true;
        if (isLoading) {
            if (holder.loadingText != null) {
                holder.loadingText.setText(R.string.label_loading);
            }
        } else {
            // Main image.
            animate = holder.itemImage.getTag() == null;
            // The owner photo is loaded without the memory cache, unlike the cover below.
            ImageUtils.displayPhotoFromPath(context, null, wishlist.getOwner().getPhoto(), holder.ownerPhoto, 4, R.drawable.loading_user_image, R.drawable.img_user_empty, true);
            holder.ownerName.setText(wishlist.getOwner().getFullName());

            // Load wishlist cover image.
            ImageUtils.displayPhotoScaled(context,
                                          imageCache,
                                          wishlist.getCoverPhoto(),
                                          holder.itemImage,
                                          2,
                                          R.drawable.loading_grid_image,
                                          R.drawable.img_wishlist_empty,
                                          false, ImageView.ScaleType.CENTER_CROP);

            // Item text.
            holder.itemText.setText(wishlist.getTitle());

            // Place count.
            holder.placesCount.setText(wishlist.getPlaceCount() + "");
            // Concatenating with "" passes text, so a numeric count is never taken by setText as a
            // string resource id.
            holder.likesCount.setText(wishlist.getLoveCount() + "");
            // Loved wishlists get the active icon; the else branch resets the icon on recycled
            // views.
            if (wishlist.isLoved()) {
                holder.likesCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_active, 0, 0, 0);
            } else {
                holder.likesCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_enabled, 0, 0, 0);
            }
        }

        // Rows hand taps to the hosting screen; the profile list opens its wishlists itself.
        if (!(context instanceof ProfileActivity)) {
            // Copied into a final local so the anonymous listeners can capture it; loading rows
            // pass the placeholder id -1.
            final int itemPosition = position;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseDrawerActivity) context).onItemSelected(WishlistAdapter.this, itemPosition, wishlist.getId());
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((BaseDrawerActivity) context).onItemSelectedView(WishlistAdapter.this, itemPosition, wishlist.getId(), v);
                    // Returning true consumes the long press, so no click follows on release.
                    return true;
                }
            });
        }

        // Animation
        if (animate && !animatedPositions.contains(position)) {
            // The position is recorded before the animation starts, so the same position does not
            // replay it.
            animatedPositions.add(position);
            convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.grid_animation));
        }

        return convertView;
    }
}

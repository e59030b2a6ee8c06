/*
 * Shows places as a grid inside a list: each list row is a horizontal LinearLayout holding up to
 * columnCount place cards, so getCount reports rows while getPlaceCount reports places. getView
 * maps a row position to place indexes and asks getPlaceView for each cell, keeping a recycled
 * child when its holder kind matches and swapping it otherwise. The constructor calls
 * computeColumns, which picks the column count and cell sizes from the screen width. Place id -1
 * marks an "add" card and -2 a "create" card. animatedPositions records place indexes whose card
 * has already run the grid animation.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.location.Location;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Place;

import java.util.ArrayList;

/**
 * Used for Grid Place Card
 *
 */
public class PlaceGridAdapter2 extends ArrayAdapter<Place> implements Filterable {

    public Location location;
    /**
     * Pixel width of one column, set by computeColumns.
     */
    public int itemWidth;
    /**
     * Thumbnail height for the chosen column count; also the base height of add and create cells.
     */
    private int itemHeight;
    private Context context;
    private int itemLayoutId;
    private int addItemLayoutId;
    /**
     * Holds place indexes, not row positions. It is exposed so callers can read, clear or replace
     * it.
     */
    private ArrayList<Integer> animatedPositions = new ArrayList<>();
    private LruCache<String, Bitmap> imageCache;
    /**
     * Placeholder until computeColumns runs in the constructor.
     */
    private int columnCount = 2;
    private boolean showOptions = false;
    /**
     * When true, places with a non-empty rate value get the disabled overlay.
     */
    private boolean showDisabled = false;

    public PlaceGridAdapter2(Context context, int itemLayoutId, int addItemLayoutId, ArrayList<Place> places, boolean showOptions) {
        super(context, itemLayoutId, places);
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.addItemLayoutId = addItemLayoutId;
        this.imageCache = AppUtils.createBitmapCache(context);
        this.showOptions = showOptions;
        // Runs last, because it needs the stored context.
        computeColumns();
    }

    public PlaceGridAdapter2(Context context, int itemLayoutId, int addItemLayoutId, ArrayList<Place> places, boolean showOptions, boolean showDisabled) {
        this(context, itemLayoutId, addItemLayoutId, places, showOptions);
        // Set after delegation, since the five-argument constructor leaves it false.
        this.showDisabled = showDisabled;
    }

    /**
     * Rounds up: 5 places in 2 columns gives 5 % 2 = 1 > 0, so 5 / 2 + 1 = 3 rows; 4 places give 2
     * rows; no places give 0.
     */
    @Override
    public int getCount() {
        if(getPlaceCount() % columnCount > 0) {
            return getPlaceCount() / columnCount + 1;
        } else {
            return getPlaceCount() / columnCount;
        }
    }

    /**
     * The number of places in the backing list, because getCount is overridden to count rows.
     */
    public int getPlaceCount() {
        return super.getCount();
    }

    /**
     * Tries 5, 4, 3, 2 and 1 columns in that order, stopping at the first width of at least 350
     * px. For example, if 5 columns give 300 px and 4 give 380 px, it stops at 4. If even 1 column
     * gives 350 px or more, or no count reaches 350, the result is clamped to 2 columns and the
     * width is recomputed.
     */
    public void computeColumns() {
        columnCount = 6;
        do{
            columnCount--;
            // Skips the width call once the count has dropped to 0; the loop then ends with the
            // width left from 1 column.
            if(columnCount > 0){
               itemWidth = ImageUtils.getColumnWidth(context, columnCount);
            }
        } while(itemWidth < 350 && columnCount > 0);
        if(columnCount < 2) {
            columnCount = 2;
            itemWidth = ImageUtils.getColumnWidth(context, columnCount);
        }
        // The height follows the final column count, so it also applies after clamping.
        itemHeight = ImageUtils.getThumbnailHeight(context, columnCount);
    }

    @Override
    public long getItemId(int position) {
        // The position here indexes the backing list of places.
        return getItem(position).getPlaceId();
    }

    public ArrayList<Integer> getAnimatedPositions() {
        return animatedPositions;
    }

    public void clearAnimatedPositions() {
        animatedPositions.clear();
    }

    /**
     * Copies into the existing list, so a list already returned by getAnimatedPositions stays the
     * live one.
     */
    public void setAnimatedPositions(ArrayList<Integer> positions) {
        animatedPositions.clear();
        animatedPositions.addAll(positions);
    }

    /**
     * Here position is a row index. The cell in column i shows place position * columnCount + i.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int gridPadding = (int) context.getResources().getDimension(R.dimen.grid_padding);
        int gridSpacing = (int) context.getResources().getDimension(R.dimen.grid_spacing);
        // Recycled rows are the LinearLayouts built below.
        LinearLayout row = (LinearLayout) convertView;

        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(android.R.color.transparent);
        }
        // Only the first row gets top padding. Rows get no bottom padding, so consecutive rows sit
        // directly against each other.
        if(position == 0) {
            row.setPadding(gridPadding, gridPadding, gridPadding, 0);
        } else {
            row.setPadding(gridPadding, 0, gridPadding, 0);
        }
        for (int i = 0; i < columnCount; i++) {
            // For example, row 2 with 3 columns and i = 1 gives index 7.
            int index = position * columnCount + i;
            if(index < getPlaceCount()){
                // This is null when the row is new or holds fewer cells than i + 1.
                View currentView = row.getChildAt(i);
                View view = getPlaceView(index, currentView);
                if(currentView == null){
                    // The left margin is set after addView, because the row then holds
                    // LinearLayout.LayoutParams for the child.
                    row.addView(view, i);
                    if(i > 0) {
                        ((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                    }
                } else {
                    // getPlaceView returns currentView itself when both holders match in kind. Any
                    // other result is a new view, so the old child is replaced. Create cards carry
                    // no holder, so they always take this path.
                    if(!(view.getTag() instanceof PlaceViewHolder) ||
                            !(currentView.getTag() instanceof PlaceViewHolder) ||
                            ((PlaceViewHolder) view.getTag()).isAddItem != ((PlaceViewHolder) currentView.getTag()).isAddItem) {
                        if(i < row.getChildCount()){
                            row.removeViewAt(i);
                        }
                        row.addView(view, i);
                        if(i > 0) {
                            ((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(gridSpacing, 0, 0, 0);
                        }
                    }
                }
            } else {
                // Cells past the last place are hidden, not removed, so the row keeps them for
                // reuse; getPlaceView makes a reused cell visible again.
                if(i < row.getChildCount()) {
                    row.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
        return row;
    }

    /**
     * Here position is a place index. The method returns either the passed view, rebound, or a
     * newly inflated one.
     */
    public View getPlaceView(final int position, View row) {
        // Turned off when the thumbnail view already carries a tag.
        boolean animate = true;
        final Place place = getItem(position);
        boolean isAdd = false;
        if(place.getPlaceId() == -1){
            isAdd = true;
        }
        PlaceViewHolder viewHolder;
        // A create card is always inflated fresh, ignoring the recycled view. It gets no holder
        // and never animates.
        if(place.getPlaceId() == -2){
            row = LayoutInflater.from(context).inflate(R.layout.create_place_grid_item, null);
            // Inflating with a null parent leaves no layout params, so the size is set here: the
            // column width, and the thumbnail height plus 80dp.
            if(row.getLayoutParams() == null){
                row.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight + AppUtils.dipToPixels(context, 80)));
            }
            // Requires the context to be a BaseDrawerActivity; any other context fails the cast on
            // click.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(context != null) {
                        ((BaseDrawerActivity) context).onItemSelected(PlaceGridAdapter2.this, position, place.getPlaceId());
                    }
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if(context != null){
                        ((BaseDrawerActivity) context).onItemSelectedView(PlaceGridAdapter2.this, position, place.getPlaceId(), v);
                    }
                    // The long press is not consumed, so releasing the touch can still deliver
                    // onClick.
                    return false;
                }
            });
        } else {
            // A recycled view is reused only when it holds a PlaceViewHolder of the same kind, add
            // or place. Otherwise a new view is inflated.
            if (row != null && (row.getTag() instanceof PlaceViewHolder)
                    && isAdd == ((PlaceViewHolder) row.getTag()).isAddItem) {
                row.setVisibility(View.VISIBLE);
                viewHolder = (PlaceViewHolder) row.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                viewHolder = new PlaceViewHolder();
                if (isAdd) {
                    row = inflater.inflate(addItemLayoutId, null);
                    // An add card's holder fills only addText. Its other fields stay null, and the
                    // null checks below rely on that.
                    viewHolder.addText = (TextView) row.findViewById(R.id.tv_add_item);
                } else {
                    row = inflater.inflate(itemLayoutId, null);
                    viewHolder.image = (ImageView) row.findViewById(R.id.bt_place);
                    viewHolder.offerIcon = (ImageView) row.findViewById(R.id.iv_offer);
                    viewHolder.categoryIcon = (ImageView) row.findViewById(R.id.iv_category);
                    viewHolder.nameView = (TextView) row.findViewById(R.id.tv_place_name);
                    viewHolder.belongsView = (TextView) row.findViewById(R.id.tv_place_belongs);
                    viewHolder.optionsLayout = (RelativeLayout) row.findViewById(R.id.rl_expand_options);
                    viewHolder.disabledLayout = (LinearLayout) row.findViewById(R.id.ll_disabled);
                    viewHolder.imageDisabledLayout = (RelativeLayout) row.findViewById(R.id.rl_image_disabled);
                }
                viewHolder.isAddItem = isAdd;
                row.setTag(viewHolder);
            }
            // Place cards size their image to the column width minus padding on both sides. Add
            // cards have no image, so the whole cell is sized like a create card.
            if (viewHolder.image != null) {
                int gridPadding = (int) context.getResources().getDimension(R.dimen.grid_padding);
                viewHolder.image.getLayoutParams().height = itemHeight;
                viewHolder.image.getLayoutParams().width = itemWidth - 2 * gridPadding;
            } else {
                if (row.getLayoutParams() == null) {
                    row.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight + AppUtils.dipToPixels(context, 80)));
                }
            }
            // optionsLayout is null for add cards. Its click gives haptic feedback and passes the
            // tapped view to onItemSelectedView.
            if (viewHolder.optionsLayout != null) {
                if (showOptions) {
                    viewHolder.optionsLayout.findViewById(R.id.iv_expand_options).setVisibility(View.VISIBLE);
                    viewHolder.optionsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (context != null) {
                                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                ((BaseDrawerActivity) context).onItemSelectedView(PlaceGridAdapter2.this,
                                        position, place.getPlaceId(), v);
                            }
                        }
                    });
                } else {
                    viewHolder.optionsLayout.findViewById(R.id.iv_expand_options).setVisibility(View.GONE);
                }
            }
            if (isAdd) {
                if (viewHolder.addText != null) {
                    viewHolder.addText.setText(R.string.add_place);
                }
            } else {
                if (place.getOfferCount() > 0) {
                    viewHolder.offerIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.offerIcon.setVisibility(View.GONE);
                }
                // The overlay needs a non-empty rate value and showDisabled. Its image part is
                // matched to the thumbnail height.
                if(place.getRate() != null && place.getRate().getValue().equals("") == false && showDisabled){
                    viewHolder.disabledLayout.setVisibility(View.VISIBLE);
                    viewHolder.imageDisabledLayout.getLayoutParams().height = itemHeight;
                } else {
                    viewHolder.disabledLayout.setVisibility(View.GONE);
                }
                viewHolder.categoryIcon.setImageResource(AppUtils.getCategoryGridIcon(place.getCategory()));
                // A thumbnail view that already has a tag skips the entry animation.
                if (viewHolder.image.getTag() != null) {
                    animate = false;
                }
                viewHolder.nameView.setText(place.getName());
                viewHolder.belongsView.setText(place.getBelongsTo());
                ImageUtils.displayPhotoScaled(context, imageCache, place.findMainPhoto(), viewHolder.image, 2,
                        R.drawable.loading_grid_image, R.drawable.img_item_empty, false, ImageView.ScaleType.CENTER_CROP);
            }
            // The listener is replaced on every bind, so it captures the current position and
            // place.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
                        ((BaseDrawerActivity) context).onItemSelected(PlaceGridAdapter2.this, position, place.getPlaceId());
                    }
                }
            });
            // Each place index animates at most once until the list is cleared or replaced.
            if (animate && !animatedPositions.contains(position)) {
                animatedPositions.add(position);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.grid_animation);
                row.startAnimation(animation);
            }
        }
        return row;
    }

    /**
     * isAddItem lets a recycled view be matched to the right layout kind.
     */
    class PlaceViewHolder {
        ImageView image, offerIcon, categoryIcon;
        TextView nameView, belongsView, addText;
        boolean isAddItem;
        RelativeLayout optionsLayout, imageDisabledLayout;
        LinearLayout disabledLayout;
    }

}

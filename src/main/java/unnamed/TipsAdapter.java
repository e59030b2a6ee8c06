/*
 * Lists a place's tips, one row each. Tip id -2 gives a centred label row, -1 an "add" row, and
 * any other id a full tip row with author, text, age and thumbs-up/down buttons. Each vote button
 * keeps its active state as a Boolean tag. A click applies the vote through TipVoteUtils, flips
 * the button's look and starts a LikeTask. selectedTipIds blocks another vote on the same tip
 * until deselectTip is called for it. Long-pressing one of the current user's tips opens an
 * edit/delete menu that forwards to the TipsFragment listener, and each row position plays the
 * entry animation once.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.net.Uri;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.activities.ProfileActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Tip;

import java.util.ArrayList;

public class TipsAdapter extends ArrayAdapter<Tip> implements StoragePaths, LikeListener {

    /**
     * Tips with a vote in progress. Every access goes through the synchronized methods below.
     */
    private ArrayList<Integer> selectedTipIds = new ArrayList<>();
    /**
     * Row positions that have already run the entry animation.
     */
    private ArrayList<Integer> animatedPositions = new ArrayList<>();
    private Context context;
    /**
     * Compared with each tip's author to decide whether the row is clickable and long-clickable.
     */
    private int currentUserId;
    private int itemLayoutId;
    private int addItemLayoutId;
    private Place place;
    /**
     * Receives the edit and delete requests from the tip menu.
     */
    private TipsFragment listener;
    private LruCache<String, Bitmap> imageCache;

    public TipsAdapter(Context context, int itemLayoutId, int addItemLayoutId, ArrayList<Tip> tips,
                       Place place, int currentUserId, TipsFragment listener) {
        super(context, itemLayoutId, tips);
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.addItemLayoutId = addItemLayoutId;
        this.currentUserId = currentUserId;
        this.place = place;
        this.listener = listener;
        imageCache = AppUtils.createBitmapCache(context);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    public ArrayList<Integer> getAnimatedPositions() {
        return animatedPositions;
    }

    public void clearAnimatedPositions() {
        animatedPositions.clear();
    }

    public void setAnimatedPositions(ArrayList<Integer> positions) {
        animatedPositions.clear();
        animatedPositions.addAll(positions);
    }

    /**
     * Only the -2 label row is enabled, so the list delivers item clicks for it alone. The other
     * rows still handle clicks through their own listeners.
     */
    @Override
    public boolean isEnabled(int position) {
        if (getItem(position).getId() == -2) {
            return true;
        }
        return false;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        final Tip tip = getItem(position);
        boolean isAdd = false;
        TipViewHolder viewHolder;
        if (tip.getId() == -1) {
            isAdd = true;
        }
        // The label row is always inflated fresh. It gets no holder, no listeners and no
        // animation.
        if (tip.getId() == -2) {
            row = LayoutInflater.from(context).inflate(R.layout.google_place_create_item, null);
            ((TextView) row.findViewById(R.id.tv_place_name)).setText(R.string.label_view_tips_languages);
            ((TextView) row.findViewById(R.id.tv_place_name)).setGravity(Gravity.CENTER);
        } else {
            // A recycled view is reused only when it holds a TipViewHolder of the same kind;
            // otherwise a new view is inflated.
            if (row != null && (row.getTag() instanceof TipViewHolder)
                    && isAdd == ((TipViewHolder) row.getTag()).isAddItem) {
                viewHolder = (TipViewHolder) row.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                viewHolder = new TipViewHolder();
                if (isAdd) {
                    // Add rows keep an empty holder and receive no further binding below.
                    row = inflater.inflate(addItemLayoutId, null);
                } else {
                    row = inflater.inflate(itemLayoutId, null);
                    viewHolder.avatar = (ImageView) row.findViewById(R.id.iv_user_photo);
                    viewHolder.userName = (TextView) row.findViewById(R.id.tv_user_name);
                    viewHolder.tipText = (TextView) row.findViewById(R.id.tv_tip);
                    viewHolder.timeView = (TextView) row.findViewById(R.id.tv_time_ago);
                    viewHolder.thumbsUpView = (TextView) row.findViewById(R.id.tv_thumbs_up);
                    viewHolder.thumbsDownView = (TextView) row.findViewById(R.id.tv_thumbs_down);
                }
                viewHolder.isAddItem = isAdd;
                row.setTag(viewHolder);
            }
            if (!isAdd) {
                viewHolder.userName.setText(tip.getUser().getFullName());
                // Tips with a Foursquare id open their Foursquare URL; all others open the
                // author's in-app profile.
                View.OnClickListener onClickUser = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tip.getFoursquareId() != null && !tip.getFoursquareId().equals("")) {
                            openUrl(tip.getFoursquareUrl());
                        } else {
                            openProfile(tip.getUser().getId());
                        }
                    }
                };
                viewHolder.userName.setOnClickListener(onClickUser);
                viewHolder.avatar.setOnClickListener(onClickUser);
                ImageUtils.displayPhoto(context, imageCache, tip.getUser().getPhoto(), viewHolder.avatar, 4,
                        R.drawable.loading_user_image, R.drawable.img_user_empty, true);
                viewHolder.tipText.setText(Html.fromHtml(tip.getText()));
                // Setting this listener makes the row long-clickable. The clickable flags below
                // must come after it, so that only the current user's tips keep the long press.
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showTipMenu(tip);
                        return true;
                    }
                });
                if (tip.getUser().getId() == currentUserId) {
                    row.setClickable(true);
                    row.setLongClickable(true);
                    // The name mirrors the row's pressed state only on the current user's own
                    // tips.
                    viewHolder.userName.setDuplicateParentStateEnabled(true);
                } else {
                    row.setClickable(false);
                    row.setLongClickable(false);
                    viewHolder.userName.setDuplicateParentStateEnabled(false);
                }
                viewHolder.timeView.setText(DateUtils.formatTimeAgo(context, tip.getCreated().getTime()));
                // A non-null, non-empty Foursquare id adds a check icon before the age.
                if (tip.getFoursquareId() != null && tip.getFoursquareId().equals("") == false) {
                    viewHolder.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_foursquare, 0, 0, 0);
                    viewHolder.timeView.setCompoundDrawablePadding(AppUtils.dipToPixels(context, 5));
                } else {
                    viewHolder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // Concatenating with "" turns the count into text, because setText(int) would read
                // the number as a resource id.
                viewHolder.thumbsUpView.setText("" + tip.getLikeCount());
                viewHolder.thumbsUpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A user id of -1 sends the user to login instead of voting.
                        if (AppUtils.getUserId(context) == -1) {
                            DialogUtils.startLoginActivity(context, R.string.com_torvera_activities_TipsActivity);
                        } else if (!isTipSelected(tip.getId())) {
                            selectTip(tip.getId());
                            // The tag is set during binding. True means the thumbs-up is active,
                            // so this tap removes it; the previous state is passed to both
                            // TipVoteUtils and the LikeTask.
                            boolean toggle = (boolean) v.getTag();
                            TipVoteUtils.applyTipVote(toggle, tip);
                            // Only the button's look and tag are flipped here; its count text
                            // keeps the bound value.
                            if (toggle) {
                                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_up, 0, 0, 0);
                                ((TextView) v).setTextColor(context.getResources().getColor(R.color.text_grey));
                                ((TextView) v).setBackgroundResource(R.drawable.row_tip_selector);
                                v.setTag(false);
                            } else {
                                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_up_active, 0, 0, 0);
                                ((TextView) v).setTextColor(context.getResources().getColor(android.R.color.white));
                                ((TextView) v).setBackgroundResource(R.drawable.bg_thumb_green);
                                v.setTag(true);
                            }
                            new TipVoteUtils.LikeTask(context, TipsAdapter.this, tip, toggle).execute("like");
                        }
                    }
                });
                viewHolder.thumbsDownView.setText("" + tip.getDislikeCount());
                // This mirrors the thumbs-up handler, but it calls undoTipVote and sends
                // "dislike".
                viewHolder.thumbsDownView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppUtils.getUserId(context) == -1) {
                            DialogUtils.startLoginActivity(context, R.string.com_torvera_activities_TipsActivity);
                        } else if (!isTipSelected(tip.getId())) {
                            selectTip(tip.getId());
                            boolean toggle = (boolean) v.getTag();
                            TipVoteUtils.undoTipVote(toggle, tip);
                            if (toggle) {
                                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_down, 0, 0, 0);
                                ((TextView) v).setTextColor(context.getResources().getColor(R.color.text_grey));
                                ((TextView) v).setBackgroundResource(R.drawable.row_tip_selector);
                                v.setTag(false);
                            } else {
                                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_down_active, 0, 0, 0);
                                ((TextView) v).setTextColor(context.getResources().getColor(android.R.color.white));
                                ((TextView) v).setBackgroundResource(R.drawable.bg_thumb_red);
                                v.setTag(true);
                            }
                            new TipVoteUtils.LikeTask(context, TipsAdapter.this, tip, toggle).execute("dislike");
                        }
                    }
                });
                // The initial state comes from the tip's like value. "like" or "dislike" activates
                // one button, and any other value leaves both inactive. The tags are reset on
                // every bind, so a recycled row never keeps the previous tip's state.
                if (tip.getLike().getValue().equals("like")) {
                    viewHolder.thumbsUpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_up_active, 0, 0, 0);
                    viewHolder.thumbsUpView.setTextColor(context.getResources().getColor(android.R.color.white));
                    viewHolder.thumbsUpView.setBackgroundResource(R.drawable.bg_thumb_green);
                    viewHolder.thumbsUpView.setTag(true);
                } else {
                    viewHolder.thumbsUpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_up, 0, 0, 0);
                    viewHolder.thumbsUpView.setTextColor(context.getResources().getColor(R.color.text_grey));
                    viewHolder.thumbsUpView.setBackgroundResource(R.drawable.row_tip_selector);
                    viewHolder.thumbsUpView.setTag(false);
                }
                if (tip.getLike().getValue().equals("dislike")) {
                    viewHolder.thumbsDownView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_down_active, 0, 0, 0);
                    viewHolder.thumbsDownView.setTextColor(context.getResources().getColor(android.R.color.white));
                    viewHolder.thumbsDownView.setBackgroundResource(R.drawable.bg_thumb_red);
                    viewHolder.thumbsDownView.setTag(true);
                } else {
                    viewHolder.thumbsDownView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumbs_down, 0, 0, 0);
                    viewHolder.thumbsDownView.setTextColor(context.getResources().getColor(R.color.text_grey));
                    viewHolder.thumbsDownView.setBackgroundResource(R.drawable.row_tip_selector);
                    viewHolder.thumbsDownView.setTag(false);
                }
            }
            // Each position animates only once until the list is cleared or replaced.
            if (!animatedPositions.contains(position)) {
                animatedPositions.add(position);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.grid_animation);
                row.startAnimation(animation);
            }
        }
        return row;
    }

    /**
     * Passes the user id under the "user_id" extra.
     */
    private void openProfile(int userId) {
        Intent profileIntent = new Intent(context, ProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        context.startActivity(profileIntent);
    }

    private void openUrl(String url) {
        Intent profileIntent = new Intent(Intent.ACTION_VIEW);
        // The URL gets a scheme before parsing, so ACTION_VIEW receives an absolute URI.
        url = PlaceFormat.addScheme(url);
        profileIntent.setData(Uri.parse(url));
        context.startActivity(profileIntent);
    }

    /**
     * Menu index 0 edits the tip, and any other index deletes it.
     */
    private void showTipMenu(final Tip tip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_TorveRa_Light_Dialog));
        builder.setItems(R.array.array_dialog_tip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    editTip(tip);
                } else {
                    deleteTip(tip);
                }
            }
        });
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void editTip(Tip tip) {
        listener.editTip(tip);
    }

    private void deleteTip(Tip tip) {
        listener.deleteTip(tip);
    }

    /**
     * These methods synchronize on the adapter, so adding, removing and lookups never interleave.
     */
    public synchronized void selectTip(int tipId) {
        selectedTipIds.add(tipId);
    }

    public synchronized void deselectTip(int tipId) {
        // The cast makes this call remove(Object), so it removes the id value rather than the
        // element at that index; only one entry is removed per call.
        selectedTipIds.remove((Integer) tipId);
    }

    public synchronized boolean isTipSelected(int tipId) {
        return selectedTipIds.contains(tipId);
    }

    /**
     * isAddItem lets a recycled row be matched to the right layout kind.
     */
    class TipViewHolder {
        ImageView avatar;
        TextView userName, tipText, timeView, thumbsUpView, thumbsDownView;
        boolean isAddItem;
    }

}

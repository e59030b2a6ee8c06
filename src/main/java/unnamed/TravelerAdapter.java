/*
 * Binds Traveler entries to rows of a caller-chosen layout, loading each avatar from a source
 * picked by the traveler's service string and offering an invite button. getView reuses a holder
 * stored in the view's tag and treats the email, pending and invite views as optional, so layouts
 * without them still bind. Tapping invite checks the network, marks the traveler enabled, logs an
 * event labelled by getInviteLabel and reports the traveler to the hosting activity, which must be
 * a BaseDrawerActivity. loadContactPhoto reads the avatar for "email" travelers from the contacts
 * provider. animatedPositions lets each position animate once until it is cleared or replaced.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Photo;
import com.torvera.entities.Traveler;

import java.util.ArrayList;

/**
 * Adapter for setting travelers to trip.
 */
public class TravelerAdapter extends ArrayAdapter<Traveler> {

    @Override
    public long getItemId(int position) {
        // Row ids come from the traveler id rather than the position.
        return getItem(position).getId();
    }

    class TravelerViewHolder {
        TextView    nameView;
        TextView    emailView;
        TextView    pendingView;
        ImageView   photoView;

        RelativeLayout inviteButton;
        TextView inviteLabel;
    }

    private Context context;
    /**
     * Inflated for every row and also handed to the superclass; which optional holder views exist
     * depends on this layout.
     */
    private int layoutId;
    private LruCache<String, Bitmap> imageCache;
    private ArrayList<Integer> animatedPositions = new ArrayList<Integer>();

    public TravelerAdapter(Context context, int resource, ArrayList<Traveler> travelers) {
        super(context, resource, travelers);
        this.context = context;
        this.layoutId = resource;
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
        // Replaces the contents in place, so the list object returned by getAnimatedPositions
        // stays the one in use.
        this.animatedPositions.addAll(positions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Traveler traveler = getItem(position);

        TravelerViewHolder holder;
        // A null or foreign tag fails instanceof, so such a view is re-inflated rather than cast.
        if (convertView == null || !(convertView.getTag() instanceof TravelerViewHolder)) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            holder = new TravelerViewHolder();

            convertView = inflater.inflate(layoutId, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.emailView = (TextView) convertView.findViewById(R.id.tv_user_email);
            holder.pendingView = (TextView) convertView.findViewById(R.id.tv_user_pending);
            holder.photoView = (ImageView) convertView.findViewById(R.id.iv_user_photo);
            holder.inviteButton = (RelativeLayout) convertView.findViewById(R.id.bt_invite);
            holder.inviteLabel = (TextView) convertView.findViewById(R.id.tv_invite);

            convertView.setTag(holder);
        } else {
            holder = (TravelerViewHolder) convertView.getTag();
        }

        // Contact avatars are read directly here rather than through the cache, then rounded; the
        // view's tag records the photo URL, or "default" when no photo was found.
        if ("email".equals(traveler.getService())) {
            Bitmap bitmap = loadContactPhoto(traveler.getPhotoUrl());

            if (bitmap != null) {
                bitmap = ImageUtils.toRoundedCorners(bitmap, 1000);
                holder.photoView.setImageBitmap(bitmap);
                holder.photoView.setTag(traveler.getPhotoUrl());
            } else {
                // Fallback when the contact has no photo or the URL does not name a usable contact
                // id.
                bitmap = ImageUtils.decodeResource(context.getResources(), R.drawable.img_user_empty);
                bitmap = ImageUtils.toRoundedCorners(bitmap, 1000);
                holder.photoView.setImageBitmap(bitmap);
                holder.photoView.setTag("default");
            }


        } else if ("facebook".equals(traveler.getService())) {
            // For this service the photo comes from its web URL and is stored under a file name
            // built from the user data, e.g. user data "abc" gives "abc.jpg".
            Photo picture = new Photo();
            picture.setWebUrl(traveler.getPhotoUrl());
            picture.setFileName(traveler.getUserData() + ".jpg");

            ImageUtils.displayPhoto(context,
                                    imageCache,
                                    picture,
                                    holder.photoView,
                                    7,
                                    R.drawable.loading_user_image,
                                    R.drawable.img_user_empty, true);
        } else if ("twitter".equals(traveler.getService())) {
            // Same scheme as the branch above: web URL plus a file name of user data and ".jpg".
            Photo picture = new Photo();
            picture.setWebUrl(traveler.getPhotoUrl());
            picture.setFileName(traveler.getUserData() + ".jpg");

            ImageUtils.displayPhoto(context,
                    imageCache,
                    picture,
                    holder.photoView,
                    8,
                    R.drawable.loading_user_image,
                    R.drawable.img_user_empty, true);
        } else {
            // Any other service loads from the path AppUtils builds for the traveler.
            ImageUtils.displayPhotoFromPath(context,
                                            imageCache,
                                            AppUtils.getTravelerPhotoUrl(traveler),
                                            holder.photoView,
                                            4, R.drawable.loading_user_image,
                                            R.drawable.img_user_empty, true);
        }

        holder.nameView.setText(AppUtils.getTravelerDisplayName(traveler));

        // Null when the chosen layout has no such view, in which case this step is skipped.
        if (holder.emailView != null) {
            // Only email travelers show this line, filled with their user data; all others hide
            // it.
            if (traveler.getService().equals("email")) {
                holder.emailView.setVisibility(View.VISIBLE);
                holder.emailView.setText(traveler.getUserData());
            } else
                holder.emailView.setVisibility(View.GONE);
        }

        if (holder.pendingView != null){
            // A user id of -1 shows the pending label; any other id hides it.
            if(traveler.getUser().getId() == -1){
                holder.pendingView.setVisibility(View.VISIBLE);
            } else{
                holder.pendingView.setVisibility(View.GONE);
            }
        }

        if (holder.inviteButton != null) {

            // An enabled traveler gets the grey button with the invited label; otherwise the green
            // button with the invite label.
            if (traveler.isEnabled()) {
                holder.inviteButton.setBackgroundResource(R.drawable.grey_button_selector);
                holder.inviteLabel.setText(R.string.button_invited);
            } else {
                holder.inviteButton.setBackgroundResource(R.drawable.green_button_selector);
                holder.inviteLabel.setText(R.string.button_invite);
            }

            // The listener is set on every bind, replacing the one left on a recycled view, so it
            // always acts on this row's traveler.
            holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Taps after an invite do nothing, since the enabled flag is already set.
                    if (!traveler.isEnabled()) {

                        // Without a network the dialog is shown and nothing changes, so the user
                        // can tap again later.
                        if (!AppUtils.isNetworkAvailable(context)) {
                            AppUtils.showConnectionDialog(context);
                            return;
                        }

                        traveler.setEnabled(true);
                        // view is the invite button itself, so its child label is updated directly
                        // instead of waiting for a rebind.
                        view.setBackgroundResource(R.drawable.grey_button_selector);

                        ((TextView) view.findViewById(R.id.tv_invite)).setText(R.string.button_invited);

                        // The event label comes from getInviteLabel, so it varies with the
                        // traveler's service.
                        AppUtils.logEventFromResource(context, "Travelers",
                                                      getInviteLabel(traveler),
                                                      R.string.com_torvera_activities_AddTravelersListActivity);

                        // The hosting activity is notified of the invited traveler.
                        ((BaseDrawerActivity) context).onTravelerReady(traveler);
                    }
                }
            });
        }

        // Animation
        if (!animatedPositions.contains(position)) {
            // Unlike the adapters that also check the image tag, any position not yet recorded
            // animates, whatever its photo state.
            animatedPositions.add(position);
            convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.grid_animation));
        }

        return convertView;
    }

    /**
     * Returns a decoded contact photo for a URI of the form "contact:<id>", or null when the URI
     * is null, has an empty id or the text "null", has no photo row, or holds bytes that cannot be
     * decoded. The id must be numeric, since Long.valueOf throws otherwise.
     */
    public Bitmap loadContactPhoto(String uri) {
            if (uri == null)
                return null;

            // Removes the prefix wherever it occurs, e.g. "contact:42" becomes "42" and the query
            // then targets row 42 of ContactsContract.Data.
            String ID = uri.replace("contact:", "");

            if ((ID == null) || (ID.equals("")) || (ID.equals("null")))
                return null;

            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.valueOf(ID));

            // Only the PHOTO column is requested, which is why the blob is read from column 0
            // below.
            Cursor cursor = context.getContentResolver().query(contactUri, new String[]
                    {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);

            byte[] data = null;

            // A failure while reading is printed and leaves data null; the finally block closes
            // the cursor on every path.
            try {
                if (cursor.moveToFirst()) {
                    data = cursor.getBlob(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }

            // BitmapFactory returns null for bytes it cannot decode, which the caller treats like
            // a missing photo.
            if (data != null)
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            else
                return null;
    }

    /**
     * Maps the service to the label of the logged event; any service other than the three named
     * ones, including null, gets the last label.
     */
    public String getInviteLabel(Traveler traveler) {
        if ("email".equals(traveler.getService())) {
            return "Invite contacts";
        } else if ("facebook".equals(traveler.getService())) {
            return "Invite facebook";
        } else if ("twitter".equals(traveler.getService())) {
            return "Invite twitter";
        } else {
            return "Invite torvera";
        }
    }
}

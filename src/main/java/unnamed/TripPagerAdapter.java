/*
 * Feeds trips to a ViewPager, creating one TripPageFragment per trip and passing a square
 * map-thumbnail size computed once. Each page shows dates, title, privacy icon and the thumbnail,
 * or a create-trip card for the trip with id -1. Touch handling on the thumbnail shrinks it with a
 * highlight on press and scales it back on release; a tap reaches TripsActivity.updateTrip only
 * when the release animation ends, while a long press calls removeTrip. The host must be a
 * BaseDrawerActivity for the fragment manager and a TripsActivity for those callbacks.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.activities.TripsActivity;
import com.torvera.entities.Photo;
import com.torvera.entities.Trip;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adapter for binding trips in the ViewPager.
 */
public class TripPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Trip> trips = null;
    private Context context;
    /**
     * Size name appended to thumbnail URLs, built once from 250dp converted to pixels for both
     * sides.
     */
    private String imageSize;

    @Override
    public Fragment getItem(int i) {
        // Called by the pager when it needs a fragment for index i; the trip goes into that
        // fragment's arguments.
        final Trip trip = trips.get(i);
        return TripPageFragment.newInstance(context, trip, imageSize);
    }

    @Override
    public int getCount() {
        // Reads the caller's list directly, so the page count follows whatever that list holds
        // when the pager asks.
        return trips.size();
    }

    public TripPagerAdapter(Context context, ArrayList<Trip> trips) {
        // The cast means the context must be a BaseDrawerActivity; any other context throws here.
        super(((BaseDrawerActivity) context).getSupportFragmentManager());
        this.context = context;
        this.trips = trips;
        imageSize = AppUtils.buildImageSizeName((int) AppUtils.dpToPx(250, context),
                (int) AppUtils.dpToPx(250, context));
    }

    /**
     * Loads the trip's map thumbnail into the given view.
     */
    private static void loadTripImage(Context context,
                                  Trip trip,
                                  ImageView mapThumb,
                                  String imageSize) {
        // A null context leaves the view untouched.
        if(context != null) {
            Photo mapPhoto = new Photo();
            mapPhoto.setWebUrl(trip.getMapboxThumbUrl() + imageSize);
            // Same naming scheme as the grid thumbnails: the trip id plus a hash of the full URL,
            // so different sizes do not share cache files.
            mapPhoto.setFileName(trip.getId() + "_" + ApiClient.md5(mapPhoto.getWebUrl()) + ".png");

            // Portrait with grid cells no wider than 640 uses FIT_XY; otherwise CENTER_CROP.
            boolean smallScreen =
                    (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) &&
                            (AppUtils.getGridItemWidth(context) <= 640);

            ImageView.ScaleType scaleType = smallScreen ? ImageView.ScaleType.FIT_XY
                    : ImageView.ScaleType.CENTER_CROP;

            // The create-trip placeholder shows a fixed background and loads nothing.
            if(trip.getId() == -1){
                mapThumb.setBackgroundResource(R.drawable.bg_circle_trip_add);
            } else {
                // No memory cache is passed here, unlike the grid adapters.
                ImageUtils.displayPhotoScaled(context,
                        null,
                        mapPhoto,
                        mapThumb,
                        6,
                        R.drawable.transparent_background,
                        R.drawable.bg_circle_trip_failed,
                        true, scaleType);
            }
        }
    }


    public static class TripPageFragment extends ErrorCheckingFragment {
        /**
         * Static and shared by every page: each newInstance call overwrites both fields, so all
         * pages use the latest adapter's context and size. Fragments restored by the system skip
         * newInstance, so each page sets hostContext to its own activity when its view is created.
         */
        public static Context hostContext = null;
        private static String imageSize = null;

        /**
         * The thumbnail frame that carries the click, long-click and touch listeners set up in
         * onCreateView.
         */
        FrameLayout mapContainer = null;
        /**
         * Overlay shown during the press-down animation and hidden on release.
         */
        View highlightView = null;

        public static TripPageFragment newInstance(Context context, Trip trip, String size) {
            hostContext = context;
            imageSize = size;

            TripPageFragment myFragment = new TripPageFragment();

            Bundle args = new Bundle();
            // The trip travels in the arguments bundle, which the system keeps when it recreates
            // the fragment, unlike the static fields.
            args.putParcelable("trip", trip);
            myFragment.setArguments(args);

            return myFragment;
        }

        /**
         * Touch state shared by the listeners: highlighting is true while the shrink runs, pressed
         * while the finger is down, and tapped from a click until the scale-up ends.
         */
        boolean highlighting = false;
        boolean pressed = false;
        boolean tapped = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            hostContext = getActivity();
            final RelativeLayout pager = (RelativeLayout) inflater.inflate(R.layout.trip_pager_item, null);
            final Trip trip = (Trip) getArguments().getParcelable("trip");

            ImageView privateIcon = (ImageView) pager.findViewById(R.id.iv_trip_private);
            TextView tripText = (TextView) pager.findViewById(R.id.tv_item_text);
            TextView tripDates = (TextView) pager.findViewById(R.id.tv_item_dates);

            ImageView mapThumb = (ImageView) pager.findViewById(R.id.iv_thumb_map);
            mapContainer = (FrameLayout) pager.findViewById(R.id.fl_thumb_map);

            highlightView = pager.findViewById(R.id.v_highlight);

            if (trip.getDateInit() != null && trip.getDateEnd() != null) {
                Calendar calendar1 = Calendar.getInstance();
                Calendar calendar2 = Calendar.getInstance();
                calendar1.setTime(trip.getDateInit());
                calendar2.setTime(trip.getDateEnd());
                String datesLabel;
                // In the same year the start shows only month and day and the end adds the year;
                // across years both show the year. The result is then upper-cased.
                if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
                    datesLabel = DateUtils.formatDate(trip.getDateInit(), "MMM dd") + " - " +
                            DateUtils.formatDate(trip.getDateEnd(), "MMM dd, yyyy");
                } else {
                    datesLabel = DateUtils.formatDate(trip.getDateInit(), "MMM dd, yyyy") + " - " +
                            DateUtils.formatDate(trip.getDateEnd(), "MMM dd, yyyy");
                }

                datesLabel = datesLabel.toUpperCase();
                tripDates.setText(datesLabel);
            } else if (trip.getDays() != 0) {
                tripDates.setText(trip.getDays() + " " + getString(R.string.days));
                tripDates.setVisibility(View.VISIBLE);
            } else {
                tripDates.setVisibility(View.GONE);
            }

            if (trip.getId() == -1) {
                tripText.setText(R.string.bt_create_trip);
                // The placeholder has no image to wait for, so its progress view is hidden.
                pager.findViewById(R.id.progress).setVisibility(View.GONE);
            } else {
                tripText.setText(trip.getTitle());
            }

            if (trip.isPrivate()) {
                privateIcon.setVisibility(View.VISIBLE);
            } else {
                privateIcon.setVisibility(View.GONE);
            }

            loadTripImage(hostContext,
                    trip,
                    mapThumb, imageSize);

            // Only records the tap; acting on it waits for the scale-up to finish, so the release
            // animation is seen first.
            mapContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tapped = true;
                }
            });

            // The host must be a TripsActivity for this call; a null host skips it.
            mapContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (hostContext != null) {
                        ((TripsActivity) hostContext).removeTrip(trip);
                    }
                    // Returning true consumes the long press, so no click follows on release.
                    return true;
                }
            });

            mapContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent event) {

                    // Grows from 90% back to full size around the centre over 100 ms and keeps the
                    // final scale.
                    final ScaleAnimation scaleUp = new ScaleAnimation(
                            0.9f, 1, 0.9f, 1,
                            Animation.RELATIVE_TO_SELF, .5f,
                            Animation.RELATIVE_TO_SELF, .5f);
                    scaleUp.setDuration(100);
                    scaleUp.setFillAfter(true);
                    scaleUp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Clearing tapped before calling updateTrip keeps one tap from
                            // triggering a second update on a later scale-up.
                            if (tapped) {
                                highlightView.setVisibility(View.GONE);
                                tapped = false;

                                if (hostContext != null) {
                                    ((TripsActivity) hostContext).updateTrip(trip);
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // A press starts the shrink, and the highlight appears as soon as the shrink
                    // starts.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pressed = true;

                        ScaleAnimation scaleDown = new ScaleAnimation(
                                1, 0.9f, 1, 0.9f,
                                Animation.RELATIVE_TO_SELF, .5f,
                                Animation.RELATIVE_TO_SELF, .5f);
                        scaleDown.setDuration(100);
                        scaleDown.setFillAfter(true);
                        scaleDown.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                highlighting = true;
                                highlightView.setVisibility(View.VISIBLE);
                                highlightView.bringToFront();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                highlighting = false;

                                // If the finger lifted mid-shrink, the release handler skipped the
                                // scale-up, so it runs here once the shrink finishes.
                                if (!pressed) {
                                    highlightView.setVisibility(View.GONE);
                                    v.startAnimation(scaleUp);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        v.startAnimation(scaleDown);
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        pressed = false;

                        // While the shrink is still running, its end handler does the scale-up
                        // instead, so the scale-up starts only after the shrink.
                        if (!highlighting) {
                            highlightView.setVisibility(View.GONE);
                            v.startAnimation(scaleUp);
                        }
                    }

                    v.invalidate();
                    // Returning false leaves the event to the view, so the click and long-click
                    // listeners still fire.
                    return false;
                }
            });

            return pager;
        }
    }
}

/*
 * Shows one place screen whose body depends on the place's level string: "poi" places get a map,
 * contact cells and a creator line; "city" places get trip, category, offer and wishlist
 * shortcuts; "country", "region" and "state" places get destination, region and wishlist
 * shortcuts. onCreate binds whatever place arrived in the intent or saved state, then starts a
 * PlaceTipsTask for tips and loader 7 for fresh details. handlePlaceLoaded swaps in the loaded
 * place and either binds everything, when only an id was known, or refreshes rate, offers and
 * tips. Running tasks are handed across configuration changes, and screens that can change the
 * place set reloadOnResume so onResume reloads it.
 */
package com.torvera.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.entities.Category;
import com.torvera.entities.Offer;
import com.torvera.entities.Place;
import com.torvera.entities.Rate;
import com.torvera.entities.Tip;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import unnamed.AppUtils;
import unnamed.ApiResponseParser;
import unnamed.BaseDrawerActivity;
import unnamed.DateUtils;
import unnamed.DbAdapter;
import unnamed.DialogUtils;
import unnamed.EntitySorter;
import unnamed.ImageUtils;
import android.support.v4.content.Loader;
import unnamed.LogUtils;
import unnamed.MapHelper;
import unnamed.PlaceActions;
import unnamed.PlaceDetailLoader;
import unnamed.PlaceFormat;
import unnamed.PlaceItemOverlay;
import unnamed.PlacePagerAdapter;
import unnamed.PlacesLoader;
import unnamed.ResultLoader;
import unnamed.TipDb;
import unnamed.TipsLoader;

/**
 * Displays place information, offers and tips for places of all types.
 */
public class PlaceInfoActivity extends BaseDrawerActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Full-screen spinner, shown while only a place id is known and hidden once details are bound.
     */
    protected RelativeLayout progressLayout;
    /**
     * True when the screen was opened with just "place_id", so the Place holds nothing but its id.
     * handlePlaceLoaded then does a full bind and clears this flag, so later loads only refresh.
     */
    protected boolean onlyPlaceId;
    /**
     * The place being shown. It is replaced by loader results and by the edit screen's result, and
     * every listener reads it at click time rather than capturing it.
     */
    private Place place;

    /**
     * Both tasks are handed to the next instance on a configuration change and re-pointed to it in
     * onCreate.
     */
    public PlaceActions.RateTask rateTask;
    public PlaceActions.AddToDialogTask addToWishlistTask;

    /**
     * Kept so it can be retained across rotation and re-attached. A new instance is created for
     * each load because an AsyncTask runs only once.
     */
    private PlaceTipsTask tipsTask;

    /**
     * Set only from the intent or saved state. It becomes the tag of the city-trip cell and
     * decides who may edit in cityCellClickListener.
     */
    Trip trip = null;
    /**
     * When non-null, the back key returns to this wishlist's screen instead of returning a result.
     */
    Wishlist wishlist = null;
    /**
     * Holds the tips last delivered by onTipsReady. It is saved in the instance state so a
     * rotation can show them without reloading.
     */
    private ArrayList<Tip> tips = new ArrayList<Tip>();
    /**
     * True once tips have been delivered. onCreate uses it to decide between showing the saved
     * tips and starting a new PlaceTipsTask.
     */
    private boolean tipsShown = false;
    /**
     * When true, the back key goes to Dispatcher with an "exit" extra instead of simply finishing.
     */
    boolean isFirstActivity = false;
    /**
     * Set before opening screens that may change the place (tips, add tip, edit). onResume
     * consumes it once and reloads.
     */
    private boolean reloadOnResume = false;
    /**
     * Set only when a tips screen was opened, so onResume reloads tips as well. It is never
     * cleared, so every later reload also refreshes tips.
     */
    private boolean hasSeenTips = false;
    /**
     * Adds the city-trip cell at the top of the city shortcuts.
     */
    private boolean isCityTrip = false;

    /**
     * Container that populatePlaceInfo, populateCityInfo and populateRegionInfo each clear and
     * refill with inflated cells.
     */
    private LinearLayout infoContainer;
    private ProgressBar tipsProgressBar;
    private TextView tipsTextView;

    private PlacePagerAdapter imageAdapter;
    private ViewPager imagePager;
    private MapView mapView;
    private PlaceItemOverlay<ExtendedOverlayItem> mapOverlay;

    private TextView rateTextView;
    private TextView placeTextView;
    private RelativeLayout rateButton, addToButton;

    private LinearLayout creatorLayout;

    private TextView creatorNameView;
    private ImageView creatorImageView;
    private TextView offersViewMoreView;
    private RelativeLayout offersTitleLayout;
    /**
     * Kept as a field so the dialog object outlives the click handler that builds it.
     */
    private Dialog rateDialog;

    /**
     * Handles the POI info cells. Each cell's tag is the string resource id of its label, and that
     * id selects the action; labels with no special case open the cell text full screen.
     */
    View.OnClickListener cellClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The Integer tag is unboxed before comparison, so this compares resource id values.
            if ((Integer) v.getTag() == R.string.label_city_upper) {
                Intent intent = new Intent(PlaceInfoActivity.this, PlaceInfoActivity.class);
                intent.putExtra("place_id", place.getParentId());
                startActivity(intent);
            } else if ((Integer) v.getTag() == R.string.label_address_upper) {

                openMap();
            } else if ((Integer) v.getTag() == R.string.label_email_upper) {
                // Pre-fills the place's email as recipient, the place name as subject and two app
                // strings as body, then lets the user pick the sending app.
                final Intent email = new Intent(android.content.Intent.ACTION_SEND);
                email.setType("plain/text");
                email.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] {place.getEmail()});
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, place.getName());
                email.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.text_sentvia) + "\n" + getString(R.string.text_web));
                startActivity(Intent.createChooser(email, ""));
            } else if ((Integer) v.getTag() == R.string.label_web_upper) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(PlaceFormat.addScheme(place.getWebsite())));
                startActivity(intent);
            } else if ((Integer) v.getTag() == R.string.label_phone_upper) {
                // Devices without telephony get no response, so no dial intent is fired that
                // nothing could handle.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    Intent dial = new Intent(Intent.ACTION_DIAL);
                    dial.setData(Uri.parse("tel:" + place.getPhone()));
                    startActivity(dial);
                }
            } else {
                // Covers the price and schedule cells: the label becomes the title and the cell's
                // displayed value the text.
                openTextScreen(getString((Integer) v.getTag()), ((TextView)v.findViewById(R.id.info_value)).getText().toString());
            }
        }
    };
    /**
     * Handles city shortcut cells by the type of their tag: a String (the "offers" cell), the
     * Trip, or a Category whose id picks the target.
     */
    View.OnClickListener cityCellClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof String) {
                Intent intent = new Intent(PlaceInfoActivity.this, PlacesGridActivity.class);
                intent.putExtra("parent", place);
                intent.putExtra("with_offers", true);
                startActivity(intent);
            } else if (v.getTag() instanceof Trip) {
                AppUtils.logEventFromResource(PlaceInfoActivity.this, "Trip", "Trip city", R.string.com_torvera_activities_PlaceInfoActivity);
                Intent intent = new Intent(PlaceInfoActivity.this, CityTripActivity.class);
                intent.putExtra("trip", trip);
                int userId = AppUtils.getUserId(PlaceInfoActivity.this);
                boolean canEdit = (trip.getUser().getId() == userId);
                if (!canEdit) {
                    // The loop keeps going after a match; it only ever sets the flag to true.
                    for (Traveler traveler: trip.getTravelers()) {
                        if (traveler.getUser().getId() == userId) {
                            canEdit = true;
                        }
                    }
                }
                intent.putExtra("canEdit", canEdit);
                intent.putExtra("city", place);
                startActivity(intent);
            } else {
                Category category = (Category) v.getTag();
                // Id -1 opens the city's wishlists, -2 opens the place editor to add a place, and
                // any other id opens the grid filtered to that category.
                if (category.getId() == -1) {
                    Intent intent = new Intent(PlaceInfoActivity.this, WishlistsListActivity.class);
                    intent.putExtra("city", place);
                    startActivity(intent);
                } else if (category.getId() == -2) {
                    PlaceActions.startPlaceEditor(PlaceInfoActivity.this, null, place, PlaceActions.getPlaceInfoTitleRes(place), null, null);
                } else {
                    Intent intent = new Intent(PlaceInfoActivity.this, PlacesGridActivity.class);
                    intent.putExtra("parent", place);
                    intent.putExtra("category", category);
                    startActivity(intent);
                }
            }
        }

    };

    /**
     * Handles region-level cells. Tags are label strings compared with freshly read resources, so
     * the tags set in populateRegionInfo must use the same resource strings.
     */
    View.OnClickListener regionCellClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof String) {
                if (v.getTag().equals(getString(R.string.label_wishlists))) {
                    Intent intent = new Intent(PlaceInfoActivity.this, WishlistsListActivity.class);
                    intent.putExtra("city", place);
                    startActivity(intent);
                }
                // "regions" lists child places at "state_and_region" level; "destinations" below
                // lists them at "city" level.
                if (v.getTag().equals(getString(R.string.label_regions))) {
                    Intent intent = new Intent(PlaceInfoActivity.this, PlacesGridActivity.class);
                    intent.putExtra("parent", place);
                    intent.putExtra("placelevel", "state_and_region");
                    startActivity(intent);
                }
                if (v.getTag().equals(getString(R.string.label_destinations))) {
                    Intent intent = new Intent(PlaceInfoActivity.this, PlacesGridActivity.class);
                    intent.putExtra("parent", place);
                    intent.putExtra("placelevel", "city");
                    startActivity(intent);
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below.
        initLayout(R.layout.activity_place_info);

        // get initial settings
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // "place_id" is checked after "place", so when both are present the bare-id Place wins
            // and onlyPlaceId is set.
            if (extras.containsKey("place")) {
                place = extras.getParcelable("place");
            }
            if (extras.containsKey("place_id")) {
                place = new Place(extras.getInt("place_id"));
                onlyPlaceId = true;
            }
            if (extras.containsKey("wishlist")) {
                wishlist = extras.getParcelable("wishlist");
            }
            if (extras.containsKey("trip")) {
                trip = extras.getParcelable("trip");
            }
            if (extras.containsKey("is_first_activity")) {
                isFirstActivity = extras.getBoolean("is_first_activity");
            }
            if (extras.containsKey("is_city_trip")) {
                isCityTrip = extras.getBoolean("is_city_trip");
            }
        }

        // reload saved state
        if (savedInstanceState != null) {
            // Saved state overrides every intent value read above, including the restored tips and
            // tipsShown flags.
            place = savedInstanceState.getParcelable("place");
            onlyPlaceId = savedInstanceState.getBoolean("only_place_id");
            wishlist = savedInstanceState.getParcelable("wishlist");
            trip = savedInstanceState.getParcelable("trip");
            // This adapter is built from the restored place; bindPlaceDetails creates a fresh one
            // when it runs below.
            imageAdapter = new PlacePagerAdapter(getSupportFragmentManager(), place);
            isFirstActivity = savedInstanceState.getBoolean("is_first_activity");
            tipsShown = savedInstanceState.getBoolean("is_tip_shown");
            tips = savedInstanceState.getParcelableArrayList("tips");
            isCityTrip = savedInstanceState.getBoolean("is_city_trip");
            hasSeenTips = savedInstanceState.getBoolean("has_seen_tips");
        }
        else if (place.getOfferCount() > 0) {
            // The offer-view event is tracked only on a fresh start, not on recreation from saved
            // state.
            AppUtils.trackEvent(this, "Offer Place: View", (JSONObject) null);
        }

        // Restore background task reference
        if (getLastCustomNonConfigurationInstance() != null) {
            // The retained object is the AddToArgs built in
            // onRetainCustomNonConfigurationInstance. Each task that survived is re-pointed to
            // this new activity so its results reach live views.
            PlaceActions.AddToArgs args = (PlaceActions.AddToArgs) getLastCustomNonConfigurationInstance();

            // getRateTask is the accessor that returns the add-to task stored in AddToArgs. Its
            // nested trip and wishlist tasks also need the new context.
            addToWishlistTask = args.getRateTask();
            if (addToWishlistTask != null) {
                addToWishlistTask.setContext(this);
                if (addToWishlistTask.tripTask != null)
                    addToWishlistTask.tripTask.setContext(this);
                if (addToWishlistTask.wishlistTask != null)
                    addToWishlistTask.wishlistTask.setContext(this);
            }

            rateTask = args.getRate();
            if (rateTask != null) {
                rateTask.setContext(this);
            }

            // A retained tips task is re-attached here. If tipsShown is still false, a second task
            // is also started further down.
            tipsTask = args.getActivityCallback();
            if (tipsTask != null) {
                tipsTask.attachContext(this);
            }
        }

        // get views references
        placeTextView = (TextView) findViewById(R.id.tv_place_text);
        // View lookups must come before the listeners and binding below, which dereference these
        // fields.
        tipsTextView = (TextView) findViewById(R.id.tv_tips);
        rateButton = (RelativeLayout) findViewById(R.id.bt_rate);
        rateTextView = (TextView) findViewById(R.id.tv_rate);
        addToButton = (RelativeLayout) findViewById(R.id.bt_add_to);
        infoContainer = (LinearLayout) findViewById(R.id.ll_place_info);
        tipsProgressBar = (ProgressBar) findViewById(R.id.pb_loading_tips);

        creatorNameView = (TextView)findViewById(R.id.tv_creator);
        creatorImageView = (ImageView)findViewById(R.id.iv_creator);
        creatorLayout = (LinearLayout)findViewById(R.id.ll_creator);

        progressLayout = (RelativeLayout) findViewById(R.id.progress);

        offersTitleLayout = (RelativeLayout) findViewById(R.id.rl_title_offers);
        offersViewMoreView = (TextView) findViewById(R.id.tv_title_offers_view_more);

        imagePager = (ViewPager) findViewById(R.id.image_pager);

        // Attaching listeners //
        // show full screen description
        findViewById(R.id.rl_title_description).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTextScreen(place.getName(), place.getDescription());
            }
        });
        // Both the description title row and the text itself open the full description.
        placeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTextScreen(place.getName(), place.getDescription());
            }
        });

        // Lists places near this one at the same level, using the loader's near mode.
        findViewById(R.id.tv_near_cities).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlaceInfoActivity.this, PlacesGridActivity.class);
                intent.putExtra("parent", place);
                intent.putExtra("placelevel", place.getLevel());
                intent.putExtra("type_loader", PlacesLoader.MODE_NEAR);
                startActivity(intent);
            }
        });
        // Opens the parent place by id only, so that screen starts in onlyPlaceId mode with a
        // spinner.
        findViewById(R.id.tv_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlaceInfoActivity.this, PlaceInfoActivity.class);
                intent.putExtra("place_id", place.getParentId());
                startActivity(intent);
            }
        });
        findViewById(R.id.tv_report_bug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEventFromResource(PlaceInfoActivity.this, "Report error", "Open", PlaceActions.getPlaceInfoTitleRes(place));
                Intent intent = new Intent(PlaceInfoActivity.this, BugReportActivity.class);
                intent.putExtra("object_id", place.getPlaceId());
                intent.putExtra("object_model", "Place");
                startActivity(intent);
            }
        });
        // Only reachable when the creator row is visible, which bindPlaceDetails allows only for
        // POIs whose user id is not -1.
        creatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlaceInfoActivity.this, ProfileActivity.class);
                intent.putExtra("user_id", place.getUser().getId());
                startActivity(intent);
            }
        });
        findViewById(R.id.ll_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user id of -1 means nobody is logged in, so the login screen is shown instead.
                if (AppUtils.getUserId(PlaceInfoActivity.this) == -1) {
                    DialogUtils.startLoginActivity(PlaceInfoActivity.this, PlaceActions.getPlaceInfoTitleRes(place));
                } else {
                    AppUtils.logEventFromResource(PlaceInfoActivity.this, "Tip", "Open", PlaceActions.getPlaceInfoTitleRes(place));
                    // Adding a tip can change the tips, so both the place and the tips reload on
                    // return.
                    reloadOnResume = true;
                    hasSeenTips = true;
                    Intent intent = new Intent(PlaceInfoActivity.this, AddTipActivity.class);
                    intent.putExtra("place", place);
                    startActivity(intent);
                }
            }
        });
        // The tips title row opens the full tips list.
        findViewById(R.id.rl_title_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show comments
                openTips();
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inactive places ignore rate taps entirely.
                if (place.isActive()) {
                    if (AppUtils.getUserId(PlaceInfoActivity.this) == -1) {
                        DialogUtils.startLoginActivity(PlaceInfoActivity.this, PlaceActions.getPlaceInfoTitleRes(place));
                    } else {
                        AppUtils.logEventFromResource(PlaceInfoActivity.this, "Block place", "Open rate", PlaceActions.getPlaceInfoTitleRes(place));
                        // The current rating is read back from the button's first child text, so
                        // it must match the upper-cased labels set below and by
                        // PlaceActions.setRateButton.
                        final TextView rate = (TextView) rateButton.getChildAt(0);
                        // Maps the displayed label to a preselected row: love 0, like 1, ok 2,
                        // dislike 3. Any other text keeps -1, which preselects nothing.
                        int checkedItem = -1;
                        checkedItem = rate.getText().equals(getString(R.string.label_love).toUpperCase()) ? 0 : checkedItem;
                        checkedItem = rate.getText().equals(getString(R.string.label_like).toUpperCase()) ? 1 : checkedItem;
                        checkedItem = rate.getText().equals(getString(R.string.label_ok).toUpperCase()) ? 2 : checkedItem;
                        checkedItem = rate.getText().equals(getString(R.string.label_dislike).toUpperCase()) ? 3 : checkedItem;
                        // An unrated button shows the "rate" label and gets the plain list; a
                        // rated one gets the list variant with delete.
                        int arrayResource = rate.getText().equals(getString(R.string.button_rate).toUpperCase()) ? R.array.select_dialog_rate : R.array.select_dialog_rate_with_delete;
                        // The dialog is themed through a ContextThemeWrapper rather than a theme
                        // argument to the builder.
                        rateDialog = new AlertDialog.Builder(new ContextThemeWrapper(PlaceInfoActivity.this, R.style.Theme_TorveRa_Light_Dialog))
                                .setTitle(R.string.dialog_rate_title)
                                .setSingleChoiceItems(arrayResource, checkedItem,
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int item) {
                                                // Starts empty, so any index past 3 sends an empty
                                                // rate value to the task and resets the button to
                                                // its unrated look.
                                                String rateValue = "";
                                                if (item==0) {
                                                    rate.setText(getString(R.string.label_love).toUpperCase());
                                                    rateButton.setBackgroundResource(R.drawable.place_button_grey_selector);
                                                    rateValue = "love";
                                                } else if (item==1) {
                                                    rate.setText(getString(R.string.label_like).toUpperCase());
                                                    rateButton.setBackgroundResource(R.drawable.place_button_grey_selector);
                                                    rateValue = "like";
                                                } else if (item==2) {
                                                    rateValue = "ok";
                                                    rateButton.setBackgroundResource(R.drawable.place_button_grey_selector);
                                                    rate.setText(getString(R.string.label_ok).toUpperCase());
                                                } else if (item==3) {
                                                    rateValue = "dislike";
                                                    rateButton.setBackgroundResource(R.drawable.place_button_grey_selector);
                                                    rate.setText(getString(R.string.label_dislike).toUpperCase());
                                                } else {
                                                    rateButton.setBackgroundResource(R.drawable.place_button_selector);
                                                    rate.setText(getString(R.string.button_rate).toUpperCase());
                                                }
                                                // The icon is chosen from the same value string that
                                                // is sent, so an empty value gets the unrated icon.
                                                rateTextView.setCompoundDrawablesWithIntrinsicBounds(Rate.iconFor(rateValue),0,0,0);
                                                AppUtils.logEventFromResource(PlaceInfoActivity.this, "Block place", "Save rate", PlaceActions.getPlaceInfoTitleRes(place));
                                                // The UI is updated optimistically before the rate
                                                // task runs. The new task replaces the field so it
                                                // is the one retained across rotation.
                                                rateTask = new PlaceActions.RateTask(PlaceInfoActivity.this, rateValue);
                                                rateTask.execute(new Place[] {place});
                                                // Picking an item both saves and closes; the
                                                // negative button only closes.
                                                if (dialog!=null) dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(R.string.dialog_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                        rateDialog.show();
                    }
                }
            }
        });
        addToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to login; otherwise a task builds the add-to-trip or wishlist
                // dialog.
                if (AppUtils.getUserId(PlaceInfoActivity.this) == -1) {
                    DialogUtils.startLoginActivity(PlaceInfoActivity.this, PlaceActions.getPlaceInfoTitleRes(place));
                } else {
                    addToWishlistTask = new PlaceActions.AddToDialogTask(PlaceInfoActivity.this, place);
                    addToWishlistTask.execute(new Void[0]);
                }
            }
        });

        // Enables the up affordance in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must run before bindPlaceDetails because it reads the place's level and coordinates; for
        // a bare-id place these are whatever the empty Place holds.
        setupMap();

        // set up place info
        if (onlyPlaceId) {
            // With only an id there is nothing to bind yet. The spinner stays until
            // handlePlaceLoaded binds the loaded place.
            progressLayout.setVisibility(View.VISIBLE);
        }
        else {
            bindPlaceDetails();
            progressLayout.setVisibility(View.GONE);
        }

        // set up tips
        if (!tipsShown) {
            // Hides the first tip and shows a loading line until the task calls onTipsReady.
            findViewById(R.id.tip).setVisibility(View.GONE);
            tipsProgressBar.setVisibility(View.VISIBLE);
            tipsTextView.setText(R.string.loading_tips);
            tipsTask = new PlaceTipsTask(this);
            tipsTask.execute(place);
        }
        else {
            showTips();
        }

        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        Bundle args = new Bundle();
        // Loader 7 fetches full place details. initLoader reconnects to a running or finished
        // loader after rotation instead of starting a new request.
        args.putParcelable("place", place);
        args.putInt("user_id", AppUtils.getUserId(this));
        // The same id 7 must be used in onCreateLoader, handlePlaceLoaded and onResume.
        getSupportLoaderManager().initLoader(7, args, this);

        // show the rate dialog once enough places have been seen
        SharedPreferences p = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Counts screen creations, including recreations after rotation.
        int numPlacesSeen = p.getInt("num_places_seen", 0);
        // The counter stops at 16: creations read 0 to 15 and store 1 to 16. From the next
        // creation on, the value read is 16, so the rate dialog is offered on every creation after
        // that.
        if (numPlacesSeen > 15) {
            DialogUtils.showRateDialog(this);
        }
        else {
            SharedPreferences.Editor e = p.edit();
            e.putInt("num_places_seen", numPlacesSeen+1);
            e.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read back in onCreate.
        outState.putParcelable("place", place);
        outState.putBoolean("only_place_id", onlyPlaceId);
        outState.putParcelable("wishlist", wishlist);
        outState.putParcelable("trip", trip);
        outState.putBoolean("is_first_activity", isFirstActivity);
        outState.putBoolean("is_tip_shown", tipsShown);
        outState.putParcelableArrayList("tips", tips);
        outState.putBoolean("is_city_trip", isCityTrip);
        outState.putBoolean("has_seen_tips", hasSeenTips);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The argument order here must match the AddToArgs accessors that onCreate reads.
        PlaceActions.AddToArgs args = new PlaceActions.AddToArgs(rateTask, addToWishlistTask, tipsTask);
        return args;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first so one return triggers exactly one reload.
        if (reloadOnResume) {
            reloadOnResume = false;
            // reload place
            Bundle args = new Bundle();
            args.putParcelable("place", place);
            args.putInt("user_id", AppUtils.getUserId(this));
            // restartLoader discards the previous result and fetches again with current arguments
            // and user id; a login on the opened screen is therefore picked up.
            getSupportLoaderManager().restartLoader(7, args, this);

            // Only tips-related screens set hasSeenTips, so returning from the edit screen reloads
            // the place but not the tips.
            if (hasSeenTips) {
                tipsShown = false;
                findViewById(R.id.tip).setVisibility(View.GONE);
                tipsProgressBar.setVisibility(View.VISIBLE);
                tipsTextView.setText(R.string.loading_tips);
                tipsTask = new PlaceTipsTask(this);
                tipsTask.execute(place);
            }
        }
    }

    /**
     * Marks both place and tips for reload on return, since the tips screen can change them.
     */
    private void openTips() {
        reloadOnResume = true;
        hasSeenTips = true;
        Intent intent = new Intent(this, TipsActivity.class);
        intent.putExtra("place", place);
        startActivity(intent);
    }

    /**
     * Builds an embedded map only for POIs; every other level hides the map frame.
     */
    private void setupMap() {

        // show map for pois
        if (place.getLevel().equals("poi")) {
            // The tile provider is given the parent's id as a one-item string list, the same id
            // openMap passes as "mbtiles_ids" for POIs.
            ArrayList<String> ids = new ArrayList<String>();
            if (place.getLevel().equals("poi")) {
                ids.add(place.getParentId() + "");
            }
            // Uses the application context and 256-pixel tiles. It is added programmatically at
            // index 0 so later children of the frame draw on top.
            mapView = new MapView(getApplicationContext(), 256, new DefaultResourceProxyImpl(
                    getApplicationContext()), MapHelper.createTileProvider(this, ids));

            // Without a network, tiles come only from what the provider can load locally.
            mapView.setUseDataConnection(AppUtils.isNetworkAvailable(this));

            findViewById(R.id.bt_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMap();
                }
            });

            ((FrameLayout) findViewById(R.id.fl_map)).addView(mapView, 0,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            ArrayList<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();
            ExtendedOverlayItem placeMarker = new ExtendedOverlayItem(place.getName(),
                    place.getAddress(), new GeoPoint(place.getLatitude(), place.getLongitude()), this);

            // Anchors the marker's bottom centre on the coordinates, so the pin tip marks the
            // place.
            placeMarker.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            placeMarker.setMarker(getResources().getDrawable(MapHelper.getCategoryMarkerResource(
                    place.getCategory(), -1, false)));

            placeMarker.setRelatedObject(place);
            items.add(placeMarker);
            // Both gesture callbacks return false, so taps on the marker are left unhandled here.
            mapOverlay = new PlaceItemOverlay<ExtendedOverlayItem>(this, items,
                    new ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem>() {

                @Override
                public boolean onItemLongPress(int index, ExtendedOverlayItem item) {
                    return false;
                }

                @Override
                public boolean onItemSingleTapUp(int index, ExtendedOverlayItem item) {
                    return false;
                }
            });
            mapView.getOverlays().add(mapOverlay);

            // Zoom 17 matches the zoom openMap uses for POIs.
            mapView.getController().setZoom(17);
            mapView.getController().setCenter(new GeoPoint(place.getLatitude(), place.getLongitude()));
        } else {
            findViewById(R.id.fl_map).setVisibility(View.GONE);
        }
    }

    /**
     * Bind place details to views.
     */
    private void bindPlaceDetails() {
        // set title
        if (place.getCategory() != null && place.getCategory().getId() != -1) {
            // A category with id -1 is treated like no category, and the title falls back to the
            // place type label.
            getSupportActionBar().setTitle((place.getCategory().getName()));
        } else {
            getSupportActionBar().setTitle(place.getTypeLabel(this));
        }

        // Each level runs at most one populate method; levels other than these five get no info
        // cells.
        if (place.getLevel().equals("city")) {
            populateCityInfo();
        }
        if (place.getLevel().equals("poi")) {
            populatePlaceInfo();
        }
        if (place.getLevel().equals("region") ||
                place.getLevel().equals("state") ||
                place.getLevel().equals("country")) {
            populateRegionInfo();
        }

        if (place.hasExternalId()) {
            findViewById(R.id.ic_powered_by_google).setVisibility(View.VISIBLE);
        }
        if (place.getLevel().equals("city")) {
            findViewById(R.id.tv_near_cities).setVisibility(View.VISIBLE);
        }
        ((TextView)findViewById(R.id.tv_parent)).setText(
                Html.fromHtml(String.format(getString(R.string.label_view_city_info), place.getBelongsTo())));

        // The creator row needs a POI with a user whose id is not -1.
        if (place.getLevel().equals("poi") && place.getUser() != null && place.getUser().getId() != -1) {
            creatorLayout.setVisibility(View.VISIBLE);
            ImageUtils.displayPhotoFromPath(this, null, place.getUser().getPhoto(),
                    creatorImageView, 4,
                    R.drawable.loading_user_image, R.drawable.img_user_empty, true);

            creatorNameView.setText(Html.fromHtml(String.format(getString(R.string.label_discovered_by), place.getUser().getFullName())));
        } else {
            creatorLayout.setVisibility(View.GONE);
        }

        // The parent link is shown for cities and states only.
        if (place.getLevel().equals("poi") || place.getLevel().equals("country") || place.getLevel().equals("region")) {
            findViewById(R.id.tv_parent).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_parent).setVisibility(View.VISIBLE);
        }

        // images
        imageAdapter = new PlacePagerAdapter(getSupportFragmentManager(), place);
        // A new adapter each bind picks up new images after the place is replaced.
        imagePager.setAdapter(imageAdapter);

        // text
        if (place.getDescription() == null || Html.fromHtml(place.getDescription()).toString().trim().equals("")) {
            // A description that is null or only whitespace after stripping HTML hides both the
            // title and text.
            findViewById(R.id.rl_title_description).setVisibility(View.GONE);
            findViewById(R.id.tv_place_text).setVisibility(View.GONE);
        } else {
            placeTextView.setText(Html.fromHtml(place.getDescription()).toString().trim());
        }

        // my rates
        PlaceActions.setRateButton(this, place.getRate(), rateButton, rateTextView);

        // offers
        if (place.getOfferCount() > 0) {
            // A spinner stands in for offers until showOffers runs after the loader delivers;
            // places without offers show nothing.
            findViewById(R.id.pb_offers).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.pb_offers).setVisibility(View.GONE);
        }

        // Every bind ends with the spinner hidden, including the bind after the edit screen
        // returns.
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Receive tips from task and assign them to list.
     * @param tips List storing place tips.
     */
    @Override
    public void onTipsReady(ArrayList<Tip> tips) {
        // Contents are copied into the existing list rather than replacing it, so the field keeps
        // the same list object for saving.
        tipsShown = true;
        this.tips.clear();
        this.tips.addAll(tips);
        showTips();
    }

    /**
     * Used for reloads after the first full bind. It updates rate, offers and tips but leaves
     * text, images and info cells as they were.
     */
    public void refreshPlaceDetails() {

        PlaceActions.setRateButton(this, place.getRate(), rateButton, rateTextView);
        showOffers();

        // load tips
        showTips();

        // setup ui
        progressLayout.setVisibility(View.GONE);
    }
    /**
     * Fills at most two offer rows from the loaded offer list and adds a "view more" link when
     * there are more than two.
     */
    private void showOffers() {
        findViewById(R.id.pb_offers).setVisibility(View.GONE);
        offersTitleLayout.setVisibility(View.VISIBLE);
        // With no offers, the offer block is hidden and the tips title gets a 10 dip top margin
        // instead.
        if (place.getOfferCount() == 0) {
            ((LinearLayout.LayoutParams) findViewById(R.id.rl_title_tips).getLayoutParams()).setMargins(0, AppUtils.dipToPixels(this, 10), 0, 0);
            offersTitleLayout.setVisibility(View.GONE);
            findViewById(R.id.ll_offer1).setVisibility(View.GONE);
            findViewById(R.id.ll_offer2).setVisibility(View.GONE);
        } else {
            // A positive offer count with an empty list or null first entry also hides the whole
            // offer block.
            if (place.getOffers().size() > 0 && place.getOffers().get(0) != null) {
                final Offer offer = (Offer) place.getOffers().get(0);
                ((TextView) findViewById(R.id.tv_offer1)).setText(offer.getTitle());
                findViewById(R.id.ll_offer1).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_offer1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOffer(offer);
                    }
                });
            } else {
                offersTitleLayout.setVisibility(View.GONE);
                findViewById(R.id.ll_offer1).setVisibility(View.GONE);
                findViewById(R.id.ll_offer2).setVisibility(View.GONE);
            }
            // Example: three offers fill both rows and show "view more", which passes the whole
            // list to OffersActivity; exactly two fill both rows with no link.
            if (place.getOffers().size() > 1 && place.getOffers().get(1) != null) {

                findViewById(R.id.ll_offer2).setVisibility(View.VISIBLE);
                final Offer offer = (Offer) place.getOffers().get(1);
                findViewById(R.id.iv_offer2).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_offer2)).setText(offer.getTitle());
                findViewById(R.id.ll_offer2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOffer(offer);
                    }
                });

                if (place.getOffers().size() > 2) {
                    offersViewMoreView.setVisibility(View.VISIBLE);
                    offersTitleLayout.setClickable(true);
                    offersTitleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PlaceInfoActivity.this,
                                    OffersActivity.class);
                            intent.putExtra("offers", place.getOffers());
                            startActivity(intent);
                        }
                    });
                }
            } else {
                findViewById(R.id.ll_offer2).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the offer's web address after making sure it has a scheme.
     */
    private void openOffer(Offer offer) {
        AppUtils.trackEvent(this, "Offer Place: Pressed", (JSONObject) null);
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(PlaceFormat.addScheme(offer.getWeb())));
        startActivity(myIntent);
    }

    /**
     * Shows tips for this place.
     */
    private void showTips() {

        // Only the first two tips are shown inline; each opens the full tips screen when tapped.
        if (tips.size() > 0) {
            findViewById(R.id.tip).setVisibility(View.VISIBLE);
            View tipView = findViewById(R.id.tip);
            final Tip tip = tips.get(0);
            bindTipView(tipView, tip);

            tipView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openTips();
                }
            });

        } else {
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.tv_title_tips_view_more).setVisibility(View.GONE);
        }

        if (tips.size() > 1) {
            findViewById(R.id.tip2).setVisibility(View.VISIBLE);
            View tipView = findViewById(R.id.tip2);
            final Tip tip = tips.get(1);
            bindTipView(tipView, tip);

            tipView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openTips();
                }
            });

        } else {
            findViewById(R.id.tip2).setVisibility(View.GONE);
        }

        tipsProgressBar.setVisibility(View.GONE);
        // The "first tip" prompt appears only when the place reports zero tips and none were
        // loaded.
        if (place.getTipCount() == 0 && tips.size() == 0) {
            tipsTextView.setText(getString(R.string.create_first_place_tip));
        } else {
            tipsTextView.setText(getString(R.string.create_place_tip));
        }
    }

    /**
     * Binds one tip into a reused view, so every field and drawable is set on each call rather
     * than left from an earlier bind.
     */
    private void bindTipView(View tipView, final Tip tip) {
        ImageView userImage = (ImageView) tipView.findViewById(R.id.iv_user_photo);
        TextView userName = (TextView) tipView.findViewById(R.id.tv_user_name);
        userName.setText(tip.getUser().getFullName());
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tips with a non-empty Foursquare id link to their Foursquare page; others open
                // the author's profile.
                if (tip.getFoursquareId() != null && !tip.getFoursquareId().equals("")) {
                    openUrl(tip.getFoursquareUrl());
                } else {
                    openProfile(tip.getUser().getId());
                }
            }
        };

        userName.setOnClickListener(listener);
        userImage.setOnClickListener(listener);

        ImageUtils.displayPhotoFromPath(this, null, tip.getUser().getPhoto(), userImage,
                4, R.drawable.loading_user_image,
                R.drawable.img_user_empty, true);

        ((TextView) tipView.findViewById(R.id.tv_tip))
                .setText("\"" + Html.fromHtml(tip.getText()) + "\"");
        TextView timeAgo = ((TextView) tipView.findViewById(R.id.tv_time_ago));
        // The creation time is shown as relative text in lower case.
        timeAgo.setText(DateUtils.formatTimeAgo(this, tip.getCreated().getTime()).toLowerCase());
        if (tip.getFoursquareId() != null && !tip.getFoursquareId().equals("")) {
            timeAgo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_foursquare, 0, 0, 0);
            timeAgo.setCompoundDrawablePadding(AppUtils.dipToPixels(this, 5));
        } else {
            // Clears the check icon a previous bind may have left on this reused view.
            timeAgo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void openProfile(int userId) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    /**
     * Opens any web address after making sure it has a scheme.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(PlaceFormat.addScheme(url)));
        startActivity(intent);
    }
    
    @Override
    public Loader<Place> onCreateLoader(int loaderId, Bundle args) {
        // Only id 7 is known; any other id yields no loader.
        switch (loaderId) {

            case 7:
                return new PlaceDetailLoader(PlaceInfoActivity.this, args);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader delivers its result as an Object, which is cast to Place here.
        handlePlaceLoaded(loader, (Place) data);
    }
    
    /**
     * checkResult may throw. Any exception is shown as a toast, and the screen keeps the
     * place it already had.
     */
    public void handlePlaceLoaded(Loader<Place> loader, Place place) {

        // Loader ids other than 7 fall through the switch and change nothing.
        int id = loader.getId();

        try {
            ResultLoader rLoader;

            switch (id) {
                case 7:
                    rLoader = (ResultLoader) loader;
                    checkResult(rLoader);
                    // A verified place is saved in the background, then its verified flag is
                    // cleared on the in-memory copy kept by this screen.
                    if (place.isVerified()) {
                        new PlaceDetailLoader.PlaceDetailSaveTask(this).execute(new Place[] {place});
                        place.setVerified(false);
                    }
                    // The loaded place replaces the current one only after checkResult passes.
                    this.place = place;

                    // The first load after an id-only start needs the full bind plus offers; later
                    // loads only refresh.
                    if (onlyPlaceId) {
                        bindPlaceDetails();
                        showOffers();
                    }
                    else {
                        refreshPlaceDetails();
                    }
                    // Cleared so that reloads from onResume take the refresh path.
                    onlyPlaceId = false;
                    break;
            }

        } catch (Exception ex) {
            // Any failure, including one from binding, is shown as a long toast.
            AppUtils.showToast(this, AppUtils.getErrorMessage(ex), Toast.LENGTH_LONG);

        }


    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Nothing holds on to loader data here, so a reset only logs.
        LogUtils.logDebug("", "LOADER RESETED");

    }

    /**
     * Rebuilds the POI info cells. Every cell shares cellClickListener and is tagged with its
     * label's resource id, which the listener dispatches on.
     */
    private void populatePlaceInfo() {
        LinearLayout ll;

        // Clearing first keeps repeated binds, such as after editing, from stacking duplicate
        // cells.
        infoContainer.removeAllViews();

        // POIs show their cells without the information title.
        findViewById(R.id.tv_title_information).setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (place.getAddress() != null && !place.getAddress().equals("")) {
            ll = (LinearLayout) inflater.inflate(
                    R.layout.place_info_cell, null);
            ll.setOnClickListener(cellClickListener);
            // The tag must be the same resource id the listener compares against.
            ll.setTag(R.string.label_address_upper);

            ((TextView) ll.findViewById(R.id.info_name)).setText(R.string.label_address_upper);
            ((TextView) ll.findViewById(R.id.info_value)).setText(Html.fromHtml(place.getAddress()));
            ((TextView) ll.findViewById(R.id.info_value)).setMaxLines(10);
            infoContainer.addView(ll);
        }
        // The city cell is added even when the place has no parent name, unlike the optional cells
        // around it.
        ll = (LinearLayout) inflater.inflate(
                R.layout.place_info_cell, null);
        ll.setOnClickListener(cellClickListener);
        ll.setTag(R.string.label_city_upper);

        ((TextView) ll.findViewById(R.id.info_name)).setText(R.string.label_city_upper);
        ((TextView) ll.findViewById(R.id.info_value)).setText(Html.fromHtml(place.getBelongsTo()));
        infoContainer.addView(ll);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ll.getLayoutParams();
        // Each cell after the address is pulled up by one dip over the one above. The params exist
        // only after addView, so this step must follow it.
        params.setMargins(0, AppUtils.dipToPixels(this, -1), 0, 0);
        ll.setLayoutParams(params);

        // Price and schedule cells have no special action, so tapping them opens the value full
        // screen.
        if (place.getPriceText() != null && !place.getPriceText().equals("")) {
            ll = (LinearLayout) inflater.inflate(
                    R.layout.place_info_cell, null);
            ll.setOnClickListener(cellClickListener);
            ll.setTag(R.string.label_price_upper);

            ((TextView) ll.findViewById(R.id.info_name)).setText(R.string.label_price_upper);
            ((TextView) ll.findViewById(R.id.info_value)).setText(Html.fromHtml(place.getPriceText()));
            infoContainer.addView(ll);
            params = (LinearLayout.LayoutParams)ll.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, -1), 0, 0);
            ll.setLayoutParams(params);
        }

        if (place.getOpeningHours() != null && !place.getOpeningHours().equals("")) {
            ll = (LinearLayout) inflater.inflate(
                    R.layout.place_info_cell, null);
            ll.setOnClickListener(cellClickListener);
            ll.setTag(R.string.label_schedule_upper);

            ((TextView) ll.findViewById(R.id.info_name)).setText(R.string.label_schedule_upper);
            ((TextView) ll.findViewById(R.id.info_value)).setText(Html.fromHtml(place.getOpeningHours()));
            infoContainer.addView(ll);
            params = (LinearLayout.LayoutParams)ll.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, -1), 0, 0);
            ll.setLayoutParams(params);
        }

        if (place.getEmail() != null && !place.getEmail().equals("")) {
            ll = (LinearLayout) inflater.inflate(
                    R.layout.place_info_cell, null);
            ll.setOnClickListener(cellClickListener);
            ll.setTag(R.string.label_email_upper);

            ((TextView) ll.findViewById(R.id.info_name)).setText(R.string.label_email_upper);
            ((TextView) ll.findViewById(R.id.info_value)).setText(Html.fromHtml(place.getEmail()));
            infoContainer.addView(ll);
            params = (LinearLayout.LayoutParams)ll.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, -1), 0, 0);
            ll.setLayoutParams(params);
        }

        if (place.getWebsite() != null && !place.getWebsite().equals("")) {
            ll = (LinearLayout) inflater.inflate(
                    R.layout.place_info_cell, null);
            ll.setOnClickListener(cellClickListener);
            ll.setTag(R.string.label_web_upper);

            ((TextView) ll.findViewById(R.id.info_name)).setText(R.string.label_web_upper);
            ((TextView) ll.findViewById(R.id.info_value)).setText(Html.fromHtml(place.getWebsite().replace("http://", "")));
            ((TextView) ll.findViewById(R.id.info_value)).setMaxLines(2);
            infoContainer.addView(ll);
            params = (LinearLayout.LayoutParams)ll.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, -1), 0, 0);
            ll.setLayoutParams(params);
        }

        // Phone taps dial only on devices with telephony.
        if (place.getPhone() != null && !place.getPhone().equals("")) {
            ll = (LinearLayout) inflater.inflate(
                    R.layout.place_info_cell, null);
            ll.setOnClickListener(cellClickListener);
            ll.setTag(R.string.label_phone_upper);

            ((TextView) ll.findViewById(R.id.info_name)).setText(R.string.label_phone_upper);
            ((TextView) ll.findViewById(R.id.info_value)).setText(Html.fromHtml(place.getPhone()));
            infoContainer.addView(ll);
            params = (LinearLayout.LayoutParams)ll.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, -1), 0, 0);
            ll.setLayoutParams(params);
        }

        // The container is made visible only when it has cells; the city cell above means a POI
        // always has at least one.
        if (infoContainer.getChildCount() > 0) {
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds city shortcuts in a fixed order: city trip, experiences, attractions, restaurants, an
     * add-place cell, offers, wishlists.
     */
    protected void populateCityInfo() {

        infoContainer.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The first cell added gets a 0 dip top margin and every later one -1, by switching this
        // value after each cell.
        int margin = 0;
        if (isCityTrip) {
            RelativeLayout cl = (RelativeLayout) inflater.inflate(
                    R.layout.city_info_cell, null);
            cl.setOnClickListener(cityCellClickListener);
            cl.setTag(trip);

            ((ImageView) cl.findViewById(R.id.info_image)).setBackgroundResource(R.drawable.ic_city_trip_places);
            ((TextView) cl.findViewById(R.id.info_value)).setText(R.string.label_places_city_trip);

            infoContainer.addView(cl);
            
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cl.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, margin), 0, 0);
            margin = -1;
            cl.setLayoutParams(params);
        }

        if (place.getExperienceCount() > 0) {
            RelativeLayout cl = (RelativeLayout) inflater.inflate(
                    R.layout.city_info_cell, null);
            cl.setOnClickListener(cityCellClickListener);
            // The category ids 3, 1 and 2 here are sent to the places grid as its category filter.
            cl.setTag(new Category(3, getString(R.string.label_experiences)));

            ((ImageView) cl.findViewById(R.id.info_image)).setBackgroundResource(R.drawable.ic_city_experiences);
            ((TextView) cl.findViewById(R.id.info_value)).setText(R.string.label_experiences);

            infoContainer.addView(cl);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cl.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, margin), 0, 0);
            margin = -1;
            cl.setLayoutParams(params);
        }

        if (place.getAttractionCount() > 0) {
            RelativeLayout cl = (RelativeLayout) inflater.inflate(
                    R.layout.city_info_cell, null);
            cl.setOnClickListener(cityCellClickListener);
            cl.setTag(new Category(1, getString(R.string.label_attractions)));

            ((ImageView) cl.findViewById(R.id.info_image)).setBackgroundResource(R.drawable.ic_city_things_to_do);
            ((TextView) cl.findViewById(R.id.info_value)).setText(R.string.label_attractions);

            infoContainer.addView(cl);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cl.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, margin), 0, 0);
            margin = -1;
            cl.setLayoutParams(params);
        }

        if (place.getRestaurantCount() > 0) {
            RelativeLayout cl = (RelativeLayout) inflater.inflate(
                    R.layout.city_info_cell, null);
            cl.setOnClickListener(cityCellClickListener);
            cl.setTag(new Category(2, getString(R.string.label_restaurants)));

            ((ImageView) cl.findViewById(R.id.info_image)).setBackgroundResource(R.drawable.ic_city_food);
            ((TextView) cl.findViewById(R.id.info_value)).setText(R.string.label_restaurants);

            infoContainer.addView(cl);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cl.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, margin), 0, 0);
            margin = -1;
            cl.setLayoutParams(params);
        }

        // When the city has no experiences, attractions or restaurants, an add-place cell with id
        // -2 opens the place editor instead.
        if (place.getExperienceCount() == 0 && place.getAttractionCount() == 0 && place.getRestaurantCount() == 0) {
            RelativeLayout cl = (RelativeLayout) inflater.inflate(
                    R.layout.city_info_cell, null);
            cl.setOnClickListener(cityCellClickListener);
            cl.setTag(new Category(-2, getString(R.string.label_add_place_google)));

            ((ImageView) cl.findViewById(R.id.info_image)).setVisibility(View.GONE);
            ((TextView) cl.findViewById(R.id.info_value)).setText(R.string.label_add_place_google);

            infoContainer.addView(cl);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cl.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, margin), 0, 0);
            margin = -1;
            cl.setLayoutParams(params);
        }

        if (place.getOfferCount() > 0) {
            RelativeLayout wl = (RelativeLayout) inflater.inflate(
                    R.layout.city_info_cell, null);
            wl.setOnClickListener(cityCellClickListener);
            // The String tag is what routes this cell to the places grid with only offers.
            wl.setTag("offers");

            ((ImageView) wl.findViewById(R.id.info_image)).setBackgroundResource(R.drawable.ic_city_offers);
            ((TextView) wl.findViewById(R.id.info_value)).setText(R.string.label_places_with_offers);

            infoContainer.addView(wl);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wl.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, margin), 0, 0);
            margin = -1;
            wl.setLayoutParams(params);
        }

        if (place.getWishlistCount() > 0) {
            RelativeLayout wl = (RelativeLayout) inflater.inflate(
                    R.layout.city_info_cell, null);
            wl.setOnClickListener(cityCellClickListener);
            // Routed by its id in cityCellClickListener: -1 opens wishlists, -2 the editor, any
            // other id the category grid.
            wl.setTag(new Category());

            ((ImageView) wl.findViewById(R.id.info_image)).setBackgroundResource(R.drawable.ic_city_public_wishlist);
            ((TextView) wl.findViewById(R.id.info_value)).setText(R.string.label_wishlists);

            infoContainer.addView(wl);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wl.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, margin), 0, 0);
            wl.setLayoutParams(params);
        }


        // The container stays in its prior visibility state when no cell was added.
        if (infoContainer.getChildCount() > 0) {
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds region shortcuts: destinations is added every time, regions and wishlists only when
     * their counts are positive.
     */
    protected void populateRegionInfo() {

        infoContainer.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Tags are label strings, which regionCellClickListener compares against the same
        // resources.
        RelativeLayout ll = (RelativeLayout) inflater.inflate(
                R.layout.city_info_cell, null);
        ll.setOnClickListener(regionCellClickListener);
        ll.setTag(getString(R.string.label_destinations));

        ((ImageView) ll.findViewById(R.id.info_image)).setBackgroundResource(R.drawable.ic_destinations);
        ((TextView) ll.findViewById(R.id.info_value)).setText(R.string.label_destinations);

        infoContainer.addView(ll);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
        params.setMargins(0, AppUtils.dipToPixels(this, 0), 0, 0);
        ll.setLayoutParams(params);

        // Later cells overlap the previous one by one dip, as in the other populate methods.
        if (place.getRegionCount() > 0) {
            ll = (RelativeLayout) inflater.inflate(
                    R.layout.city_info_cell, null);
            ll.setOnClickListener(regionCellClickListener);
            ll.setTag(getString(R.string.label_regions));

            ((ImageView) ll.findViewById(R.id.info_image)).setBackgroundResource(R.drawable.ic_regions);
            ((TextView) ll.findViewById(R.id.info_value)).setText(R.string.label_regions);

            infoContainer.addView(ll);
            params = (LinearLayout.LayoutParams) ll.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, -1), 0, 0);
            ll.setLayoutParams(params);
        }

        if (place.getWishlistCount() > 0) {
            ll = (RelativeLayout) inflater.inflate(
                    R.layout.city_info_cell, null);
            ll.setOnClickListener(regionCellClickListener);
            ll.setTag(getString(R.string.label_wishlists));

            ((ImageView) ll.findViewById(R.id.info_image)).setBackgroundResource(R.drawable.ic_city_public_wishlist);
            ((TextView) ll.findViewById(R.id.info_value)).setText(R.string.label_wishlists);

            infoContainer.addView(ll);
            params = (LinearLayout.LayoutParams) ll.getLayoutParams();
            params.setMargins(0, AppUtils.dipToPixels(this, -1), 0, 0);
            ll.setLayoutParams(params);
        }

        if (infoContainer.getChildCount() > 0) {
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the place along with the text so the text screen has the place's context.
     */
    private void openTextScreen(String title, String text) {
        Intent intent = new Intent(this, TextActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("place", place);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent's result is returned so the base class decides whether the menu is shown.
        boolean contains = super.onCreateOptionsMenu(menu);
        menu.add(R.string.menu_share)
            .setIcon(R.drawable.ic_menu_share_selector)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Share sends the place name and detail address formatted into one text.
                    if (place != null) {
                        AppUtils.logEventFromResource(PlaceInfoActivity.this, "Share", "Place info", PlaceActions.getPlaceInfoTitleRes(place));
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                String.format(getString(R.string.share_place), place.getName(),
                                        place.getDetailUrl()));
                        startActivity(Intent.createChooser(shareIntent,
                                getString(R.string.dialog_title_share_chooser)));
                    }
                    // Returning false leaves the menu item unconsumed here; the intent has already
                    // been started.
                    return false;
                }
            });

        // Non-POI places get a map item. POIs already show an embedded map and instead get an edit
        // item when the current user created them.
        if (!place.getLevel().equals("poi")) {
            menu.add(R.string.menu_mapmode)
                .setIcon(R.drawable.ic_menu_mapmode_selector)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                            openMap();
                        return false;
                    }
                });
        } else if (place.getUser() != null && place.getUser().getId() == AppUtils.getUserId(this)) {
            menu.add(R.string.menu_edit)
                .setIcon(R.drawable.ic_menu_edit_selector)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        AppUtils.logEventFromResource(PlaceInfoActivity.this, "Edit place", "Open", PlaceActions.getPlaceInfoTitleRes(place));
                        // Editing can change the place, so it is reloaded on return even when no
                        // result comes back.
                        reloadOnResume = true;
                        Intent intent = new Intent(PlaceInfoActivity.this, EditPlaceActivity.class);
                        intent.putExtra("place", place);
                        // Request code 11 must match the check in onActivityResult.
                        startActivityForResult(intent, 11);
                        return false;
                    }
                });

        }

        return contains;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or results without data are ignored.
        if (resultCode != RESULT_CANCELED && data != null) {
            if (requestCode == 11) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.containsKey("place")) {
                    // The edited place is bound immediately; onResume then also reloads it from
                    // the loader.
                    place = extras.getParcelable("place");
                    bindPlaceDetails();
                }
            }
        }
    }

    /**
     * Start the {@link MapActivity} based on information this place contains.
     */
    public void openMap() {
        // Each level gets its own tile ids and zoom: POIs 17 with the parent's tiles, cities 14
        // with their own, countries 5, regions and states 7. Other levels open nothing.
        if (place.getLevel().equals("poi")) {
            // open map for poi
            Intent intent = new Intent(this, MapActivity.class);
            ArrayList<Place> places = new ArrayList<Place>();
            places.add(place);
            intent.putExtra("places", places);
            intent.putExtra("title", place.getName());
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(place.getParentId() + "");
            intent.putExtra("mbtiles_ids", ids);
            intent.putExtra("zoom", 17);
            intent.putExtra("lat", places.get(0).getLatitude());
            intent.putExtra("lng", places.get(0).getLongitude());
            intent.putExtra("has_filter", false);
            intent.putExtra("hasToSetZoomWithLoc", true);
            startActivity(intent);
        }

        // Cities pass themselves as "city" and let the map load more places.
        if (place.getLevel().equals("city")) {
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("title", place.getName());
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(place.getPlaceId() + "");
            intent.putExtra("mbtiles_ids", ids);
            intent.putExtra("zoom", 14);
            intent.putExtra("lat", place.getLatitude());
            intent.putExtra("lng", place.getLongitude());
            intent.putExtra("has_loading_more", true);
            intent.putExtra("city", place);
            startActivity(intent);
        }

        // The loop runs over a one-item list, so the ids list holds just this place's id.
        if (place.getLevel().equals("country") || place.getLevel().equals("region") || place.getLevel().equals("state")) {
            Intent intent = new Intent(this, MapActivity.class);
            ArrayList<Place> places = new ArrayList<Place>();
            places.add(place);
            intent.putExtra("places", places);
            ArrayList<String> ids = new ArrayList<String>();
            for (Place p : places) {
                ids.add(p.getPlaceId() + "");
            }
            intent.putExtra("mbtiles_ids", ids);
            intent.putExtra("title", place.getName());
            if (place.getLevel().equals("country")) {
                intent.putExtra("zoom", 5);
            } else {
                intent.putExtra("zoom", 7);
            }
            intent.putExtra("lat", place.getLatitude());
            intent.putExtra("lng", place.getLongitude());
            intent.putExtra("has_filter", false);
            startActivity(intent);
        }
    }

    /**
     * Intercepts the first back press, not auto-repeats, to record the visit and choose where to
     * go.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // The visit is recorded in the application object before leaving by any route.
            AppUtils.getApp(this).addVisitedPlace(place);
            // A screen opened first returns to Dispatcher with CLEAR_TOP and an exit flag instead
            // of simply finishing.
            if (isFirstActivity) {
                Intent intent = new Intent(PlaceInfoActivity.this, Dispatcher.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("exit", true);
                startActivity(intent);
                finish();
            } else if (wishlist != null) {
                Intent intent = new Intent(PlaceInfoActivity.this, WishlistActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("wishlist", wishlist);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent();
                // The "places" list is added only when the place has a non-empty rate value; the
                // place itself is always returned.
                if (place.getRate().getValue() != null && !place.getRate().getValue().equals("")) {
                    ArrayList<Place> places = new ArrayList<Place>();
                    places.add(place);
                    intent.putExtra("places", places);
                }
                intent.putExtra("place", place);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        // The event still goes to the parent after finish() has been requested.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Task that reads place tips from database.
     */
    public static class PlaceTipsTask extends AsyncTask<Place, Void, String> {

        /**
         * Accumulates tips from the database or server, then is handed as-is to onTipsReady.
         */
        ArrayList<Tip> tips = new ArrayList<Tip>();
        /**
         * Both references are weak so a running task does not keep a destroyed activity alive;
         * attachContext replaces them after rotation.
         */
        WeakReference<Context> contextRef;
        WeakReference<BaseDrawerActivity> activityRef;
        /**
         * Set on the background thread from the application context.
         */
        DbAdapter database;

        @Override
        protected String doInBackground(Place... params) {
            // Runs off the main thread and returns an error message or null.
            return loadTips(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so it can touch views through the activity.
            deliverResult(result);
        }

        /**
         * The context must be a BaseDrawerActivity, because it is cast to deliver the tips.
         */
        public PlaceTipsTask(Context context) {
            // The database and preferences use the application context; only delivery goes through
            // the activity.
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
        }

        /**
         * Load tips for place.
         * @param params Place object.
         * @return An error to be displayed.
         */
        protected String loadTips(Place... params) {
            // Stays null on success, which deliverResult treats as "tips ready".
            String error = null;
            Place place = params[0];
            database = DbAdapter.getInstance(contextRef.get());
            // The language preference filters both the database query and the server request.
            HashSet<String> languages = AppUtils.getStringSetPreference(contextRef.get(), "languages_tips", null);
            String languagesString = TipsLoader.joinLanguages(languages);
            try {
                // Reads up to 20 tips from offset 0 locally, and asks the server only when the
                // local read found none.
                TipDb dbHelper = new TipDb(database);

                // get tips from local database
                tips.addAll(dbHelper.getByPlace(place.getPlaceId(), 0, 20, languages));

                // if local database is empty get it from the server
                if (tips.size() == 0) {
                    String json = TipsLoader.requestTips(contextRef.get(), place, 0, 20, languagesString);
                    // A null response leaves the list empty without an error.
                    if (json != null) {
                        tips.addAll(ApiResponseParser.parseTips(json));
                        // Server tips are stored locally in a separate task so the next open can
                        // read them from the database.
                        new TipsLoader.TipsCacheTask(contextRef.get()).execute(new ArrayList[] {tips});
                    }
                }
                // Sorts the collected tips in place before delivery.
                cacheTips();

            } catch (ErrorException ex) {
                // Only ErrorException is turned into a message; other exceptions are not caught
                // here.
                error = ex.getErrorMessage();
            }
            return error;
        }

        /**
         * Attach tips to parent activity.
         * @param error Error message, or null when the tips were loaded.
         */
        protected void deliverResult(String error) {
            // An error shows a toast and no tips are delivered, so the loading line stays visible.
            if (error != null) {
                AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
            }
            else if (activityRef.get() != null) {
                // If the activity is gone the tips are dropped; a recreated activity gets them
                // only if attachContext was called first.
                activityRef.get().onTipsReady(tips);
            }
        }

        private void cacheTips() {
            // An empty list is left as is.
            if (tips != null && tips.size() != 0) {
                EntitySorter.sortTips(tips);
            }
        }

        /**
         * Called from onCreate on a retained task so results reach the recreated activity. The
         * context must again be a BaseDrawerActivity.
         */
        public void attachContext(Context context) {
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
        }
    }
}

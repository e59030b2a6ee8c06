package com.torvera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.ShadowZoomButtonsController;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.services.DownloadTripService;

import org.json.JSONArray;
import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.util.TileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.DateUtils;
import unnamed.DbAdapter;
import unnamed.TripDB;

@Config(shadows = {ShadowZoomButtonsController.class, TripJobsTest.ShadowRegisteredReceiver.class, TripJobsTest.ShadowStoppingNotifications.class})
public class TripJobsTest extends AppTest {

    /** The download service that the last trip screen binds (Robolectric binds nothing by itself). */
    static ServiceController<DownloadTripService> service;

    static String get(String path) {
        return api(null, path, 0);
    }

    /** A POST of the user with this token (null: the logged-in user); the body is keys and values. */
    static String post(String token, String path, Object... body) {
        return api(token, path, 2, body);
    }

    static Trip serverTrip(String title, String init, String end, int... placeIds) throws Exception {
        Trip trip = ApiResponseParser.parseTrip(post(null, "trips.json", "title", title, "date_init", init, "date_end", end));
        return placeIds.length == 0 ? trip : ApiResponseParser.parseTrip(post(null, "trips/" + trip.getId() + "/places.json", "ids", new JSONArray(placeIds)));
    }

    /** Signs a user up (the first is user 2) and gives the token. */
    static String signUp(String email, String name) {
        return ApiResponseParser.parseUser(post("", "auth/signup.json", "email", email, "password", "secret", "fullname", name)).getAuthToken();
    }

    /** Opens a trip as the Trips screen does. */
    static TripActivity openTrip(User user, Trip trip) {
        return openTrip(new Intent().putExtra("user", user).putExtra("trip", trip).putExtra("canEdit", true));
    }

    static TripActivity openTrip(Intent intent) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DownloadTripService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadTripService.class), service.get().onBind(null));
        TripActivity activity = start(TripActivity.class, intent);
        // Robolectric host fix: the activity is its context's outer context, as on a device
        ReflectionHelpers.callInstanceMethod(activity.getBaseContext(), "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, activity));
        return activity;
    }

    /** Robolectric host fix: a receiver gets the context that registered it, as on a device, not the sender's. */
    @Implements(BroadcastReceiver.class)
    public static class ShadowRegisteredReceiver extends ShadowBroadcastReceiver {
        @RealObject BroadcastReceiver receiver;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
                if (registered.broadcastReceiver == receiver)
                    context = ReflectionHelpers.callInstanceMethod(registered.context, "getOuterContext");
            super.onReceive(context, intent, abort);
        }
    }

    /** The screen's last options-menu item with this title, in the panel menu that the window builds. */
    static MenuItem menuItem(Activity activity, String title) throws Exception {
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class).newInstance(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++)
            found = menu.getItem(i).getTitle().toString().equals(title) ? menu.getItem(i) : found;
        assertNotNull(title, found);
        return found;
    }

    static void clickMenu(Activity activity, int title) throws Exception {
        MenuItem item = menuItem(activity, activity.getString(title));
        item.getClass().getMethod("invoke").invoke(item);
    }

    /** The next screen that an activity started, its intent passed through a parcel as on a device once the tasks it started are done. */
    static Intent next(Activity activity) throws Exception {
        finishTasks();
        Parcel parcel = Parcel.obtain();
        shadowOf(activity).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        intent.setExtrasClassLoader(Trip.class.getClassLoader());
        return intent;
    }

    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a list row and picks the first item of its context menu. */
    static void contextMenu(ListView list, int position) {
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 38: the drawer's Trips row lists the user's trips, one a page; tapping a page opens its trip. */
    @Test
    public void tripsListsTheTripsAndOpensOne() throws Exception {
        User user = logIn();
        serverTrip("Summer in Lisbon", "2031-07-01", "2031-07-08", 6);
        serverTrip("Rome weekend", "2031-03-02", "2031-03-04", 8);
        TripsActivity trips = start(TripsActivity.class, new Intent().putExtra("user", user));
        View screen = trips.getWindow().getDecorView();
        assertTrue(await(() -> texts(screen).contains("Rome weekend\nMAR 02 - MAR 04, 2031\nSummer in Lisbon")));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            screen.findViewById(R.id.fl_thumb_map).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) { // the page opens its trip once its press animation has run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(new Canvas(frame));
        }
        assertEquals("Rome weekend", ((Trip) next(trips).getParcelableExtra("trip")).getTitle());
    }

    /** Picks the destination in the city search, which answers the form with the city. */
    private static void pickCity(EditTripActivity edit, int placeId) {
        edit.findViewById(R.id.et_trip_destination).performClick();
        Intent search = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(SearchPlaceActivity.class.getName(), search.getComponent().getClassName());
        Place city = ApiResponseParser.parsePlace(get("places/" + placeId + ".json"));
        shadowOf(edit).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("place", city).putExtra("city", city));
    }

    private static void pickDate(Activity activity, int field, int day) {
        activity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2031, 4, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 39: a city and dates in order create the trip with its city and open it; its reminders are set. */
    @Test
    public void createTrip() throws Exception {
        EditTripActivity edit = start(EditTripActivity.class, new Intent().putExtra("user", logIn()));
        edit.findViewById(R.id.button_ok).performClick();
        assertEquals(edit.getString(R.string.toast_city_validation), ShadowToast.getTextOfLatestToast());
        pickCity(edit, 4);
        pickDate(edit, R.id.et_trip_start, 10);
        pickDate(edit, R.id.et_trip_end, 9);
        edit.findViewById(R.id.button_ok).performClick();
        assertEquals(edit.getString(R.string.toast_dates_compare), ShadowToast.getTextOfLatestToast());
        pickDate(edit, R.id.et_trip_end, 14);
        edit.findViewById(R.id.button_ok).performClick();
        assertTrue(await(edit::isFinishing));
        Trip trip = next(edit).getParcelableExtra("trip");
        assertTrue(await(() -> get("trips/" + trip.getId() + "/places.json").contains("Barcelona")));
        assertTrue(get("trips.json").contains("\"title\":\"Trip to Barcelona\",\"date_init\":\"2031-05-10\",\"date_end\":\"2031-05-14\""));
        // reminders three days before and a day after it; the latter shows its notification
        ShadowAlarmManager alarms = shadowOf((AlarmManager) edit.getSystemService(Context.ALARM_SERVICE));
        assertTrue(await(() -> alarms.getScheduledAlarms().size() == 2));
        String days = "";
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if ((days += DateUtils.formatDate(new Date(alarm.getTriggerAtMs()), "yyyy-MM-dd ")).endsWith("15 "))
                alarm.operation.send();
        assertEquals("2031-05-07 2031-05-15 ", days);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(edit.getString(R.string.notif_trip_past_title), shadowOf(shadowOf((NotificationManager) edit
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0)).getContentTitle());
    }

    /** Job 40: the trip's Edit menu opens the form with the trip; a new title and OK save it. */
    @Test
    public void editTripTitle() throws Exception {
        User user = logIn();
        TripActivity activity = openTrip(user, serverTrip("Iberia", "2031-05-10", "2031-05-20", 6));
        clickMenu(activity, R.string.menu_edit);
        EditTripActivity edit = start(EditTripActivity.class, next(activity));
        ((EditText) edit.findViewById(R.id.et_trip_title)).setText("Lisbon in May");
        edit.findViewById(R.id.button_ok).performClick();
        assertTrue(await(edit::isFinishing));
        assertEquals(TripActivity.class.getName(), next(edit).getComponent().getClassName());
        assertTrue(get("trips.json").contains("\"title\":\"Lisbon in May\""));
    }

    /** Job 41: the owner deletes the trip from its menu after confirming; the screen closes. */
    @Test
    public void ownerDeletesTrip() throws Exception {
        TripActivity activity = openTrip(logIn(), serverTrip("Iberia", "2031-05-10", "2031-05-20", 6));
        clickMenu(activity, R.string.contextmenu_delete_trip);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(await(activity::isFinishing));
        assertFalse(get("trips.json").contains("Iberia"));
    }

    /** Job 41: a traveler long-presses a shared trip's page and leaves it; it leaves the list. */
    @Test
    public void travelerLeavesSharedTrip() throws Exception {
        String ana = signUp("ana@example.com", "Ana Sousa");
        post(ana, "trips/" + ApiResponseParser.parseTrip(post(ana, "trips.json", "title", "Porto with Ana")).getId() + "/travelers.json", "user_id", "1");
        TripsActivity trips = start(TripsActivity.class, new Intent().putExtra("user", logIn()));
        View screen = trips.getWindow().getDecorView();
        assertTrue(await(() -> texts(screen).contains("Porto with Ana")));
        screen.findViewById(R.id.fl_thumb_map).performLongClick();
        ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(trips.getString(R.string.contextmenu_leave_trip), options.getItems()[0].toString());
        options.clickOnItem(0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(texts(screen).contains("Porto with Ana"));
        assertTrue(await(() -> !get("trips.json").contains("Porto with Ana")));
    }

    /** Job 42: a trip shows its dates, travelers and cities; a city opens its page within the trip. */
    @Test
    public void tripShowsItsItinerary() throws Exception {
        TripActivity activity = openTrip(logIn(), serverTrip("Iberia", "2031-05-10", "2031-05-20", 6, 5));
        ListView itinerary = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(await(() -> texts(itinerary).startsWith("MAY 10 - MAY 20, 2031\n" + activity.getString(R.string.bt_download_trip_offline) + "\nLisbon\nMadrid\n")));
        assertTrue(activity.findViewById(R.id.iv_user_photo1).isShown());
        itinerary.performItemClick(itinerary.getChildAt(2), 2, itinerary.getItemIdAtPosition(2));
        Intent city = next(activity);
        assertEquals("Madrid", ((Place) city.getParcelableExtra("place")).getName());
        assertTrue(city.getBooleanExtra("is_city_trip", false) && city.hasExtra("trip"));
    }

    /** While set, the user taps stop as the download's progress first shows, that is after the first city. */
    static volatile boolean stopAfterFirstCity;

    @Implements(NotificationManager.class)
    public static class ShadowStoppingNotifications extends ShadowNotificationManager {
        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification);
            if (stopAfterFirstCity)
                service.get().cancelTrip(1);
            stopAfterFirstCity = false;
        }
    }

    /** Runs the download service as the trip screen last started it. */
    static void runDownload(TripActivity activity) {
        Intent started;
        while (!(started = shadowOf(activity).getNextStartedService()).hasExtra("trip_id")); // Robolectric lists the binds too
        service.withIntent(started).startCommand(0, 1);
        shadowOf(activity).clearStartedServices();
    }

    /**
     * Job 45: the download button starts or stops the service; stopped after the first city, it resumes without
     * fetching that city again, and the trip then offers an update. Offline, a place shows its photo and tips, the
     * trip its travelers, and each city's map archive opens as MapHelper opens it.
     */
    @Test
    public void downloadTripForOfflineUse() throws Exception {
        String ana = signUp("ana@example.com", "Ana Sousa");
        User user = logIn();
        File files = new File(AppUtils.getStoragePath(RuntimeEnvironment.getApplication()));
        for (String kept : new String[] {"mobile_place-13.png", "mbtiles/6.mbtiles", "mbtiles/5.mbtiles"})
            new File(files, kept).delete(); // left by earlier runs
        TripActivity activity = openTrip(user, serverTrip("Iberia", "2031-05-10", "2031-05-20", 16, 13)); // Lisbon, Madrid
        TextView button = (TextView) activity.findViewById(R.id.tv_download_trip);
        assertTrue(await(() -> texts(activity.getWindow().getDecorView()).contains("Madrid")));
        post(null, "trips/1/travelers.json", "user_id", "2");
        post(ana, "tips.json", "place_id", "13", "text", "Go early: at nine there is no queue.");
        for (int label : new int[] {R.string.bt_stop_download, R.string.bt_download_trip_offline, R.string.bt_stop_download}) {
            activity.findViewById(R.id.bt_download_trip).performClick(); // start, stop, start again
            assertEquals(activity.getString(label), button.getText().toString());
        }
        stopAfterFirstCity = true;
        runDownload(activity);
        assertTrue(await(() -> activity.getString(R.string.bt_resume_trip_offline).equals(button.getText().toString())));
        File lisbon = new File(files, "mbtiles/6.mbtiles");
        assertTrue(lisbon.setLastModified(0) && !new File(files, "mbtiles/5.mbtiles").exists());
        activity.findViewById(R.id.bt_download_trip).performClick();
        runDownload(activity);
        assertTrue(await(() -> activity.getString(R.string.bt_update_trip_offline).equals(button.getText().toString())));
        assertEquals(0, lisbon.lastModified()); // not fetched again
        TripDB trips = new TripDB(DbAdapter.getInstance(activity));
        assertTrue(trips.getTrip(1).isComplete());
        for (Place city : trips.getTripCityPlaces(1, user.getId())) {
            Point tile = TileSystem.LatLongToPixelXY(city.getLatitude(), city.getLongitude(), 14, null);
            TileSystem.PixelXYToTileXY(tile.x, tile.y, tile);
            IArchiveFile archive = ArchiveFileFactory.getArchiveFile(new File(files, "mbtiles/" + city.getPlaceId() + ".mbtiles"));
            assertNotNull(archive.getInputStream(null, new MapTile(14, tile.x, tile.y)));
            archive.close();
        }
        AppUtils.setStringPreference(activity, "downloadmode", "0");
        PlaceInfoActivity place = start(PlaceInfoActivity.class, new Intent().putExtra("place_id", 13));
        assertTrue(await(() -> texts(place.findViewById(R.id.tip)).contains("Go early: at nine there is no queue.")));
        assertTrue(await(() -> place.findViewById(R.id.iv_image) != null // the server's photo, not a colour placeholder
                && ((ImageView) place.findViewById(R.id.iv_image)).getDrawable().getIntrinsicWidth() == 160));
        activity.findViewById(R.id.fl_invite_friends).performClick();
        TravelersListActivity travelers = start(TravelersListActivity.class, next(activity));
        assertTrue(await(() -> texts(travelers.getWindow().getDecorView()).contains("Ana Sousa")));
    }

    /** Opens the travelers of Marta's trip "Iberia", where Ana travels too, from the trip's friends area. */
    static TravelersListActivity openTravelers() throws Exception {
        signUp("ana@example.com", "Ana Sousa");
        User user = logIn();
        Trip trip = serverTrip("Iberia", "2031-05-10", "2031-05-20", 6);
        post(null, "trips/" + trip.getId() + "/travelers.json", "user_id", "2");
        TripActivity activity = openTrip(user, trip);
        activity.findViewById(R.id.fl_invite_friends).performClick();
        TravelersListActivity travelers = start(TravelersListActivity.class, next(activity));
        assertTrue(await(() -> texts(travelers.getWindow().getDecorView()).contains("Ana Sousa")));
        return travelers;
    }

    /** Job 47: an editor removes a traveler with a long press; the owner cannot be removed. */
    @Test
    public void removeTravelerButNotTheOwner() throws Exception {
        ListView list = (ListView) openTravelers().findViewById(android.R.id.list);
        assertTrue(texts(list).startsWith("Marta Vidal\nAna Sousa\n"));
        contextMenu(list, 0);
        assertEquals(list.getContext().getString(R.string.toast_cant_delete_owner), ShadowToast.getTextOfLatestToast());
        contextMenu(list, 1);
        assertFalse(texts(list).contains("Ana Sousa"));
        assertTrue(await(() -> get("trips/1/travelers.json").contains("Marta Vidal") && !get("trips/1/travelers.json").contains("Ana Sousa")));
    }

    /** Picks a choice of the travelers list's "add" dialog: 0 contacts, 1 Facebook, 2 e-mail, 3 app users. */
    static void addTraveler(ListView travelers, int choice) {
        travelers.performItemClick(null, travelers.getCount() - 1, -1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    /** Job 48: an e-mail invitation lists the invitee at once and reaches the server; a bad address is refused. */
    @Test
    public void inviteByEmail() throws Exception {
        ListView list = (ListView) openTravelers().findViewById(android.R.id.list);
        for (String email : new String[] {"not an address", "leo@example.com"}) {
            addTraveler(list, 2);
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.email)).setText(email);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(texts(list).contains("leo@example.com"));
        assertTrue(await(() -> get("trips/1/travelers.json").contains("leo@example.com")));
        assertFalse(get("trips/1/travelers.json").contains("not an address"));
    }

    /** The device's contacts: one with an e-mail address. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor contacts = new MatrixCursor(new String[] {"display_name", "data1", "photo_id"});
            contacts.addRow(new Object[] {"Rui Lopes", "rui@example.com", null});
            return contacts;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Job 48: the phone's contacts with an e-mail and the users Marta follows are listed, and "Invite" adds one; a
     * search marks who is invited; Facebook, a stand-in whose sign-in never opens, closes its screen.
     */
    @Test
    public void inviteContactsFollowedAndSearchedUsers() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        TravelersListActivity travelers = openTravelers();
        signUp("leo@example.com", "Leo Costa");
        post(null, "users/3/follow.json");
        AddTravelersListActivity[] add = new AddTravelersListActivity[4];
        for (int choice : new int[] {0, 1, 3}) {
            addTraveler((ListView) travelers.findViewById(android.R.id.list), choice);
            add[choice] = start(AddTravelersListActivity.class, next(travelers));
        }
        assertTrue(await(() -> texts(add[0].getWindow().getDecorView()).startsWith("Rui Lopes\nrui@example.com\n")));
        assertTrue(add[1].isFinishing());
        View screen = add[3].getWindow().getDecorView();
        assertTrue(await(() -> texts(screen).equals("Leo Costa\n" + add[3].getString(R.string.button_invite) + "\n")));
        screen.findViewById(R.id.bt_invite).performClick();
        assertTrue(await(() -> get("trips/1/travelers.json").contains("Leo Costa")));
        ((SearchView) menuItem(add[3], "Search").getActionView()).setQuery("Ana", true);
        assertTrue(await(() -> texts(screen).equals("Ana Sousa\n" + add[3].getString(R.string.button_invited) + "\n")));
    }

    /** Job 49: an invitee opens the trip from a Facebook request and joins it by logging in; the trip becomes editable. */
    @Test
    public void joinTripFromFacebookInvitation() throws Exception {
        String ana = signUp("ana@example.com", "Ana Sousa");
        Trip trip = ApiResponseParser.parseTrip(post(ana, "trips.json", "title", "Porto with Ana"));
        post(ana, "trips/" + trip.getId() + "/travelers.json", "service", "facebook", "user_data", "fb-1", "facebook_id", "request-42");
        TripActivity activity = openTrip(new Intent().putExtra("trip", trip).putExtra("facebook_request_id", "request-42"));
        TextView button = (TextView) activity.findViewById(R.id.tv_download_trip);
        assertEquals(activity.getString(R.string.label_join_trip), button.getText().toString());
        activity.findViewById(R.id.bt_download_trip).performClick();
        LoginDialogActivity dialog = start(LoginDialogActivity.class, next(activity));
        dialog.findViewById(R.id.bt_email_twitter_login).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent loginRequest = next(dialog);
        LoginActivity login = start(LoginActivity.class, loginRequest);
        ((EditText) login.findViewById(R.id.et_email)).setText("marta@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("travel");
        login.findViewById(R.id.button_ok).performClick();
        assertTrue(await(login::isFinishing));
        shadowOf(dialog).receiveResult(loginRequest, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(await(() -> activity.getString(R.string.bt_download_trip_offline).equals(button.getText().toString())));
        assertTrue(get("trips.json").contains("Porto with Ana"));
    }
}

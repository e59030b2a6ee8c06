/*
 * Robolectric tests for the travel passport and the complete-passport card flow. A @Before step
 * fakes a device with the Google Maps package and OpenGL ES 2, and the tests log in, seed the
 * server through api, open the passport the way the drawer does, then drive its map, pins and
 * child screens. Child activities are not launched for real: each test takes the intent a screen
 * asked for, starts the target itself, and hands the target's result back with receiveResult, so a
 * parent screen only updates once that call is made. Counters and markers are read inside await
 * polls because loads run in background tasks.
 */
package com.torvera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.entities.Place;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import unnamed.AppUtils;
import unnamed.MapWrapper;
import unnamed.Marker;

public class PassportJobsTest extends AppTest {

    /** The device as the passport needs it: the Google Maps app installed and OpenGL ES 2. */
    @Before
    public void deviceWithMaps() {
        Context app = RuntimeEnvironment.getApplication();
        // Registering the package satisfies the passport's Maps-app check; removing it again, as
        // the closing test does, makes that check fail.
        shadowOf(app.getPackageManager()).addPackage("com.google.android.apps.maps");
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 reads as 2.0 and 0x10000 as 1.0.
        gles(0x20000);
    }

    private static void gles(int version) {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = version;
        // Replaces the configuration the ActivityManager reports, so a later call overrides the
        // @Before value for screens started afterwards.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
    }

    /** Rates a place as the signed-in user on another device would have. */
    private static void rate(int placeId, String value) throws Exception {
        // Writes the rating straight to the server through api, bypassing every screen, so it
        // exists before the passport loads its counters; the id is turned into a string because
        // the key/value arguments are strings.
        api(null, "rates.json", 2, "place_id", placeId + "", "value", value);
    }

    /** The intent of the drawer's row 3, once the drawer has loaded the user. */
    private static Intent passportIntent() throws Exception {
        final DiscoverActivity discover = start(DiscoverActivity.class, new Intent());
        // A one-element array lets the lambda keep the intent it finds, since a lambda cannot
        // assign a local variable.
        final Intent[] passport = new Intent[1];
        Callable<Boolean> tapped = () -> {
            // Clicked again on every poll, since a click made before the drawer has its user may
            // start no passport.
            discover.drawerList.performItemClick(null, 3, 3);
            // Drains every intent started so far and keeps the passport one, skipping any other
            // screen Discover launched; the loop ends when getNextStartedActivity returns null.
            for (Intent i; (i = shadowOf(discover).getNextStartedActivity()) != null; )
                if (PassportActivity.class.getName().equals(i.getComponent().getClassName()))
                    passport[0] = i;
            return passport[0] != null;
        };
        // the drawer's user can come late while tasks of earlier screens still run: two waits
        assertTrue(await(tapped) || await(tapped));
        return passport[0];
    }

    /** Opens the passport from the drawer and waits for its counters. */
    private static PassportActivity openPassport(final String wishes) throws Exception {
        final PassportActivity passport = start(PassportActivity.class, passportIntent());
        // The wish counter is used as the sign that the passport finished loading; callers pass
        // the expected count, such as "3" for the seeded wishes.
        assertTrue(await(() -> text(passport, R.id.counter_wish).equals(wishes)));
        return passport;
    }

    private static String text(Activity screen, int id) {
        // The id must name a TextView; any other view type throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static MapWrapper map(PassportActivity passport) {
        // The map fragment is nested inside the fragment tagged "fragment", so it is looked up in
        // that fragment's child manager; getMap returns the MapWrapper whose markers and clicks
        // the tests inspect.
        return ((SupportMapFragment) passport.getSupportFragmentManager().findFragmentByTag("fragment").getChildFragmentManager()
                .findFragmentById(R.id.fragment_map)).getMap();
    }

    /** Zooms in as far as the map goes, where no two places share a pin. */
    private static void zoomAllIn(PassportActivity passport) {
        // A fixed twenty taps, rather than a check of the zoom level, is relied on to reach the
        // deepest zoom; short of it, marker counts could come out lower.
        for (int i = 0; i < 20; i++)
            passport.findViewById(R.id.bt_zoom_in).performClick();
    }

    private static int visitedMarkers(PassportActivity passport) {
        int visited = 0;
        // Visited places are told apart only by icon: a marker counts when it shows either the
        // rated or the rated-focused drawable, so a visited pin that is focused still counts.
        // Example: four markers, one rated, gives 1.
        for (Marker marker : map(passport).getMarkers())
            visited += marker.getIcon().getResourceId() == R.drawable.ic_map_marker_rated
                    || marker.getIcon().getResourceId() == R.drawable.ic_map_marker_rated_focused ? 1 : 0;
        return visited;
    }

    /** Taps a pin, then its panel, and opens the PlaceInfo it asks for. */
    private static PlaceInfoActivity openPin(PassportActivity passport, double latitude) {
        // Pins are matched by exact latitude, so the value must equal the seeded coordinate, e.g.
        // 41.8902 for the Colosseum.
        for (Marker marker : map(passport).getMarkers())
            if (marker.getPosition().latitude == latitude)
                map(passport).click(marker);
        passport.findViewById(R.id.rl_place_info).performClick();
        // The request is only peeked, leaving it queued so rateInPlaceInfo can later take it with
        // getNextStartedActivityForResult and deliver PlaceInfo's result to it.
        return start(PlaceInfoActivity.class, shadowOf(passport).peekNextStartedActivityForResult().intent);
    }

    /** Job 50: the passport counts the visited countries, cities, places and the wishes, maps both kinds, shares its link; a pin opens its panel, the panel PlaceInfo. */
    @Test
    public void passportShowsCountersAndMapsVisitedAndWishedPlaces() throws Exception {
        logIn();
        // With this rating the user has one visited place beside the three wishes, hence "1 1 1"
        // for countries, cities and places and four markers once zoomed in.
        rate(20, "love");
        PassportActivity passport = openPassport("3");
        assertEquals("1 1 1", text(passport, R.id.counter_countries) + " " + text(passport, R.id.counter_cities) + " "
                + text(passport, R.id.counter_places));
        zoomAllIn(passport);
        assertTrue(await(() -> map(passport).getMarkers().size() == 4));
        assertEquals(1, visitedMarkers(passport));
        // Place 20, the one rated above, sits at latitude 41.8902 in the seed data.
        PlaceInfoActivity place = openPin(passport, 41.8902);
        // The name is read from the passport, since tapping the pin fills the passport's own panel
        // before PlaceInfo opens.
        assertEquals("Colosseum", text(passport, R.id.tv_place_name));
        assertEquals(20, place.getIntent().getIntExtra("place_id", -1));
        tapMenu(passport, R.string.menu_share);
        // Sharing starts a chooser; the real share intent is its EXTRA_INTENT, whose text carries
        // the user's profile path.
        Intent share = shadowOf(passport).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/users/1"));
    }

    /** Job 50: without the Google Maps app, OpenGL ES 2 or a connection the passport says so and closes. */
    @Test
    public void passportWithoutMapsAppOpenGlOrConnectionCloses() throws Exception {
        logIn();
        // The request is taken once, while Maps is still installed, and reused for all three
        // starts below.
        Intent request = passportIntent();
        // Without the package the passport shows its not-installed dialog, whose positive button
        // opens the store listing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.apps.maps");
        PassportActivity passport = start(PassportActivity.class, request);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(passport.getString(R.string.google_maps_not_installed), shadowOf(dialog).getMessage());
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.google.android.apps.maps", shadowOf(passport).getNextStartedActivity().getDataString());
        assertTrue(passport.isFinishing());

        // Restores the Maps package, then lowers OpenGL to 1.0 so only the second check fails.
        deviceWithMaps();
        gles(0x10000);
        passport = start(PassportActivity.class, request);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(passport.getString(R.string.opengles_v2_not_supported), shadowOf(dialog).getMessage());
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(passport.isFinishing());

        // With Maps present and OpenGL back at 2.0, only the connection is missing; the test
        // checks just that the passport is finishing straight after start.
        gles(0x20000);
        AppUtils.setStringPreference(passport, "downloadmode", "0");
        assertTrue(start(PassportActivity.class, request).isFinishing());
    }

    /** Job 51: "been there" rates the card, "want to go" puts it in a wishlist, "skip" sets it aside; back hands the rated places to the passport, which counts them anew. */
    @Test
    public void completePassportRatesWishesAndSkipsCards() throws Exception {
        logIn();
        final PassportActivity passport = openPassport("3");
        passport.findViewById(R.id.bt_complete_passport).performClick();
        // The request is kept so the result can later be delivered to the same request the
        // passport made.
        ShadowActivity.IntentForResult request = shadowOf(passport).getNextStartedActivityForResult();
        CompletePassportActivity complete = start(CompletePassportActivity.class, request.intent);
        final View cards = complete.getWindow().getDecorView();
        assertTrue(await(() -> texts(cards).contains("Colosseum")));
        // The card buttons carry numbers (bt_rate1, bt_wishlist2, button_skip1); before each tap
        // the test waits for that card's name, so the tap lands on the card just shown.
        cards.findViewById(R.id.bt_rate1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(await(() -> texts(cards).contains("Sagrada Família")));
        cards.findViewById(R.id.bt_wishlist2).performClick();
        final ListView lists = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        // Waits for both rows of the wishlist dialog to load before clicking row 1.
        assertTrue(await(() -> lists.getCount() == 2));
        shadowOf(lists).performItemClick(1);
        assertTrue(await(() -> texts(cards).contains("Museo del Prado")));
        cards.findViewById(R.id.button_skip1).performClick();
        assertTrue(await(() -> !texts(cards).contains("Museo del Prado")));
        // Back is sent as a key event so the screen runs its own back handling, after which
        // getResultIntent holds what it hands the passport.
        complete.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(passport).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(complete).getResultIntent());
        // After the result the wish count rises from 3 to 4 for the Sagrada Família card and
        // places from 0 to 1 for the rated Colosseum card.
        assertTrue(await(() -> text(passport, R.id.counter_wish).equals("4") && text(passport, R.id.counter_places).equals("1")));
        // Checks the server, not only the screen, so the rate and the skip must both have been
        // sent.
        String hunch = api(null, "places/hunch.json", 0);
        assertTrue(hunch.contains("Sagrada") && !hunch.contains("Colosseum") && !hunch.contains("Prado"));
    }

    /** Job 51: a search lists the matching places; one rated from its row goes back to the passport with the others. */
    @Test
    public void completePassportSearchRatesAFoundPlace() throws Exception {
        // logIn's return value goes straight in as the "user" extra, so this test skips the
        // passport and starts the card screen directly.
        CompletePassportActivity complete = start(CompletePassportActivity.class, new Intent().putExtra("user", logIn()));
        final View screen = complete.getWindow().getDecorView();
        assertTrue(await(() -> texts(screen).contains("Colosseum")));
        Menu menu = optionsMenu(complete);
        // The search item is found by its action view, not by id, and only visible items are
        // tried; setQuery with submit set to true runs the search.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible() && menu.getItem(i).getActionView() instanceof SearchView)
                ((SearchView) menu.getItem(i).getActionView()).setQuery("Belém", true);
        final ListView results = (ListView) complete.findViewById(R.id.list);
        assertTrue(await(() -> texts(results).contains("Belém Tower") && texts(results).contains("Pastéis de Belém")));
        assertFalse(texts(screen).contains("Colosseum"));
        // Only rows currently laid out are scanned; the matching row's own rate button is clicked.
        for (int i = 0; i < results.getChildCount(); i++)
            if (texts(results.getChildAt(i)).contains("Belém Tower"))
                results.getChildAt(i).findViewById(R.id.bt_rate).performClick();
        // In this dialog item 1 gives "like", as the last assert checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        complete.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ArrayList<Place> rated = shadowOf(complete).getResultIntent().getParcelableArrayListExtra("places");
        assertEquals("Belém Tower like", rated.get(0).getName() + " " + rated.get(0).getRate().getValue());
    }

    /** Jobs 50/51: a wished place rated in PlaceInfo from its pin turns visited and counts; a visited place whose rate is deleted leaves the map. */
    @Test
    public void ratingInPlaceInfoUpdatesThePassport() throws Exception {
        logIn();
        rate(20, "love");
        final PassportActivity passport = openPassport("3");
        zoomAllIn(passport);
        assertTrue(await(() -> map(passport).getMarkers().size() == 4));
        // The Prado, at 40.4138, is a wished place, so its button reads "Rate"; item 0 rates it
        // and places go from 1 to 2.
        rateInPlaceInfo(passport, 40.4138, "Museo del Prado", R.string.button_rate, 0);
        assertTrue(await(() -> text(passport, R.id.counter_places).equals("2")));
        // One step out still draws both visited places as separate rated pins.
        passport.findViewById(R.id.bt_zoom_out).performClick();
        assertEquals(2, visitedMarkers(passport));
        // The Colosseum's button reads "Love" from the earlier rating; item 4 removes it, so
        // places drop back to 1 and its pin leaves the map, 4 markers to 3.
        rateInPlaceInfo(passport, 41.8902, "Colosseum", R.string.label_love, 4);
        assertTrue(await(() -> text(passport, R.id.counter_places).equals("1") && map(passport).getMarkers().size() == 3));
    }

    /** Opens the pin's PlaceInfo, picks the rate dialog's item, goes back and hands the result to the passport. */
    private static void rateInPlaceInfo(PassportActivity passport, double latitude, final String name, final int label,
            int item) throws Exception {
        final PlaceInfoActivity place = openPin(passport, latitude);
        // The rate button is a ViewGroup whose first child shows the current rating label in upper
        // case.
        final TextView rate = (TextView) ((ViewGroup) place.findViewById(R.id.bt_rate)).getChildAt(0);
        assertTrue(await(() -> texts(place.getWindow().getDecorView()).contains(name)
                && rate.getText().toString().equals(place.getString(label).toUpperCase())));
        place.findViewById(R.id.bt_rate).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Back is only pressed once rateTask has finished, so the rating has been sent by then.
        assertTrue(await(() -> place.rateTask.getStatus() == android.os.AsyncTask.Status.FINISHED));
        place.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Takes the request openPin only peeked, delivering PlaceInfo's result to it.
        shadowOf(passport).receiveResult(shadowOf(passport).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(place).getResultIntent());
    }

    private static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work the click posted, such as starting the store or
        // finishing the screen, before the asserts read it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

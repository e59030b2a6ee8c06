/*
 * Robolectric tests that plan a trip end to end, checking both the rendered screens and the server
 * state read back through `get`. Each test moves through the screens in order. It waits on visible
 * text before each tap, then hands the Intent returned by `next` to `start` or to a helper.
 * `addDestination` chains into `addPlaces`: the first searches a city and picks the top result,
 * and the second ticks the first grid cell and saves. The Next-tab test feeds a simulated GPS fix
 * through the shadow LocationManager.
 */
package com.torvera.activities;

import static com.torvera.activities.TripJobsTest.get;
import static com.torvera.activities.TripJobsTest.clickMenu;
import static com.torvera.activities.TripJobsTest.contextMenu;
import static com.torvera.activities.TripJobsTest.menuItem;
import static com.torvera.activities.TripJobsTest.next;
import static com.torvera.activities.TripJobsTest.openTrip;
import static com.torvera.activities.TripJobsTest.post;
import static com.torvera.activities.TripJobsTest.serverTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.ShadowZoomButtonsController;
import com.torvera.entities.Trip;
import com.torvera.entities.User;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.PendingDB;

@Config(shadows = {ShadowZoomButtonsController.class, TripJobsTest.ShadowRegisteredReceiver.class})
public class TripPlanJobsTest extends AppTest {

    /** Ticks the first place of the grid and saves, as AddPlacesToTripActivity offers. */
    static AddPlacesToTripActivity addPlaces(android.content.Intent intent, String first) throws Exception {
        // The wait makes sure the grid's text begins with the caller's expected place before the
        // click. The click only ever hits position 0, so that name is what decides which place
        // gets ticked.
        AddPlacesToTripActivity add = start(AddPlacesToTripActivity.class, intent);
        GridView grid = (GridView) add.findViewById(R.id.grid);
        assertTrue(await(() -> texts(grid).startsWith(first)));
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        clickMenu(add, R.string.menu_save);
        // Waiting until the screen is finishing shows the save has gone through, so the caller's
        // `next` call can read the Intent this screen started afterwards.
        assertTrue(await(add::isFinishing));
        return add;
    }

    /** Searches a city from the trip's "Add destination" and ticks its first place. */
    static AddPlacesToTripActivity addDestination(TripActivity activity, String city, String first) throws Exception {
        clickMenu(activity, R.string.menu_add_destination);
        // The Intent that the menu click started is handed to a freshly started search screen.
        SearchPlaceActivity search = start(SearchPlaceActivity.class, next(activity));
        ((SearchView) menuItem(search, search.getString(R.string.menu_search)).getActionView()).setQuery(city, true);
        ListView cities = (ListView) search.findViewById(android.R.id.list);
        // The wait confirms the top result starts with the searched city before row 0 is clicked.
        assertTrue(await(() -> texts(cities).startsWith(city)));
        cities.performItemClick(cities.getChildAt(0), 0, cities.getItemIdAtPosition(0));
        // `next(search)` is the Intent that the search screen started once the city row was
        // clicked.
        return addPlaces(next(search), first);
    }

    /**
     * Job 43: a suggested city's "+" adds it; "Add destination" searches a city, whose ticked places join it (a city
     * already in the trip is not counted again); a city removed offline leaves the list at once and its request waits
     * to be sent.
     */
    @Test
    public void addAndRemoveDestinations() throws Exception {
        User user = logIn();
        Trip trip = serverTrip("Iberia", "2031-05-10", "2031-05-20", 6);
        TripActivity activity = openTrip(user, trip);
        ListView itinerary = (ListView) activity.findViewById(android.R.id.list);
        // This waited-for text fixes the row order that the later `bt_add` click and the
        // `contextMenu(itinerary, 1)` call rely on.
        assertTrue(await(() -> texts(itinerary).contains("Lisbon\nPorto\nAdd\nMadrid")));
        // The trip is read from the Intent started after saving. Lisbon already sits in the trip,
        // so its city count stays at 1.
        Trip lisbon = next(addDestination(activity, "Lisbon", "Belém Tower")).getParcelableExtra("trip");
        assertEquals(1, lisbon.getCityCount());
        // `findViewById` returns the first matching descendant. The server check below expects
        // Porto and Livraria Lello, so this is the Porto row's add button.
        itinerary.findViewById(R.id.bt_add).performClick();
        addPlaces(next(activity), "Livraria Lello");
        AddPlacesToTripActivity add = addDestination(activity, "Madrid", "Museo del Prado");
        // After Madrid's places are saved, control goes back to the trip screen and not to another
        // search.
        assertEquals(TripActivity.class.getName(), next(add).getComponent().getClassName());
        String places = get("trips/" + trip.getId() + "/places.json");
        for (String place : new String[] {"Belém Tower", "Porto", "Livraria Lello", "Madrid", "Museo del Prado"})
            assertTrue(place, places.contains(place));
        // Retiro Park is never ticked, so finding it would mean an extra place was sent.
        assertFalse(places.contains("Retiro Park"));
        AppUtils.setStringPreference(activity, "downloadmode", "0"); // offline
        // Row 1 is Lisbon in the order checked above. With downloadmode at "0", the removal must
        // show in the list at once while the request is only queued.
        contextMenu(itinerary, 1);
        assertFalse(texts(itinerary).contains("Lisbon"));
        // Exactly one request is queued. The wait allows for the queue being written after the row
        // disappears.
        assertTrue(await(() -> new PendingDB(DbAdapter.getInstance(activity)).getAllRequests().size() == 1));
        assertEquals("trips/1/places/6.json", new PendingDB(DbAdapter.getInstance(activity)).getAllRequests().get(0).getPath());
    }

    /** Job 44: a traveler's trip city lists its "places in this trip"; the add cell adds one, its options remove one. */
    @Test
    public void planTheCityPlaces() throws Exception {
        String ana = TripJobsTest.signUp("ana@example.com", "Ana Sousa");
        // Creating this trip first gives "Lisbon days" the id 2 that the hard-coded `trips/2/...`
        // paths below depend on.
        post(ana, "trips.json", "title", "Someday");
        Trip trip = ApiResponseParser.parseTrip(post(ana, "trips.json", "title", "Lisbon days"));
        post(ana, "trips/2/places.json", "ids", new JSONArray(new int[] {16}));
        // The server call adds user_id 1 as a traveler, so the wait below can see a second
        // traveler's photo.
        post(ana, "trips/2/travelers.json", "user_id", "1");
        TripActivity activity = openTrip(logIn(), trip);
        ListView itinerary = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(await(() -> texts(itinerary).contains("Lisbon") && activity.findViewById(R.id.iv_user_photo3).isShown())); // both travelers
        // Row 1 of the itinerary is tapped, which opens the place info screen for the next step.
        itinerary.performItemClick(itinerary.getChildAt(1), 1, itinerary.getItemIdAtPosition(1));
        PlaceInfoActivity info = start(PlaceInfoActivity.class, next(activity));
        assertTrue(await(() -> info.findViewById(R.id.info_value) != null));
        ((View) info.findViewById(R.id.info_value).getParent()).performClick(); // "places in this trip"
        // The screen is kept as a controller, not started through `start`, so it can be paused and
        // resumed later to reload.
        ActivityController<CityTripActivity> city = Robolectric.buildActivity(CityTripActivity.class, next(info)).setup();
        View screen = city.get().getWindow().getDecorView();
        assertTrue(await(() -> texts(screen).contains("Belém Tower\nLisbon, Portugal")));
        screen.findViewById(R.id.tv_add_item).performClick();
        addPlaces(next(city.get()), "Pastéis de Belém");
        // The places were saved from another screen, so pausing and then resuming is what makes
        // this screen show the new café.
        city.pause().resume();
        assertTrue(await(() -> texts(screen).startsWith("Pastéis de Belém\nLisbon, Portugal\nMore\nBelém Tower")));
        screen.findViewById(R.id.rl_expand_options).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // `findItem` looks an item up by its menu id, not by its position.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(3));
        assertTrue(await(() -> !texts(screen).contains("Pastéis")));
        // Polling the server confirms the removal reached it, and the next line checks the other
        // place was left in place.
        assertTrue(await(() -> !get("trips/" + trip.getId() + "/places.json").contains("Pastéis")));
        assertTrue(get("trips/" + trip.getId() + "/places.json").contains("Belém Tower"));
        clickMenu(city.get(), R.string.menu_filter);
        // The request Intent is kept because `receiveResult` must be given the same Intent that
        // started the category screen.
        Intent filterRequest = next(city.get());
        SelectCategoryActivity categories = start(SelectCategoryActivity.class, filterRequest);
        assertTrue(await(() -> PlaceJobsTest.shows(categories, "Eat & drink")));
        PlaceJobsTest.click(categories, "Eat & drink");
        // The category screen's result Intent goes back to the city screen as an OK result, which
        // applies the filter.
        shadowOf(city.get()).receiveResult(filterRequest, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        assertTrue(await(() -> !texts(screen).contains("Belém Tower"))); // filtered
        assertFalse(texts(screen).contains("Pastéis")); // the deleted café stays gone
    }

    /** Job 46: the Next tab sets the trip up once, then with a GPS fix lists the best attractions and restaurants nearby. */
    @Test
    public void nextListsNearbyPlacesAfterAFix() throws Exception {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled first, so that the Next tab waits for a fix and shows the fixing
        // label.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TripActivity activity = openTrip(logIn(), serverTrip("Lisbon days", "2031-05-10", "2031-05-12", 6));
        View screen = activity.getWindow().getDecorView();
        assertTrue(await(() -> texts(screen).contains("Lisbon")));
        activity.findViewById(R.id.bt_next).performClick();
        assertTrue(await(() -> texts(screen).contains(activity.getString(R.string.label_fixing_gps))));
        // A GPS fix with 20 m accuracy, stamped with the current time. The distances expected
        // below come from this point.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.6970);
        here.setLongitude(-9.2060);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(here);
        assertTrue(await(() -> texts(screen).contains("Belém Tower\n1.06 km\n8.3\nTram 28 ride")));
        assertTrue(texts(screen).contains("Pastéis de Belém\n0.25 km"));
    }
}

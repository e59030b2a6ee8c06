package com.torvera.activities;

import static com.torvera.activities.TipJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.android.internal.view.menu.MenuBuilder;
import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.ShadowZoomButtonsController;
import com.torvera.entities.Category;
import com.torvera.entities.Place;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.PlaceDB;
import unnamed.PlaceFormat;

/** Jobs 12-21: finding and looking at places. Helpers here are shared with PlaceEditJobsTest. */
@Config(shadows = ShadowZoomButtonsController.class)
public class PlaceJobsTest extends AppTest {

    static boolean shows(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        return view != null && view.isShown();
    }

    /** Taps the text as a finger would: the nearest view around it that takes taps, or its list row. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (view.hasOnClickListeners())
            view.performClick();
        else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The visible options-menu item with this title, from the menu the action bar builds for the screen. */
    static MenuItem menu(Activity activity, String title) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible() && title.equals(menu.getItem(i).getTitle().toString()))
                found = menu.getItem(i);
        if (found == null)
            fail("No menu item " + title);
        return found;
    }

    /** Taps a menu item as the action bar does. */
    static void tap(MenuItem item) throws Exception {
        item.getClass().getMethod("invoke").invoke(item);
    }

    /** The place as the server sends it, which is what the lists hand to the place page. */
    static Place place(int id) {
        return ApiResponseParser.parsePlace(api(null, "places/" + id + ".json", 0));
    }

    static PlaceInfoActivity info(int id) {
        return start(PlaceInfoActivity.class, new Intent().putExtra("place", place(id)));
    }

    /** The city cell "Attractions" opens this grid. */
    static PlacesGridActivity attractions(int cityId) throws Exception {
        final PlacesGridActivity grid = start(PlacesGridActivity.class, new Intent().putExtra("parent", place(cityId))
                .putExtra("category", new Category(1, "Attractions")));
        assertTrue(await(() -> grid.findViewById(R.id.list).isShown()));
        return grid;
    }

    /** Job 12: Discover's search shows the places whose names match; closing it brings back the list. */
    @Test
    public void searchShowsMatchingPlacesAndClosingRestoresTheList() throws Exception {
        logIn();
        final DiscoverActivity discover = start(DiscoverActivity.class, new Intent());
        assertTrue(await(() -> shows(discover, "La Boqueria market")));
        MenuItem search = menu(discover, "Search");
        ((SearchView) search.getActionView()).setQuery(" park ", true);
        assertTrue(await(() -> shows(discover, "Park Güell") && !shows(discover, "La Boqueria market")));
        search.collapseActionView();
        assertTrue(await(() -> shows(discover, "La Boqueria market")));
    }

    /** Job 12: offline, the search looks in the places Discover has kept. */
    @Test
    public void offlineSearchLooksInTheKeptPlaces() throws Exception {
        logIn();
        final DiscoverActivity discover = start(DiscoverActivity.class, new Intent());
        assertTrue(await(() -> shows(discover, "La Boqueria market")));
        AppUtils.setStringPreference(discover, "downloadmode", "0");
        ((SearchView) menu(discover, "Search").getActionView()).setQuery("güell", true);
        assertTrue(await(() -> shows(discover, "Park Güell") && !shows(discover, "La Boqueria market")));
    }

    /** Job 13: a place's page shows its category, description and information cells; the description opens in full. */
    @Test
    public void placePageShowsItsInfo() throws Exception {
        final PlaceInfoActivity info = info(12);
        assertEquals("Markets", info.getSupportActionBar().getTitle());
        assertTrue(await(() -> shows(info, info.getString(R.string.create_first_place_tip))));
        assertTrue(shows(info, "La Rambla 91") && shows(info, "Barcelona, Spain"));
        click(info, "Fruit, ham and a counter lunch.");
        assertEquals("Fruit, ham and a counter lunch.", next(info).getStringExtra("text"));
    }

    /** Job 14: a city's Attractions cell lists its attractions, best first; a tap opens one. A city's cells follow its
     *  counts, also from the cache: Rome has attractions and experiences but no restaurants. */
    @Test
    public void cityAttractionsCellListsItsAttractions() throws Exception {
        PlaceInfoActivity city = info(4);
        click(city, "Attractions");
        final PlacesGridActivity grid = start(PlacesGridActivity.class, next(city));
        assertTrue(await(() -> shows(grid, "Sagrada Família")));
        String list = texts(grid.findViewById(R.id.list));
        assertTrue(list.indexOf("Sagrada Família") < list.indexOf("Park Güell"));
        assertFalse(list.contains("La Boqueria market"));
        click(grid, "Park Güell");
        assertEquals("Park Güell", ((Place) next(grid).getParcelableExtra("place")).getName());
        start(DiscoverActivity.class, new Intent());
        assertTrue(await(() -> new PlaceDB(DbAdapter.getInstance(grid)).hasPlace(8)));
        final PlaceInfoActivity rome = start(PlaceInfoActivity.class, new Intent().putExtra("place_id", 8));
        assertTrue(await(() -> shows(rome, "Experiences") && shows(rome, "Attractions")));
        assertFalse(shows(rome, "Restaurants"));
    }

    /** Job 15: distance order over all categories waits for a fix and lists the nearest first; the search box narrows by name. */
    @Test
    public void sortFilterAndSearchAPlaceList() throws Exception {
        final PlacesGridActivity grid = attractions(4);
        tap(menu(grid, grid.getString(R.string.menu_order_filter)));
        Intent filterRequest = next(grid);
        FilterPlacesActivity filter = start(FilterPlacesActivity.class, filterRequest);
        ((Spinner) filter.findViewById(R.id.sp_sort)).setSelection(1);
        filter.findViewById(R.id.et_category).performClick();
        Intent categoryRequest = next(filter);
        final SelectCategoryActivity categories = start(SelectCategoryActivity.class, categoryRequest);
        assertTrue(await(() -> shows(categories, "All places")));
        click(categories, "All places");
        shadowOf(filter).receiveResult(categoryRequest, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        filter.findViewById(R.id.button_ok).performClick();
        shadowOf(grid).receiveResult(filterRequest, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.4140);
        here.setLongitude(2.1530);
        here.setAccuracy(20);
        shadowOf((LocationManager) grid.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(await(() -> shows(grid, "La Boqueria market")));
        String list = texts(grid.findViewById(R.id.list));
        assertTrue(list.indexOf("Park Güell") < list.indexOf("Sagrada Família"));

        ((SearchView) menu(grid, "Search").getActionView()).setQuery("park", true);
        assertTrue(await(() -> shows(grid, "Park Güell") && !shows(grid, "La Boqueria market")));
    }

    /** Job 16: from a place up to its city and country, down to the country's cities and regions, and across to nearby cities. */
    @Test
    public void moveThroughThePlaceHierarchy() throws Exception {
        logIn();
        api(null, "places.json", 2, "title", "Catalonia", "placelevel", "region", "parent_id", 1);
        PlaceInfoActivity poi = info(12);
        click(poi, poi.getString(R.string.label_city_upper));
        final PlaceInfoActivity city = start(PlaceInfoActivity.class, next(poi));
        assertTrue(await(() -> shows(city, "More about Spain")));
        click(city, city.getString(R.string.label_near_places));
        final PlacesGridActivity near = start(PlacesGridActivity.class, next(city));
        assertTrue(await(() -> shows(near, "Madrid")));
        click(city, "More about Spain");
        final PlaceInfoActivity country = start(PlaceInfoActivity.class, next(city));
        assertTrue(await(() -> shows(country, "Destinations")));
        click(country, "Destinations");
        final PlacesGridActivity cities = start(PlacesGridActivity.class, next(country));
        assertTrue(await(() -> shows(cities, "Barcelona") && shows(cities, "Madrid") && !shows(cities, "Lisbon")));
        click(country, "Regions");
        final PlacesGridActivity regions = start(PlacesGridActivity.class, next(country));
        assertTrue(await(() -> shows(regions, "Catalonia") && !shows(regions, "Barcelona")));
    }

    /** Job 17: a city's "places with offers" lists those places; a place shows two offers, "view more" all, a tap the partner's page. */
    @Test
    public void offersLeadToThePartnersPage() throws Exception {
        PlaceInfoActivity city = info(4);
        click(city, city.getString(R.string.label_places_with_offers));
        final PlacesGridActivity grid = start(PlacesGridActivity.class, next(city));
        assertTrue(await(() -> shows(grid, "Sagrada Família") && !shows(grid, "Park Güell")));
        click(grid, "Sagrada Família");
        final PlaceInfoActivity info = start(PlaceInfoActivity.class, next(grid));
        assertTrue(await(() -> shows(info, "Skip-the-line ticket") && shows(info, "Audio guide")));
        click(info, info.getString(R.string.label_view_more));
        OffersActivity offers = start(OffersActivity.class, next(info));
        click(offers, "Towers visit");
        assertEquals("https://sagradafamilia.org/towers", next(offers).getDataString());
    }

    /** Job 18: tapping the photo opens the gallery, which pages through all of the place's photos. */
    @Test
    public void photoOpensTheGalleryOfAllPhotos() throws Exception {
        logIn();
        api(null, "media.json", 2, "place_id", "10",
                "image", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        PlaceInfoActivity info = info(10);
        info.findViewById(R.id.bt_image).performClick();
        final GalleryActivity gallery = start(GalleryActivity.class, next(info));
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.image_pager);
        assertTrue(await(() -> !gallery.findViewById(R.id.ll_progress).isShown() && pager.getAdapter().getCount() == 2));
        assertFalse(gallery.findViewById(R.id.bt_image).isShown());
    }

    /** Job 19: a city's map marks the places in sight; eat-and-drink markers wait for a closer zoom. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void cityMapMarksItsPlaces() throws Exception {
        PlaceInfoActivity city = info(4);
        tap(menu(city, city.getString(R.string.menu_mapmode)));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, next(city)).setup().windowFocusChanged(true).get();
        MapView view = (MapView) ((ViewGroup) map.getSupportFragmentManager().findFragmentByTag("fragment").getView()).getChildAt(0);
        final ItemizedIconOverlay<?> markers = (ItemizedIconOverlay<?>) view.getOverlays().get(0);
        assertTrue(await(() -> markers.size() == 1 && "Sagrada Família".equals(markers.getItem(0).getTitle())));
        view.getController().setZoom(16);
        assertEquals("La Boqueria market", markers.getItem(0).getTitle());
    }

    /** Job 20: "Report an error": "Other" needs a description; a chosen type is sent and the form closes. */
    @Test
    public void reportAnError() throws Exception {
        PlaceInfoActivity info = info(12);
        click(info, info.getString(R.string.label_report_error));
        final BugReportActivity report = start(BugReportActivity.class, next(info));
        Spinner type = (Spinner) report.findViewById(R.id.error_type);
        type.setSelection(4);
        report.findViewById(R.id.button_ok).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        type.setSelection(1);
        report.findViewById(R.id.button_ok).performClick();
        assertTrue(await(report::isFinishing));
    }

    /** Job 21: Share hands the place's name and web address to the app the user picks. */
    @Test
    public void shareHandsOnThePlaceNameAndAddress() throws Exception {
        PlaceInfoActivity info = info(12);
        tap(menu(info, info.getString(R.string.menu_share)));
        Intent chooser = next(info);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("La Boqueria market: http://.*/places/12"));
    }

    /** Google opening periods: times padded, periods of a day joined, Sunday first in English and last in Spanish. */
    @Test
    public void openingHoursListTheWeekInTheUsersOrder() throws Exception {
        ArrayList<Place.OpeningPeriod> periods = new ArrayList<Place.OpeningPeriod>();
        for (int[] p : new int[][] {{1, 900, 1400}, {0, 1000, 1400}, {1, 1600, 2000}}) {
            Place.OpeningPeriod period = new Place.OpeningPeriod();
            period.openDay = p[0];
            period.openTime = p[1];
            period.closeTime = p[2];
            periods.add(period);
        }
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Sunday: 10:00 - 14:00<br/>Monday: 09:00 - 14:00 , 16:00 - 20:00",
                PlaceFormat.formatOpeningHours(context, periods));
        AppUtils.setStringPreference(context, "language", "es");
        assertEquals("Monday: 09:00 - 14:00 , 16:00 - 20:00<br/>Sunday: 10:00 - 14:00",
                PlaceFormat.formatOpeningHours(context, periods));
    }
}

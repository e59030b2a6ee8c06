/*
 * Robolectric tests that drive the place screens against the test server, using AppTest's api and
 * logIn and PlaceJobsTest's static helpers for opening screens, menus and next intents. A test
 * taps real views, starts whichever activity a screen asked for from next(...), and passes a
 * form's result back with receiveResult when the caller needs it. Outcomes are checked on the
 * server through place(id) or api, often inside await polls, so an assert shows the change was
 * sent and not only displayed. ShadowZoomButtonsController is installed for every test here.
 */
package com.torvera.activities;

import static com.torvera.activities.PlaceJobsTest.attractions;
import static com.torvera.activities.PlaceJobsTest.click;
import static com.torvera.activities.PlaceJobsTest.info;
import static com.torvera.activities.PlaceJobsTest.menu;
import static com.torvera.activities.PlaceJobsTest.next;
import static com.torvera.activities.PlaceJobsTest.place;
import static com.torvera.activities.PlaceJobsTest.shows;
import static com.torvera.activities.PlaceJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.ShadowZoomButtonsController;
import com.torvera.entities.Place;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.PendingDB;

/** Jobs 22-25: rating, saving, adding and editing places, and the offline queue behind them. */
@Config(shadows = ShadowZoomButtonsController.class)
public class PlaceEditJobsTest extends AppTest {

    /**
     * Item indices follow the rate dialog's order: the tests use 0 for love, 2 for ok and 4 to
     * remove the rating.
     */
    private static void rate(PlaceInfoActivity info, int choice) {
        info.findViewById(R.id.bt_rate).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    /** Taps row 1 (row 0 creates a new list) of the place page's add-to dialog, on its trips or wishlists tab. */
    private static ListView addTo(PlaceInfoActivity info, int tab, String toast) throws Exception {
        info.findViewById(R.id.bt_add_to).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The tab id switches the dialog between trips and wishlists before its list is read.
        dialog.findViewById(tab).performClick();
        final ListView list = (ListView) dialog.findViewById(R.id.list);
        // Two rows: the create row plus the one list the user has.
        assertTrue(await(() -> list.getAdapter().getCount() == 2));
        list.performItemClick(null, 1, 1);
        // The toast text is the outcome: an added message, or for a repeat the refusal.
        assertTrue(await(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
        // The list is returned so a caller can check the dialog is still shown.
        return list;
    }

    /** Job 22: a rating shows on the button and is kept on the server; "Remove rating" deletes it there. */
    @Test
    public void rateAPlaceAndRemoveTheRating() throws Exception {
        logIn();
        PlaceInfoActivity info = info(12);
        rate(info, 0);
        // The button changes at once, while the server write is awaited after it.
        assertEquals("LOVE", ((TextView) info.findViewById(R.id.tv_rate)).getText().toString());
        assertTrue(await(() -> "love".equals(place(12).getRate().getValue())));
        // A fresh PlaceInfo is started so it reads the stored rating before it is removed.
        info = info(12);
        rate(info, 4);
        assertEquals("RATE", ((TextView) info.findViewById(R.id.tv_rate)).getText().toString());
        // After removal the server reports an empty rate value.
        assertTrue(await(() -> "".equals(place(12).getRate().getValue())));
    }

    /** Job 23: "Add to" adds the place to the trip and the wishlist I pick; a second time the wishlist refuses it. */
    @Test
    public void saveAPlaceToATripAndAWishlist() throws Exception {
        logIn();
        // A trip is created through the API first so the trips tab has a row to pick.
        api(null, "trips.json", 2, "title", "Spring", "date_init", "2026-05-01", "date_end", "2026-05-05");
        PlaceInfoActivity info = info(12);
        addTo(info, R.id.bt_trips, info.getString(R.string.dialog_added_to_trip));
        addTo(info, R.id.bt_wishlists, info.getString(R.string.dialog_added_to_wishlist));
        // Read from the server, so these prove the additions were sent and not only toasted.
        assertTrue(api(null, "trips/1/places.json", 0).contains("La Boqueria market"));
        assertTrue(api(null, "wishlists/1/places.json", 0).contains("La Boqueria market"));
        // Adding to the same wishlist again shows the repeated-place toast, and the dialog's list
        // stays shown.
        assertTrue(addTo(info, R.id.bt_wishlists, info.getString(R.string.place_repeated_in_wishlist)).isShown());
    }

    /** Jobs 22, 20: offline, a rating and a report are queued and the screens carry on; back online, the launcher sends them. */
    @Test
    public void offlineActionsAreSentWhenBackOnline() throws Exception {
        logIn();
        PlaceInfoActivity info = info(12);
        // From here the rating and the report are queued in PendingDB instead of sent.
        AppUtils.setStringPreference(info, "downloadmode", "0");
        rate(info, 2);
        final BugReportActivity report = start(BugReportActivity.class, new Intent().putExtra("object_id", 12).putExtra("object_model", "Place"));
        report.findViewById(R.id.button_ok).performClick();
        final PendingDB pending = new PendingDB(DbAdapter.getInstance(info));
        // Two queued requests, one rating and one report; the report screen finishing shows it
        // carried on offline.
        assertTrue(await(() -> report.isFinishing() && pending.getAllRequests().size() == 2));

        // Switching downloadmode to "2" and starting the launcher sends the queue, which must end
        // empty.
        AppUtils.setStringPreference(info, "downloadmode", "2");
        start(Dispatcher.class, new Intent());
        assertTrue(await(() -> pending.getAllRequests().isEmpty()));
        // Choice 2 of the rate dialog arrives on the server as "ok".
        assertEquals("ok", place(12).getRate().getValue());
    }

    /** Job 24: "Add place" in a city's grid finds the place on Google and creates it with its Google photo. */
    @Test
    public void addAPlaceFoundOnGoogle() throws Exception {
        logIn();
        PlacesGridActivity grid = attractions(7);
        tap(menu(grid, grid.getString(R.string.menu_add_place_google)));
        final AddPlaceGoogleDialogActivity google = start(AddPlaceGoogleDialogActivity.class, next(grid));
        ((EditText) google.findViewById(R.id.et_search)).setText("lello");
        google.findViewById(R.id.ib_search).performClick();
        // Google results come back asynchronously, so the row is awaited.
        assertTrue(await(() -> shows(google, "Livraria Lello")));
        click(google, "Livraria Lello");
        // Picking a result closes the search dialog, which starts the photo picker.
        assertTrue(await(google::isFinishing));
        SelectPhotoGooglePlaces photos = start(SelectPhotoGooglePlaces.class, next(google));
        ((GridView) photos.findViewById(R.id.grid)).performItemClick(null, 0, 0);
        final EditPlaceActivity form = start(EditPlaceActivity.class, next(photos));
        // The form arrives filled with the name found on Google.
        assertEquals("Livraria Lello", ((EditText) form.findViewById(R.id.et_name)).getText().toString());
        form.findViewById(R.id.et_category).performClick();
        // The category picker is started for a result, so the same request is needed to deliver
        // the choice back.
        Intent categoryRequest = next(form);
        final SelectCategoryActivity categories = start(SelectCategoryActivity.class, categoryRequest);
        assertTrue(await(() -> shows(categories, "Attractions")));
        click(categories, "Attractions");
        shadowOf(form).receiveResult(categoryRequest, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        // Saving only gets through once a category is set, as placeFormChecksItsFieldsInOrder
        // shows.
        form.findViewById(R.id.button_ok).performClick();
        assertTrue(await(form::isFinishing));
        // The created place comes back in the intent the form starts, under "place".
        final Place created = next(form).getParcelableExtra("place");
        assertEquals("Livraria Lello", place(created.getPlaceId()).getName());
        assertEquals(AppUtils.getUserId(form), created.getUser().getId());
        // The photo reaches the server separately, so its count is polled.
        assertTrue(await(() -> place(created.getPlaceId()).getPhotos().size() == 1));
    }

    /** Job 25: the creator edits a place from its menu; the page shows the change and the server keeps it. */
    @Test
    public void editAPlaceICreated() throws Exception {
        logIn();
        // Created through the API as the signed-in user, so that user is its creator and the edit
        // menu is offered; parent_id 4 is the same city the form test uses.
        int id = ApiResponseParser.parsePlace(api(null, "places.json", 2, "title", "Bar Pinotxo", "category_id", "7",
                "parent_id", "4", "street", "La Rambla 89", "lat", "41.3818", "lng", "2.1717")).getPlaceId();
        PlaceInfoActivity info = info(id);
        tap(menu(info, info.getString(R.string.menu_edit)));
        Intent request = next(info);
        final EditPlaceActivity form = start(EditPlaceActivity.class, request);
        ((EditText) form.findViewById(R.id.et_schedule)).setText("8:00-16:00");
        form.findViewById(R.id.button_ok).performClick();
        assertTrue(await(form::isFinishing));
        // The form's result code and intent are forwarded so PlaceInfo shows the edited schedule.
        shadowOf(info).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(shows(info, "8:00-16:00"));
        assertEquals("8:00-16:00", place(id).getOpeningHours());
    }

    /** Jobs 24, 25: the form checks the name, then a given e-mail, then the category, and sends nothing until they pass. */
    @Test
    public void placeFormChecksItsFieldsInOrder() throws Exception {
        // No login is needed, since each check fails before any request is sent.
        EditPlaceActivity form = start(EditPlaceActivity.class, new Intent().putExtra("city", place(4)));
        // Row by row: both fields empty fails on the name; a name with a malformed e-mail fails on
        // the e-mail; a valid e-mail but no category fails on the category, which proves the
        // order.
        String[][] fields = {{"", ""}, {"Bar Pinotxo", "pinotxo@"}, {"Bar Pinotxo", "pinotxo@example.com"}};
        int[] toasts = {R.string.toast_name_validation, R.string.toast_email_validation, R.string.toast_category_validation};
        for (int i = 0; i < 3; i++) {
            ((EditText) form.findViewById(R.id.et_name)).setText(fields[i][0]);
            ((EditText) form.findViewById(R.id.et_email)).setText(fields[i][1]);
            form.findViewById(R.id.button_ok).performClick();
            assertEquals(form.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Every row fails a check, so the form never finishes.
        assertFalse(form.isFinishing());
    }

    /** Job 24, offline map editor: the location button looks for a fix and shows it is looking. */
    @Test
    public void mapEditorLocationButtonLooksForAFix() {
        // GPS is enabled so the location button has a provider to ask.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapEditActivity editor = start(MapEditActivity.class, new Intent().putExtra("city", place(4))
                .putExtra("lat", 41.3851).putExtra("lng", 2.1734));
        // The button is taken as the first ImageButton found in a depth-first walk of the screen.
        ImageButton button = imageButton(editor.getWindow().getDecorView());
        button.performClick();
        // A running animation on the button is the sign that it is looking for a fix.
        assertTrue(((AnimationDrawable) button.getDrawable()).isRunning());
    }

    private static ImageButton imageButton(View view) {
        if (view instanceof ImageButton)
            return (ImageButton) view;
        ImageButton found = null;
        // The loop stops at the first hit; a view that is neither an ImageButton nor a group
        // yields null.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = imageButton(((ViewGroup) view).getChildAt(i));
        return found;
    }
}

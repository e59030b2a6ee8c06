/*
 * Robolectric tests for wishlists: viewing, creating, editing, deleting, loving, and adding or
 * removing places. Fixtures are built on the server through `api` and parsed with
 * ApiResponseParser. After each UI action, `wishlist` and `martasWishlists` read the server back
 * to confirm the change landed there as well as on screen. `openMine` starts the user's wishlists
 * screen with the user as stored in the local UserDB. `cell` and `confirm` hide the steps of
 * finding a clickable grid cell and accepting an alert dialog. The tests run on a screen 2000dp
 * tall.
 */
package com.torvera.activities;

import static com.torvera.activities.PlaceJobsTest.menu;
import static com.torvera.activities.PlaceJobsTest.tap;
import static com.torvera.activities.TipJobsTest.find;
import static com.torvera.activities.TipJobsTest.place;
import static com.torvera.activities.TipJobsTest.row;
import static com.torvera.activities.TipJobsTest.signUpAna;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.UserDB;

/** Jobs 30-37. Marta (user 1) owns "Iberian classics": Museo del Prado, Belém Tower, Pastéis de Belém. */
@Config(qualifiers = "h2000dp")
public class WishlistJobsTest extends AppTest {

    /**
     * Fetches the wishlist with this token and parses it, so each test checks server state rather
     * than what the screen shows.
     */
    private static Wishlist wishlist(String token, int id) {
        return ApiResponseParser.parseWishlist(api(token, "wishlists/" + id + ".json", 0));
    }

    private static ArrayList<Wishlist> martasWishlists() {
        // Uses an empty token with a created_by filter of "1", so the list size is the number of
        // wishlists user 1 owns on the server.
        return ApiResponseParser.parseWishlists(api("", "wishlists.json", 0, "created_by", "1"));
    }

    /** Ana's wishlist "Lisbon bites" holding the Tram 28 ride; its id. */
    private static int anasWishlist() {
        String ana = signUpAna();
        // Ana creates the wishlist, and the id is taken from the parsed response so the place can
        // be added to it next.
        int id = ApiResponseParser.parseWishlist(api(ana, "wishlists.json", 2, "title", "Lisbon bites")).getId();
        api(ana, "wishlists/" + id + "/places.json", 2, "ids", Collections.singletonList(18));
        return id;
    }

    /** Drawer row 2, with the user as the drawer loads it. */
    private static WishlistsUserActivity openMine(User user) {
        // Reads the user back from UserDB with the password hidden, so the screen gets the same
        // user object it receives when opened from the drawer.
        User stored = new UserDB(DbAdapter.getInstance(RuntimeEnvironment.getApplication()), user.getId()).getUserHidingPassword(user.getId());
        // A tab extra of 0 opens the first tab, which lists the user's own wishlists.
        return start(WishlistsUserActivity.class, new Intent().putExtra("user", stored).putExtra("tab", 0));
    }

    private static WishlistActivity open(String token, int id) throws Exception {
        WishlistActivity screen = start(WishlistActivity.class, new Intent().putExtra("wishlist", wishlist(token, id)));
        // The wait accepts a place from either fixture: Belém Tower from Marta's wishlist or the
        // Tram 28 ride from Ana's. Returning only then means callers see a loaded screen.
        assertTrue(await(() -> texts(screen).contains("Belém Tower") || texts(screen).contains("Tram 28 ride")));
        return screen;
    }

    private static String texts(Activity activity) {
        return AppTest.texts(activity.getWindow().getDecorView());
    }

    /** The grid cell (the view taking taps) showing this text. */
    private static View cell(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs from the matched text view to the first ancestor with a click listener. The
        // result is null when the text is absent or no ancestor is clickable.
        while (view != null && !view.hasOnClickListeners())
            view = (View) view.getParent();
        return view;
    }

    private static void confirm() {
        // Presses the latest dialog's positive button, then idles the main looper so that work
        // posted by the click runs before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 30: my wishlists show my own in the first tab and those I love in the second. */
    @Test
    public void myWishlistsOwnAndLoved() throws Exception {
        int lisbon = anasWishlist();
        User marta = logIn();
        // Marta loves Ana's wishlist on the server before the screen opens, so the second tab has
        // something to list.
        api(marta.getAuthToken(), "wishlists/" + lisbon + "/love.json", 2);
        WishlistsUserActivity screen = openMine(marta);
        assertTrue(await(() -> texts(screen).contains("Iberian classics") && !texts(screen).contains("Lisbon bites")));
        // Navigation item 1 is the tab of loved wishlists. The wait checks that each tab shows
        // only its own kind.
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(await(() -> texts(screen).contains("Lisbon bites") && !texts(screen).contains("Iberian classics")));
    }

    /** Job 31: "Add" on my wishlists opens the editor, which needs a title; the saved wishlist opens. */
    @Test
    public void createAWishlist() throws Exception {
        WishlistsUserActivity mine = openMine(logIn());
        assertTrue(await(() -> texts(mine).contains("Iberian classics")));
        tapMenu(mine, R.string.menu_add);
        EditWishlistActivity editor = start(EditWishlistActivity.class, shadowOf(mine).getNextStartedActivity());
        // Saving with an empty title must show the validation toast and leave the editor open.
        editor.findViewById(R.id.button_ok).performClick();
        assertEquals(editor.getString(R.string.toast_title_validation), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.et_wishlist_title)).setText("Porto weekend");
        ((CheckBox) editor.findViewById(R.id.cb_collaborative)).setChecked(true);
        editor.findViewById(R.id.button_ok).performClick();
        assertTrue(await(editor::isFinishing));
        // The count of 2 is the fixture's "Iberian classics" plus the new wishlist.
        assertEquals(2, martasWishlists().size());
        // After saving, the editor starts the wishlist screen, which must show the title and the
        // collaborative label.
        WishlistActivity opened = start(WishlistActivity.class, shadowOf(editor).getNextStartedActivity());
        assertTrue(await(() -> texts(opened).contains("Porto weekend") && texts(opened).contains(opened.getString(R.string.label_collaborative))));
    }

    /** Job 31: a footer shortcut of my wishlists opens the editor with its title filled in; the wishlist keeps its type. */
    @Test
    public void createATypedWishlistFromTheFooter() throws Exception {
        WishlistsUserActivity mine = openMine(logIn());
        String food = mine.getString(R.string.wishlist_title_my_food);
        assertTrue(await(() -> find(mine.getWindow().getDecorView(), food) != null));
        // The footer shortcut is found by its localized title text, after the wait has confirmed
        // it is laid out.
        find(mine.getWindow().getDecorView(), food).performClick();
        EditWishlistActivity editor = start(EditWishlistActivity.class, shadowOf(mine).getNextStartedActivity());
        assertEquals(food, ((EditText) editor.findViewById(R.id.et_wishlist_title)).getText().toString());
        editor.findViewById(R.id.button_ok).performClick();
        assertTrue(await(editor::isFinishing));
        // This relies on the server listing the new wishlist first, and its type must be the
        // footer's "my_food".
        assertEquals("my_food", martasWishlists().get(0).getType());
    }

    /** Job 32: the owner's menu "Edit" renames the wishlist on the server and reopens it. */
    @Test
    public void editAWishlist() throws Exception {
        String marta = logIn().getAuthToken();
        WishlistActivity screen = open(marta, 1);
        tapMenu(screen, R.string.menu_edit);
        EditWishlistActivity editor = start(EditWishlistActivity.class, shadowOf(screen).getNextStartedActivity());
        EditText title = (EditText) editor.findViewById(R.id.et_wishlist_title);
        assertEquals("Iberian classics", title.getText().toString());
        title.setText("Iberian musts");
        editor.findViewById(R.id.button_ok).performClick();
        assertTrue(await(editor::isFinishing));
        assertEquals("Iberian musts", wishlist(marta, 1).getTitle());
        // The Intent that the editor starts carries the renamed wishlist, not the one it was
        // given.
        assertEquals("Iberian musts", ((Wishlist) shadowOf(editor).getNextStartedActivity().getParcelableExtra("wishlist")).getTitle());
    }

    /** Job 33: the owner's menu "Delete" needs the network; online, once confirmed, it deletes the wishlist and closes; my wishlists no longer list it. */
    @Test
    public void deleteAWishlist() throws Exception {
        WishlistsUserActivity mine = openMine(logIn());
        ListView list = (ListView) mine.findViewById(android.R.id.list);
        assertTrue(await(() -> row(list, "Iberian classics") != null));
        row(list, "Iberian classics").performClick();
        WishlistActivity screen = start(WishlistActivity.class, shadowOf(mine).getNextStartedActivity());
        // With downloadmode at "0", the delete is tried offline.
        AppUtils.setStringPreference(screen, "downloadmode", "0");
        tapMenu(screen, R.string.contextmenu_delete_wishlist);
        confirm();
        // The network is restored only after the failed attempt. The next two checks show the
        // screen stayed open and the server still holds the wishlist.
        AppUtils.setStringPreference(screen, "downloadmode", "2");
        assertFalse(screen.isFinishing());
        assertEquals(1, martasWishlists().size());
        tapMenu(screen, R.string.contextmenu_delete_wishlist);
        confirm();
        assertTrue(await(screen::isFinishing));
        assertEquals(0, martasWishlists().size());
        // Pausing and then resuming the list screen makes it reload, so the deleted row has to
        // disappear.
        getInstrumentation().callActivityOnPause(mine);
        getInstrumentation().callActivityOnResume(mine);
        assertTrue(await(() -> row(list, "Iberian classics") == null));
    }

    /** Job 34: a tap in my wishlists opens one: title, owner, places and the "+" cell; the map shows the places alone;
     *  the owner leads to the profile. */
    @Test
    public void viewAWishlist() throws Exception {
        WishlistsUserActivity mine = openMine(logIn());
        ListView list = (ListView) mine.findViewById(android.R.id.list);
        assertTrue(await(() -> row(list, "Iberian classics") != null));
        row(list, "Iberian classics").performClick();
        WishlistActivity screen = start(WishlistActivity.class, shadowOf(mine).getNextStartedActivity());
        assertTrue(await(() -> texts(screen).contains("Museo del Prado") && texts(screen).contains("Belém Tower")
                && texts(screen).contains("Pastéis de Belém") && texts(screen).contains(screen.getString(R.string.add_place))));
        tap(menu(screen, screen.getString(R.string.menu_mapmode)));
        ArrayList<Place> onMap = shadowOf(screen).getNextStartedActivity().getParcelableArrayListExtra("places");
        // Exactly the wishlist's three places reach the map, with nothing else added.
        assertEquals(3, onMap.size());
        find(screen.getWindow().getDecorView(), "Marta Vidal").performClick();
        // Tapping the owner's name starts the profile with user_id 1. The default of -1 would show
        // the extra was missing.
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("user_id", -1));
    }

    /** Job 35: the "+" cell searches a place to add; the owner's options on a place remove it. */
    @Test
    public void addAndRemovePlaces() throws Exception {
        String marta = logIn().getAuthToken();
        WishlistActivity screen = open(marta, 1);
        cell(screen, screen.getString(R.string.add_place)).performClick();
        // The search is started for a result, and this Intent is needed later to deliver that
        // result back.
        Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
        SearchPlaceActivity picker = start(SearchPlaceActivity.class, search);
        RoboMenu menu = optionsMenu(picker);
        // the screen's own search box comes after the drawer's
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("Retiro", true);
        ListView results = (ListView) picker.findViewById(android.R.id.list);
        assertTrue(await(() -> row(results, "Retiro Park") != null));
        View retiro = row(results, "Retiro Park");
        // The row's position comes from the view itself, and the item id is passed explicitly as
        // 14.
        results.performItemClick(retiro, results.getPositionForView(retiro), 14);
        // The picker's result goes back to the wishlist screen as an OK result, which adds Retiro
        // Park.
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // A place count of 4 means the three fixture places plus Retiro Park.
        assertTrue(await(() -> texts(screen).contains("Retiro Park") && wishlist(marta, 1).getPlaceCount() == 4));
        cell(screen, "Belém Tower").findViewById(R.id.rl_expand_options).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // `getItem(0)` picks the first option by position. The count dropping back to 3 shows
        // Belém Tower was removed on the server.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().getItem(0));
        assertTrue(await(() -> !texts(screen).contains("Belém Tower") && wishlist(marta, 1).getPlaceCount() == 3));
    }

    /** Job 36: the love button counts the love here and on the server; a second tap takes it back. */
    @Test
    public void loveAndUnloveAWishlist() throws Exception {
        int lisbon = anasWishlist();
        String marta = logIn().getAuthToken();
        WishlistActivity screen = open(marta, lisbon);
        screen.findViewById(R.id.bt_love).performClick();
        // The count is checked without waiting, so the screen must update before the server
        // replies. The server check below is polled.
        assertTrue(texts(screen).contains("1 " + screen.getString(R.string.label_you_love_it)));
        assertTrue(await(() -> wishlist(marta, lisbon).isLoved() && wishlist(marta, lisbon).getLoveCount() == 1));
        screen.findViewById(R.id.bt_love).performClick();
        // After the second tap the count shown falls to 0 at once.
        assertTrue(texts(screen).contains("0\n"));
        assertTrue(await(() -> !wishlist(marta, lisbon).isLoved() && wishlist(marta, lisbon).getLoveCount() == 0));
    }

    /** Job 36: "remove from favourites" in my loved wishlists takes the love back. */
    @Test
    public void removeAFavourite() throws Exception {
        int lisbon = anasWishlist();
        User marta = logIn();
        api(marta.getAuthToken(), "wishlists/" + lisbon + "/love.json", 2);
        WishlistsUserActivity screen = openMine(marta);
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(await(() -> texts(screen).contains("Lisbon bites")));
        // The loved list lives in the fragment tagged "tab1". A long click on its row opens the
        // options dialog, where item 0 takes the love back and `confirm` accepts it.
        row((ListView) screen.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(android.R.id.list), "Lisbon bites").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
        assertTrue(await(() -> !texts(screen).contains("Lisbon bites") && !wishlist(marta.getAuthToken(), lisbon).isLoved()));
    }

    /** Job 37: a city's "Wishlists" cell lists the wishlists that hold its places; a tap opens one. */
    @Test
    public void browseACitysWishlists() throws Exception {
        PlaceInfoActivity city = PlaceJobsTest.info(6);
        assertTrue(await(() -> PlaceJobsTest.shows(city, "Wishlists")));
        PlaceJobsTest.click(city, "Wishlists");
        WishlistsListActivity screen = start(WishlistsListActivity.class, shadowOf(city).getNextStartedActivity());
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertTrue(await(() -> row(list, "Iberian classics") != null));
        row(list, "Iberian classics").performClick();
        // The wishlist in the started Intent must be wishlist 1, the fixture "Iberian classics".
        assertEquals(1, ((Wishlist) shadowOf(screen).getNextStartedActivity().getParcelableExtra("wishlist")).getId());
    }
}

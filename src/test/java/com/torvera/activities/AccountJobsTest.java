package com.torvera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;

import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import unnamed.ApiClient;
import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.EmailSuggester;
import unnamed.LoadingDialogFragment;
import unnamed.UserDB;

/** The account jobs: sign up, Facebook and Twitter, password recovery, first-wishlist onboarding, welcome. */
public class AccountJobsTest extends AppTest {

    private LoginDialogActivity dialog;
    private Intent request;

    /** The login dialog as the drawer's "Connect" opens it. */
    static Intent connect() {
        return new Intent().putExtra("comesFrom", R.string.com_torvera_activities_NavigationDrawer);
    }

    /** Opens the login dialog and picks a row of its "E-mail/Twitter" chooser (0 e-mail, 1 Twitter, 2 sign up). */
    private Intent choose(Intent dialogIntent, int row) {
        dialog = start(LoginDialogActivity.class, dialogIntent);
        dialog.findViewById(R.id.bt_email_twitter_login).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        return request = shadowOf(dialog).getNextStartedActivity();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the city field and answers as the city search does when a city is picked. */
    static void pickCity(Activity form, String title, double lat, double lng) {
        form.findViewById(R.id.et_city).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("city_title", title).putExtra("city_lat", lat).putExtra("city_lng", lng));
    }

    /** Taps OK and expects this refusal, with nothing sent. */
    static void refused(Activity form, int message) {
        form.findViewById(R.id.button_ok).performClick();
        assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
        assertNull(((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.dialogTag));
    }

    /** The user as the server has it now. */
    static User serverUser(User user) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("authtoken", user.getAuthToken());
        return ApiResponseParser.parseUser(ApiClient.getInstance().executeSigned(RuntimeEnvironment.getApplication(),
                "users/" + user.getId() + ".json", params, new HashMap<String, String>(), 0, false));
    }

    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private SignupActivity openSignup(String name, String email, String password) {
        SignupActivity signup = start(SignupActivity.class, choose(connect(), 2));
        type(signup, R.id.et_fullname, name);
        type(signup, R.id.et_email, email);
        type(signup, R.id.et_password, password);
        return signup;
    }

    static void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.button_ok).performClick();
    }

    /** Job 1: the sign-up form, with a city from the city search, creates the account and leads the new user to the first-wishlist step. */
    @Test
    public void signUpWithEmailCreatesTheAccount() throws Exception {
        SignupActivity signup = openSignup("Nuria Soler", "nuria@example.com", "secret");
        pickCity(signup, "Rome, Italy", 41.9, 12.5);
        signup.findViewById(R.id.button_ok).performClick();
        assertTrue(await(signup::isFinishing));
        shadowOf(dialog).receiveResult(request, Activity.RESULT_OK, shadowOf(signup).getResultIntent());
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(FirstWishlistActivity.class.getName(), next.getComponent().getClassName());
        User user = next.getParcelableExtra("user");
        assertEquals("nuria@example.com", user.getEmail());
        assertEquals("Rome, Italy", user.getCityTitle());
    }

    /** Job 1: the form refuses, one at a time, an empty name, a malformed e-mail, a blank password and a missing
     *  city, sending nothing; a refusal by the server is shown and the form stays. */
    @Test
    public void signUpChecksTheFormThenShowsTheServersRefusal() throws Exception {
        SignupActivity signup = openSignup(" ", "marta@example", " ");
        refused(signup, R.string.toast_fullname_validation);
        type(signup, R.id.et_fullname, "Marta");
        refused(signup, R.string.toast_email_validation);
        type(signup, R.id.et_email, "marta@example.com");
        refused(signup, R.string.toast_password_validation);
        type(signup, R.id.et_password, "secret");
        refused(signup, R.string.toast_city_validation);
        pickCity(signup, "Rome, Italy", 41.9, 12.5);
        signup.findViewById(R.id.button_ok).performClick();
        assertTrue(await(() -> "This e-mail is already registered".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(signup.isFinishing());
    }

    /** Job 1: a mistyped mail domain is offered its correction; accepting it signs up with the corrected address. */
    @Test
    public void signUpOffersTheCorrectedMailDomain() throws Exception {
        SignupActivity signup = openSignup("Nuria Soler", "nuria@gmial.com", "secret");
        pickCity(signup, "Rome, Italy", 41.9, 12.5);
        signup.findViewById(R.id.button_ok).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(signup::isFinishing));
        assertEquals("nuria@gmail.com", ((User) shadowOf(signup).getResultIntent().getParcelableExtra("user")).getEmail());
    }

    /** Jobs 1, 6, 9: the city field's search finds a city by name (geocoding stand-in) and returns its title and coordinates. */
    @Test
    public void citySearchReturnsThePickedCity() throws Exception {
        final SearchCityGoogleActivity search = start(SearchCityGoogleActivity.class, new Intent());
        RoboMenu menu = optionsMenu(search);
        ((android.widget.SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("Rome", true);
        final android.widget.ListView list = (android.widget.ListView) search.findViewById(android.R.id.list);
        assertTrue(await(() -> list.getAdapter().getCount() > 0));
        list.performItemClick(null, 0, 0);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("Rome, Italy", result.getStringExtra("city_title"));
        assertEquals(41.9, result.getDoubleExtra("city_lat", 0), 0.1);
        assertEquals(12.5, result.getDoubleExtra("city_lng", 0), 0.1);
    }

    /** EmailSuggester: a near miss of a known domain is corrected; a right or unknown domain gets no suggestion. */
    @Test
    public void emailSuggesterCorrectsOnlyNearMisses() {
        EmailSuggester suggester = new EmailSuggester();
        assertEquals("ana@hotmail.com", suggester.suggest("ana@hotmail.cmo"));
        assertEquals("ana@yahoo.com", suggester.suggest("ana@yaho.com"));
        assertNull(suggester.suggest("ana@gmail.com"));
        assertNull(suggester.suggest("ana@example.org"));
    }

    /** Job 2 offline: with no connection the login is checked against the local account's salted hash: a wrong
     *  password and an unknown e-mail get their messages, the right password logs in. An account an earlier version
     *  stored as an md5 logs in too, and is stored salted again. */
    @Test
    public void offlineLoginChecksTheLocalAccount() throws Exception {
        logIn();
        DbAdapter db = DbAdapter.getInstance(RuntimeEnvironment.getApplication());
        assertNotEquals(ApiClient.md5("travel"), new UserDB(db).getUser(1).getStash());
        AppUtils.setStringPreference(RuntimeEnvironment.getApplication(), "downloadmode", "0");
        final LoginActivity login = start(LoginActivity.class, choose(connect(), 0));
        logIn(login, "marta@example.com", "wrong");
        assertTrue(await(() -> login.getString(R.string.error_password).equals(ShadowToast.getTextOfLatestToast())));
        logIn(login, "nobody@example.com", "travel");
        assertTrue(await(() -> login.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast())));
        logIn(login, "marta@example.com", "travel");
        assertTrue(await(login::isFinishing));
        assertEquals(1, ((User) shadowOf(login).getResultIntent().getParcelableExtra("user")).getId());

        ContentValues earlier = new ContentValues();
        earlier.put("password", ApiClient.md5("travel"));
        db.update("User", earlier, "_id=1", null);
        final LoginActivity again = start(LoginActivity.class, choose(connect(), 0));
        logIn(again, "marta@example.com", "travel");
        assertTrue(await(again::isFinishing));
        assertNotEquals(ApiClient.md5("travel"), new UserDB(db).getUser(1).getStash());
    }

    /** Job 3: Facebook sign-in is a stand-in whose session never opens: the dialog stays, nothing is sent and the user stays logged out. */
    @Test
    public void facebookLoginFailsAndTheUserStaysLoggedOut() throws Exception {
        dialog = start(LoginDialogActivity.class, connect());
        dialog.findViewById(R.id.bt_facebook_login).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertNull(dialog.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.dialogTag));
        assertEquals(-1, AppUtils.getUserId(dialog));
    }

    /** Job 4: Twitter's OAuth host can't be reached here. The browser's callback torvera://logindialog reaches
     *  the login dialog; with no request token to exchange it shows an error and the user stays logged out. */
    @Test
    public void twitterCallbackWithoutAnOAuthExchangeShowsAnError() throws Exception {
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("torvera://logindialog?oauth_token=t&oauth_verifier=v"));
        assertEquals(LoginDialogActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        ActivityController<LoginDialogActivity> controller = Robolectric.buildActivity(LoginDialogActivity.class, connect()).setup();
        controller.newIntent(callback);
        assertTrue(await(() -> ShadowToast.getLatestToast() != null));
        assertFalse(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(-1, AppUtils.getUserId(controller.get()));
    }

    /** Job 5: "forgot password" on the login screen sends the recovery for a known e-mail; the screen closes at once and success says nothing. */
    @Test
    public void recoverPasswordClosesAndSaysNothingOnSuccess() throws Exception {
        LoginActivity login = start(LoginActivity.class, choose(connect(), 0));
        login.findViewById(R.id.tv_recover_password).performClick();
        RecoverPasswordActivity recover = start(RecoverPasswordActivity.class, shadowOf(login).getNextStartedActivity());
        type(recover, R.id.et_email, "marta@example.com");
        recover.findViewById(R.id.button_ok).performClick();
        assertTrue(recover.isFinishing());
        final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) recover.onRetainCustomNonConfigurationInstance();
        assertTrue(await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertNull(ShadowToast.getLatestToast());
    }

    /** Job 5: a malformed e-mail is refused on the screen; an unknown one gets the server's message after the screen closed. */
    @Test
    public void recoverPasswordRefusals() throws Exception {
        RecoverPasswordActivity recover = start(RecoverPasswordActivity.class, new Intent());
        type(recover, R.id.et_email, "marta@");
        refused(recover, R.string.toast_email_validation);
        assertFalse(recover.isFinishing());
        type(recover, R.id.et_email, "nobody@example.com");
        recover.findViewById(R.id.button_ok).performClick();
        assertTrue(await(() -> "No account uses this e-mail".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Job 7: a user without a wishlist is led through the getaways onboarding (not the user's own city): the picked place forms the
     *  user's first wishlist on the server, then the login finishes on Discover. */
    @Test
    public void firstWishlistOnboardingSavesTheGetawaysThenOpensDiscover() throws Exception {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("fullname", "Nuria Soler");
        body.put("email", "nuria@example.com");
        body.put("password", "secret");
        body.put("city_title", "Rome, Italy");
        User user = ApiResponseParser.parseUser(ApiClient.getInstance().requestSigned(RuntimeEnvironment.getApplication(),
                "auth/signup.json", new HashMap<String, String>(), new HashMap<String, String>(), 2, false, body));
        Intent login = choose(connect(), 0);
        shadowOf(dialog).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("user", user));
        Intent first = shadowOf(dialog).getNextStartedActivity();
        FirstWishlistActivity firstWishlist = start(FirstWishlistActivity.class, first);
        firstWishlist.findViewById(R.id.bt_first_wishlist).performClick();
        Intent add = shadowOf(firstWishlist).getNextStartedActivity();
        final AddPlacesToFirstWishlistActivity places = start(AddPlacesToFirstWishlistActivity.class, add);
        final GridView grid = (GridView) places.findViewById(R.id.grid);
        assertTrue(await(() -> grid.getAdapter().getCount() > 0));
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            assertFalse("Rome".equals(((Place) grid.getAdapter().getItem(i)).getName()));
        grid.performItemClick(null, 0, 0);
        tapMenu(places, R.string.menu_save);
        assertTrue(await(places::isFinishing));
        shadowOf(firstWishlist).receiveResult(add, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertTrue(firstWishlist.isFinishing());
        shadowOf(dialog).receiveResult(first, shadowOf(firstWishlist).getResultCode(), shadowOf(firstWishlist).getResultIntent());
        assertEquals(DiscoverActivity.class.getName(), nextScreen(dialog));
        assertEquals(user.getId(), AppUtils.getUserId(dialog));
        User saved = serverUser(user);
        assertTrue(saved.isInitialFlow());
        assertEquals(1, saved.getWishCount());
    }

    /** Job 8: Discover shows the welcome screen once to a logged-out user; its main button leads through the
     *  login to the trips list with the trip editor open. */
    @Test
    public void welcomeScreenLeadsToPlanningAFirstTrip() throws Exception {
        DiscoverActivity discover = start(DiscoverActivity.class, new Intent());
        Intent welcome;
        do welcome = shadowOf(discover).getNextStartedActivity();
        while (welcome != null && !welcome.getComponent().getClassName().equals(WelcomeDialogActivity.class.getName()));
        assertNotNull(welcome);
        WelcomeDialogActivity screen = start(WelcomeDialogActivity.class, welcome);
        screen.findViewById(R.id.bt_welcome_start).performClick();
        assertTrue(screen.isFinishing());
        final LoginActivity login = start(LoginActivity.class, choose(shadowOf(screen).getNextStartedActivity(), 0));
        logIn(login, "marta@example.com", "travel");
        assertTrue(await(login::isFinishing));
        shadowOf(dialog).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals(new HashSet<String>(Arrays.asList(TripsActivity.class.getName(), EditTripActivity.class.getName())),
                new HashSet<String>(Arrays.asList(nextScreen(dialog), nextScreen(dialog))));
        DiscoverActivity again = start(DiscoverActivity.class, new Intent());
        for (String next; (next = nextScreen(again)) != null; )
            assertFalse(next.equals(WelcomeDialogActivity.class.getName()));
    }
}

package com.torvera.activities;

import static com.torvera.activities.TripJobsTest.clickDialogButton;
import static com.torvera.activities.TripJobsTest.contextMenu;
import static com.torvera.activities.TripJobsTest.post;
import static com.torvera.activities.TripJobsTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import unnamed.ApiResponseParser;
import unnamed.DbAdapter;
import unnamed.UserDB;

public class ProfileViewJobsTest extends AppTest {

    /** Jon, who signed up elsewhere, keeps a wishlist and a trip and loves the seed wishlist; a private profile when asked. */
    private static User jon(boolean isPrivate) {
        User jon = ApiResponseParser.parseUser(api("", "auth/signup.json", 2,
                "fullname", "Jon Rivera", "email", "jon@example.com", "password", "hike", "city_title", "Porto"));
        String token = jon.getAuthToken();
        api(token, "wishlists.json", 2, "title", "Lisbon bites");
        api(token, "trips.json", 2, "title", "Alps week");
        api(token, "wishlists/1/love.json", 2);
        if (isPrivate)
            api(token, "users/" + jon.getId() + ".json", 1, "is_private", "1");
        return jon;
    }

    /** The user as the server shows it to the signed-in user. */
    private static User server(int userId) {
        return ApiResponseParser.parseUser(api(null, "users/" + userId + ".json", 0));
    }

    /** Opens a user's profile as a wishlist owner's name, a tip author or a traveler row does. */
    private static ProfileActivity openProfile(User user) throws Exception {
        final ProfileActivity profile = start(ProfileActivity.class, new Intent().putExtra("user_id", user.getId()));
        assertTrue(await(() -> texts(profile.getWindow().getDecorView()).contains(user.getFullName())));
        return profile;
    }

    private static String followButton(ProfileActivity profile) {
        return ((TextView) profile.findViewById(R.id.tv_user_edit)).getText().toString();
    }

    /** Job 52: another user's profile shows the name, the city and, by tab, the wishlists, trips and loved wishlists; a row opens its wishlist. */
    @Test
    public void profileShowsTheUsersWishlistsTripsAndLoved() throws Exception {
        User jon = jon(false);
        logIn();
        final ProfileActivity profile = openProfile(jon);
        final View screen = profile.getWindow().getDecorView();
        assertTrue(texts(screen).contains("Porto"));
        assertTrue(await(() -> texts(screen).contains("Lisbon bites")));
        profile.findViewById(R.id.bt_trips).performClick();
        assertTrue(await(() -> texts(screen).contains("Alps week")));
        profile.findViewById(R.id.bt_likes).performClick();
        assertTrue(await(() -> texts(screen).contains("Iberian classics")));
        ListView list = (ListView) profile.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(1);
        Wishlist opened = shadowOf(profile).getNextStartedActivity().getParcelableExtra("wishlist");
        assertEquals("Iberian classics", opened.getTitle());
    }

    /** Jobs 52, 33 and 41: on my own profile a long-press, once confirmed, deletes my wishlist and my trip and leaves a shared trip. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void ownProfileLongPressDeletesAndLeaves() throws Exception {
        String ana = signUp("ana@example.com", "Ana Sousa");
        post(ana, "trips/" + ApiResponseParser.parseTrip(post(ana, "trips.json", "title", "Porto with Ana")).getId() + "/travelers.json", "user_id", "1");
        User marta = logIn();
        post(null, "trips.json", "title", "Alps week");
        ProfileActivity profile = openProfile(marta);
        View screen = profile.getWindow().getDecorView();
        ListView list = (ListView) profile.findViewById(android.R.id.list);
        assertTrue(await(() -> texts(screen).contains("Iberian classics")));
        contextMenu(list, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(texts(screen).contains("Iberian classics"));
        profile.findViewById(R.id.bt_trips).performClick();
        assertTrue(await(() -> texts(screen).contains("Alps week") && texts(screen).contains("Porto with Ana")));
        assertTrue(texts(screen).contains("Ana Sousa and 1 more\n")); // Ana's trip, with Marta
        for (int i = 0; i < 2; i++) {
            contextMenu(list, 1);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(texts(screen).contains("Alps week") || texts(screen).contains("Porto with Ana"));
        assertTrue(await(() -> !api(null, "trips.json", 0).matches("(?s).*(Alps week|Porto with Ana).*") && api(ana, "trips.json", 0).contains("Porto with Ana")
                && !api("", "wishlists.json", 0, "created_by", "1").contains("Iberian classics")));
    }

    /** Job 53: following flips the button, counts a follower and keeps the follow; unfollowing undoes all three. */
    @Test
    public void followAndUnfollowAUser() throws Exception {
        User jon = jon(false);
        User marta = logIn();
        final ProfileActivity profile = openProfile(jon);
        assertEquals(profile.getString(R.string.button_follow_profile), followButton(profile));
        profile.findViewById(R.id.bt_user_edit).performClick();
        assertEquals(profile.getString(R.string.button_unfollow_profile), followButton(profile));
        DbAdapter db = DbAdapter.getInstance(profile);
        assertTrue(await(() -> server(jon.getId()).getFollowerCount() == 1));
        assertTrue(await(() -> UserDB.followsExists(db, marta.getId(), jon.getId())));
        profile.findViewById(R.id.bt_user_edit).performClick();
        assertEquals(profile.getString(R.string.button_follow_profile), followButton(profile));
        assertTrue(await(() -> server(jon.getId()).getFollowerCount() == 0));
        assertTrue(await(() -> !UserDB.followsExists(db, marta.getId(), jon.getId())));
    }

    /** Jobs 52/53: a private profile shows only its header; following it sends a request, says so and locks the button. */
    @Test
    public void privateProfileHidesListsAndFollowingSendsARequest() throws Exception {
        User jon = jon(true);
        logIn();
        final ProfileActivity profile = openProfile(jon);
        String shown = texts(profile.getWindow().getDecorView());
        assertTrue(shown.contains(profile.getString(R.string.label_private_profile)));
        assertFalse(shown.contains("Lisbon bites"));
        profile.findViewById(R.id.bt_user_edit).performClick();
        assertEquals(String.format(profile.getString(R.string.toast_follow_private_sent), "Jon Rivera"), ShadowToast.getTextOfLatestToast());
        assertEquals(profile.getString(R.string.button_follow_sent), followButton(profile));
        assertFalse(profile.findViewById(R.id.bt_user_edit).isEnabled());
        assertTrue(await(() -> server(jon.getId()).isFollowRequested()));
        assertEquals(0, server(jon.getId()).getFollowerCount());
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /** Opens a place as the passport's pin panel does and returns the rate-the-app dialog it shows, or null. */
    private static AlertDialog openPlace() {
        ShadowAlertDialog.reset();
        start(PlaceInfoActivity.class, new Intent().putExtra("place_id", 20));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Job 54: the 17th place opened asks to rate the app; "rate" opens the Play Store page and the app never asks again. */
    @Test
    public void seventeenthPlaceAsksToRateTheApp() throws Exception {
        settings().edit().putInt("num_places_seen", 15).commit();
        assertEquals(null, openPlace());
        assertEquals(16, settings().getInt("num_places_seen", 0));
        AlertDialog dialog = openPlace();
        assertEquals(16, settings().getInt("num_places_seen", 0));
        dialog.findViewById(R.id.bt_rate).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.torvera", market.getDataString());
        assertTrue(settings().getBoolean("dont_rate_again", false));
        assertEquals(null, openPlace());
    }

    /** Job 54: cancelling the prompt postpones it by 2 days, then by 30; "report a problem" writes to the feedback address and postpones it by 30. */
    @Test
    public void cancellingOrReportingPostponesTheRatePrompt() throws Exception {
        settings().edit().putInt("num_places_seen", 16).commit();
        long day = 24 * 3600 * 1000L;
        long[] postponed = new long[3];
        for (int i = 0; i < 3; i++) {
            settings().edit().putLong("remind_later", System.currentTimeMillis() - 1000).commit();
            AlertDialog dialog = openPlace();
            if (i < 2)
                dialog.cancel();
            else
                dialog.findViewById(R.id.bt_problem).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            postponed[i] = (settings().getLong("remind_later", 0) - System.currentTimeMillis() + day / 2) / day;
            assertEquals(null, openPlace());
        }
        assertEquals("2 30 30", postponed[0] + " " + postponed[1] + " " + postponed[2]);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}

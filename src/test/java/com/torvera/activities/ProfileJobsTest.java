/*
 * Robolectric tests of the profile jobs, each driving real activities in sequence and passing
 * intents between them by hand. Started intents are read from an activity's shadow queue, and
 * results are delivered with receiveResult, because the test environment does not route one
 * activity's result back to the one that started it. Each test ends by checking the server copy of
 * the user, the stored preferences or the local database, not only the screen.
 */
package com.torvera.activities;

import static com.torvera.activities.AccountJobsTest.pickCity;
import static com.torvera.activities.AccountJobsTest.refused;
import static com.torvera.activities.AccountJobsTest.serverUser;
import static com.torvera.activities.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.entities.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.UserDB;

/** The profile jobs: complete the profile, edit it, preferences and log out. */
public class ProfileJobsTest extends AppTest {

    /**
     * Returns the first queued start of the given activity class, or null once the queue runs dry.
     */
    private static Intent started(Activity activity, Class<?> type) {
        // Each getNextStartedActivity call pops the queue, so any intent skipped here, including
        // ones without an explicit component, is gone for later calls.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                return next;
        return null;
    }

    /** Job 6: a Twitter sign-in (its tokens handed to the login dialog, as after the torvera://logindialog callback)
     *  makes an account without e-mail and city; the dialog asks for both, they reach the server, and the login goes on. */
    @Test
    public void completeProfileAfterASocialSignIn() throws Exception {
        final LoginDialogActivity dialog = start(LoginDialogActivity.class, AccountJobsTest.connect());
        // The login dialog finishes the sign-in in the background, so the test must wait before
        // reading the queue.
        dialog.onTwitterLogin("tw-token", "tw-secret", 0);
        // Peeking leaves the intent in the queue for started to consume.
        assertTrue(await(() -> shadowOf(dialog).peekNextStartedActivity() != null));
        // Other starts may be queued ahead of the profile form, so the intent is searched for by
        // class.
        Intent request = started(dialog, CompleteProfileActivity.class);
        final CompleteProfileActivity complete = start(CompleteProfileActivity.class, request);
        assertEquals(View.VISIBLE, complete.findViewById(R.id.et_email).getVisibility());
        pickCity(complete, "Rome, Italy", 41.9, 12.5);
        type(complete, R.id.et_email, "tw@example.com");
        complete.findViewById(R.id.button_ok).performClick();
        assertTrue(await(complete::isFinishing));
        // Handing the form's result back to the dialog is what makes it continue the login and
        // start the next screen.
        shadowOf(dialog).receiveResult(request, Activity.RESULT_OK, shadowOf(complete).getResultIntent());
        Intent next = started(dialog, FirstWishlistActivity.class);
        // The user carried to the next screen is looked up on the server, so the e-mail and city
        // checks prove both were sent.
        User saved = serverUser((User) next.getParcelableExtra("user"));
        assertEquals("tw@example.com", saved.getEmail());
        assertEquals("Rome, Italy", saved.getCityTitle());
    }

    /** Job 9: on my own profile, "edit" opens the editor; the new name and city reach the server and the profile shows them. */
    @Test
    public void editMyProfile() throws Exception {
        User me = logIn();
        // A controller is kept, not a plain activity, so the profile can be paused and resumed
        // around the editor.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("user_id", me.getId())).setup();
        final View profile = controller.get().getWindow().getDecorView();
        assertTrue(await(() -> texts(profile).contains("Marta Vidal")));
        controller.get().findViewById(R.id.bt_user_edit).performClick();
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        // Pausing before the editor starts, and resuming after the result, matches the lifecycle
        // the profile gets when another screen covers it.
        controller.pause();
        final EditProfileActivity editor = start(EditProfileActivity.class, request);
        type(editor, R.id.et_fullname, "Marta V.");
        pickCity(editor, "Rome, Italy", 41.9, 12.5);
        editor.findViewById(R.id.button_ok).performClick();
        assertTrue(await(editor::isFinishing));
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        controller.resume();
        // The new name and city must appear on the profile screen after it resumes.
        assertTrue(await(() -> texts(profile).contains("Marta V.") && texts(profile).contains("Rome, Italy")));
        assertEquals("Marta V.", serverUser(me).getFullName());
    }

    /** Jobs 6 and 9: the profile forms refuse a city without coordinates, a malformed e-mail and an empty name, sending nothing. */
    @Test
    public void profileFormsRefuseIncompleteInput() throws Exception {
        // The user object has an empty e-mail, and the form is given no city.
        User user = new User();
        user.setEmail("");
        CompleteProfileActivity complete = start(CompleteProfileActivity.class, new Intent().putExtra("user", user));
        type(complete, R.id.et_email, "tw@example.com");
        // An e-mail is present but no city has been picked, so this submit exercises the city rule
        // alone.
        refused(complete, R.string.toast_city_validation);
        pickCity(complete, "Rome, Italy", 41.9, 12.5);
        // The city is now set, leaving the malformed e-mail as the only fault.
        type(complete, R.id.et_email, "tw@example");
        refused(complete, R.string.toast_email_validation);

        EditProfileActivity editor = start(EditProfileActivity.class, new Intent().putExtra("user", logIn()));
        // A name of only a space must count as empty.
        type(editor, R.id.et_fullname, " ");
        refused(editor, R.string.toast_title_validation);
        type(editor, R.id.et_fullname, "Marta");
        type(editor, R.id.et_email, "marta@example");
        refused(editor, R.string.toast_email_validation);
        // Every submit above was refused, so neither form may have closed.
        assertFalse(complete.isFinishing() || editor.isFinishing());
    }

    /**
     * The preference rows are the list that sits as the first child of the content frame.
     */
    private static ListView preferences(PreferencesActivity screen) {
        return (ListView) ((FrameLayout) screen.findViewById(R.id.content_frame)).getChildAt(0);
    }

    /** Job 10: the drawer's Preferences row, then "Log out", forgets the user and returns to Discover. */
    @Test
    public void logOutFromPreferences() throws Exception {
        logIn();
        DiscoverActivity discover = start(DiscoverActivity.class, new Intent());
        ((ListView) discover.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        PreferencesActivity screen = start(PreferencesActivity.class, started(discover, PreferencesActivity.class));
        // Row 6 is the "Log out" row.
        preferences(screen).performItemClick(null, 6, 0);
        // A user id of -1 and a missing authtoken together mean no one is logged in.
        assertEquals(-1, AppUtils.getUserId(screen));
        assertFalse(screen.getSharedPreferences("Settings", Context.MODE_PRIVATE).contains("authtoken"));
        assertEquals(DiscoverActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Job 10: logged out, the account rows open the login dialog; a chosen setting is stored and shown;
     *  clearing the caches empties the local data. */
    @Test
    public void preferencesAskForALoginStoreChoicesAndClearCaches() throws Exception {
        PreferencesActivity screen = start(PreferencesActivity.class, new Intent());
        // While logged out, row 3 is an account row and only leads to the login dialog.
        preferences(screen).performItemClick(null, 3, 0);
        assertEquals(LoginDialogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        User me = logIn();
        // Row 1 opens a choice dialog; picking item 1 stores the download mode as the string "1".
        preferences(screen).performItemClick(null, 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("1", AppUtils.getStringPreference(screen, "downloadmode", ""));
        // The row's label must end with the display name of the mode chosen at index 1.
        String row = (String) preferences(screen).getAdapter().getItem(1);
        assertTrue(row, row.endsWith(screen.getResources().getStringArray(R.array.array_download_modes)[1]));

        // Row 5 clears the caches, which must remove the user that logIn stored locally.
        preferences(screen).performItemClick(null, 5, 0);
        assertNull(new UserDB(DbAdapter.getInstance(screen)).getUser(me.getId()));
        // Unlike logging out, clearing the caches leaves the preferences screen open.
        assertFalse(screen.isFinishing());
    }
}

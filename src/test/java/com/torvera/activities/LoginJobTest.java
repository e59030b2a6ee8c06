package com.torvera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torvera.AppTest;
import com.torvera.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;

public class LoginJobTest extends AppTest {

    private LoginDialogActivity dialog;
    private Intent loginRequest;

    /** Opens the login screen as the drawer's "Connect" does: the dialog, then "Log in with email". */
    private LoginActivity openLogin() {
        dialog = start(LoginDialogActivity.class, new Intent().putExtra("comesFrom", R.string.com_torvera_activities_NavigationDrawer));
        dialog.findViewById(R.id.bt_email_twitter_login).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        loginRequest = shadowOf(dialog).getNextStartedActivity();
        return start(LoginActivity.class, loginRequest);
    }

    /** Job 2: the right e-mail and password log the user in and lead to Discover. */
    @Test
    public void logInWithEmailLeadsToDiscover() throws Exception {
        final LoginActivity login = openLogin();
        AccountJobsTest.logIn(login, "marta@example.com", "travel");
        assertTrue(await(login::isFinishing));
        shadowOf(dialog).receiveResult(loginRequest, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals(DiscoverActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AppUtils.getUserId(dialog));
    }

    /** Job 2: a wrong password shows the server's message and keeps the screen. */
    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = openLogin();
        AccountJobsTest.logIn(login, "marta@example.com", "wrong");
        assertTrue(await(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    /** Job 2: an empty field is refused before any request. */
    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity login = openLogin();
        AccountJobsTest.logIn(login, "marta@example.com", " ");
        assertEquals(login.getString(R.string.toast_password_validation), ShadowToast.getTextOfLatestToast());
        assertEquals(null, login.getSupportFragmentManager().findFragmentByTag(unnamed.LoadingDialogFragment.dialogTag));
    }
}

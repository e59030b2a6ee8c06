package com.torvera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvera.AppTest;
import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Tip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.UserDB;

/** Jobs 26-29: a place's tips. A tall screen shows whole lists. */
@Config(qualifiers = "h2000dp")
public class TipJobsTest extends AppTest {

    private static final String TIP = "Go early: at nine there is no queue at the door.";
    private static final String TIP_ES = "Id temprano: a las nueve no hay cola en la puerta.";

    /** Signs a second traveller, user 2, up; her token. */
    static String signUpAna() {
        return ApiResponseParser.parseUser(api("", "auth/signup.json", 2, "fullname", "Ana Ruiz",
                "email", "ana@example.com", "password", "secret", "city_title", "Madrid")).getAuthToken();
    }

    /** The place as PlaceInfoActivity holds it when it opens its tips or wishlists. */
    static Place place(int id) {
        return ApiResponseParser.parsePlace(api("", "places/" + id + ".json", 0));
    }

    private static ArrayList<Tip> serverTips(String token) {
        return ApiResponseParser.parseTips(api(token, "tips.json", 0, "place_id", "13"));
    }

    /** The shown view below root whose text is exactly this. */
    static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText()))
            return root;
        View found = null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            found = find(((ViewGroup) root).getChildAt(i), text);
        return found;
    }

    /** The list row holding this text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        return null;
    }

    private static String counter(ListView list, int id) {
        return ((TextView) row(list, TIP).findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<TipsActivity> tipsScreen;

    /** Opens the Prado's tips as PlaceInfo does and waits for a row with this text. */
    private ListView openTips(String shown) throws Exception {
        tipsScreen = Robolectric.buildActivity(TipsActivity.class, new Intent().putExtra("place", place(13))).setup();
        final ListView list = (ListView) tipsScreen.get().findViewById(R.id.list);
        assertTrue(await(() -> shown == null || row(list, shown) != null));
        return list;
    }

    /** Taps the languages row, then these languages in its dialog, then OK. */
    private static void chooseLanguages(ListView list, int... languages) throws Exception {
        String label = list.getContext().getString(R.string.label_view_tips_languages);
        assertTrue(await(() -> row(list, label) != null));
        list.performItemClick(row(list, label), list.getPositionForView(row(list, label)), -2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int language : languages)
            dialog.getListView().performItemClick(null, language, language);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Job 26: a place's tips are listed with their authors; the languages row filters them, keeping at least one language. */
    @Test
    public void tipsAreListedAndFilteredByLanguage() throws Exception {
        String ana = signUpAna();
        api(ana, "tips.json", 2, "locale", "es", "place_id", "13", "text", TIP_ES);
        api(ana, "tips.json", 2, "place_id", "13", "text", TIP);
        ListView list = openTips(TIP);
        chooseLanguages(list, 0);
        assertEquals(list.getContext().getString(R.string.prefs_err_tips_lang), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton("en"), AppUtils.getStringSetPreference(list.getContext(), "languages_tips", null));
        chooseLanguages(list, 0, 1);
        assertTrue(await(() -> row(list, TIP_ES) != null && row(list, TIP) == null));
        find(row(list, TIP_ES), "Ana Ruiz").performClick();
        assertEquals(2, shadowOf(tipsScreen.get()).getNextStartedActivity().getIntExtra("user_id", -1));
    }

    /** Job 27: the tips menu "Add" opens the editor; the saved tip reaches the server and the list, and its author
     *  can still log in offline. */
    @Test
    public void addATipThroughTheEditor() throws Exception {
        logIn();
        api(signUpAna(), "tips.json", 2, "place_id", "13", "text", TIP);
        ListView list = openTips(TIP);
        tapMenu(tipsScreen.get(), R.string.menu_add);
        AddTipActivity editor = start(AddTipActivity.class, shadowOf(tipsScreen.get()).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.et_text)).setText("  The Goya rooms are quietest after four.  ");
        tapMenu(editor, R.string.menu_save);
        assertTrue(await(editor::isFinishing));
        assertEquals("The Goya rooms are quietest after four.", serverTips("").get(0).getText());
        tipsScreen.pause().resume();
        assertTrue(await(() -> row(list, "The Goya rooms are quietest after four.") != null && row(list, TIP) != null));
        // storing the tip with its author keeps the author's local password
        assertEquals(1, new UserDB(DbAdapter.getInstance(editor)).login("marta@example.com", "travel").getId());
    }

    /** Job 27: the inline box refuses a tip under 30 characters, saying how many are missing, and sends a longer one. */
    @Test
    public void inlineTipNeedsThirtyCharacters() throws Exception {
        logIn();
        ListView list = openTips(null);
        EditText box = (EditText) tipsScreen.get().findViewById(R.id.et_write_tip);
        box.setText(" Lovely museum! ");
        tipsScreen.get().findViewById(R.id.bt_send_tip).performClick();
        assertEquals(String.format(list.getContext().getString(R.string.toast_x_characters_left), 16), ShadowToast.getTextOfLatestToast());
        box.setText(TIP);
        tipsScreen.get().findViewById(R.id.bt_send_tip).performClick();
        assertTrue(await(() -> row(list, TIP) != null && serverTips("").size() == 1));
    }

    /** Job 27: sharing to Facebook leads to the sign-in stand-in, whose session never opens: the toggle stays off. */
    @Test
    public void facebookShareStaysOffWithoutASession() throws Exception {
        logIn();
        AddTipActivity editor = start(AddTipActivity.class, new Intent().putExtra("place", place(13)));
        View facebook = editor.findViewById(R.id.bt_facebook);
        await(() -> true);
        facebook.performClick();
        assertEquals(false, facebook.getTag());
    }

    /** Job 28: a long press on my own tip edits it; the server and the list get the new text. */
    @Test
    public void editMyTip() throws Exception {
        api(logIn().getAuthToken(), "tips.json", 2, "place_id", "13", "text", TIP);
        ListView list = openTips(TIP);
        row(list, TIP).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AddTipActivity editor = start(AddTipActivity.class, shadowOf(tipsScreen.get()).getNextStartedActivity());
        EditText text = (EditText) editor.findViewById(R.id.et_text);
        assertEquals(TIP, text.getText().toString());
        text.setText("Go early: at nine there is no queue, at noon an hour.");
        tapMenu(editor, R.string.menu_save);
        assertTrue(await(editor::isFinishing));
        assertEquals("Go early: at nine there is no queue, at noon an hour.", serverTips("").get(0).getText());
        tipsScreen.pause().resume();
        assertTrue(await(() -> row(list, "Go early: at nine there is no queue, at noon an hour.") != null));
    }

    /** Job 28: deleting my tip takes it off the list and the server. */
    @Test
    public void deleteMyTip() throws Exception {
        api(logIn().getAuthToken(), "tips.json", 2, "place_id", "13", "text", TIP);
        ListView list = openTips(TIP);
        row(list, TIP).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(await(() -> row(list, TIP) == null && serverTips("").isEmpty()));
    }

    /**
     * Job 29: a thumbs up on another traveller's tip counts here and on the server, and locks the tip until the
     * server answers (LikeListener.deselectTip); a thumbs down replaces it, a second one withdraws it.
     */
    @Test
    public void voteATip() throws Exception {
        api(signUpAna(), "tips.json", 2, "place_id", "13", "text", TIP);
        String marta = logIn().getAuthToken();
        ListView list = openTips(TIP);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        View up = row(list, TIP).findViewById(R.id.tv_thumbs_up);
        up.performClick();
        tap(up);
        assertEquals("like", serverTips(marta).get(0).getLike().getValue());
        assertEquals("1", counter(list, R.id.tv_thumbs_up));
        tap(row(list, TIP).findViewById(R.id.tv_thumbs_down));
        assertEquals("dislike", serverTips(marta).get(0).getLike().getValue());
        assertEquals("0 1", counter(list, R.id.tv_thumbs_up) + " " + counter(list, R.id.tv_thumbs_down));
        tap(row(list, TIP).findViewById(R.id.tv_thumbs_down));
        assertEquals("", serverTips(marta).get(0).getLike().getValue());
        assertEquals("0 0", counter(list, R.id.tv_thumbs_up) + " " + counter(list, R.id.tv_thumbs_down));
    }

    /** Job 29: a vote made offline counts at once, is queued, and is sent when the app starts online. */
    @Test
    public void anOfflineVoteIsQueuedAndSentLater() throws Exception {
        api(signUpAna(), "tips.json", 2, "place_id", "13", "text", TIP);
        String marta = logIn().getAuthToken();
        ListView list = openTips(TIP);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppUtils.setStringPreference(list.getContext(), "downloadmode", "0");
        tap(row(list, TIP).findViewById(R.id.tv_thumbs_up));
        assertEquals("1", counter(list, R.id.tv_thumbs_up));
        AppUtils.setStringPreference(list.getContext(), "downloadmode", "2");
        assertEquals("", serverTips(marta).get(0).getLike().getValue());
        start(Dispatcher.class, new Intent());
        assertEquals("like", serverTips(marta).get(0).getLike().getValue());
    }
}

/*
 * Shows a list of settings rows built by showPreferences, each row's position fixed by
 * array_preferences and handled by onPreferenceClick. Three rows pick one value from a key array
 * and store it as a string preference; the others clear caches, link Twitter or Facebook, or log
 * out. The user arrives through setUser, which refills the rows with the linked account names. The
 * Facebook session runs through UiLifecycleHelper, so every lifecycle call is forwarded to it.
 */
package com.torvera.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.torvera.R;
import com.torvera.entities.User;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.DialogUtils;
import unnamed.SocialConnectTasks;

/**
 * Drawer row 4: the settings the app reads (language, download mode, storage), linking Twitter
 * and Facebook to the account, clearing the caches and logging out.
 */
public class PreferencesActivity extends BaseDrawerActivity {

    /**
     * Stored values of each choice row, in the same order as the matching display array, so one
     * index gives both the stored key and its label.
     */
    private static final String[] LANGUAGES = {"en", "es"};
    private static final String[] DOWNLOAD_MODES = {"0", "1", "2"};
    private static final String[] STORE_MODES = {"0", "1"};

    private final SocialConnectTasks.TwitterSignIn twitter = new SocialConnectTasks.TwitterSignIn("torvera://preferences");
    private UiLifecycleHelper facebookLifecycle;
    /**
     * Set only when this screen asks Facebook to open a session, so a session that opens without
     * that request starts no connect task.
     */
    private boolean facebookRequested = false;
    /**
     * Null until setUser gets a non-null user; rows 3 and 4 then show just their labels.
     */
    private User user;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);
        setTitle(getResources().getStringArray(R.array.array_drawer_options)[4]);

        facebookLifecycle = new UiLifecycleHelper(this, sessionCallback);
        facebookLifecycle.onCreate(savedInstanceState);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPreferenceClick(position);
            }
        });
        ((FrameLayout) findViewById(R.id.content_frame)).addView(list);
        showPreferences();
    }

    /**
     * Each row shows its label and the current value.
     */
    private void showPreferences() {
        String[] labels = getResources().getStringArray(R.array.array_preferences);
        // Values are indexed like labels; positions 5 and 6 have null values and show only their
        // label.
        String[] values = {
                currentItem(R.array.array_change_language_keys, "language", LANGUAGES, "en"),
                currentItem(R.array.array_download_modes, "downloadmode", DOWNLOAD_MODES, "2"),
                currentItem(R.array.array_store_modes, "storemode", STORE_MODES, "0"),
                user != null ? user.getTwitterScreenName() : null,
                user != null ? user.getFacebookLink() : null, null, null};
        adapter.clear();
        for (int i = 0; i < labels.length; i++) {
            // A null or empty value shows the label alone; label L with value V shows "L: V".
            adapter.add(values[i] == null || values[i].equals("") ? labels[i] : labels[i] + ": " + values[i]);
        }
    }

    private String currentItem(int itemsRes, String key, String[] keys, String defaultKey) {
        // The stored value is looked up in keys and the index picks the display entry: storemode
        // "1" gives index 1, the second entry of array_store_modes; a value not in keys gives -1
        // and no value.
        int index = Arrays.asList(keys).indexOf(AppUtils.getStringPreference(this, key, defaultKey));
        return index == -1 ? null : getResources().getStringArray(itemsRes)[index];
    }

    private void choose(int itemsRes, final String key, final String[] keys, String defaultKey) {
        // A stored value not in keys gives -1, and the dialog opens with no item checked.
        int checked = Arrays.asList(keys).indexOf(AppUtils.getStringPreference(this, key, defaultKey));
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_TorveRa_Light_Dialog))
                .setSingleChoiceItems(itemsRes, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.setStringPreference(PreferencesActivity.this, key, keys[which]);
                        if (key.equals("language")) {
                            // The language choice also changes the locale at once.
                            AppUtils.setLocale(PreferencesActivity.this, keys[which]);
                        }
                        dialog.dismiss();
                        // Rebuilds the rows so the new choice shows.
                        showPreferences();
                    }
                }).show();
    }

    private void onPreferenceClick(int position) {
        if (position == 0) {
            choose(R.array.array_change_language_keys, "language", LANGUAGES, "en");
        } else if (position == 1) {
            choose(R.array.array_download_modes, "downloadmode", DOWNLOAD_MODES, "2");
        } else if (position == 2) {
            choose(R.array.array_store_modes, "storemode", STORE_MODES, "0");
        } else if (position == 5) {
            // Clearing caches is tested before the login check, so it works without a logged-in
            // user.
            AppUtils.clearCaches(this);
            AppUtils.showToastResource(this, R.string.toast_caches_cleared, Toast.LENGTH_SHORT);
        } else if (AppUtils.getUserId(this) == -1) {
            // Linking accounts and logging out need a logged-in user.
            DialogUtils.startLoginActivity(this, R.string.com_torvera_activities_NavigationDrawer);
        } else if (position == 3) {
            twitter.start(this);
        } else if (position == 4) {
            // The flag lets sessionCallback connect only the session opened by this request.
            facebookRequested = true;
            AppUtils.getFacebookSession(getApplicationContext());
            Session.openActiveSession(this, true, sessionCallback);
        } else {
            // Any remaining position, 6, logs out and opens Discover with CLEAR_TOP so activities
            // above it are removed.
            AppUtils.logout(this);
            Intent intent = new Intent(this, DiscoverActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // The callback can fire for several states; only an opened session after a request
            // here connects, and the flag is reset so later calls do not connect again.
            if (SessionState.OPENED.equals(state) && facebookRequested) {
                facebookRequested = false;
                new SocialConnectTasks.FacebookConnectTask(PreferencesActivity.this, session.getAccessToken()).execute();
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        twitter.onNewIntent(this, intent);
    }

    /**
     * Twitter tokens are stored: links the Twitter account to the user.
     */
    public void connectTwitter(String token, String secret, long twitterUserId) {
        new SocialConnectTasks.TwitterConnectTask(this, token, secret, twitterUserId).execute();
    }

    @Override
    public void setUser(User user) {
        super.setUser(user);
        // A null user is ignored, so the last known user and rows stay.
        if (user != null) {
            this.user = user;
            showPreferences();
        }
    }

    /**
     * Twitter was linked: reloads the user to show it.
     */
    @Override
    public void onReload() {
        updateHeader(AppUtils.getUserId(this));
    }

    /**
     * Facebook was linked: reloads the user to show it.
     */
    @Override
    public void onRefresh() {
        updateHeader(AppUtils.getUserId(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // UiLifecycleHelper needs each of these forwarded calls for the Facebook session and login
        // result to reach sessionCallback.
        facebookLifecycle.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookLifecycle.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        facebookLifecycle.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        facebookLifecycle.onDestroy();
    }
}

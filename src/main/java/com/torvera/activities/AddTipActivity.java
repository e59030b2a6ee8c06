/*
 * Adds an AddTipFragment once and relays activity-level events to it: the save menu item, the
 * Twitter sign-in redirect that arrives as a new intent, and the results of the connect tasks.
 * Twitter and Facebook tokens go to SocialConnectTasks tasks, whose callbacks onUserUpdated,
 * onReload and onRefresh reach the fragment through getFragment.
 */
package com.torvera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Tip;
import com.torvera.entities.User;

import unnamed.AddTipFragment;
import unnamed.BaseDrawerActivity;
import unnamed.SocialConnectTasks;

/**
 * Hosts AddTipFragment to write a tip on the "place" extra (a Place or a place id) or to edit the
 * "tip" extra, and links Twitter or Facebook for sharing it.
 */
public class AddTipActivity extends BaseDrawerActivity {

    /**
     * Its callback URI names this screen; the sign-in result comes back through onNewIntent.
     */
    private final SocialConnectTasks.TwitterSignIn twitter = new SocialConnectTasks.TwitterSignIn("torvera://addtip");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);

        Bundle extras = getIntent().getExtras();
        Object placeExtra = extras.get("place");
        // The "place" extra is either a full Place or an Integer id, which is wrapped in a Place
        // holding only that id.
        Place place = placeExtra instanceof Place ? (Place) placeExtra : new Place((Integer) placeExtra);
        // Without a "tip" extra a new empty Tip is passed, so the fragment writes a new tip
        // instead of editing one.
        Tip tip = extras.containsKey("tip") ? (Tip) extras.getParcelable("tip") : new Tip();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
            fragmentTransaction.add(R.id.content_frame, new AddTipFragment(place, tip), "fragment");
            fragmentTransaction.commit();
        }
    }

    private AddTipFragment getFragment() {
        return (AddTipFragment) getSupportFragmentManager().findFragmentByTag("fragment");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(R.string.menu_save).setIcon(R.drawable.ic_menu_done_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The fragment saves from the values in its own view.
                        getFragment().saveTip(getFragment().getView());
                        return true;
                    }
                });
        return result;
    }

    /**
     * Twitter is not linked yet: signs in to Twitter.
     */
    public void startTwitterLogin() {
        twitter.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The sign-in redirect reaches this running activity as a new intent, and the helper reads
        // it.
        twitter.onNewIntent(this, intent);
    }

    /**
     * A Facebook login has just opened: links it to the account.
     */
    public void connectFacebook(String accessToken) {
        new SocialConnectTasks.FacebookConnectTask(this, accessToken).execute();
    }

    @Override
    public void onTwitterLogin(String token, String secret, long userId) {
        // The tokens are handed to a connect task that links Twitter to the account.
        new SocialConnectTasks.TwitterConnectTask(this, token, secret, userId).execute();
    }

    @Override
    public void onUserUpdated(User user) {
        // The updated user is passed on so the fragment shows the linked accounts.
        getFragment().setUser(user);
    }

    @Override
    public void onReload() {
        // onReload marks Twitter as linked in the fragment, onRefresh marks Facebook.
        getFragment().setTwitterLoggedIn();
    }

    @Override
    public void onRefresh() {
        getFragment().setFacebookLoggedIn();
    }
}

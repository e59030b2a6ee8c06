/*
 * Adds an InviteTravelersFragment once and forwards activity callbacks to it: search results clear
 * and fill its list, sign-in events refresh or retry the Twitter or Facebook step, and a ready
 * traveler is invited. Twitter sign-in redirects come back through onNewIntent and are handed to
 * the sign-in helper.
 */
package com.torvera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;

import java.util.ArrayList;

import unnamed.BaseDrawerActivity;
import unnamed.InviteTravelersFragment;
import unnamed.SocialConnectTasks;

/**
 * Hosts InviteTravelersFragment to invite people to the "trip" extra through the "method" extra
 * (facebook, twitter, torvera or phone), and signs in to Twitter when the fragment asks.
 */
public class AddTravelersListActivity extends BaseDrawerActivity {

    /**
     * Its callback URI names this screen, so the redirect returns here.
     */
    private final SocialConnectTasks.TwitterSignIn twitter = new SocialConnectTasks.TwitterSignIn("torvera://addtravelers");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);

        Bundle extras = getIntent().getExtras();
        Trip trip = extras.getParcelable("trip");
        String method = extras.getString("method");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
            fragmentTransaction.add(R.id.content_frame, new InviteTravelersFragment(trip, method), "fragment");
            fragmentTransaction.commit();
        }
    }

    private InviteTravelersFragment getFragment() {
        return (InviteTravelersFragment) getSupportFragmentManager().findFragmentByTag("fragment");
    }

    public void startTwitterLogin() {
        twitter.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        twitter.onNewIntent(this, intent);
    }

    /**
     * Empties the list before a new search result is shown.
     */
    public void clearTravelers() {
        // addTravelers appends, so a fresh result needs this call first or old entries stay in the
        // list.
        getFragment().clearTravelers();
    }

    public void showTravelers(ArrayList<Traveler> travelers) {
        getFragment().addTravelers(travelers);
    }

    @Override
    public void onTwitterLogin(String token, String secret, long userId) {
        // The tokens are not used here; the fragment refreshes its own Twitter session.
        getFragment().refreshTwitterSession();
    }

    @Override
    public void onReload() {
        // onReload retries the Twitter step and onRefresh the Facebook step.
        getFragment().retryTwitter();
    }

    @Override
    public void onRefresh() {
        getFragment().retryFacebook();
    }

    @Override
    public void onTravelerReady(Traveler traveler) {
        // A traveler that became ready is invited through the fragment.
        getFragment().inviteTraveler(traveler);
    }
}

/*
 * Hosts the list of trips in a TripsFragment, seeded with an optional user to reload and an
 * optional trip to open from the "user" and "trip" extras. Other code routes trip openings, option
 * menus and background images to that fragment through three forwarding methods. Each of them does
 * nothing while no fragment is tagged "fragment". The fragment is added only when that tag is
 * free, so recreation reuses the restored one. The back key is intercepted while a drawer exists.
 */
package com.torvera.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.torvera.R;
import com.torvera.entities.Trip;
import com.torvera.entities.User;

import unnamed.BaseDrawerActivity;
import unnamed.TripsFragment;

public class TripsActivity extends BaseDrawerActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);

        User reloadUser = null;
        Trip openTrip = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("user")) {
                reloadUser = bundle.getParcelable("user");
            }
            if (bundle.containsKey("trip")) {
                openTrip = bundle.getParcelable("trip");
            }
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
            fragmentTransaction.add(R.id.content_frame,
                new TripsFragment(reloadUser, openTrip), "fragment");
            fragmentTransaction.commit();
        }

    }

    /**
     * Asks the list to open the given trip.
     */
    public void updateTrip(Trip trip) {
        TripsFragment tripsFragment =
            (TripsFragment) getSupportFragmentManager().findFragmentByTag("fragment");
        if (tripsFragment != null) {
            tripsFragment.openTrip(trip);
        }
    }

    /**
     * Shows the options for the given trip; nothing is removed directly here.
     */
    public void removeTrip(Trip trip) {
        TripsFragment tripsFragment =
            (TripsFragment) getSupportFragmentManager().findFragmentByTag("fragment");
        if (tripsFragment != null) {
            tripsFragment.showTripOptions(trip);
        }
    }

    /**
     * Passes a loaded image to the list to draw as that trip's background.
     */
    public void updateTripImage(Trip trip, Bitmap image) {
        TripsFragment tripsFragment =
            (TripsFragment) getSupportFragmentManager().findFragmentByTag("fragment");
        if (tripsFragment != null) {
            tripsFragment.showTripBackground(trip, image);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only when a drawer exists and this is the first press; otherwise
        // default handling applies.
        if (drawerLayout != null && (keyCode == KeyEvent.KEYCODE_BACK)
            && event.getRepeatCount() == 0) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                // Drawer closed: Dispatcher is brought up with CLEAR_TOP and an
                // "exit" extra, and this activity finishes.
                Intent exit = new Intent(this, Dispatcher.class);
                exit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                exit.putExtra("exit", true);
                startActivity(exit);
                finish();
            }

            // Returning true consumes the key in both branches, so the default back handling does
            // not run as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

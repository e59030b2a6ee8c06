/*
 * Reads the trip, user, city, excluded place ids and flags from the extras and hands them all to
 * AddPlacesToTripFragment, which does the work.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;

import java.util.ArrayList;

import unnamed.AddPlacesToTripFragment;
import unnamed.BaseDrawerActivity;

/**
 * Hosts AddPlacesToTripFragment: a checkable grid of the top places of the "city" extra, to add
 * to the "trip" extra. "is_limited" shows one page without search; "places_ids" are left out.
 */
public class AddPlacesToTripActivity extends BaseDrawerActivity {

    /**
     * Public so other code can read whether this screen runs limited; set from "is_limited", false
     * when absent.
     */
    public boolean isLimited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);

        Bundle extras = getIntent().getExtras();
        Trip trip = extras.getParcelable("trip");
        User user = extras.getParcelable("user");
        Place city = extras.getParcelable("city");
        // A missing "places_ids" becomes an empty list, so the fragment never gets null there.
        ArrayList<Integer> placesIds = extras.containsKey("places_ids") ? extras.getIntegerArrayList("places_ids") : new ArrayList<Integer>();
        isLimited = extras.getBoolean("is_limited", false);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // After a recreation the fragment manager restores the tagged fragment, so the check keeps
        // a second one from being added.
        if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
            fragmentTransaction.add(R.id.content_frame, new AddPlacesToTripFragment(trip, user, city, placesIds, isLimited,
                    extras.getBoolean("canCreatePlace", false), extras.getBoolean("is_suggested", false)), "fragment");
            fragmentTransaction.commit();
        }
    }
}

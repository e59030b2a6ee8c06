/*
 * Shows the travelers of a trip in a TravelersListFragment, passing the "trip" extra and the
 * "canEdit" flag, which default to null and false when missing. As in the other single-fragment
 * screens, the fragment is added under the tag "fragment" only when none exists yet, so recreation
 * does not add a duplicate.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;
import com.torvera.entities.Trip;

import unnamed.BaseDrawerActivity;
import unnamed.TravelersListFragment;

public class TravelersListActivity extends BaseDrawerActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);
        

        Trip trip = null;
        boolean canEdit = false;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("trip")) {
                trip = bundle.getParcelable("trip");
            }
            if (bundle.containsKey("canEdit")) {
                canEdit = bundle.getBoolean("canEdit");
            }
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
            fragmentTransaction.add(R.id.content_frame, new TravelersListFragment(trip, canEdit),
                "fragment");
            fragmentTransaction.commit();
        }
    }

}

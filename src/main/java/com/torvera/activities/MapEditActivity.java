/*
 * Opens a MapEditFragment for the city and map tile ids given in the intent, centred on the passed
 * coordinates at a fixed zoom of 14. The fragment is added under the tag "fragment" only when none
 * exists, so a recreated activity keeps the restored one.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;
import com.torvera.entities.Place;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

import unnamed.BaseDrawerActivity;
import unnamed.MapEditFragment;

public class MapEditActivity extends BaseDrawerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);

        Place city = new Place();
        // Latitude and longitude stay 0 when the extras are missing, centring the map at 0,0.
        double lat = 0, lng = 0;
        ArrayList<String> mbtilesIds = new ArrayList<String>();

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            if (extras.containsKey("city"))
                city = extras.getParcelable("city");
            if (extras.containsKey("lat"))
                lat = extras.getDouble("lat");
            if (extras.containsKey("lng"))
                lng = extras.getDouble("lng");
            if (extras.containsKey("mbtiles_ids"))
                mbtilesIds = extras.getStringArrayList("mbtiles_ids");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag("fragment") == null) {
            // The zoom is fixed at 14 and not read from the extras.
            Fragment fragment = new MapEditFragment(city, 14, new GeoPoint(lat, lng), mbtilesIds);
            fragmentTransaction.add(R.id.content_frame, fragment, "fragment");
            fragmentTransaction.commit();
        }
    }
}

/*
 * Displays a map of places by reading display options from the intent extras and passing them to a
 * PlacesMapFragment. The fragment is added under the tag "fragment" only when none exists yet.
 * Each window focus change then asks that fragment to apply its zoom while hasToSetZoom, which
 * defaults to true, stays set.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;
import com.torvera.entities.Category;
import com.torvera.entities.Place;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

import unnamed.BaseDrawerActivity;
import unnamed.PlacesMapFragment;

public class MapActivity extends BaseDrawerActivity {
    /**
     * Defaults to true and is replaced by the "hasToSetZoom" extra when present; checked on every
     * focus change.
     */
    private boolean shouldSetZoom = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);

        ArrayList<Place> places = new ArrayList<Place>();
        // Defaults used when the matching extra is missing: zoom 4 centred on latitude 0 and
        // longitude 0.
        int zoom = 4;
        double lat = 0, lng = 0;
        boolean openPlaceDetails = false;
        Place city = new Place();
        Category category = new Category();
        Place selectedPlace = null;
        ArrayList<String> mbtilesIds = new ArrayList<String>();
        String title = "";
        boolean mapFilter = true, filterRestaurantsWithoutZoom = true, hasToSetZoomWithLoc = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            if (extras.containsKey("places"))
                places = extras.getParcelableArrayList("places");
            if (extras.containsKey("zoom"))
                zoom = extras.getInt("zoom");
            if (extras.containsKey("lat"))
                lat = extras.getDouble("lat");
            if (extras.containsKey("lng"))
                lng = extras.getDouble("lng");
            // The "has_loading_more" extra is what sets openPlaceDetails.
            if (extras.containsKey("has_loading_more"))
                openPlaceDetails = extras.getBoolean("has_loading_more");
            if (extras.containsKey("city"))
                city = extras.getParcelable("city");
            if (extras.containsKey("place"))
                selectedPlace = extras.getParcelable("place");
            if (extras.containsKey("category"))
                category = extras.getParcelable("category");
            if (extras.containsKey("title"))
                title = extras.getString("title");
            if (extras.containsKey("has_filter"))
                mapFilter = extras.getBoolean("has_filter");
            if (extras.containsKey("hasToSetZoom"))
                shouldSetZoom = extras.getBoolean("hasToSetZoom");
            if (extras.containsKey("hasToSetZoomWithLoc"))
                hasToSetZoomWithLoc = extras.getBoolean("hasToSetZoomWithLoc");
            if (extras.containsKey("filterRestaurantsWithoutZoom"))
                filterRestaurantsWithoutZoom = extras.getBoolean("filterRestaurantsWithoutZoom");
            if (extras.containsKey("mbtiles_ids"))
                mbtilesIds = extras.getStringArrayList("mbtiles_ids");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ArrayList<Place> mapPlaces = new ArrayList<Place>();
        // Only places with a positive id reach the map; for example ids 0 and -1 are dropped.
        for (Place place: places){
            if (place.getPlaceId() > 0)
                mapPlaces.add(place);
        }
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // built only the first time; the extras are still read but go unused then.
        if (fragmentManager.findFragmentByTag("fragment") == null) {
            Fragment fragment = new PlacesMapFragment(mapPlaces, zoom, new GeoPoint(lat, lng), openPlaceDetails,
                    city, category, title, mapFilter, hasToSetZoomWithLoc, filterRestaurantsWithoutZoom, selectedPlace, mbtilesIds);

            fragmentTransaction.add(R.id.content_frame, fragment, "fragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // hasFocus is not checked, so applyZoom runs on gaining and on losing focus, as often as
        // focus changes while the flag is true.
        if (shouldSetZoom){
            PlacesMapFragment fragment = (PlacesMapFragment)getSupportFragmentManager().findFragmentByTag("fragment");
            fragment.applyZoom();
        }
    }
}

/*
 * Hosts a single list fragment for upcoming places, passing it whatever the launching intent
 * carried, and returns the places the fragment reports as removed when the user backs out.
 * onCreate reads each optional extra into a local with a default, builds a GeoPoint from lat and
 * lng, and adds the fragment under the tag "fragment" only if none is attached yet. setPlaces and
 * the back-key handler both look the fragment up by that tag and skip it when it is absent.
 */
package com.torvera.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

import unnamed.BaseDrawerActivity;
import unnamed.NextPlacesListFragment;

public class NextPlacesListActivity extends BaseDrawerActivity {

	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout(R.layout.activity_fragment);

		// get the params passed
		Bundle extras = getIntent().getExtras();
		Trip trip = null;
		User user = null;
		Location location = null;
		// Defaults apply when the intent lacks a key: index 0, zoom 4, type -1 and lat and lng 0,
		// so the point falls at 0,0.
		int index = 0;
		int zoom = 4;
		GeoPoint geoPoint;
		Place place = null;
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<Place> places = new ArrayList<Place>();
		int type=-1;

		double lat = 0f, lng = 0f;
		if (extras != null) {
			if (extras.containsKey("type")) {
				type = extras.getInt("type");
			}
			if (extras.containsKey("places")) {
				places = extras.getParcelableArrayList("places");
			}
			
			if (extras.containsKey("place")) {
				place = extras.getParcelable("place");
			}
			if (extras.containsKey("trip")) {
				trip = (Trip) extras.getParcelable("trip");
			}
			if (extras.containsKey("user")) {
				user = (User) extras.getParcelable("user");
			}
			if (extras.containsKey("location")) {
				location = (Location) extras.getParcelable("location");
			}
			if (extras.containsKey("index")) {
				index = extras.getInt("index");
			}
			if (extras.containsKey("zoom")) {
				zoom = extras.getInt("zoom");
			}
			if (extras.containsKey("lat")) {
				lat = extras.getDouble("lat");
			}
			if (extras.containsKey("lng")) {
				lng = extras.getDouble("lng");
			}
			if (extras.containsKey("mbtiles_ids")) {
				ids =  extras.getStringArrayList("mbtiles_ids");
			}
		}

		// Built even when there are no extras, so the fragment always receives a point object;
		// without lat and lng it is 0,0.
		geoPoint = new GeoPoint(lat, lng);

		// start/reconnect to the fragment
		FragmentTransaction fm = getSupportFragmentManager()
				.beginTransaction();
		// Skipping the add when a tagged fragment exists avoids a second copy after recreation,
		// where the fragment manager has already restored the first; the intent extras are then
		// not reapplied to it.
		if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
			fm.add(R.id.content_frame, new NextPlacesListFragment(type,places, trip, user,
					location, index, zoom, geoPoint,place,ids), "fragment");
			fm.commit();
		}
	}

	/**
	 * Forwards a batch of places and its type to the attached fragment; calls made before the
	 * fragment is attached are dropped.
	 */
	public void setPlaces(ArrayList<Place> places,int type) {
		NextPlacesListFragment fragment=(NextPlacesListFragment)getSupportFragmentManager().findFragmentByTag("fragment");
		if(fragment!=null){
			fragment.addPlaces(places,type);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled here; repeats and other keys go to the base class.
		if ((drawerLayout != null) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			} else {
				NextPlacesListFragment fragment = (NextPlacesListFragment) getSupportFragmentManager()
						.findFragmentByTag("fragment");
				if(fragment!=null){
				Intent data=new Intent();
				// The extra is set only when something was removed, so the caller must read a
				// missing "places" extra as nothing removed; RESULT_OK is returned either way.
				ArrayList<Place>removedPlaces=fragment.getRemovedPlaces();
				if(removedPlaces.size()>0)
					data.putExtra("places", removedPlaces);
				setResult(RESULT_OK, data);
				finish();
				}else{
				return super.onKeyDown(keyCode, event);
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}

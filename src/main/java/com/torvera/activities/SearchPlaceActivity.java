/*
 * Hosts a PlacesFragment and hands it the optional launch extras: trip, wishlist and user objects,
 * a place level, a hint, whether creating a place is allowed, a list of place ids and a list of
 * suggested places.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;

import java.util.ArrayList;

import unnamed.BaseDrawerActivity;
import unnamed.PlacesFragment;

public class SearchPlaceActivity extends BaseDrawerActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initLayout(R.layout.activity_fragment);

		
		Trip trip = null;
		Wishlist wishlist = null;
		User user = null;
		String hint = null;
		// The two lists start empty, so the fragment gets empty lists rather than null when there
		// are no extras at all.
		ArrayList<Integer> placesIds = new ArrayList<Integer>();
		ArrayList<Place> suggestedPlaces = new ArrayList<Place>();
		String placeLevel = null;
			
		boolean canCreatePlace = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			trip = extras.containsKey("trip") ? (Trip) extras.getParcelable("trip") : null;
			wishlist = extras.containsKey("wishlist") ? (Wishlist) extras.getParcelable("wishlist") : null;
			user = extras.containsKey("user") ? (User) extras.getParcelable("user") : null;
			placeLevel = extras.containsKey("placelevel") ? extras.getString("placelevel") : null;
			// Defaults for absent keys: null for objects and strings, false for canCreatePlace,
			// and empty lists for the two lists.
			canCreatePlace = extras.containsKey("canCreatePlace") ? extras.getBoolean("canCreatePlace") : false;
			hint = extras.containsKey("hint") ? extras.getString("hint") : null;
			placesIds = extras.containsKey("places_ids") ? extras.getIntegerArrayList("places_ids") : new ArrayList<Integer>();
			suggestedPlaces = extras.containsKey("suggested_places") ? extras.<Place>getParcelableArrayList("suggested_places") : new ArrayList<Place>();
		}
		
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment mFragment = (Fragment) fm.findFragmentByTag("fragment");
		// The fragment is only built on a fresh start. After recreation the existing tagged
		// fragment is kept, and the values read above are not used.
		if(mFragment == null)
		{
			ft.add(R.id.content_frame, new PlacesFragment(trip, wishlist, user, placeLevel, canCreatePlace, hint, placesIds, suggestedPlaces), "fragment");
			ft.commit();
		}
		
	}
}

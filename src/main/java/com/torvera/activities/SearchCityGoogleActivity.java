/*
 * Hosts a CitySearchFragment in the drawer layout, adding it under the tag "fragment" only on a
 * fresh start. Place lists delivered to showPlaces are passed on to that fragment.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;
import com.torvera.entities.Place;

import java.util.ArrayList;

import unnamed.BaseDrawerActivity;
import unnamed.CitySearchFragment;

public class SearchCityGoogleActivity extends BaseDrawerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initLayout(R.layout.activity_fragment);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment mFragment = (Fragment) fm.findFragmentByTag("fragment");

		if (mFragment == null) {

			ft.add(R.id.content_frame, new CitySearchFragment(), "fragment");
			ft.commit();

		}
	}

	public void showPlaces(ArrayList<Place> places) {

		CitySearchFragment csf = (CitySearchFragment) getSupportFragmentManager().findFragmentByTag("fragment");

		// Results that arrive before the fragment is attached are dropped.
		if (csf != null)
			csf.addPlaces(places);
	}
}

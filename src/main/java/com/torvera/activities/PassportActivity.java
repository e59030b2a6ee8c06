/*
 * Shows the passport fragment for a user passed in the intent and routes place data into it. The
 * fragment is added under the tag "fragment" only when none is attached, so recreation keeps the
 * restored one. setPlaces and setVisitedPlaces find the fragment by that tag and do nothing if it
 * is absent. Back with the drawer closed returns to the Dispatcher with an exit flag.
 */
package com.torvera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.User;

import java.util.ArrayList;

import unnamed.BaseDrawerActivity;
import unnamed.PassportFragment;

public class PassportActivity extends BaseDrawerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout(R.layout.activity_fragment);

		User user = null;

		Bundle b = getIntent().getExtras();

		if (b != null) {
			if (b.containsKey("user")) {
				user = b.getParcelable("user");
			}
		}

		FragmentTransaction fm = getSupportFragmentManager()
				.beginTransaction();
		if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
			// The fragment receives only the id of the user read from the "user" extra.
			fm.add(R.id.content_frame, new PassportFragment(user.getId()),
					"fragment");
			fm.commit();
		}

		getSupportActionBar().setTitle(R.string.label_passport);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	public void setPlaces(ArrayList<Place> places, boolean reset) {
		PassportFragment fragment = (PassportFragment) getSupportFragmentManager()
				.findFragmentByTag("fragment");
		if (fragment != null) {
			fragment.addPlaces(places, reset);
		}
	}

	/**
	 * Forwards to the fragment's addWishes, passing the reset flag through.
	 */
	public void setVisitedPlaces(ArrayList<Place> places, boolean reset) {
		PassportFragment fragment = (PassportFragment) getSupportFragmentManager()
				.findFragmentByTag("fragment");
		if (fragment != null) {
			fragment.addWishes(places, reset);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((drawerLayout != null) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			} else {
				// CLEAR_TOP brings an existing Dispatcher forward and closes the activities above
				// it; the "exit" extra is left for Dispatcher to act on.
				Intent intent = new Intent(this, Dispatcher.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("exit", true);
				startActivity(intent);
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}

/*
 * Hosts a places grid fragment configured from the intent and forwards grid callbacks to it.
 * onCreate reads the parent place, category, offers flag, place level and loader mode, using an
 * empty Category, "poi" and PlacesLoader.MODE_LIST as defaults. It adds the fragment under the tag
 * "fragment" only when none is attached. Item selections go to the fragment found by that tag, and
 * a ready place opens either a login prompt or the add-to dialog.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.BaseAdapter;

import com.torvera.R;
import com.torvera.entities.Category;
import com.torvera.entities.Place;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.DialogUtils;
import unnamed.PlaceActions;
import unnamed.PlacesGridFragment;
import unnamed.PlacesLoader;

public class PlacesGridActivity extends BaseDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout(R.layout.activity_fragment);

		// get the params passed
		Bundle b = getIntent().getExtras();
		Category category = new Category();
		Place place = null;
		boolean showOffers = false;
		String placeLevel="poi";
		int loaderType=PlacesLoader.MODE_LIST;

		if (b != null) {
			if (b.containsKey("parent")) {
				place = b.getParcelable("parent");
			}
			if (b.containsKey("category")) {
				category = (Category) b.getParcelable("category");
			}
			if (b.containsKey("with_offers")) {
				showOffers = b.getBoolean("with_offers");
			}
			if (b.containsKey("placelevel")) {
				placeLevel = b.getString("placelevel");
			}
			if (b.containsKey("type_loader")) {
				loaderType = b.getInt("type_loader");
			}
		}

		// start/reconnect to the fragment
		FragmentTransaction fm = getSupportFragmentManager()
				.beginTransaction();
		if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
			fm.add(R.id.content_frame,
					new PlacesGridFragment(place, category, showOffers, placeLevel,loaderType),
					"fragment");
			fm.commit();
		}
	}

	@Override
	public void onPlaceReady(Place place) {
		// A user id of -1 is treated as not logged in, so the login activity starts instead of the
		// add dialog.
		if (AppUtils.getUserId(this) == -1) {
			DialogUtils.startLoginActivity(this,
					R.string.com_torvera_activities_PlacesGridActivity);
		} else {
			// The task gets the place with false as its flag and runs with no parameters.
			new PlaceActions.AddToDialogTask(this, place, false)
					.execute(new Void[0]);
		}
	}

	@Override
	public void onItemSelected(BaseAdapter adapter, int position, long id) {
		// Both selection callbacks look the fragment up on each call and ignore the event if it is
		// not attached yet.
		PlacesGridFragment fragment = (PlacesGridFragment) getSupportFragmentManager()
				.findFragmentByTag("fragment");
		if (fragment != null) {
			fragment.onItemClick(adapter, position, id);
		}
	}

	@Override
	public void onItemSelectedView(BaseAdapter adapter, int position, long id,
			View v) {
		PlacesGridFragment fragment = (PlacesGridFragment) getSupportFragmentManager()
				.findFragmentByTag("fragment");
		if (fragment != null) {
			fragment.showItemMenu(adapter, position, id, v);
		}
	}
}

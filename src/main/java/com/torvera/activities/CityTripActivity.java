/*
 * Hosts a CityTripFragment built from the "trip", "city" and "canEdit" extras. It adds the
 * fragment under the tag "fragment" only when the fragment manager holds none, so a recreated
 * activity keeps the restored fragment. List click and long-click callbacks are passed on to that
 * fragment, looked up by tag each time. onPlaceReady sends a user whose id is -1 to login, and
 * otherwise starts the add-to dialog task for the place.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.BaseAdapter;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.CityTripFragment;
import unnamed.DialogUtils;
import unnamed.PlaceActions;

/**
 * Activity that hosts the {@link CityTripFragment} of a city.
 */
public class CityTripActivity extends BaseDrawerActivity {
		
	// Called when the activity is first created. 	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		initLayout(R.layout.activity_fragment);
		
		Bundle extras = getIntent().getExtras();
		Trip trip = null;
		Place city = null;
		// When an extra is absent, trip and city stay null and canEdit stays false, and they are
		// passed on that way.
		boolean canEdit = false;
        if(extras != null) {
        	if(extras.containsKey("trip"))
        		trip = extras.getParcelable("trip");
        	if(extras.containsKey("city"))
        		city = extras.getParcelable("city");
        	if(extras.containsKey("canEdit"))
        		canEdit = extras.getBoolean("canEdit");
        }
        CityTripFragment f = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// After re-creation the manager has already restored the tagged fragment, so adding it
		// again would put a second copy in content_frame; the begun transaction is committed only
		// in this branch.
		if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
		    f = new CityTripFragment(trip, city, canEdit); 
			ft.add(R.id.content_frame, f, "fragment");			   			
			ft.commit();			
		}
		
	}
	
	@Override
	public void onPlaceReady(Place place) {
		if(AppUtils.getUserId(this) == -1)
			DialogUtils.startLoginActivity(this, R.string.com_torvera_activities_CityTripActivity);
		else
			new PlaceActions.AddToDialogTask(this, place, false).execute(new Void[0]);
	}
	
	@Override
	public void onItemSelected(BaseAdapter adapter, int position, long id) {
		// A null lookup, such as before the commit has run, drops the click.
		CityTripFragment f = (CityTripFragment) getSupportFragmentManager().findFragmentByTag("fragment");
		if (f != null) {
			f.onPlaceClicked(adapter, position, id);
		}
    }
	
	@Override
	public void onItemSelectedView(BaseAdapter adapter, int position, long id, View view) {
		CityTripFragment f = (CityTripFragment) getSupportFragmentManager().findFragmentByTag("fragment");
		if (f != null) {
			f.onPlaceLongClicked(adapter, position, id, view);
		}
    }
}

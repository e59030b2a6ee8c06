/*
 * Shows a PassportHunchFragment for the user in the "user" extra and forwards place actions to it:
 * stamping, appending places, adding to the wishlist and rating. Each forwarder finds the fragment
 * by tag and does nothing if it is absent. Stamping also raises the user's wish count by one and
 * saves it locally before moving on to the next place. A back press with the drawer closed returns
 * the fragment's result intent with RESULT_OK.
 */
package com.torvera.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.util.ArrayList;

import unnamed.BaseDrawerActivity;
import unnamed.DbAdapter;
import unnamed.PassportHunchFragment;
import unnamed.UserDB;

public class CompletePassportActivity extends BaseDrawerActivity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		initLayout(R.layout.activity_fragment);
		
		User user = null;
		Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	if(extras.containsKey("user"))
        		user = extras.getParcelable("user");        	
        }

        PassportHunchFragment f = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
		    // The "user" extra is required here, and the fragment receives only the user's id.
		    f = new PassportHunchFragment(user.getId()); 
			ft.add(R.id.content_frame, f, "fragment");			   			
			ft.commit();			
		}
		
		// Set outside the branch above, so the title and up button are applied on every creation,
		// including after rotation.
		getSupportActionBar().setTitle(R.string.label_complete_passport);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
	}
	
	public void stampPlace(Place place) {
		PassportHunchFragment f = (PassportHunchFragment) getSupportFragmentManager().findFragmentByTag("fragment");
		if(f != null) {
			UserDB db = new UserDB(DbAdapter.getInstance(this));
			User user = f.user;
			// Changes the fragment's own user object, so a count of 4 becomes 5 both there and in
			// the saved row. A save error is ignored and the fragment still advances.
			user.setWishCount(user.getWishCount() + 1);
			try {
				db.saveUser(user);
			} catch (ErrorException e) {
			}
			f.advanceToNextPlace(place, false);
		}
	}
	
	public void showPlaces(ArrayList<Place> places) {
		PassportHunchFragment f = (PassportHunchFragment) getSupportFragmentManager().findFragmentByTag("fragment");
		if(f != null)
			f.appendPlaces(places);
	}

	public void addPlace(Place place) {
		PassportHunchFragment f = (PassportHunchFragment) getSupportFragmentManager().findFragmentByTag("fragment");
		if(f != null)
			f.addToWishlist(place);
	}
	
	public void ratePlace(Place place) {
		PassportHunchFragment f = (PassportHunchFragment) getSupportFragmentManager().findFragmentByTag("fragment");
		if(f != null)
			f.showRateDialog(place);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (drawerLayout != null) {            
	        // Only the first back event is handled, and only when a drawer exists. An open drawer
	        // is closed instead of leaving, and returning true consumes the key.
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        	if(drawerLayout.isDrawerOpen(drawerList)) {
	        		drawerLayout.closeDrawer(drawerList);
	        	}
	        	else { 
	        		PassportHunchFragment f = (PassportHunchFragment) getSupportFragmentManager().findFragmentByTag("fragment");
	        		if(f != null) {
	        			setResult(Activity.RESULT_OK, f.getResultIntent());
	        		}
	        		// Comes after setResult so the caller receives the fragment's intent.
	        		finish();
	        	}
	            return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	};
}

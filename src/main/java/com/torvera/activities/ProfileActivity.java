/*
 * Hosts a profile screen in the drawer layout. onCreate reads the target user id and a
 * first-activity flag from the launch extras, then adds a ProfileFragment under the tag "fragment"
 * unless one already exists. setUser and updateFragmentFlag find that fragment by the same tag and
 * pass data to it. The first-activity flag is kept across recreation and changes how the back key
 * behaves.
 */
package com.torvera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.torvera.R;
import com.torvera.entities.User;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.ProfileFragment;

public class ProfileActivity extends BaseDrawerActivity {
	boolean isFirstActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout(R.layout.activity_fragment);
		int userId = -1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("user_id"))
				userId = extras.getInt("user_id");


			if (extras.containsKey("is_first_activity"))
				isFirstActivity = extras.getBoolean("is_first_activity");
		}

		if (savedInstanceState != null) {

			// Saved state overrides the extra, so the flag set at first launch survives
			// recreation.
			isFirstActivity = savedInstanceState.getBoolean("is_first_activity");

		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment mFragment = (Fragment) fm.findFragmentByTag("fragment");

		// The fragment is only added on a fresh start; after recreation the fragment manager
		// already holds the tagged fragment, and adding again would put a second copy in the
		// frame.
		if (mFragment == null) {
			// isCurrent is true when the requested id equals the id AppUtils returns for this
			// context; a missing "user_id" extra leaves -1 in the comparison.
			boolean isCurrent = userId == AppUtils.getUserId(ProfileActivity.this);
			ft.add(R.id.content_frame, new ProfileFragment(userId, isCurrent), "fragment");
			ft.commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("is_first_activity", isFirstActivity);
	}


	@Override
	public void setUser(User user) {
		ProfileFragment pf = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("fragment");

		// The fragment may not be attached yet, in which case the user is dropped without any
		// call.
		if (pf != null)
			pf.setUser(user);

	}

	public void updateFragmentFlag(boolean followed){
		ProfileFragment pf = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("fragment");
		if (pf != null)
			pf.updateFollowButton(followed);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only applies when this activity was started as the first one and the back key is not
		// repeating. An open drawer is closed first; otherwise Dispatcher is started with
		// CLEAR_TOP and an "exit" extra, and this activity finishes. Other keys go to the base
		// class.
		if (isFirstActivity && drawerLayout != null && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			} else {

				Intent intent = new Intent(this, Dispatcher.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("exit", true);
				startActivity(intent);
				finish();

			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}

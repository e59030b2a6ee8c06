/*
 * Shows a prompt for creating a first wishlist and passes the "user" extra it was launched with on
 * to AddPlacesToFirstWishlistActivity. When that screen returns anything but RESULT_CANCELED, this
 * activity reports RESULT_OK to its own caller and closes.
 */
package com.torvera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.entities.User;

import unnamed.BaseDrawerActivity;

public class FirstWishlistActivity extends BaseDrawerActivity {

	/*
	 * DATA
	 */
	User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setLogo(R.drawable.te_logo);
		getSupportActionBar().setTitle(R.string.title_first_wishlist);
		
		setContentView(R.layout.activity_first_wishlist);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("user")){
			user = extras.getParcelable("user");
		}
		
		
		findViewById(R.id.bt_first_wishlist).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FirstWishlistActivity.this, AddPlacesToFirstWishlistActivity.class);
				intent.putExtra("user", user);
				startActivityForResult(intent, 12);
			}
		});
		
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so any options item is treated as handled and nothing else
		// happens.
		return true;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any non-cancelled result finishes this screen with
		// RESULT_OK and an empty intent.
		if(resultCode != RESULT_CANCELED){
			setResult(RESULT_OK, new Intent());
			finish();
			
		}
	}
	

}

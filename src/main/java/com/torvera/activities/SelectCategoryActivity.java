/*
 * Hosts a CategoriesFragment built from two optional extras, "parent_id" (default -1) and
 * "is_filtering" (default true). The fragment is added under the tag "fragment" only when none
 * exists yet, so recreation keeps the existing one.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torvera.R;

import unnamed.BaseDrawerActivity;
import unnamed.CategoriesFragment;

public class SelectCategoryActivity extends BaseDrawerActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initLayout(R.layout.activity_fragment);

		
		int parentId = -1;
		boolean isFiltering = true;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("parent_id")) 
				parentId = extras.getInt("parent_id");

			if (extras.containsKey("is_filtering")) 
				isFiltering = extras.getBoolean("is_filtering");
			
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment mFragment = (Fragment) fm.findFragmentByTag("fragment");
		if (mFragment == null) {
			
			ft.add(R.id.content_frame, new CategoriesFragment(parentId, isFiltering), "fragment");
			ft.commit();
		}
	}
}

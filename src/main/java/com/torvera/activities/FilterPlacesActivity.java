/*
 * Lets the user pick a sort order and a category for a place search, and hands both back to the
 * caller as an activity result. The starting values come from the launching intent's "order" and
 * "category" extras, or from saved state when the activity is recreated. They are shown in a
 * spinner and a text field. Tapping the field opens SelectCategoryActivity, whose result replaces
 * the category. OK returns "order" and "category" with RESULT_OK, while Cancel finishes without
 * setting a result.
 */
package com.torvera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.torvera.R;
import com.torvera.entities.Category;

import unnamed.BaseDrawerActivity;

/**
 * Activity responsible for search criteria of places.
 * 
 */
public class FilterPlacesActivity extends BaseDrawerActivity {

	/*
	 * Data
	 */
	private String sortOrder;
	private Category category;

	/*
	 * UI
	 */
	private Spinner sortSpinner;
	private EditText categoryEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_filter_places);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("order")) {
				sortOrder = extras.getString("order");
			}
			if (extras.containsKey("category")) {
				category = extras.getParcelable("category");
			}
		}

		// This runs after the intent extras are read, so on recreation the saved values replace
		// the ones the activity was launched with.
		if (savedInstanceState != null) {
			sortOrder = savedInstanceState.getString("order");
			category = savedInstanceState.getParcelable("category");
		}

		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyFilter();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sortSpinner = ((Spinner) findViewById(R.id.sp_sort));
		categoryEdit = ((EditText) findViewById(R.id.et_category));

		categoryEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FilterPlacesActivity.this, SelectCategoryActivity.class);
				intent.putExtra("is_filtering", true);
				// Request code 7 is matched in onActivityResult to pick up the chosen category.
				startActivityForResult(intent, 7);
			}
		});

		populateFields();

	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saves the string for the spinner's current position rather than the position itself;
		// getSortPosition turns it back into an index.
		state.putString("order", getSelectedSortValue());
		state.putParcelable("category", category);
	}

	private void populateFields() {
		sortSpinner.setSelection(getSortPosition(sortOrder));
		categoryEdit.setText(category.getName());
	}

	/**
	 * Maps a sort string to a spinner index: null or "top" gives 0, "distance" gives 1, "title"
	 * gives 2, and any other string falls back to 0. This only round-trips with
	 * getSelectedSortValue if the values array holds these strings at those indices.
	 */
	private int getSortPosition(String order) {
		if (order == null || order.equals("top")) {
			return 0;
		} else if (order.equals("distance")) {
			return 1;
		} else if (order.equals("title")) {
			return 2;
		} else
			return 0;
	}

	private String getSelectedSortValue() {
		// The array is indexed by spinner position, so it must be in the same order as the spinner
		// entries.
		String[] sortValues = getResources().getStringArray(R.array.array_sort_types_values);
		return sortValues[sortSpinner.getSelectedItemPosition()];
	}

	/**
	 * Returns the chosen sort order and category to the caller
	 */
	private void applyFilter() {

		Intent intent = new Intent();
		intent.putExtra("order", getSelectedSortValue());
		intent.putExtra("category", category);
		setResult(RESULT_OK, intent);
		finish();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_CANCELED is handled, and the category is only replaced when
		// the returned extras carry one.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 7:
				Bundle extras = data.getExtras();
				if (extras != null && extras.containsKey("category")) {
					category = extras.getParcelable("category");
					categoryEdit.setText(category.getName());
				}
				break;
			}
		}
	}

}

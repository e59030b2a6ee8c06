/*
 * Lets the user search for a city and returns the chosen one to the caller. A search builds loader
 * arguments and restarts loader 6, a PagedPlacesLoader. Its results go through onPlacesLoaded,
 * where they are checked, handed to a cache task and copied into the places list the adapter
 * displays. Tapping a row returns that Place as "city" with RESULT_OK and finishes. The list and
 * the adapter's selected positions are saved across recreation, and an "s" extra starts a search
 * at once.
 */
package com.torvera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.entities.Place;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.LogUtils;
import unnamed.PagedPlacesLoader;
import unnamed.PlaceAdapter;
import unnamed.ResultLoader;

public class SearchPlaceDialogActivity extends BaseDrawerActivity implements LoaderManager.LoaderCallbacks<ArrayList<Place>> {

	ImageButton searchButton;
	EditText searchField;
	ListView resultsList;
	ProgressBar progressBar;
	/**
	 * Passed to the adapter at construction. The code changes it only in place (clear, addAll),
	 * each time followed by notifyDataSetChanged.
	 */
	ArrayList<Place> places = new ArrayList<Place>();
	PlaceAdapter adapter = null;
	String initialSearch = "";
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_place_dialog);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			if(extras.containsKey("s"))
				initialSearch = extras.getString("s");
		}	
		
		// On restore, the saved list and selected positions are reused and no search runs; the
		// tracking event fires only on a fresh start.
		if(savedInstanceState != null){
			places.addAll((ArrayList<Place>) savedInstanceState.getSerializable("places"));
			adapter = new PlaceAdapter(SearchPlaceDialogActivity.this, R.layout.cities_list_item, R.layout.loading_item, R.layout.create_place_item, places);
			adapter.setSelectedPositions((ArrayList<Integer>) savedInstanceState.getSerializable("places_animated"));
		}
		else{
			AppUtils.trackEvent(SearchPlaceDialogActivity.this, "Create Place: Search City", (JSONObject) null);
			adapter = new PlaceAdapter(SearchPlaceDialogActivity.this, R.layout.cities_list_item, R.layout.loading_item, R.layout.create_place_item, places);
		}
		searchField = (EditText) findViewById(R.id.et_search);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					startSearch();
					return true;
				}
				return false;
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.progress);
		searchButton = (ImageButton) findViewById(R.id.ib_search);
		searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				startSearch();
			}
		});
		
		resultsList = (ListView) findViewById(R.id.list);
		resultsList.setAdapter(adapter);
		
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Intent data = new Intent();
				data.putExtra("city", (Place) parent.getItemAtPosition(position));
				setResult(RESULT_OK, data);
				finish();
				 
			}
		});
		
		setTitle(getString(R.string.title_select_city));
		
		// Runs last because startSearch reads searchField and progressBar, which must already be
		// bound.
		if(initialSearch != null && !initialSearch.equals("")){
			searchField.setText(initialSearch);
			startSearch();
		}
		
	}
	 
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("places_animated", adapter.getSelectedPositions());
		outState.putSerializable("places", places);				
	}

	public void clearPlaces() {
				
		places.clear();
		adapter.notifyDataSetChanged();		
	}
	
	/*
	 * Shows places on adapters and hide loader 
	 */
	public void showPlaces(ArrayList<Place> places) {
		
		this.places.clear();
		this.places.addAll(places);
		adapter.notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);		
	}
	
	public void startSearch(){
		// Null, empty or whitespace-only input does nothing.
		if(searchField != null && searchField.getText() != null && searchField.getText().toString() != null && !searchField.getText().toString().trim().equals("")){
			String search = searchField.getText().toString().trim();
			Bundle b = new Bundle();
			// Arguments for PagedPlacesLoader: city level, the first page (start 0), "top" order
			// and the trimmed query.
			b.putString("placelevel", "city");
			b.putInt("start", 0);
			b.putString("order", "top");
			b.putString("s", search);	
			// restartLoader replaces any loader with id 6, so a newer search discards the results
			// of an earlier one. The list is then emptied and the progress bar stays visible until
			// showPlaces hides it.
			getSupportLoaderManager().restartLoader(6, b, SearchPlaceDialogActivity.this);
			clearPlaces();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Loader<ArrayList<Place>> onCreateLoader(int id, Bundle args) {
		// Only id 6 produces a loader; any other id returns null.
		Loader<ArrayList<Place>> loader = null;

		switch (id) {
		case 6: {
			loader = new PagedPlacesLoader(SearchPlaceDialogActivity.this, args);
			break;
		}

		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Place>> loader, ArrayList<Place> data) {
		onPlacesLoaded(loader, data);
	}

	public void onPlacesLoaded(Loader<ArrayList<Place>> loader, ArrayList<Place> data) {
		switch (loader.getId()) {
			case 6:
				try{
					// checkResult throws when the loader reports an error. The catch then shows a
					// toast and skips showPlaces, so the list stays as startSearch cleared it.
					checkResult((ResultLoader) loader);
				
					PagedPlacesLoader.PagedPlacesCacheTask cacheTask = new PagedPlacesLoader.PagedPlacesCacheTask(SearchPlaceDialogActivity.this);
			        // The results go to the cache task before they are displayed.
			        cacheTask.execute(new ArrayList[] { data });
			        
					showPlaces(data);
				}
				catch (Exception e) {
					AppUtils.showToast(SearchPlaceDialogActivity.this, AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
				}
				break;						
		}

	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Place>> loader) {
		// A reset only logs; the displayed list is left unchanged.
		switch (loader.getId()) {
		case 6:
			LogUtils.logDebug("", "LOADER PLACES RESETED");
				break;
		}
		
	}

}

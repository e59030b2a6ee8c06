/*
 * Lets the user pick one of a place's photos, or skip, before editing the place. The grid shows
 * the place's photos plus one trailing item with local id -2. Picking any item or skipping leads
 * to openEditPlace, which opens EditPlaceActivity and finishes. If no city is known yet,
 * SearchPlaceDialogActivity opens first with the place's city as query, and its result returns
 * through onActivityResult. The place, city, trip, wishlist, selected photo and the adapter's
 * animated positions are saved across recreation.
 */
package com.torvera.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torvera.R;
import com.torvera.entities.Photo;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.Wishlist;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.PhotoGridAdapter;

public class SelectPhotoGooglePlaces extends BaseDrawerActivity {

	ProgressBar progressBar;
	GridView photoGrid;
	RelativeLayout skipButton;
	LinearLayout gridLayout;
	Place place, city;
	ArrayList<Photo> photos = new ArrayList<Photo>();
	PhotoGridAdapter adapter = null;
	Photo selectedPhoto = null;
	Trip trip;
	Wishlist wishlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photo_google_places);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The "place" extra is required, because onCreate dereferences place unconditionally.
			if (extras.containsKey("place")) {

				place = extras.getParcelable("place");

			}
			if (extras.containsKey("city")) {
				city = extras.getParcelable("city");

			}

			if (extras.containsKey("wishlist")) {
				wishlist = extras.getParcelable("wishlist");

			}
			
			if (extras.containsKey("trip")) {
				trip = extras.getParcelable("trip");

			}
		}
		
		if (savedInstanceState != null) {

			// Saved values replace the ones read from the extras.
			place = savedInstanceState.getParcelable("place");
			city = savedInstanceState.getParcelable("city");
			wishlist = savedInstanceState.getParcelable("wishlist");
			trip = savedInstanceState.getParcelable("trip");
			selectedPhoto = savedInstanceState.getParcelable("photo");
			photos.addAll(place.getPhotos());
			adapter = new PhotoGridAdapter(SelectPhotoGooglePlaces.this, R.layout.photo_grid_item, photos);
			adapter.setAnimatedPositions((ArrayList<Integer>) savedInstanceState.getSerializable("places_animated"));
			
		} else {
			// The tracking event is sent only on a fresh start.
			AppUtils.trackEvent(SelectPhotoGooglePlaces.this, "Create Place: Google Photos", (JSONObject) null);
			adapter = new PhotoGridAdapter(SelectPhotoGooglePlaces.this, R.layout.photo_grid_item, photos);

		}

		progressBar = (ProgressBar) findViewById(R.id.progress);
		gridLayout = (LinearLayout) findViewById(R.id.ll_grid);
		skipButton = (RelativeLayout) findViewById(R.id.bt_skip);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping clears any earlier choice, so openEditPlace adds no photo extras.
				selectedPhoto = null;
				if (city != null) {
					openEditPlace();
				} else {
					// Uses request code 0, the only one onActivityResult handles; the query is the
					// place's own city string.
					Intent cityIntent = new Intent(SelectPhotoGooglePlaces.this, SearchPlaceDialogActivity.class);
					cityIntent.putExtra("s", place.getCity());
					startActivityForResult(cityIntent, 0);
				}

			}
		});

		setTitle(R.string.title_selecto_photos_google);
		photoGrid = (GridView) findViewById(R.id.grid);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
				selectedPhoto = (Photo) parent.getItemAtPosition(position);
				if (city != null) {
					openEditPlace();
				} else {
					Intent cityIntent = new Intent(SelectPhotoGooglePlaces.this, SearchPlaceDialogActivity.class);
					cityIntent.putExtra("s", place.getCity());
					startActivityForResult(cityIntent, 0);
				}
			}

		});

		// The progress bar is shown and the grid hidden, then showPhotos reverses both straight
		// away.
		progressBar.setVisibility(View.VISIBLE);
		gridLayout.setVisibility(View.GONE);
		
		// This also runs on restore. showPhotos clears the list first, so the photos added above
		// are not doubled.
		showPhotos(place.getPhotos());

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("places_animated", adapter.getAnimatedPositions());
		outState.putParcelable("place", place);
		outState.putParcelable("city", city);
		outState.putParcelable("wishlist", wishlist);
		outState.putParcelable("trip", trip);
		outState.putParcelable("photo", selectedPhoto);
	}

	public void showPhotos(ArrayList<Photo> photos){
		this.photos.clear();
		this.photos.addAll(photos);
		// Appends the item with local id -2; when it is picked, openEditPlace sets the "own_photo"
		// flag instead of passing a photo.
		this.photos.add(new Photo(-2));
		adapter.notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);
		gridLayout.setVisibility(View.VISIBLE);
	}

	public void openEditPlace(){
		Intent intent = new Intent(SelectPhotoGooglePlaces.this, EditPlaceActivity.class);

		if (selectedPhoto != null) {
			if(selectedPhoto.getLocalId() == -2)
				intent.putExtra("own_photo", true);
			else{
				intent.putExtra("photo", selectedPhoto);
				// The image path is the AppUtils storage path joined with the photo's file name
				// for type 2.
				intent.putExtra("image_path", AppUtils.getStoragePath(SelectPhotoGooglePlaces.this) + selectedPhoto.fileNameForType(2));
			}
		}
		
		if (wishlist != null)
			intent.putExtra("wishlist", wishlist);

		if (trip != null)
			intent.putExtra("trip", trip);
		
		intent.putExtra("city", city);
		// Empties the place's photo list before the place is put in the intent, so the place is
		// sent without photos; this also changes the place object held here.
		place.getPhotos().clear();

		intent.putExtra("place", place);

		intent.putExtra("phase", 4);

		startActivity(intent);
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored.
		if (resultCode != Activity.RESULT_CANCELED && data != null) {
			switch (requestCode) {
			case 0: {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("city")) {
						city = extras.getParcelable("city");
					}
					
					// Runs whenever extras exist, even without a "city" key; in that case city
					// keeps its earlier value, which may be null.
					openEditPlace();
				}
				break;
			}
			}
		}
		

	}

}

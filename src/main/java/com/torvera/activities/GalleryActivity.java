package com.torvera.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvera.R;
import com.torvera.entities.Photo;
import com.torvera.entities.Place;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.ApiClient;
import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.DbAdapter;
import unnamed.LogUtils;
import unnamed.PhotoDB;
import unnamed.PlacePagerAdapter;

public class GalleryActivity extends BaseDrawerActivity {

	private final String imagesKey = "images";
	private Place place;

	private PlacePagerAdapter photoAdapter;
	private ViewPager photoPager;

	private RelativeLayout progressLayout;

	private PhotoLoadTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		getSupportActionBar().hide();

		// if we are opening gallery using arguments
		Bundle extras = getIntent().getExtras();
		// retrieve parsed place
		if (extras != null && extras.containsKey("place"))
			place = (Place) extras.getParcelable("place");

		// if we are restoring saved instance
		if (savedInstanceState != null)
			place = savedInstanceState.getParcelable(imagesKey);

		// A task retained across a configuration change is re-attached so its result reaches this
		// new instance.
		if (getLastCustomNonConfigurationInstance() != null) {
			loadTask = (PhotoLoadTask) getLastCustomNonConfigurationInstance();
			if (loadTask != null)
				loadTask.attach(this);
		}

		progressLayout = (RelativeLayout) findViewById(R.id.ll_progress);

		// place comes from the "place" extra or, after recreation, from saved state under
		// imagesKey.
		photoAdapter = new PlacePagerAdapter(getSupportFragmentManager(), place, true);
		photoPager = (ViewPager) findViewById(R.id.image_pager);
		photoPager.setAdapter(photoAdapter);

		// if online, download desired images
		if (AppUtils.isNetworkAvailable(this) && loadTask == null && place.getMediaCount() > 1) {

			// Reached only when online, no retained task exists and the place has more than one
			// media item; otherwise the pager shows what place already holds.
			loadTask = new PhotoLoadTask(this);
			loadTask.execute(new Place[] { place });
			progressLayout.setVisibility(View.VISIBLE);
		} else {
			progressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Handed back through getLastCustomNonConfigurationInstance after recreation, so a running
		// download is not started twice.
		return loadTask;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Same key onCreate reads, so the restored place replaces the one from the extras.
		state.putParcelable(imagesKey, place);
	}

	/**
	 * Called by task that receives photos data
	 * 
	 * @param result
	 *            - parsed photos data
	 */
	public void showPhotos(ArrayList<Photo> result) {
		// refresh currently displayed fragment
		photoAdapter.updatePhotos(result);
		// Called after updatePhotos so the pager rebuilds its pages with the new list.
		photoAdapter.notifyDataSetChanged();

		progressLayout.setVisibility(View.GONE);
	}

	/**
	 * Loads photos from front-end api and stores them in db
	 * 
	 */
	public static class PhotoLoadTask extends AsyncTask<Place, Void, ArrayList<Photo>> {

		/**
		 * Weak references keep the task from holding a destroyed activity; attach swaps in the new
		 * one.
		 */
		WeakReference<Context> appContext;
		WeakReference<GalleryActivity> activity;

		public PhotoLoadTask(Context context) {
			// use application context in case activity has died and we have to pass it
			appContext = new WeakReference<Context>(context.getApplicationContext());
			// The context must be a GalleryActivity or this cast throws.
			activity = new WeakReference<GalleryActivity>((GalleryActivity) context);
		}

		/**
		 * Build the http request and parse result. It first tries to retrieve images form cache.
		 */
		@Override
		protected ArrayList<Photo> doInBackground(Place... args) {
			Place place = args[0];
			// try to fetch data from cache
			PhotoDB db = new PhotoDB(DbAdapter.getInstance(appContext.get()));
			ArrayList<Photo> list = db.getPhotos(place.getPlaceId(), place.getLevel());

			// if cache not found, retrieve data from api
			if (list.size() <= 1) {
				// A cache of zero or one photo counts as a miss, matching the more-than-one check
				// before the task starts.
				ApiClient client = ApiClient.getInstance();
				final SharedPreferences userSession = appContext.get()
						.getSharedPreferences("Settings", Context.MODE_PRIVATE);

				HashMap<String, String> params = new HashMap<String, String>();
				HashMap<String, String> headers = new HashMap<String, String>();
				// If the request or parsing throws ErrorException, the cached list is returned
				// unchanged.
				try {
					params.put("place_id", place.getPlaceId() + "");
					// Upper bound on photos requested per place.
					params.put("num", "20"); // current limit
					params.put("authtoken", userSession.getString("authtoken", ""));
					params.put("locale",
							AppUtils.getStringPreference(appContext.get(), "language", "en"));
					// request api
					String response = client.executeSigned(appContext.get(), "media.json", params, headers,
							0, false);
					// parse response
					list = ApiResponseParser.parsePhotos(response);
					// Stored under the same place id and level the cache lookup uses.
					db.insertPhotos(list, place.getPlaceId(), place.getLevel());
					LogUtils.logDebug("", response);
				} catch (ErrorException e) {
				}
			}
			return list;
		}

		/**
		 * Load handler and hide the progress
		 */
		@Override
		protected void onPostExecute(ArrayList<Photo> result) {
			// The result is dropped if the activity has been collected.
			if (result != null && activity.get() != null) {
				activity.get().showPhotos(result);
			}
		}

		/**
		 * Set tasks activity to new value in case of configuration change.
		 * 
		 * @param context
		 *            - new activity instance
		 */
		public void attach(Context context) {
			// use application context in case of sudden death
			appContext = new WeakReference<Context>(context.getApplicationContext());
			activity = new WeakReference<GalleryActivity>((GalleryActivity) context);
		}
	}
}

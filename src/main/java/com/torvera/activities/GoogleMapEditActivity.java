/*
 * Lets the user move a map to a spot and save it as a location, which goes back to the caller as a
 * street name plus coordinates. The map starts at the "lat"/"lng" extras (0,0 if absent) at zoom
 * 14, or at the saved camera target and zoom after recreation. The menu's search action runs
 * GeocodeAddressTask, which geocodes the query, prefixed with the "city" extra's name, and moves
 * the camera to the first hit. The save action runs ReverseGeocodeTask on the camera target; on
 * success it returns "location", "lat" and "lng" with RESULT_OK and finishes. Both tasks hold the
 * activity only through weak references and show a loading dialog while they work.
 */
package com.torvera.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torvera.R;
import com.torvera.entities.Place;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.CameraFactory;
import unnamed.DialogUtils;
import unnamed.LoadingDialogFragment;
import unnamed.LogUtils;
import unnamed.MapWrapper;

public class GoogleMapEditActivity extends BaseDrawerActivity {

	/**
	 * Used for the initial camera and by moveToAddress. It is only refreshed from the camera in
	 * onSaveInstanceState, so a search result is shown at this zoom rather than at the user's
	 * current one.
	 */
	private int zoom = 14;
	private double lat = 0;
	private double lng = 0;
	/**
	 * Defaults to an empty Place, so searchAddress has a Place to read the name from even when no
	 * "city" extra was passed.
	 */
	private Place city = new Place();
	private MapWrapper map;

	private GeocodeAddressTask searchTask;
	private ReverseGeocodeTask reverseTask;
	
	/**
	 * Holds either the ActionBarSherlock SearchView or the platform one, depending on the API
	 * level checked in onCreateOptionsMenu. It is therefore typed as a plain View and cast where
	 * used.
	 */
	private View searchView3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_google_map);
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("city"))
				city = extras.getParcelable("city");
			if (extras.containsKey("lat"))
				lat = extras.getDouble("lat");
			if (extras.containsKey("lng"))
				lng = extras.getDouble("lng");
		}

		// Applied after the extras, so a recreated screen keeps the camera where the user left it
		// rather than at the launch coordinates.
		if (savedInstanceState != null) {
			zoom = savedInstanceState.getInt("zoom");
			LatLng latlng = savedInstanceState.getParcelable("center");
			lat = latlng.latitude;
			lng = latlng.longitude;
		}

		LatLng center = new LatLng(lat, lng);
		map.setMyLocationEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.moveCamera(CameraFactory.newLatLngZoom(center, zoom));
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The int cast truncates, so a camera zoom of 14.7 is saved and later restored as 14.
		zoom = (int) map.getCameraPosition().zoom;
		state.putInt("zoom", zoom);
		state.putParcelable("center", map.getCameraPosition().target);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuItem searchItem;
		
		// Below API 11 the ActionBarSherlock SearchView is used, otherwise the platform one; both
		// branches wire the same behaviour.
		if(Build.VERSION.SDK_INT < 11){
			searchItem = menu.add("Search").setIcon(R.drawable.ic_menu_search);
			
			searchView3 = new SearchView(getSupportActionBar().getThemedContext());
			((SearchView)searchView3).setSubmitButtonEnabled(true);
			((SearchView)searchView3).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus collapses the action view back to the search icon.
					if(!hasFocus){
						searchItem.collapseActionView();
					}
				}
			});
			((SearchView)searchView3).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					searchAddress(query);
					AppUtils.hideKeyboard(GoogleMapEditActivity.this, searchView3);
					return true;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning true marks typing as handled; the search only runs on submit.
					return true;
				}
			});
			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		}else{
			searchItem = menu.add("Search").setIcon(R.drawable.ic_menu_search);
			
			searchView3 = new android.widget.SearchView(getSupportActionBar().getThemedContext());
			((android.widget.SearchView)searchView3).setSubmitButtonEnabled(true);
			((android.widget.SearchView)searchView3).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						searchItem.collapseActionView();
					}
				}
			});
			((android.widget.SearchView)searchView3).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					searchAddress(query);
					AppUtils.hideKeyboard(GoogleMapEditActivity.this, searchView3);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return true;
				}
			});
			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		searchItem.setActionView(searchView3);

		// save location menu button
		menu.add(R.string.menu_save).setIcon(R.drawable.ic_menu_done)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						saveLocation();
						// Returning false lets the click carry on to the usual menu dispatch after
						// saveLocation has started the task.
						return false;
					}
				});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Centres the camera on the address at the stored zoom field; a null address leaves the map
	 * unchanged.
	 */
	public void moveToAddress(Address location) {
		if (location != null) {
			LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
			map.moveCamera(CameraFactory.newLatLngZoom(center, zoom));
			LogUtils.logDebug("", "SET PLACE: " + location.toString());
		}
	}

	private void saveLocation() {
		// return new place, get name from geocoder
		reverseTask = new ReverseGeocodeTask(this, map.getCameraPosition().target.latitude,
				map.getCameraPosition().target.longitude);
		reverseTask.execute();
	}

	private void searchAddress(String query) {
		// run geocoder query
		searchTask = new GeocodeAddressTask(this, city.getName());
		searchTask.execute(new String[] { query });
	}

	// ///////////////////////////// TASKS

	/**
	 * Get the accurate name of the location from reverse geocoding and applies it to the return instance
	 */
	public static class ReverseGeocodeTask extends AsyncTask<Void, Integer, String> {

		WeakReference<Context> appContext;
		WeakReference<GoogleMapEditActivity> activity;

		String locationName = "";
		double lat = 0;
		double lng = 0;

		/**
		 * The context must be a GoogleMapEditActivity, since it is cast for the weak activity
		 * reference. Coordinates are cut to six decimals with FLOOR, which rounds toward negative
		 * infinity: 45.1234567 becomes 45.123456 and -45.1234567 becomes -45.123457.
		 */
		public ReverseGeocodeTask(Context appContext, double lat, double lng) {
			this.appContext = new WeakReference<Context>(appContext.getApplicationContext());
			activity = new WeakReference<GoogleMapEditActivity>((GoogleMapEditActivity) appContext);

			// use a dot as decimal separator regardless of locale
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			// Fixing the separator keeps the output of nf.format parseable by Double.parseDouble
			// in locales that use a comma.
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat nf = new DecimalFormat("#.######", otherSymbols);
			nf.setRoundingMode(RoundingMode.FLOOR);

			// format latlng for send
			this.lat = Double.parseDouble(nf.format(lat));
			this.lng = Double.parseDouble(nf.format(lng));
		}

		@Override
		protected String doInBackground(Void... params) {
			return reverseGeocode(params);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is non-cancelable, so the user cannot back out while the reverse lookup
			// runs; onPostExecute removes it.
			DialogFragment loginDialog = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
			loginDialog.setCancelable(false);
			loginDialog.show(activity.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
		}

		/**
		 * Returns null on success and the IOException message on failure. With no network it also
		 * returns null, so onPostExecute treats that as success with an empty location name.
		 */
		protected String reverseGeocode(Void... params) {
			String errorMsg = null;
			if (!AppUtils.isNetworkAvailable(appContext.get())) {
				return null;
			} else {
				// reverse geocode lat/lng to locationString
				Geocoder geocoder = new Geocoder(appContext.get());

				try {
					List<Address> list = geocoder.getFromLocation(lat, lng, 1);
					if (list != null && list.size() > 0) {
						Address temp = list.get(0);
						String number = temp.getSubThoroughfare();
						// A missing number, or the literal text "null", is treated as having no
						// house number.
						if(number == null || number.equals("null"))
							number = "";
						// Built as street plus house number: "Main St" and "12" give "Main St 12".
						// A missing number leaves a trailing space, and a missing street leaves a
						// leading one.
						locationName =  (temp.getThoroughfare() == null ? "" : temp.getThoroughfare()) + " "
								+ number;
					}
				} catch (IOException e) {
					errorMsg = e.getMessage();
				}
				return errorMsg;
			}
		}

		@Override
		protected void onPostExecute(String error) {
			DialogUtils.hideLoadingDialog(activity.get());
			// An empty message also counts as success. The result carries the truncated
			// coordinates, not the raw camera target.
			if (error == null || error.equals("")) {
				if (activity.get() != null) {
					Intent intent = new Intent();
					intent.putExtra("location", locationName);
					intent.putExtra("lat", lat);
					intent.putExtra("lng", lng);
					activity.get().setResult(RESULT_OK, intent);
					activity.get().finish();
				}
			} else {
				AppUtils.showToast(appContext.get(), error, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Converts location string to latitude and longitude using geocoder not necessarily to exact address
	 */
	public static class GeocodeAddressTask extends AsyncTask<String, Integer, Address> {

		WeakReference<Context> appContext;
		WeakReference<GoogleMapEditActivity> activity;

		/**
		 * Set only when an IOException occurs, so onPostExecute can tell a failed lookup from a
		 * lookup with no matches.
		 */
		private boolean ioError = false;
		private String cityName = "";

		public GeocodeAddressTask(Context appContext, String cityName) {
			// create weak reference
			this.appContext = new WeakReference<Context>(appContext.getApplicationContext());
			activity = new WeakReference<GoogleMapEditActivity>((GoogleMapEditActivity) appContext);
			this.cityName = cityName;
		}

		@Override
		protected Address doInBackground(String... params) {
			return geocodeAddress(params);
		}

		@Override
		protected void onPreExecute() {
			// Without a network only a toast is shown. The background step still runs and returns
			// null, which is then reported as no results.
			if (!AppUtils.isNetworkAvailable(appContext.get())) {
				AppUtils.showToastResource(appContext.get(), R.string.toast_locating_address_need_conn,
						Toast.LENGTH_LONG);
			} else {
				DialogFragment loginDialog = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
				loginDialog.setCancelable(false);
				loginDialog.show(activity.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
			}
		}

		protected Address geocodeAddress(String... str) {
			if (!AppUtils.isNetworkAvailable(appContext.get())) {
				return null;
			} else {

				String query = str[0];
				// Prefixes the city unless the query already mentions it: city "Paris" with query
				// "Louvre" gives "Paris Louvre", while "Louvre Paris" is sent unchanged.
				if (!query.contains(cityName))
					query = cityName + " " + query;

				Geocoder gc = new Geocoder(appContext.get());

				try {
					// try searching along with city name
					List<Address> result = gc.getFromLocationName(query, 1);
					if (result != null && result.size() > 0)
						return result.get(0);
					else {
						// else search for exact query
						result = gc.getFromLocationName(str[0], 1);
						if (result != null && result.size() > 0)
							return result.get(0);
						else
							return null;
					}
				} catch (IOException e) {
					ioError = true;
					return null;
				}
			}
		}

		@Override
		protected void onPostExecute(Address result) {
			DialogUtils.hideLoadingDialog(activity.get());
			if (result == null) {
				// A null result is reported as a geocoder error when an IOException occurred, and
				// otherwise as no results.
				if (ioError)
					AppUtils.showToastResource(appContext.get(), R.string.toast_google_geocoder, Toast.LENGTH_LONG);
				else
					AppUtils.showToastResource(appContext.get(), R.string.toast_google_geocoder_no_results,
							Toast.LENGTH_LONG);
			} else {
				// The camera is only moved if the activity is still alive.
				if (activity.get() != null)
					activity.get().moveToAddress(result);
			}
		}
	}
}

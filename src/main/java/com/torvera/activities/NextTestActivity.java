/*
 * Lets the user pick a time and a map position, shows a given set of places as markers, and
 * returns the chosen hour, minute and map centre to the caller. State comes from intent extras
 * and, after recreation, from the saved bundle, which overrides them. A city search runs
 * CityGeocodeTask in the background; on a hit, the task pans the map through moveMapTo. Confirming
 * reads the map centre at that moment, so the returned position is wherever the user left the map.
 */
package com.torvera.activities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.LocationUtils;
import unnamed.MapHelper;
import unnamed.PlaceItemOverlay;

public class NextTestActivity extends BaseDrawerActivity {
	ImageButton searchButton;
	MapView mapView;
	EditText searchInput;
	EditText hourInput;
	private PlaceItemOverlay<ExtendedOverlayItem> markerOverlay;

	ArrayList<Place> places = new ArrayList<Place>();
	/**
	 * Starting centre; it stays 0 when neither the extras nor the saved state supply it.
	 */
	double lat;
	double lng;

	/**
	 * Selected time in 24-hour form, shown by updateHourField and used as the picker's start
	 * value.
	 */
	int hour;
	int minute;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		setContentView(R.layout.activity_next_test);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("hour"))
				hour = extras.getInt("hour");
			if (extras.containsKey("minute"))
				minute = extras.getInt("minute");
			if (extras.containsKey("lat"))
				lat = extras.getDouble("lat");
			if (extras.containsKey("lng"))
				lng = extras.getDouble("lng");
			if (extras.containsKey("places"))
				places = extras.getParcelableArrayList("places");

		}

		// Saved state wins over the extras because it is read second; every key is read without a
		// check, relying on onSaveInstanceState having written them all.
		if (savedInstanceState != null) {
			hour = savedInstanceState.getInt("hour");
			minute = savedInstanceState.getInt("minute");
			lat = savedInstanceState.getDouble("lat");
			lng = savedInstanceState.getDouble("lng");
			places = savedInstanceState.getParcelableArrayList("places");
		}

		findViewById(R.id.button_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmSelection();
					}
				});
		findViewById(R.id.button_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		FrameLayout frameMap = (FrameLayout) this.findViewById(R.id.fl_map);
		// The map uses 256-pixel tiles and the tile provider from MapHelper, which is given a null
		// second argument.
		mapView = new MapView(getApplicationContext(), 256,
				new DefaultResourceProxyImpl(getApplicationContext()),
				MapHelper.createTileProvider(this, null));
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		// Network tile loading is set once from connectivity at creation time and is not updated
		// later in this class.
		boolean isOnline = AppUtils.isNetworkAvailable(this);
		mapView.setUseDataConnection(isOnline);

		frameMap.addView(mapView, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Fixed zoom 14, centred on the starting coordinates, which are 0,0 when none were passed.
		mapView.getController().setZoom(14);
		mapView.getController().setCenter(new GeoPoint(lat, lng));
		searchInput = (EditText) findViewById(R.id.et_search);
		hourInput = (EditText) findViewById(R.id.et_hour);
		((EditText) findViewById(R.id.et_hour))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						// The listener writes back into the activity fields, so the chosen time
						// reaches confirmSelection and onSaveInstanceState; the dialog opens at
						// the current values in 24-hour mode.
						TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(final TimePicker view,
                                                  final int hourOfDay, final int minuteOfHour) {
								hour = hourOfDay;
								minute = minuteOfHour;
								updateHourField();
							}
						};
						new TimePickerDialog(NextTestActivity.this,
								timeSetListener, hour, minute, true).show();
					}
				});

		searchButton = (ImageButton) findViewById(R.id.ib_search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// only search when some text was entered
				if ((searchInput.getText().toString() != null)
						&& (!searchInput.getText().toString().equals(""))) {

					// The task gets the trimmed text as its only parameter, and the keyboard is
					// hidden right after the task starts.
					new CityGeocodeTask(NextTestActivity.this)
							.execute(new String[] { searchInput.getText().toString().trim() });
					AppUtils.hideKeyboard(NextTestActivity.this, searchInput);
				}

			}
		});

		ArrayList<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();
		// Each place becomes a marker anchored at its bottom centre, with its category icon and
		// the Place kept as the related object.
		for (Place place : places) {
			ExtendedOverlayItem item = new ExtendedOverlayItem(
					place.getName(),
					place.getAddress(),
					new GeoPoint(place.getLatitude(), place.getLongitude()),
					this);
			item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
			item.setMarker(getResources().getDrawable(
					MapHelper.getCategoryMarkerResource(place.getCategory(),
							-1, false)));
			item.setRelatedObject(place);
			items.add(item);
		}
		// Both gesture callbacks return false, so this listener consumes no taps or long presses.
		markerOverlay = new PlaceItemOverlay<ExtendedOverlayItem>(this, items,
				new ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(final int index,
                                                     final ExtendedOverlayItem item) {
						return onSingleTap(index, item);
					}

					@Override
					public boolean onItemLongPress(final int index,
                                                   final ExtendedOverlayItem item) {
						return onLongPress(index, item);
					}

					public boolean onLongPress(final int index,
                                               final ExtendedOverlayItem item) {
						return false;
					}

					public boolean onSingleTap(final int index,
                                               final ExtendedOverlayItem item) {
						return false;

					}
				});
		mapView.getOverlays().add(markerOverlay);

		// Fills the time field once so it shows the initial or restored time before the picker is
		// used.
		updateHourField();

	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("hour", hour);
		savedInstanceState.putInt("minute", minute);
		// The centre is held in microdegrees and divided by 1E6; for example, 45123456 becomes
		// 45.123456.
		savedInstanceState.putDouble("lat", (double)mapView.getMapCenter().getLatitudeE6()/1E6);
		savedInstanceState.putDouble("lng", (double)mapView.getMapCenter().getLongitudeE6()/1E6);
		savedInstanceState.putParcelableArrayList("places", places);
	}

	public void updateHourField() {

		hourInput.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute));

	}

	/**
	 * Left-pads single digits: 7 gives "07" and 12 gives "12", so 9:05 shows as "09:05".
	 */
	private static String padTwoDigits(final int value) {
		return value >= 10 ? String.valueOf(value) : "0"
				+ String.valueOf(value);
	}

	/**
	 * Reads the map centre at confirm time rather than the starting lat and lng, so panning and
	 * search moves are what the caller receives.
	 */
	public void confirmSelection() {
		lat = (double)mapView.getMapCenter().getLatitudeE6()/1E6;
		lng = (double)mapView.getMapCenter().getLongitudeE6()/1E6;
		Intent data = new Intent();
		data.putExtra("hour", hour);
		data.putExtra("minute", minute);
		data.putExtra("lat", lat);
		data.putExtra("lng", lng);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Animated pan with no zoom change; CityGeocodeTask calls it after a successful lookup.
	 */
	public void moveMapTo(double lat, double lng) {
		mapView.getController().animateTo(new GeoPoint(lat, lng));
	}

	/**
	 * doInBackground returns "" when the request completes and null when offline or on any
	 * exception; the found coordinates travel in fields rather than in the result.
	 */
	public static class CityGeocodeTask extends AsyncTask {

		private double resultLat;
		private double resultLng;
		/**
		 * The application context serves toasts, strings and system services; the activity is held
		 * in a separate weak reference, so the running task does not keep it alive.
		 */
		WeakReference<Context> contextRef;
		WeakReference<NextTestActivity> activityRef;




		@Override
		protected Object doInBackground(final Object[] params) {
			return this.geocodeCity((String[]) params);
		}

		@Override
		protected void onPostExecute(final Object result) {
			this.applyGeocodeResult((String) result);
		}

		/**
		 * Initiate an instance CityGeocodeTask.
		 * 
		 * @param context
		 *            the calling activity
		 */
		public CityGeocodeTask(final Context context) {
			// The context passed in must be a NextTestActivity, because it is cast for the
			// activity reference.
			contextRef = new WeakReference<Context>(
					context.getApplicationContext());
			activityRef = new WeakReference<NextTestActivity>(
					(NextTestActivity) context);
		}

		@Override
		protected void onPreExecute() {
			// This only warns; the background step checks the network again and returns null by
			// itself.
			if (!AppUtils.isNetworkAvailable(contextRef.get())) {
				AppUtils.showToastResource(contextRef.get(),
						R.string.toast_checking_city_need_conn,
						Toast.LENGTH_LONG);
			}
		}

		/**
		 * Get the geo-location of the city entered by the user.
		 * */
		protected String geocodeCity(final String... params) {
			// If network is not available, no location update.
			if (!AppUtils.isNetworkAvailable(contextRef.get())) {
				return null;
			}

			// Get the name of the city in the URL.
			final String city = params[0];

			final ArrayList<Place> places = new ArrayList<Place>();

			LocationManager lm = (LocationManager) contextRef.get()
					.getSystemService(Context.LOCATION_SERVICE);

			// The query limits the lookup to a locality with the URL-encoded city name, sets
			// sensor from GPS availability, and sets language from the stored preference,
			// defaulting to "en".
			final StringBuilder jsonURL = new StringBuilder()
					.append(contextRef.get().getString(R.string.google_api_base) + "/maps/api/geocode/json?")
					.append("components=locality:" + Uri.encode(city))
					.append("&sensor="
							+ LocationUtils.isProviderAvailable(lm,
									LocationManager.GPS_PROVIDER))
					.append("&language="
							+ AppUtils.getStringPreference(contextRef.get(),
									"language",
									"en"));

			try {

				final String jsonResultString = AppUtils.httpPostRequest(jsonURL
						.toString());
				places.addAll(ApiResponseParser.parsePlaceList(contextRef.get(),
						jsonResultString));
				// Only the first parsed place is used; with none, the fields stay 0 and the result
				// is still "", so applyGeocodeResult neither shows a toast nor moves the map.
				if (places.size() > 0) {
					resultLat = places.get(0).getLatitude();
					resultLng = places.get(0).getLongitude();
				}
				return "";

			} catch (ErrorException e) {
				// Every failure path returns null, which makes applyGeocodeResult show the retry
				// toast when the network is up.
				return null;
			} catch (Exception e) {
				return null;
			}

		}

		/**
		 * If the geocoding process was successful the coordinates will be
		 * sent to the activity, otherwise a toast asks to try again.
		 * */
		protected void applyGeocodeResult(final String result) {

			// When offline, onPreExecute has shown the connection warning, so null produces the
			// retry toast only while online.
			if ((result == null) && AppUtils.isNetworkAvailable(contextRef.get())) {
				AppUtils.showToastResource(contextRef.get(),
						R.string.toast_google_try_again, Toast.LENGTH_LONG);
			}
			// If the search was successful pass coordinates to the
			// activity.
			if ((activityRef.get()!=null) && (resultLat != 0 || resultLng != 0)) {
				// Zero in both coordinates counts as no hit, which is what the fields hold when
				// nothing was parsed; the activity may already be gone, hence the null check.
				activityRef.get().moveMapTo(resultLat, resultLng);
			}
		}
	}

}

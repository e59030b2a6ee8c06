/*
 * Lets the user pick a point on an osmdroid map and returns the map centre's coordinates and
 * street name to the hosting activity. Zoom, centre and last location are kept across recreation
 * both by retaining the instance and by the saved bundle. While resumed, the fragment listens to
 * the location providers and to the accelerometer and magnetometer, keeping the marker overlay's
 * position and bearing current. The location button either animates to the known fix or waits up
 * to ten seconds for one. The save menu item runs a background reverse-geocode, which on success
 * sets the activity result and finishes the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.activities.MapEditActivity;
import com.torvera.entities.Place;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapEditFragment extends ErrorCheckingFragment implements SensorEventListener {
	private MapView mapView;
	private Place place;
	private GeoPoint center;
	private ImageButton locationButton;
	private Location currentLocation;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private LocationMarkerOverlay myLocationOverlay;
	private GeocodeTask geocodeTask;
	public TimerTask locationTimeout;
	/**
	 * Counts sensor events from both sensors together, so only one in seventeen events is
	 * processed.
	 */
	public int sensorCount = 0;
	/**
	 * -1 marks a zoom that has not been set yet.
	 */
	private int zoom = -1;
	float[] accelerometerValues = new float[3];
	float[] magnetometerValues = new float[3];
	float[] orientationAngles = new float[3];
	/**
	 * The 3x3 matrices are stored row-major in nine floats, as SensorManager expects.
	 */
	float[] rotationMatrix = new float[9];
	float[] inclinationMatrix = new float[9];
	float[] remappedMatrix = new float[9];
	float azimuth = 0;
	
	private ArrayList<String> overlayNames = new ArrayList<String>();
	
	// Constructors
	
	public MapEditFragment(){}
	
	public MapEditFragment(Place place, int zoom, GeoPoint center, ArrayList<String> overlayNames) {
		super();
		this.place = place;
		// The names are copied into this fragment's own list, so later changes to the caller's
		// list don't reach the tile provider.
		this.overlayNames.addAll(overlayNames);
		if (this.zoom == -1) this.zoom = zoom;
		if (this.center == null) this.center = center;
	}
	
	// Lifecycle - Others

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
		
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (currentLocation==null)
			currentLocation = LocationUtils.getBestLocation(locationManager);
		
		// Saved values override the best-known location read just above, so a restored fix wins
		// over a fresh lookup.
		if (savedInstanceState != null) {
			currentLocation = savedInstanceState.getParcelable("location");
			zoom = savedInstanceState.getInt("zoom");
			center = savedInstanceState.getParcelable("center");
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("location", currentLocation);
		// Reads from mapView, so this must run after onCreateView. Also writes back into the
		// fields, which persist because the instance is retained.
		center = (GeoPoint) mapView.getMapCenter();
		zoom = (int) mapView.getZoomLevel();
		outState.putInt("zoom", zoom);
		outState.putParcelable("center", center);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.edit_map, container, false);
		
		// Built on the application context with 256-pixel tiles and a tile provider for the chosen
		// overlays. Network tile loading is decided once, here, from connectivity at creation.
		mapView = new MapView(getActivity().getApplicationContext(), 256, 
				new DefaultResourceProxyImpl(getActivity().getApplicationContext()), MapHelper.createTileProvider(getActivity(), overlayNames));
			mapView.setBuiltInZoomControls(true);
			mapView.setMultiTouchControls(true);
			mapView.setUseDataConnection(AppUtils.isNetworkAvailable(getActivity()));
			// Inserted at index 0 so the location button, added later, draws above the map.
			fl.addView(mapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		//create location button
	    int imagePadding = AppUtils.dipToPixels(getActivity(), 10);
	    int margin = AppUtils.dipToPixels(getActivity(), 10);
	    FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    buttonParams.rightMargin=margin;
	    buttonParams.topMargin=margin;
	    buttonParams.gravity=Gravity.RIGHT|Gravity.TOP;
        locationButton = new ImageButton(getActivity());
        locationButton.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        locationButton.setImageResource(R.drawable.bt_map_location_selector);
        locationButton.setLayoutParams(buttonParams);
        fl.addView(locationButton);
        
        //set location button listener
        locationButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		centerOnLocation(false);
		        	
		        }
		});
		return fl;
	}
	
	public void onActivityCreated(Bundle b){
	    super.onActivityCreated(b);
	    ((BaseDrawerActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    ((BaseDrawerActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
	  		
		//Initialize Map View
	    mapView.getController().setZoom(zoom);
		// Zoom and centre come from the constructor or the restored bundle. The overlay is created
		// here, so sensor and location callbacks check it for null until this point.
		mapView.getController().setCenter(center);
		myLocationOverlay = new LocationMarkerOverlay(getActivity());
		if (currentLocation != null)
			myLocationOverlay.setLocation(currentLocation);
		mapView.getOverlays().add(myLocationOverlay);
	}
	
	//Menu
	
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater){
		menu.add(R.string.menu_save)
			.setIcon(R.drawable.ic_menu_done)
			.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
			.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem arg0) {
					// Geocodes whatever point is under the map centre when save is pressed, not
					// the user's own location.
					startGeocoding();
					return false;
				}
			});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result for request code 10 retries with toast=true, which bypasses the GPS
		// check and so cannot show the GPS dialog again.
		if (resultCode==Activity.RESULT_CANCELED) {
			switch(requestCode) {
				case 10:
					centerOnLocation(true);

			}
		}
	}
	
	//Other functions
	
	private void startGeocoding() {
		geocodeTask = new GeocodeTask(getActivity(), mapView.getMapCenter().getLatitudeE6(), mapView.getMapCenter().getLongitudeE6());
		geocodeTask.execute();
	}
	
	//Location management
	
	private void startLocationUpdates() {
		// Removing the previous listener first keeps at most one listener registered, even when
		// this runs from both onResume and centerOnLocation.
		if (locationListener!=null)
			locationManager.removeUpdates(locationListener);
		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// A fix is kept only when it beats the stored one, so a later but worse network
				// fix cannot replace a GPS fix.
				if (LocationUtils.isBetterLocation(location, currentLocation)) {
					currentLocation = location;
					myLocationOverlay.setLocation(currentLocation);
					if(mapView!=null)
						mapView.invalidate();
				}
			}

			@Override
			public void onProviderDisabled(String provider) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			
		};
		if (LocationUtils.isProviderAvailable(locationManager, LocationManager.NETWORK_PROVIDER)) {
			// A zero minimum time and distance asks for every update from each available provider.
			// Both providers feed the same listener.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
		if (LocationUtils.isProviderAvailable(locationManager, LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
	}
	
	/**
	 * Static and holding only weak references, so a running task does not keep the activity alive.
	 * The context passed in must be a MapEditActivity, or the cast in the constructor throws.
	 */
	public static class GeocodeTask extends AsyncTask<Void, Void, String> {
		
		double latitude, longitude;
		String address = "";
		WeakReference<Context> contextRef;
		WeakReference<MapEditActivity> activityRef;
		
		public GeocodeTask(Context context, double latitude, double longitude) {
			super();
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<MapEditActivity>((MapEditActivity) context);
			// Converts microdegrees to degrees, e.g. a latitudeE6 of 52520000 becomes 52.52.
			this.latitude = latitude / 1e6;
			this.longitude = longitude / 1e6;
		}

		protected void onPreExecute() {
			DialogFragment frag = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
			frag.setCancelable(false);
			frag.show(((BaseDrawerActivity)activityRef.get()).getSupportFragmentManager(),LoadingDialogFragment.dialogTag);
		}

		protected String geocode(Void... arg0) {
			String errorMsg = null;
			
			// With no network this returns null, which deliverResult treats like success, so the
			// activity finishes with an empty address.
			if (!AppUtils.isNetworkAvailable(contextRef.get())) return null;
			
			Geocoder geocoder = new Geocoder(contextRef.get());
			try {
				// Asks for a single match and keeps only its thoroughfare, which may itself be
				// null.
				List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
				if (addressList != null && addressList.size() > 0) {
					Address a = addressList.get(0);
					address = a.getThoroughfare();
				}

			} catch (IOException e) {
				errorMsg = e.getMessage();
			}
			
			return errorMsg;
		}
		
		protected void deliverResult(String error) {
			DialogUtils.hideLoadingDialog(activityRef.get());
			
			// Only a non-empty IOException message counts as failure. It shows a toast and leaves
			// the activity open so the user can retry.
			if (error!=null && !error.equals("")){//there was an error
				AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);							
			}
			else {// success
				// The activity may already be gone by the time the background work ends, so the
				// result is set only if the weak reference still resolves.
				if (activityRef.get() != null){
					Intent i = new Intent();
					i.putExtra("location", address);
					i.putExtra("lat", latitude);
					i.putExtra("lng", longitude);
					activityRef.get().setResult(Activity.RESULT_OK, i);
					activityRef.get().finish();
				}
			}	
		}
		
		
		@Override
		protected String doInBackground(Void... arg0) {
			return geocode(arg0);
		}
		
		@Override
		protected void onPostExecute(String error) {
			deliverResult(error);
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors deliver to this fragment. onPause unregisters them, along with the location
		// listener, so nothing runs while the fragment is hidden.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        startLocationUpdates();
        
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
		if (locationListener!=null)
			locationManager.removeUpdates(locationListener);
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int arg1) {}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		// Post-increment compares the old value. Events 1 to 16 only increment the counter, and
		// event 17 sees 16 > 15, resets the counter and is processed.
		if (sensorCount++>15){ //only every few sensor events are processed, the rest are skipped
	    	sensorCount = 0;
	        float[] values;
	        switch(sensorType) {
	            case Sensor.TYPE_MAGNETIC_FIELD:
	                values = magnetometerValues;
	            	break;
	            case Sensor.TYPE_ACCELEROMETER:
	            	values = accelerometerValues;
	            	break;
	            default:
	            	return;
	        }
	        // Only the array of the sensor that fired is refreshed. The other array keeps its last
	        // processed reading.
	        for(int i=0; i<3; i++)
	        	values[i] = event.values[i];
	        
	        if (myLocationOverlay!=null){
	            // Uses the latest stored accelerometer and magnetometer readings, so before both
	            // sensors have been processed the computed orientation may be meaningless or fail.
	            boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues);
		        if (success){
		        	// When the first row's third element exceeds 0.1, the Y and Z axes are swapped
		        	// via remapCoordinateSystem before reading orientation. Otherwise the raw
		        	// matrix is used.
		        	if (rotationMatrix[2]>0.1f){
		        		SensorManager.remapCoordinateSystem(rotationMatrix,
		        	            SensorManager.AXIS_X, SensorManager.AXIS_Z,
		        	            remappedMatrix);
		        		SensorManager.getOrientation(remappedMatrix,
		                orientationAngles);
		        	}
		        	else{
		        		SensorManager.getOrientation(rotationMatrix,
		                orientationAngles);
		        	}
		            // Radians to degrees, e.g. an azimuth of π/2 becomes 90.
		            azimuth = orientationAngles[0] * 180f / (float) Math.PI;
		            myLocationOverlay.setBearing(azimuth);
		            //if we know the angle and the map is drawn, then update the view.
		            if(mapView!=null)
		            	mapView.invalidate();
	        	}
	        	else{
	        		// Float.MAX_VALUE is passed in place of an angle when no rotation matrix could
	        		// be computed.
	        		myLocationOverlay.setBearing(Float.MAX_VALUE);
	        	} 
	        }
		}
	}
	
	public void centerOnLocation(boolean toast) {
		
		try {
			// Passing toast=true skips the GPS-provider check, so the dialog branch below is
			// reached only when toast is false and GPS is unavailable.
			if (LocationUtils.isProviderAvailable(locationManager, LocationManager.GPS_PROVIDER)||toast) {
				if (currentLocation==null) {
					startLocationUpdates();
					((AnimationDrawable)locationButton.getDrawable()).start();
					// The Handler is bound to the calling thread's looper, and the timer callback
					// runs on the Timer's own thread. Posting through the handler moves the UI
					// work back to the calling thread.
					final Handler handler = new Handler();
					final Timer gpsTimer = new Timer();
					locationTimeout = new TimerTask() {
						@Override
						public void run() {
							// Cancelling the timer ends its background thread after this single
							// run.
							gpsTimer.cancel();
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The fix may have arrived during the wait through the
									// location listener, so this is checked again rather than
									// assumed.
									if (currentLocation==null) {
										LogUtils.logDebug("", "Didn't found location");
										AppUtils.showToastResource(getActivity(), R.string.text_noloc, Toast.LENGTH_SHORT);
									}
									else {
										GeoPoint newLocation = new GeoPoint(currentLocation.getLatitude(),currentLocation.getLongitude());
										mapView.getController().animateTo(newLocation);
									}
									((AnimationDrawable)locationButton.getDrawable()).stop();
									LogUtils.logDebug("", "end removeGPS");
								}
							});
						}
					};
					// Waits 10 * 1000 = 10000 ms for a fix before giving up.
					gpsTimer.schedule(locationTimeout, 10*1000);
				}
				else {
					// With a fix already known, the marker is refreshed and the map animates
					// straight to it with no timeout.
					myLocationOverlay.setLocation(currentLocation);
					GeoPoint newLocation = new GeoPoint(currentLocation.getLatitude(),currentLocation.getLongitude());
					mapView.getController().animateTo(newLocation);
				}
			}
			else {
				DialogUtils.showGpsDialog(this);
			}
		}
		catch(Exception e) {
			// Any exception here, such as a failed cast of the button drawable, is only printed,
			// and the button state stays as it was.
			e.printStackTrace();
		}
	}


}

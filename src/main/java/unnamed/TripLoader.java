/*
 * Loads one trip together with its places in the background. Unless refreshing, places come from
 * the local TripDB, and the server is asked only when none are stored. When refreshing, the trip
 * itself is first re-fetched from "trips/<id>.json". Either server path then requests every page
 * of "trips/<id>/places.json", 100 places at a time, filtered to city level. The places are sorted
 * by rating before the trip is returned, and SaveTripTask stores a trip and its places through
 * TripDB and PlaceDB.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TripLoader extends ResultLoader<Trip> {
	
	/**
	 * The trip passed in through the bundle; fetchTripFromServer may replace it with the server's
	 * copy when refreshing.
	 */
	private Trip trip;
	
	private Context context;
	
	private boolean isRefreshing = false;

	@Override
	public Trip loadInBackground() {
		return loadTrip();
	}
	
	
	
	public TripLoader(Context context, Bundle extras){
		super(context);
		this.context=context;
		
		if(extras!=null) {
			if(extras.containsKey("isRefreshing"))
				this.isRefreshing = extras.getBoolean("isRefreshing");
			if(extras.containsKey("trip"))
				this.trip= extras.getParcelable("trip");
		}
	}
	
	public Trip loadTrip(){
		// result starts as the passed trip, so the local path fills places into that same object.
		this.result =trip;
			
		if (isRefreshing){
			fetchTripFromServer();
		} else {
				loadLocalTrip();
				// Falls back to the server when no places are stored locally. If the network is
				// also down, result stays the trip with its empty local place list.
				if(result==null || result.getPlaces().size()<=0) {
					fetchTripFromServer();
				}
		}
		sortPlaces();
		
		return result;
	}
	
	public void loadLocalTrip(){
		TripDB db = new TripDB(DbAdapter.getInstance(context));
		this.result.setPlaces(db.getTripCityPlaces(trip.getId(),AppUtils.getUserId(context)));
	}
	
	public void fetchTripFromServer() {
		
		if(!AppUtils.isNetworkAvailable(context)) return;
		
		ApiClient apiClient = ApiClient.getInstance();
		SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		HashMap<String, String> parameters = new HashMap<String, String>();
		HashMap<String, String> attachments = new HashMap<String, String>();
		ArrayList<Place> places =  new ArrayList<Place>();
		
		try {
			// Progress and the old place list are captured before a refresh replaces trip, so the
			// local progress carries over and the city comparison uses the earlier places.
			float currentProgress = this.trip.getProgress();
			ArrayList<Place> oldPlaces = new ArrayList<Place>();
			oldPlaces.addAll(this.trip.getPlaces());
			
			if(this.isRefreshing){
				attachments.put("trip_id", String.valueOf(trip.getId()));
				parameters.put("authtoken", settings.getString("authtoken", ""));
				parameters.put("locale", AppUtils.getStringPreference(context, "language", "en"));
				String response = apiClient.executeSigned(context, String.format("trips/%d.json", trip.getId()), parameters, attachments, 0, false);
				this.trip=ApiResponseParser.parseTrip(response);
				LogUtils.logDebug("", response);
				
			}
			
			boolean fetchedAllPlaces = false;
			int start=0;
			
			while(!fetchedAllPlaces) {
				
				// Both maps are reused for every page, so they are cleared first.
				attachments.clear();
				parameters.clear();
				
				attachments.put("trip_id", String.valueOf(trip.getId()));
				parameters.put("start", "" + start);
				parameters.put("num", "100");
				parameters.put("placelevel","city");
				parameters.put("authtoken", settings.getString("authtoken", ""));
				parameters.put("locale", AppUtils.getStringPreference(context, "language", "en"));
				
				String response = apiClient.executeSigned(context, String.format("trips/%d/places.json", trip.getId()), parameters, attachments, 0, false);
				LogUtils.logDebug("", response);
				
				places.addAll(ApiResponseParser.parsePlaceList(response));

				// A response that fails isRangeValid ends the loop. Otherwise, for example, a
				// pagination range of [0, 100] sets start to 0 + 100 = 100 for the next request.
				if(!AppUtils.isRangeValid(response))
					fetchedAllPlaces = true;
				else {
					int[] range = ApiResponseParser.parsePagination(response);
					start = range[0] + range[1];
				}

			}
			
			this.result = this.trip;
			this.result.setPlaces(places);
			this.result.setProgress(currentProgress);
			// If any city-level place in the new list was not among the old places (by Place
			// equality), a stored trip's offline progress is reset to 0 both in the database and
			// on the result.
			if (!hasAllCities(oldPlaces, this.result.getPlaces())) {
				TripDB db = new TripDB(DbAdapter.getInstance(context));
				if (db.tripExists(result.getId())) {
					db.updateOffline(result.getId(), 0.0F);
					result.setProgress(0.0F);
				}
			}
		} catch(ErrorException e) {
			setException(e);
		}
	}
		
	
	/**
	 * Returns false as soon as a new place at level "city" is missing from the old list. Non-city
	 * places are ignored, so an empty new list returns true.
	 */
	private boolean hasAllCities(ArrayList<Place> oldPlaces, ArrayList<Place> newPlaces) {
		for (Place place: newPlaces) {
			if (place.getLevel().equals("city") && !oldPlaces.contains(place))
				return false;
		}
		return true;
	}
	
	private void sortPlaces(){
		if(this.result!=null){
			EntitySorter.sortPlacesByRating(this.result.getPlaces());
		}
	}
	
	public static class SaveTripTask extends AsyncTask<Trip, Void, Void> {
		WeakReference<Context> contextRef;
		DbAdapter database;
		
		boolean shouldUpdate;
		
		public SaveTripTask(Context context, boolean shouldUpdate) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.shouldUpdate = shouldUpdate;
		}
		
		/**
		 * shouldUpdate decides whether the trip row itself is saved. Places are inserted in every
		 * case, and any ErrorException is dropped.
		 */
		protected Void doInBackground(Trip... data) {
			database = DbAdapter.getInstance(contextRef.get());
			
			Trip trip = data[0];
			
			PlaceDB placeDB = new PlaceDB(database);
			TripDB tripDB = new TripDB(database);
			
			try {
				if( shouldUpdate )
					tripDB.saveTrip(trip);
				placeDB.insertPlacesFromTrip(trip);
				
			} catch (ErrorException e) {
			}
			
			return null;
			
		}
	}
}

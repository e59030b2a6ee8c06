/*
 * Loads a user's trips in the background, 30 at a time starting at offset start. The server's
 * "trips.json" is used when a refresh is requested or AppUtils reports an update is due, provided
 * the network is up. Otherwise trips come from the local TripDB, with the server as a fallback
 * when that page is empty. After a server fetch, the last-update time is recorded and each trip
 * takes its progress from the matching stored trip. SaveUserTripsTask writes a list into TripDB as
 * that user's trips.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UserTripsLoader extends ResultLoader<ArrayList<Trip>> {
	
	private Context context;
	
	/**
	 * Stays -1 unless the bundle gives user_id, and is passed as it stands to both the database
	 * and the server.
	 */
	private int userId  = -1;
	
	private boolean isRefreshing = false;
	
	private int start;
		
	@Override
	public ArrayList<Trip> loadInBackground() {
		return loadTrips();
	}
	
	
	
	public UserTripsLoader(Context context, Bundle extras){
		super(context);
		this.context=context;
		
		if(extras!=null) {
			if(extras.containsKey("isRefreshing"))
				this.isRefreshing = extras.getBoolean("isRefreshing");
			else
				this.isRefreshing = false;
			
			if(extras.containsKey("start"))
				this.start = extras.getInt("start");
			
			if(extras.containsKey("user_id"))
				this.userId = extras.getInt("user_id");
		}
	}
	
	public ArrayList<Trip> loadTrips(){
		this.result = new ArrayList<Trip>(); 
		
		// Example: not refreshing, no update due and an empty local page gives a local read
		// followed by a server fetch, which itself returns early when offline.
		if ((isRefreshing || AppUtils.isTripsUpdateDue(context)) 
				&& AppUtils.isNetworkAvailable(context)){
			  fetchTripsFromServer();
		} else {
			  loadLocalTrips();
			  if(result.size()==0) {
				  fetchTripsFromServer();
			}
		}
		sortTrips();
		return result;
	}
	
	public void loadLocalTrips(){
		TripDB tripDB = new TripDB(DbAdapter.getInstance(context));
		this.result.addAll(tripDB.getUserTripsLimited(start, 30, userId));
	}
	
	public void fetchTripsFromServer() {
		
		// When offline, result stays as loadTrips left it.
		if(!AppUtils.isNetworkAvailable(context)) return;
		
		ApiClient apiClient = ApiClient.getInstance();
		SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		HashMap<String, String> parameters = new HashMap<String, String>();
		HashMap<String, String> attachments = new HashMap<String, String>(); 
		
		try {
			parameters.put("user_id", userId + "");
			parameters.put("start",start+"");
			parameters.put("num", "30");
			parameters.put("authtoken", settings.getString("authtoken", ""));
			parameters.put("locale", AppUtils.getStringPreference(context, "language", "en"));
			String response = apiClient.executeSigned(context, "trips.json", parameters, attachments, 0, false);
			Log.d("", response);
			
			result.addAll(ApiResponseParser.parseTrips(response));
	
			// Recorded only after the response has been parsed, so a failed request leaves the
			// previous update time in place.
			AppUtils.setLastTripsUpdate(context, new Date().getTime());
			
			TripDB tripDB = new TripDB(DbAdapter.getInstance(context));
			// Progress is kept locally. Server trips equal to a stored trip (by Trip equality)
			// take the stored progress. The lookup loads all of the user's stored trips, not just
			// this page.
			ArrayList<Trip> tripsFromDb = tripDB.getUserTrips(userId);
			for (Trip trip: result) {
				if (tripsFromDb.contains(trip)) {
					trip.setProgress(tripsFromDb.get(tripsFromDb.indexOf(trip)).getProgress());
				}
			}
		} catch(ErrorException e) {
			setException(e);
		}
	}
		
	
	private void sortTrips(){
		if(this.result != null && this.result.size() !=0)
			EntitySorter.sortTrips(this.result);
	}
	
	public static class SaveUserTripsTask extends AsyncTask<ArrayList<Trip>, Void, Void> {
		WeakReference<Context> contextRef;
		DbAdapter database;
		int userId;
		
		public SaveUserTripsTask(Context context, int userId) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.userId = userId;
		}
		
		/**
		 * The trips are attached to a User that has only its id set, which is what insertUserTrips
		 * receives. Any ErrorException is dropped.
		 */
		protected Void doInBackground(ArrayList<Trip>... data) {
			database = DbAdapter.getInstance(contextRef.get());
			
			User user = new User(userId);
			user.setTrips(data[0]);
			TripDB tripDB = new TripDB(database);
			
			try {
				tripDB.insertUserTrips(user);
				
			} catch (ErrorException e) {
			}
			
			return null;
			
		}
	}
}

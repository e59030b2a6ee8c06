/*
 * Holds static helpers and AsyncTask classes for the place actions: rating a place, adding it to a
 * wishlist or a trip, and choosing the target in an add-to dialog. The rate and add tasks change
 * the local database first and then call the signed API. When the API fails with error code 3,
 * they store the same request in PendingDB and report nothing; any other error becomes the string
 * shown as a toast in onPostExecute. AddToDialogTask shows its dialog before the background load,
 * fills trip and wishlist lists with membership marks, and on a tap starts AddToTripTask or
 * AddToWishlistTask or opens an editor. Each task holds its context only through a weak reference,
 * which setContext replaces.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.activities.AddPlaceGoogleDialogActivity;
import com.torvera.activities.CityTripActivity;
import com.torvera.activities.CompletePassportActivity;
import com.torvera.activities.DiscoverActivity;
import com.torvera.activities.EditPlaceActivity;
import com.torvera.activities.EditTripActivity;
import com.torvera.activities.EditWishlistActivity;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.activities.PlacesGridActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Rate;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member here is static, either a helper method or a nested class, so the class is never
 * instantiated for its state.
 */
public class PlaceActions implements StoragePaths {

	/**
	 * Opens AddPlaceGoogleDialogActivity when the network check passes, otherwise
	 * EditPlaceActivity. Each optional argument becomes an intent extra only when present, so the
	 * target sees a missing key rather than a null value.
	 */
	public static void startPlaceEditor(Context context, String search, Place place, int activityResource, Wishlist wishlist, Trip trip) {
		AppUtils.logEventFromResource(context, "Create place", "Open", activityResource);

		Intent intent;
		if(AppUtils.isNetworkAvailable(context)) {
			intent = new Intent(context, AddPlaceGoogleDialogActivity.class);
		} else {
			intent = new Intent(context, EditPlaceActivity.class);
		}
		// The place is stored under the key "city", not "place", so the receiving activity has to
		// read that key.
		if(place!=null) {
			intent.putExtra("city", place);
		}
		if(wishlist!=null) {
			intent.putExtra("wishlist", wishlist);
		}
		if(trip!=null) {
			intent.putExtra("trip", trip);
		}
		// An empty search string is treated like null, and no "s" extra is added.
		if(search!=null && !search.equals("")) {
			intent.putExtra("s", search);
		}
		
		context.startActivity(intent);
	}
	
	/**
	 * Styles a rate toggle. An empty rate value selects the unrated background; any other value,
	 * including null (since "".equals(null) is false), selects the rated one. The icon and the
	 * upper-cased label come from Rate in both cases, so only the background and the shadow colour
	 * depend on the branch.
	 */
	public static void setRateButton(Context context, Rate rate, RelativeLayout container, TextView label, int unratedDrawable, int ratedDrawable) {
		if("".equals(rate.getValue())) {
			container.setBackgroundResource(unratedDrawable);
			label.setShadowLayer(1, 0, -1, Color.argb(0, 148, 179, 10));
		} else { // Rated
			container.setBackgroundResource(ratedDrawable);
			label.setShadowLayer(1, 0, -1, Color.argb(0, 51, 51, 51));
		}
		label.setCompoundDrawablesWithIntrinsicBounds(Rate.iconFor(rate.getValue()), 0, 0, 0);
		label.setText(Rate.labelFor(context, rate).toUpperCase());
	}

	/**
	 * With success true, unrated uses green_button_selector and rated uses grey_button_selector;
	 * with false, the place_button pair is used.
	 */
	public static void setRateButton(Context context, Rate rate, RelativeLayout container, TextView label, boolean success) {
		if(success) {
			setRateButton(context, rate, container, label, R.drawable.green_button_selector, R.drawable.grey_button_selector);
		} else {
			setRateButton(context, rate, container, label, R.drawable.place_button_selector, R.drawable.place_button_grey_selector);
		}
	}
	
	/**
	 * Same as passing success false, so the place_button selectors are used.
	 */
	public static void setRateButton(Context context, Rate rate, RelativeLayout container, TextView label) {
		setRateButton(context, rate, container, label, false);
	}
	
	/**
	 * Maps a place level to the title string resource used for event logging. A null place, the
	 * "poi" level or any unlisted level keeps the PlaceInfoActivity default; for example "region"
	 * yields RegionInfoActivity. On a non-null place, getLevel() must not return null, because
	 * equals is called on it.
	 */
	public static int getPlaceInfoTitleRes(Place place) {
		int activityRes = R.string.com_torvera_activities_PlaceInfoActivity;
		if(place!=null) {
			if(place.getLevel().equals("city")) { // City
				activityRes = R.string.com_torvera_activities_CityInfoActivity;
			} else if(place.getLevel().equals("poi")) { // Place
				
			} else if(place.getLevel().equals("region")){ // Region
				activityRes = R.string.com_torvera_activities_RegionInfoActivity;
			} else if(place.getLevel().equals("state")) { // State
				activityRes = R.string.com_torvera_activities_StateInfoActivity;
			} else if(place.getLevel().equals("country")) { // Country
				activityRes = R.string.com_torvera_activities_CountryInfoActivity;
			}
		}
		return activityRes;
	}
	
	/**
	 * Sets or clears the user's rate of one place in the background. The comment string chooses
	 * the path: an empty one deletes the current rate, and any other value is stored as the rate
	 * value and sent as a create or an update. The place is marked inactive while the task runs
	 * and active again in onPostExecute; a non-null result is an error message for a toast.
	 */
	public static class RateTask extends AsyncTask<Place, Void, String> {
		/**
		 * Holds the application context weakly, so the task does not keep an activity alive;
		 * setContext can swap it.
		 */
		WeakReference<Context> contextRef;
		SharedPreferences prefs;
		DbAdapter db;
		RateDB rateStore;
		WishlistDb wishlistStore;
		String comment;
		Place place;
		int userId;
		/**
		 * Set true only when rateExisting gives the rate a fresh local id, which routes the
		 * request to sendNewRate. An AsyncTask runs once, so the flag is never reset.
		 */
		boolean updated = false;
		
		/**
		 * The comment becomes the rate value; pass an empty string to remove the rate. A null
		 * comment goes to rateExisting, because "".equals(null) is false.
		 */
		public RateTask(Context context, String comment) {
			contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.comment = comment;
		}
		
		/**
		 * doInBackground and onPostExecute only delegate to the task methods below.
		 */
		@Override
		protected String doInBackground(Place... params) {
			return rateInBackground(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			showRateResult(result);
		}
		
		// =========================================================================
		// TASK METHODS
		// =========================================================================
		
		protected String rateInBackground(Place... params) {
			// Only the first place passed to execute is used.
			place = params[0];
			// The place stays inactive until showRateResult sets it active again in onPostExecute.
			place.setActive(false);
			
			// State
			db = DbAdapter.getInstance(contextRef.get());
			// The stores are built here on the worker thread from the weakly held context, which
			// must still be alive at this point.
			prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			userId = AppUtils.getUserId(contextRef.get());
			rateStore = new RateDB(db);
			wishlistStore = new WishlistDb(db);
			
			// An empty comment leads to rateNew, which deletes the rate; any other value goes to
			// rateExisting.
			return ("".equals(comment)) ? rateNew() : rateExisting();
		}
		
		/**
		 * Deletes the current rate, locally first and then on the server through executeSigned
		 * with method code 3. The local rate and the visited count change before the network call,
		 * so they stay changed even when the request fails or is queued. Returns null on success
		 * or when the request is queued, otherwise the server error message.
		 */
		private String rateNew() {
			// The id is read before the place gets an empty Rate, because the new Rate no longer
			// carries it.
			int rateId = place.getRate().getId();
			place.setRate(new Rate());
			rateStore.deleteRate(rateId);
			// Calls addVisitedCount with -1, the opposite of the +1 that rateExisting passes when
			// a rate is first created.
			wishlistStore.addVisitedCount(place.getPlaceId(), prefs.getInt("userid", -1), -1);
			
			HashMap<String, String> getParams = new HashMap<String, String>();
			HashMap<String, String> urlParams = new HashMap<String, String>();
			try {
				ApiClient api = ApiClient.getInstance();
				String responseString;
				
				// Delete the rate on the server
				urlParams.put("rate_id", rateId+"");
				// The same param maps are reused by buildUrl in the catch block, so they are
				// filled before the request that can throw.
				getParams.put("authtoken", prefs.getString("authtoken", ""));
				getParams.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				responseString = api.executeSigned(contextRef.get(), String.format("rates/%d.json", rateId), getParams, urlParams, 3, false);
				LogUtils.logDebug("", responseString);
				return null;
			} catch (ErrorException e) {
				// Save action for later
				if(e.getErrorCode()==3) {
					// Error code 3 is the only case queued: the same path, params and method code
					// are written to PendingDB so the request can be replayed. A failure to store
					// it is swallowed, and the task still returns null.
					ApiClient api = ApiClient.getInstance();
					String url = api.buildUrl(String.format("rates/%d.json", rateId), getParams, urlParams);
					ViewState state = new ViewState();
					// The method value repeats the code passed to executeSigned above, and the
					// objectId holds the rate id, so the stored entry carries the same request.
					state.setMethod(3);
					state.setObjectId(rateId);
					state.setUrl(url);
					state.setPath(String.format("rates/%d.json", rateId));
					state.setExtras(getParams);
					state.setMetadata(urlParams);
					PendingDB pending = new PendingDB(db);
					try {
						pending.insertRequest(state);
					} catch (ErrorException e1) {}
				} else {
					// Any other error code is returned as the message that showRateResult shows.
					return e.getErrorMessage();
				}
			}
			return null;
		}
		
		/**
		 * Stores the comment as the rate value and saves it locally before any network call. A
		 * rate id of -1 marks a rate that does not exist yet. Such a rate gets a local id from
		 * PendingSync.nextRateId, plus the place and user ids, the visited count is raised, and
		 * the request goes to sendNewRate. Otherwise sendExistingRate updates the existing rate.
		 */
		private String rateExisting() {
			place.getRate().setValue(comment);
			
			// If has no rate defined yet, it's a new rate
			if(place.getRate().getId() == -1) {
				updated = true;
				// The local row and any queued request use this temporary id until the server
				// returns the real rate, which sendNewRate then stores in its place.
				place.getRate().setId(PendingSync.nextRateId(contextRef.get()));
				place.getRate().setPlaceId(place.getPlaceId());
				place.getRate().setUserId(userId);
				
				wishlistStore.addVisitedCount(place.getPlaceId(), prefs.getInt("userid", -1), 1);
			}
			
			// A failed local save is ignored, so the server call still goes ahead.
			try {
				rateStore.saveRate(place.getRate());
			} catch (ErrorException e) {}

			HashMap<String, String> getParams = new HashMap<String, String>();
			HashMap<String, String> urlParams = new HashMap<String, String>();
			HashMap<String, Object> postParams = new HashMap<String, Object>();
		
			// The three maps start empty here; the chosen sender fills them and reuses them if it
			// has to queue the request.
			return (updated) ? sendNewRate(getParams, urlParams, postParams) : sendExistingRate(getParams, urlParams, postParams);
		}
		
		/**
		 * Creates the rate on the server with a POST to rates.json, method code 2, sending
		 * place_id and value. On success the parsed server rate replaces the local one: the row
		 * under the temporary id is deleted and the returned rate is saved. Returns null on
		 * success or when the request is queued, otherwise the error message.
		 */
		private String sendNewRate(HashMap<String, String> getParams, HashMap<String, String> urlParams, HashMap<String, Object> postParams) {
			// rateId is the temporary id from rateExisting, needed to delete the local row once
			// the real rate arrives.
			int rateId = place.getRate().getId();
			try {
				ApiClient api = ApiClient.getInstance();
				String responseString;
				Rate rate;
				
				// Send the rate via POST
				getParams.put("authtoken", prefs.getString("authtoken", ""));
				getParams.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				postParams.put("place_id", String.valueOf(place.getPlaceId()));
				postParams.put("value", comment);
				responseString = api.requestSigned(contextRef.get(), "rates.json", getParams, urlParams, 2, false, postParams);
				LogUtils.logDebug("", responseString);
				// If parsing throws ErrorException, the row under the temporary id stays, and the
				// catch block handles it like a failed request.
				rate = ApiResponseParser.parseRate(responseString);
				place.setRate(rate);
				
				// Delete old rate and put new one
				rateStore.deleteRate(rateId);
				// The temporary row is removed before the server rate is saved; if the two ids
				// were equal, the reverse order would delete the row just saved.
				rateStore.saveRate(rate);
				
				return null;
			} catch (ErrorException e) {
				// Save action for later
				if(e.getErrorCode()==3) {
					// Builds the queued entry from the same path and param maps, adding the POST
					// body as a form.
					ApiClient api = ApiClient.getInstance();
					String url = api.buildUrl("rates.json", getParams, urlParams, postParams);
					ViewState state = new ViewState();
					state.setMethod(2);
					state.setObjectId(rateId);
					state.setUrl(url);
					// setNeedsLocalUpdate and setObjectType are set only for the stored POST of a new rate,
					// unlike the other stored requests in this class.
					state.setNeedsLocalUpdate(true);
					state.setObjectType(2);
					// The form holds the POST body as JSON, and objectId keeps the temporary rate
					// id that the local row currently uses.
					state.setForm(new JSONObject(postParams).toString());
					state.setPath("rates.json");
					state.setExtras(getParams);
					state.setMetadata(urlParams);
					PendingDB pending = new PendingDB(db);
					try {
						pending.insertRequest(state);
					} catch (ErrorException e1) {}
				} else {
					return e.getErrorMessage();
				}
			}
			return null;
		}

		/**
		 * Updates an existing rate with method code 1 on rates/<id>.json, sending only value. The
		 * parsed response replaces the place's rate and is saved locally over the earlier save
		 * from rateExisting. Returns null on success or when the request is queued, otherwise the
		 * error message.
		 */
		private String sendExistingRate(HashMap<String, String> getParams, HashMap<String, String> urlParams, HashMap<String, Object> postParams) {
			int rateId = place.getRate().getId();
			try {
				ApiClient api = ApiClient.getInstance();
				String responseString;
				Rate rate;
				
				// Build the url for sending the rate
				urlParams.put("rate_id", rateId+"");
				getParams.put("authtoken", prefs.getString("authtoken", ""));
				getParams.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				postParams.put("value", comment);
				responseString = api.requestSigned(contextRef.get(), String.format("rates/%d.json", rateId), getParams, urlParams, 1, false, postParams);
				LogUtils.logDebug("", responseString);
				rate = ApiResponseParser.parseRate(responseString);
				place.setRate(rate);
				rateStore.saveRate(rate);
				
				return null;
			} catch (ErrorException e) {
				// Save action for later
				if(e.getErrorCode()==3) {
					// Queued with method 1 and the form body, but without needsLocalUpdate or
					// objectType.
					ApiClient api = ApiClient.getInstance();
					String url = api.buildUrl(String.format("rates/%d.json", rateId), getParams, urlParams, postParams);
					ViewState state = new ViewState();
					state.setMethod(1);
					state.setObjectId(rateId);
					state.setUrl(url);
					state.setForm(new JSONObject(postParams).toString());
					state.setPath(String.format("rates/%d.json", rateId));
					state.setExtras(getParams);
					state.setMetadata(urlParams);
					PendingDB pending = new PendingDB(db);
					try {
						pending.insertRequest(state);
					} catch (ErrorException e1) {}
				} else {
					return e.getErrorMessage();
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread. It marks the place active again and shows a toast only when an
		 * error message came back; success shows nothing.
		 */
		protected void showRateResult(String result) {
			place.setActive(true);
			if(result!=null)
				AppUtils.showToast(contextRef.get(), result, Toast.LENGTH_LONG);
		}

		/**
		 * Rebinds the task to a new context, keeping only that context's application context.
		 */
		public void setContext(Context ctx) {
			this.contextRef = new WeakReference<Context>(ctx.getApplicationContext());
		}
		
	}
	
	/**
	 * Bundles a RateTask, an AddToDialogTask and an optional PlaceTipsTask so they can be passed
	 * as one value; fields not given to a constructor stay null.
	 */
	public static class AddToArgs {
		RateTask rate;
		AddToDialogTask rateTask;
		PlaceInfoActivity.PlaceTipsTask activityCallback;
		
		public AddToArgs() {}
		
		public AddToArgs(RateTask rate, AddToDialogTask rateTask) {
			this.rate = rate;
			this.rateTask = rateTask;
		}
		
		public AddToArgs(RateTask rate, AddToDialogTask rateTask, PlaceInfoActivity.PlaceTipsTask activityCallback) {
			this(rate, rateTask);
			this.activityCallback = activityCallback;
		}
		
		public RateTask getRate() {
			return rate;
		}
		
		public AddToDialogTask getRateTask() {
			return rateTask;
		}
		
		public PlaceInfoActivity.PlaceTipsTask getActivityCallback() {
			return activityCallback;
		}
	}
	
	/**
	 * Adds one place to one wishlist: the local tables first, then a POST to the server. Returns
	 * null on success or on a queued offline request, otherwise a message for the toast.
	 */
	public static class AddToWishlistTask extends AsyncTask<Place, Void, String>{
		WeakReference<Context> contextRef;
		Wishlist wishlist;
		DbAdapter db;
		
		/**
		 * The wishlist object is updated in place with the new counts, so any holder of the same
		 * instance sees them.
		 */
		public AddToWishlistTask(Context context, Wishlist wishlist) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.wishlist = wishlist;
		}
		
		@Override
		protected String doInBackground(Place... params) {
			return addPlaceToWishlist(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			showWishlistResult(result);
		}
		
		// =========================================================================
		// TASK METHODS
		// =========================================================================

		protected String addPlaceToWishlist(Place... params) {
			Place place = params[0];
			String result = null;
			
			db = DbAdapter.getInstance(contextRef.get());
			
			// Save locally
			WishlistDb wishlistDb = new WishlistDb(db);
			// insertPlace reports whether a row was added, and the counts change only then; adding
			// a place already in the wishlist leaves them alone.
			boolean inserted = wishlistDb.insertPlace(wishlist.getId(), place);
			if(inserted) { 
				// Example: a wishlist with placeCount 4 becomes 5, both in memory and in the
				// table.
				wishlist.setPlaceCount(wishlist.getPlaceCount()+1);
				wishlistDb.setPlaceCount(wishlist.getId(), wishlist.getPlaceCount());
				if(place.getRate()!=null && !place.getRate().getValue().equals("")) {
					// A rated place, meaning a non-null rate with a non-empty value, also raises
					// the visited count, for example from 2 to 3; a visited count of -1 is left as
					// it is.
					if(wishlist.getVisitedCount()!=-1) {
						wishlist.setVisitedCount(wishlist.getVisitedCount()+1);
						wishlistDb.setVisitedCount(wishlist.getId(), wishlist.getVisitedCount());
					}
				}
			}
			// The cover photo step and moving the wishlist to the front run even when the place
			// was already present.
			addPlaceToWishlistStore(place);
			int userId = AppUtils.getUserId(contextRef.get());
			EntitySorter.moveWishlistToFront(contextRef.get(), userId, wishlist);
			// End save locally
			
			// Save on server
			ApiClient api = ApiClient.getInstance();
			SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			HashMap<String, String> getParams = new HashMap<String, String>();
			HashMap<String, String> urlParams = new HashMap<String, String>();
			HashMap<String, Object> postParams = new HashMap<String, Object>();
			String responseString;
			try {
				urlParams.put("wishlist_id", wishlist.getId()+"");
				getParams.put("authtoken", prefs.getString("authtoken", ""));
				getParams.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				// The server takes an ids array, which here holds the single place id.
				JSONArray idsArray = new JSONArray();
				idsArray.put(place.getPlaceId());
				postParams.put("ids", idsArray);
				// Method code 2 is used for this call and again for the queued copy.
				responseString = api.requestSigned(contextRef.get(), String.format("wishlists/%d/places.json", wishlist.getId()), getParams, urlParams, 2, false, postParams);
				
				String statusCode = ApiResponseParser.getStatus(responseString);
				// Any status other than "200" in the response body becomes the generic
				// error_adding message; the local changes above remain.
				if(!"200".equals(statusCode)) {
					result = contextRef.get().getString(R.string.error_adding);
				}
			} catch (ErrorException e) {
				// Error code 3 queues the request and leaves result null, so the user sees the
				// added-to-wishlist message.
				if(e.getErrorCode()==3) {
					queueWishlistPlaceRequest(api, getParams, urlParams, postParams);
				} else {
					result = e.getErrorMessage();
				}
			}
			
			return result;
		}

		/**
		 * Shows a non-null result as it is while the context is alive; otherwise it shows the
		 * dialog_added_to_wishlist message.
		 */
		protected void showWishlistResult(String result) {
			if(result!=null && contextRef.get()!=null) {
				AppUtils.showToast(contextRef.get(), result, Toast.LENGTH_LONG);
			} else {
				AppUtils.showToastResource(contextRef.get(), R.string.dialog_added_to_wishlist, Toast.LENGTH_LONG);
			}
		}

		/**
		 * Writes the failed POST to PendingDB with the URL, the JSON form, the path and both param
		 * maps; a failure to store it is ignored.
		 */
		private void queueWishlistPlaceRequest(ApiClient api, HashMap<String, String> getParams,
				HashMap<String, String> urlParams, HashMap<String, Object> postParams) {
			String url = api.buildUrl(String.format("wishlists/%d/places.json", wishlist.getId()), getParams, urlParams, postParams);
			ViewState state = new ViewState();
			// As with the rate requests, method repeats the code given to requestSigned, and objectId
			// holds the wishlist id.
			state.setMethod(2);
			state.setObjectId(wishlist.getId());
			state.setUrl(url);
			state.setForm(new JSONObject(postParams).toString());
			state.setPath(String.format("wishlists/%d/places.json", wishlist.getId()));
			state.setExtras(getParams);
			state.setMetadata(urlParams);
			PendingDB pending = new PendingDB(db);
			try {
				pending.insertRequest(state);
			} catch (ErrorException e1) {}
		}

		public void setContext(Context ctx) {
			this.contextRef = new WeakReference<Context>(ctx.getApplicationContext());
		}
		
		/**
		 * Saves the place's main photo for the wishlist under type "wishlist", only when the
		 * wishlist has no cover photo and the place has a main photo; save errors are ignored.
		 */
		private void addPlaceToWishlistStore(Place place) {
			if(wishlist.getCoverPhoto()==null && place.findMainPhoto()!=null) {
				PhotoDB photoDB = new PhotoDB(db);
				try {
					photoDB.savePhoto(place.findMainPhoto(), wishlist.getId(), "wishlist");
				} catch (ErrorException e) {}
			}
		}
	}
	
	/**
	 * Adds one place to one trip. The local step may need the place's parent from the server, and
	 * an error message from that step stops the task before any server call. Otherwise the place
	 * is POSTed to the trip, with the same queue-on-code-3 handling as the wishlist task.
	 */
	public static class AddToTripTask extends AsyncTask<Place, Void, String>{
		WeakReference<Context> contextRef;
		Trip trip;
		DbAdapter db;
		
		public AddToTripTask(Context context, Trip trip) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.trip = trip;
		}
		
		@Override
		protected String doInBackground(Place... params) {
			return addPlaceToTrip(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			showTripResult(result);
		}
		
		// =========================================================================
		// TASK METHODS
		// =========================================================================

		protected String addPlaceToTrip(Place... params) {
			Place place = params[0];
			String result;

			// db is set here, before addPlaceToTripStore and fetchPlace, both of which use it.
			db = DbAdapter.getInstance(contextRef.get());
			
			// Save locally
			result = addPlaceToTripStore(place);
			// End save locally
			
			if(result==null) {
				// Save on server
				AppUtils.setBooleanPreference(contextRef.get(), "update_suggestions_trip_"+trip.getId(), true);
				
				// The update_suggestions_trip_<id> preference was set true just above, before the
				// request, so it stays set even if the POST fails or is queued.
				ApiClient api = ApiClient.getInstance();
				SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
				HashMap<String, String> getParams = new HashMap<String, String>();
				HashMap<String, String> urlParams = new HashMap<String, String>();
				HashMap<String, Object> postParams = new HashMap<String, Object>();
				String responseString;
				try {
					urlParams.put("trip_id", trip.getId()+"");
					getParams.put("authtoken", prefs.getString("authtoken", ""));
					getParams.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
					JSONArray idsArray = new JSONArray();
					idsArray.put(place.getPlaceId());
					postParams.put("ids", idsArray);
					responseString = api.requestSigned(contextRef.get(), String.format("trips/%d/places.json", trip.getId()), getParams, urlParams, 2, false, postParams);
					LogUtils.logDebug("", responseString);
					
					String statusCode = ApiResponseParser.getStatus(responseString);
					// A non-"200" status gives error_adding; the trip rows added locally stay.
					if(!"200".equals(statusCode)) {
						result = contextRef.get().getString(R.string.error_adding);
					}
				} catch (ErrorException e) {
					// Code 3 queues the POST and leaves result null, so the added-to-trip message
					// is shown.
					if(e.getErrorCode()==3) {
						queueTripPlaceRequest(api, getParams, urlParams, postParams);
					} else {
						result = e.getErrorMessage();
					}
				}
			}
			
			return result;
		}

		/**
		 * As in the wishlist task, a non-null result is shown while the context lives; otherwise
		 * the added-to-trip message is shown.
		 */
		protected void showTripResult(String result) {
			if(result!=null && contextRef.get()!=null) {
				AppUtils.showToast(contextRef.get(), result, Toast.LENGTH_LONG);
			} else {
				AppUtils.showToastResource(contextRef.get(), R.string.dialog_added_to_trip, Toast.LENGTH_LONG);
			}
		}

		/**
		 * Writes the place into the trip tables and keeps the trip's city count. A point of
		 * interest first brings in its parent place, from the local PlaceDB or else from the
		 * server. Returns null on success, or the error text when the parent cannot be fetched.
		 * Example: with cityCount 2, adding a poi whose city is not yet in the trip inserts the
		 * city (count 3) and then the poi itself (count stays 3).
		 */
		private String addPlaceToTripStore(Place place) {
			TripDB tripDb = new TripDB(db);
			PlaceDB placeDb = new PlaceDB(db);
			int userId = AppUtils.getUserId(contextRef.get());
			
			if(place.getLevel().equals("poi")) {
				Place parentPlace = placeDb.getPlace(place.getParentId(), userId);
				// A missing parent is either null or a place with id -1.
				if(parentPlace==null || parentPlace.getPlaceId()==-1) {
					String errResponse = fetchPlace(place.getParentId());
					// fetchPlace returns either the raw response or an error message. When
					// parsePlace throws on the text, the text is treated as the message and
					// returned, which stops addPlaceToTrip before the server call.
					try {
						parentPlace = ApiResponseParser.parsePlace(errResponse);
					} catch (ErrorException e) {
						return errResponse;
					}
				}
				boolean inserted = tripDb.insertTripPlace(trip.getId(), parentPlace);
				// Only a new trip row changes state: the count rises by one, progress and the
				// offline value are reset to 0, the city places are reloaded, and the last trips
				// update is set to 0.
				if(inserted) {
					trip.setCityCount(trip.getCityCount() + 1);
					trip.setProgress(0.0f);
					tripDb.updateOffline(trip.getId(), 0.0f);
					tripDb.updateCityCount(trip.getId(), trip.getCityCount());
					trip.setPlaces(tripDb.getTripCityPlaces(trip.getId(), userId));
					AppUtils.setLastTripsUpdate(contextRef.get(), 0L);
				}
			}
			// The place itself is inserted whatever its level, but only a city changes the counts
			// below.
			boolean inserted = tripDb.insertTripPlace(trip.getId(), place);
			if(place.getLevel().equals("city")) {
				if(inserted) {
					trip.setCityCount(trip.getCityCount() + 1);
					trip.setProgress(0.0f);
					tripDb.updateOffline(trip.getId(), 0.0f);
					tripDb.updateCityCount(trip.getId(), trip.getCityCount());
					trip.setPlaces(tripDb.getTripCityPlaces(trip.getId(), userId));
					AppUtils.setLastTripsUpdate(contextRef.get(), 0L);
				}
			}
			return null;
		}

		// Returns the server response, or an error message if the request failed
		private String fetchPlace(int placeId) {
			// Gets places/<id>.json with method code 0 and saves the parsed place in PlaceDB, so a
			// later local lookup finds it. Error code 3 gives the message that adding to a trip
			// needs a connection.
			ApiClient api = ApiClient.getInstance();
			SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			HashMap<String, String> getParams = new HashMap<String, String>();
			HashMap<String, String> urlParams = new HashMap<String, String>();
			String responseString;
			try {
				Place place;

				urlParams.put("place_id", placeId+"");
				getParams.put("authtoken", prefs.getString("authtoken", ""));
				getParams.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				responseString = api.executeSigned(contextRef.get(), String.format("places/%d.json", placeId), getParams, urlParams, 0, false);
				LogUtils.logDebug("", responseString);
				place = ApiResponseParser.parsePlace(responseString);
				// Save locally
				new PlaceDB(db).savePlace(place);
			} catch (ErrorException e) {
				if(e.getErrorCode()==3) {
					return contextRef.get().getString(R.string.dialog_adding_to_trip_need_conn);
				} else {
					return e.getErrorMessage();
				}
			}
			return responseString;
		}

		private void queueTripPlaceRequest(ApiClient api, HashMap<String, String> getParams,
				HashMap<String, String> urlParams, HashMap<String, Object> postParams) {
			// Same queued form as the wishlist request, using the trip path and the trip id.
			String url = api.buildUrl(String.format("trips/%d/places.json", trip.getId()), getParams, urlParams, postParams);
			ViewState state = new ViewState();
			// method repeats the code given to requestSigned, and objectId holds the trip id.
			state.setMethod(2);
			state.setObjectId(trip.getId());
			state.setUrl(url);
			state.setForm(new JSONObject(postParams).toString());
			state.setPath(String.format("trips/%d/places.json", trip.getId()));
			state.setExtras(getParams);
			state.setMetadata(urlParams);
			PendingDB pending = new PendingDB(db);
			try {
				pending.insertRequest(state);
			} catch (ErrorException e1) {}
		}

		/**
		 * Rebinds the task to a new context, keeping only its application context.
		 */
		public void setContext(Context ctx) {
			this.contextRef = new WeakReference<Context>(ctx.getApplicationContext());
		}
	}
	
	/**
	 * Shows the add-to dialog for one place, with a trips tab and a wishlists tab. onPreExecute
	 * builds and shows the dialog with a progress bar. The background load reads the user's trips
	 * and wishlists and marks those already holding the place, and showLists fills both adapters.
	 * A tap on a row starts an add task or opens a create screen; a row already holding the place
	 * only gets a toast.
	 */
	public static class AddToDialogTask extends AsyncTask<Void, Void, String>{
		WeakReference<Context> contextRef;
		/**
		 * The activity that opened the dialog, used to theme the dialog, to start activities and,
		 * from the passport screen, to stamp the place.
		 */
		WeakReference<BaseDrawerActivity> callbackRef;
		Place place;
		int titleRes;
		AlertDialog dialog;
		DbAdapter db;
		/**
		 * Filled on the worker thread in loadMembership and read on the UI thread in showLists.
		 */
		ArrayList<Wishlist> wishlists = new ArrayList<Wishlist>();
		ArrayList<Trip> trips = new ArrayList<Trip>();
		ProgressBar progressBar;
		ListView listView;
		int userId;
		ItemAdapter tripAdapter;
		ItemAdapter wishlistAdapter;
		Button tabTrips;
		Button tabWishlists;
		/**
		 * When true, the dialog opens on wishlists and hides the tabs, so trips cannot be chosen.
		 */
		boolean fromPassport = false;
		
		/**
		 * Tab ids, used only by selectTab.
		 */
		private final int TAB_TRIPS = 0;
		private final int TAB_WISHLISTS = 1;
		public AddToWishlistTask wishlistTask;
		public AddToTripTask tripTask;
		
		public AddToDialogTask(Context context, Place place) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			// The context must be a BaseDrawerActivity because of this cast. Each instanceof check
			// below that matches overwrites titleRes, so the last match wins; if none matches,
			// titleRes stays 0 and the opening event is logged with that value.
			this.callbackRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
			this.place = place;
			// Place info
			if(context instanceof PlaceInfoActivity) {
				this.titleRes = getPlaceInfoTitleRes(this.place);
				fromPassport = false;
			}
			// Trip
			if(context instanceof CityTripActivity) {
				this.titleRes = R.string.com_torvera_activities_CityTripActivity;
				fromPassport = false;
			}
			// Other
			if(context instanceof PlacesGridActivity) {
				this.titleRes = R.string.com_torvera_activities_PlacesGridActivity;
				fromPassport = false;
			}
			if(context instanceof DiscoverActivity) {
				this.titleRes = R.string.com_torvera_activities_DiscoverActivity;
				fromPassport = false;
			}
			if(context instanceof CompletePassportActivity) {
				this.titleRes = R.string.com_torvera_activities_PassportActivity;
				fromPassport = true;
			}
			AppUtils.logEventFromResource(context, "Add to", "Open", this.titleRes);
		}
		
		/**
		 * Overrides the fromPassport value derived from the context.
		 */
		public AddToDialogTask(Context context, Place place, boolean fromPassport) {
			this(context, place);
			this.fromPassport = fromPassport;
		}
		
		@Override
		protected void onPreExecute() {
			// init dialog
			LayoutInflater dlgInflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated with the application context, while the builder below wraps
			// the activity in the dialog theme.
			View layout = dlgInflater.inflate(R.layout.dialog_addto, null);
			
			listView = (ListView)layout.findViewById(R.id.list);
	        progressBar = (ProgressBar) layout.findViewById(R.id.progress);
	        tabTrips = (Button) layout.findViewById(R.id.bt_trips);
	        tabWishlists = (Button) layout.findViewById(R.id.bt_wishlists);
	        tripAdapter = new ItemAdapter(contextRef.get());
	        wishlistAdapter = new ItemAdapter(contextRef.get());
	        
	        // Wishlists are selected for the passport screen and trips otherwise; the adapters are
	        // still empty here and are filled in showLists.
	        if(fromPassport) {
	        	selectTab(TAB_WISHLISTS);
	        } else {
	        	selectTab(TAB_TRIPS);
	        }
	        
	        if(fromPassport) {
	        	layout.findViewById(R.id.tabs).setVisibility(View.GONE);
	        } else {
	        	layout.findViewById(R.id.tabs).setVisibility(View.VISIBLE);
	        }
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(callbackRef.get(), R.style.Theme_TorveRa_Light_Dialog));
			builder.setView(layout);
			builder.setTitle(R.string.dialog_title_addto);
			builder.setInverseBackgroundForced(true);

			// The dialog is shown before the background load starts, so the progress bar stays
			// visible until showLists hides it.
			dialog = builder.create();
			dialog.show();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
					// Each row holds a Trip or a Wishlist; id -1 marks the create row that
					// showLists puts first.
					ListItem item = (ListItem) listView.getItemAtPosition(position);

					if(item.value instanceof Trip) {
						// A checked row already holds the place, so only the toast is shown and
						// the dialog stays open.
						if(item.isChecked()) { // Already in trip
							AppUtils.showToastResource(contextRef.get(), R.string.place_repeated_in_trip, Toast.LENGTH_SHORT);
							return;
						}
						if(titleRes == R.string.com_torvera_activities_DiscoverActivity) {
							AppUtils.trackEvent(contextRef.get(), "Discover AddTo: Added", null);
						}
						
						// Create trip: a point of interest goes into the editor through its parent
						// place, added to the parent's child places; any other level goes in as it
						// is.
						if(item.getId()==-1) { // Create new trip
							AppUtils.logEventFromResource(contextRef.get(), "Add to", "Create trip", titleRes);
							// A point of interest is added to a new trip through its parent place
							Place placeForTrip = null;
							if(place.getLevel().equals("poi")) { // Place level
								PlaceDB placeDb = new PlaceDB(DbAdapter.getInstance(contextRef.get()));
								int userId = AppUtils.getUserId(contextRef.get());
								Place parent = placeDb.getPlace(place.getParentId(), userId);
								// With a local parent the editor opens at once. Otherwise the
								// parent is fetched in a separate AsyncTask, the dialog closes
								// immediately, and the editor opens later only if the activity
								// still exists.
								if(parent!=null) {
									parent.getChildPlaces().add(place);
									placeForTrip = parent;
								} else {
									// fetchPlaceForTrip returns the response or an error message.
									// It runs in the background; if parsing fails, the connection
									// dialog is shown.
									new AsyncTask<Integer, Void, Place>() {
										@Override
										protected Place doInBackground(Integer... ids) {
											// An error message fails parsePlace, which leads to a
											// null result and, through openTripEditor, to the
											// connection dialog.
											String errResp = fetchPlaceForTrip(ids[0]);
											try {
												Place fetched = ApiResponseParser.parsePlace(errResp);
												fetched.getChildPlaces().add(place);
												return fetched;
											} catch (ErrorException e) {}
											return null;
										}
										@Override
										protected void onPostExecute(Place result) {
											if(callbackRef.get()!=null) {
												openTripEditor(result);
											}
										}
									}.execute(place.getParentId());
									// Dismisses and returns here because the editor opens later,
									// from onPostExecute.
									dialog.dismiss();
									return;
								}
							} else {
								placeForTrip = place;
							}
							openTripEditor(placeForTrip);
						} else { // Add to existing
							AppUtils.logEventFromResource(contextRef.get(), "Add to", "Trip", titleRes);
							// Existing trip: the add task is kept in the public tripTask field
							// before it runs.
							tripTask = new AddToTripTask(contextRef.get(), (Trip)item.getValue());
							tripTask.execute(place);
						}
					}
					if(item.value instanceof Wishlist) {
						// Same rule for wishlists: a row already holding the place only gets a
						// toast.
						if(item.isChecked()) { // Already in wishlist
							AppUtils.showToastResource(contextRef.get(), R.string.place_repeated_in_wishlist, Toast.LENGTH_SHORT);
							return;
						}
						
						// Log action
						AppUtils.trackEvent(contextRef.get(), "Wish: Added", null);
						if(titleRes == R.string.com_torvera_activities_DiscoverActivity) {
							AppUtils.trackEvent(contextRef.get(), "Discover AddTo: Added", null);
						}
						
						// Create wishlist opens EditWishlistActivity with the place; an existing
						// wishlist runs AddToWishlistTask, kept in wishlistTask.
						if(item.getId()==-1) { // Create new wishlist
							AppUtils.logEventFromResource(contextRef.get(), "Add to", "Create wishlist", titleRes);
							Intent intent = new Intent(callbackRef.get(), EditWishlistActivity.class);
							intent.putExtra("place", place);
							callbackRef.get().startActivity(intent);
						} else { // Add to existing
							AppUtils.logEventFromResource(contextRef.get(), "Add to", "Wishlist", titleRes);
							wishlistTask = new AddToWishlistTask(contextRef.get(), (Wishlist) item.getValue());
							wishlistTask.execute(place);
						}
						
						// Additional actions for passport
						if(fromPassport) {
							// On the passport screen, a wishlist tap is also logged as a Wish
							// press and the place is stamped; callbackRef must then hold a
							// CompletePassportActivity for the cast.
							JSONObject eventSArgs = new JSONObject();
							try {
								eventSArgs.put("Button", "Wish");
							} catch (JSONException e) {}
							AppUtils.trackEvent(contextRef.get(), "Hunch: Pressed", eventSArgs);
							if (callbackRef.get() != null) {
								((CompletePassportActivity) callbackRef.get()).stampPlace(place);
							}
						}
					}
					// A row with no value ends the tap without closing the dialog; every other tap
					// reaches dismiss.
					if(item.value==null) { // Neither wishlist nor trip
						return;
					}
					dialog.dismiss();
				}
			});
			// The tab buttons only swap adapters; the task loads both lists once.
			tabTrips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(TAB_TRIPS);
				}
			});
			tabWishlists.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(TAB_WISHLISTS);
				}
			});
		}
		
		/**
		 * A null place means the parent could not be fetched, so the connection dialog is shown
		 * instead of the editor. The user passed to the editor is looked up with the userId field
		 * set in loadMembership.
		 */
		private void openTripEditor(Place placeForTrip) {
			if(placeForTrip!=null) {
				Intent intent = new Intent(callbackRef.get(), EditTripActivity.class);
				UserDB userDb = new UserDB(DbAdapter.getInstance(contextRef.get()), AppUtils.getUserId(contextRef.get()));
				intent.putExtra("user", userDb.getUserHidingPassword(userId));
				intent.putExtra("place", placeForTrip);
				callbackRef.get().startActivity(intent);
			} else {
				AppUtils.showConnectionDialog(contextRef.get());
			}
		}
		
		/**
		 * Marks the chosen tab as selected and shows its adapter; any value other than TAB_TRIPS
		 * selects wishlists.
		 */
		private void selectTab(int tab) {
			if(tab==TAB_TRIPS) {
				tabTrips.setSelected(true);
				tabWishlists.setSelected(false);
				listView.setAdapter(tripAdapter);
			} else {
				tabTrips.setSelected(false);
				tabWishlists.setSelected(true);
				listView.setAdapter(wishlistAdapter);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return loadMembership(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			showLists(result);
		}
		
		// =========================================================================
		// TASK METHODS
		// =========================================================================
		
		protected String loadMembership(Void... params) {
			// Runs on the worker thread. The user id comes from the "userid" preference, and is -1
			// when unset.
			db = DbAdapter.getInstance(contextRef.get());
			SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
	    	userId = prefs.getInt("userid", -1);
	    	
	    	// Load local data
	    	TripDB tripDb = new TripDB(db);
	    	WishlistDb wishlistDb = new WishlistDb(db);
	    	// Local trips and wishlists are read first; loadUserLists then fetches only a kind
	    	// that came back empty locally.
	    	trips.addAll(tripDb.getUserTrips(userId));
			wishlists.addAll(wishlistDb.findUserWishlists(userId, userId));
			
			// Load remote data
			loadUserLists();
			
			// Check membership in lists
			for(Trip trip : trips) {
				// Membership is stored in existing flags: a trip holding the place is set active,
				// and a wishlist holding it is set shareable. ListItem.isChecked reads these back
				// to show the check mark.
				if(tripDb.tripPlaceExists(trip.getId(), place.getPlaceId()))
					trip.setActive(true);
				else
					trip.setActive(false);
			}
			for(Wishlist wishlist : wishlists) {
				if(wishlistDb.hasWishlistPlace(wishlist.getId(), place.getPlaceId())) { // Check membership
					wishlist.setShareable(true);
				} else {
					wishlist.setShareable(false);
				}
			}
			
			// Sort
			EntitySorter.orderParticipatedWishlists(contextRef.get(), userId, wishlists);
			
			// Always returns null; showLists does not use the result.
			return null;
		}

		/**
		 * Fetches from the server only when a network is available and only for lists still empty
		 * after the local read, up to 1000 each, then saves them for the user. Both requests share
		 * one try block, so an error on the wishlists request also skips the trips request, and no
		 * error is reported.
		 */
		private void loadUserLists() {
			if(AppUtils.isNetworkAvailable(contextRef.get())) {
	    		ApiClient api = ApiClient.getInstance();
	    		SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
	    		HashMap<String, String> getParams = new HashMap<String, String>();
	    		HashMap<String, String> urlParams = new HashMap<String, String>();
	    		String responseString;
	    		
	    		try {
	    			UserDB userDb = new UserDB(db, AppUtils.getUserId(contextRef.get()));
	    			WishlistDb wishlistDb = new WishlistDb(db);
	    			TripDB tripDb = new TripDB(db);
	    			User user = userDb.getUserHidingPassword(userId);
	    			
	    			// Wishlists created by the user, requested with created_by.
	    			if(wishlists.size()==0) { // Wishlists where I'm the author
	    				urlParams.clear();
	    				
	    				getParams.clear();
	    				getParams.put("created_by", userId+"");
	    				getParams.put("num", "1000");
	    				getParams.put("authtoken", prefs.getString("authtoken", ""));
	    				getParams.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
	    				responseString = api.executeSigned(contextRef.get(), "wishlists.json", getParams, urlParams, 0, false);
	    				wishlists.addAll(ApiResponseParser.parseWishlists(responseString));
	    				LogUtils.logDebug("", responseString);
	    				// Fetched lists are saved only when the local user record exists.
	    				if(user!=null) {
	    					user.setOwnWishlists(wishlists);
	    					wishlistDb.saveUserWishlists(user);
	    				}
	    			}
	    			if(trips.size()==0) {
	    				urlParams.clear();
	    				getParams.clear();
	    				getParams.put("user_id", userId+"");
	    				getParams.put("num", "1000");
	    				getParams.put("authtoken", prefs.getString("authtoken", ""));
	    				getParams.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
	    				responseString = api.executeSigned(contextRef.get(), "trips.json", getParams, urlParams, 0, false);
	    				trips.addAll(ApiResponseParser.parseTrips(responseString));
	    				LogUtils.logDebug("", responseString);
	    				if(user!=null) {
	    					user.setTrips(trips);
	    					tripDb.insertUserTrips(user);
	    				}
	    			}
				} catch (ErrorException e) {}
	    	}
		}

		/**
		 * Fills both adapters on the UI thread. Each starts with a create row, whose Trip or
		 * Wishlist has id -1, followed by the loaded items in list order. addItems appends to what
		 * the adapter already holds, so a second call would repeat the rows.
		 */
		protected void showLists(String result) {
			progressBar.setVisibility(View.GONE);
			
			ArrayList<ListItem> items;
			
			items = new ArrayList<ListItem>();
			items.add(new ListItem(contextRef.get().getString(R.string.bt_create_trip), new Trip(-1)));
			for(Trip item : trips) {
				items.add(new ListItem(item.getTitle(), item));
			}
			tripAdapter.addItems(items);
			tripAdapter.notifyDataSetChanged();
			
			items = new ArrayList<ListItem>();
			items.add(new ListItem(contextRef.get().getString(R.string.bt_create_wishlist), new Wishlist(-1)));
			for(Wishlist item : wishlists) {
				items.add(new ListItem(item.getTitle(), item));
			}
			wishlistAdapter.addItems(items);
			wishlistAdapter.notifyDataSetChanged();
		}

		/**
		 * Replaces both references; ctx must be a BaseDrawerActivity for the cast.
		 */
		public void setContext(Context ctx) {
			this.contextRef = new WeakReference<Context>(ctx.getApplicationContext());
			this.callbackRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) ctx);
		}
		
		/**
		 * List adapter for the dialog rows. getItemId returns the position; the entity id of a row
		 * comes from ListItem.getId instead.
		 */
		static class ItemAdapter extends BaseAdapter {
			private ArrayList<ListItem> items = new ArrayList<ListItem>();
			private LayoutInflater mInflater;
			private Context context;

			public ItemAdapter(Context context) {
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.context = context;
			}
			/**
			 * Appends the items and notifies the list; existing items are kept.
			 */
			public void addItems(ArrayList<ListItem> items) {	
				for (ListItem myItem : items) {
					this.items.add(myItem);
				}
				this.notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return getItemAt(position);
			}

			public ListItem getItemAt(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Rows are recycled through the ViewHolder tag, so each call sets every bound
				// field again, including the check icon and the typeface.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.dialog_addto_row, null);
					holder.label = (TextView)convertView.findViewById(R.id.text);
					holder.check = (ImageView)convertView.findViewById(R.id.ic_check);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}

				ListItem item = items.get(position);
				if(item.isChecked()) {
					holder.check.setVisibility(View.VISIBLE);
				} else {
					holder.check.setVisibility(View.GONE);
				}
				holder.label.setText(item.getLabel());
				// The create row, id -1, is shown bold in accent green; the others are normal
				// weight in black.
				if(item.getId()==-1) { // Add new
					holder.label.setTypeface(null, Typeface.BOLD);
					holder.label.setTextColor(context.getResources().getColor(R.color.accent_green));
				} else {
					holder.label.setTypeface(null, Typeface.NORMAL);
					holder.label.setTextColor(context.getResources().getColor(android.R.color.black));
				}
				
				return convertView;
		    }
		    public class ViewHolder {
		    	public TextView label;
		    	public ImageView check;
		    }
		}

		/**
		 * Pairs a row label with a Trip or a Wishlist. getId and isChecked read the id and the
		 * membership from that value, and treat any value that is not a Wishlist as a Trip.
		 */
		static class ListItem {
			private String label;
			private Object value;
			
			public ListItem(String label, Object item) {
				this.label = label;
				this.value = item;
			}
			
			public String getLabel() {
				return label;
			}
			
			public Object getValue() {
				return this.value;
			}

			public int getId() {
				if(value instanceof Wishlist)
					return ((Wishlist)value).getId();
				else
					return ((Trip)value).getId();
			}

			/**
			 * Checked means the list already holds the place, using the flags set in
			 * loadMembership.
			 */
			public boolean isChecked() {
				if(value instanceof Wishlist)
					return ((Wishlist)value).isShareable();
				else
					return ((Trip)value).isActive();
			}
		}

		// Returns the server response, or an error message if the request failed
		private String fetchPlaceForTrip(int placeId) {
			// Makes the same request as AddToTripTask.fetchPlace. It runs from the click handler's
			// background task and saves through the db field set in loadMembership.
			ApiClient api = ApiClient.getInstance();
			SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			HashMap<String, String> getParams = new HashMap<String, String>();
			HashMap<String, String> urlParams = new HashMap<String, String>();
			String responseString;
			try {
				Place place;

				urlParams.put("place_id", placeId+"");
				getParams.put("authtoken", prefs.getString("authtoken", ""));
				getParams.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				responseString = api.executeSigned(contextRef.get(), String.format("places/%d.json", placeId), getParams, urlParams, 0, false);
				LogUtils.logDebug("", responseString);
				place = ApiResponseParser.parsePlace(responseString);
				// Save locally
				new PlaceDB(db).savePlace(place);
			} catch (ErrorException e) {
				if(e.getErrorCode()==3) {
					return contextRef.get().getString(R.string.dialog_adding_to_trip_need_conn);
				} else {
					return e.getErrorMessage();
				}
			}
			return responseString;
		}
	}
}

/*
 * Loads one wishlist with all of its places in the background. When refreshing and online, it
 * re-fetches the wishlist from "wishlists/<id>.json" and then pages through
 * "wishlists/<id>/places.json", 100 places at a time. Otherwise it reads the wishlist and places
 * locally. In that case it first fetches the wishlist's details when the visited count is -1, and
 * fetches places from the server when none are stored. The result's places are sorted by rating,
 * and SaveWishlistTask stores a wishlist and its places through WishlistDb and PlaceDB.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Place;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class WishlistLoader extends ResultLoader<Wishlist> {
	
	private Wishlist wishlist;
	
	private Context context;
	
	private boolean isRefreshing = false;	
	
	/**
	 * When true, the local path reads the wishlist row from the database instead of using the
	 * current wishlist field; places are read from the database either way.
	 */
	private boolean hasToReload = false;
	
	@Override
	public Wishlist loadInBackground() {
		return loadWishlist();
	}
	
	public WishlistLoader(Context context, Bundle extras){
		super(context);
		this.context=context;
		
		if(extras!=null) {
			if(extras.containsKey("isRefreshing"))
				this.isRefreshing = extras.getBoolean("isRefreshing");
			else
				this.isRefreshing = false;
			
			if(extras.containsKey("wishlist"))
				this.wishlist= extras.getParcelable("wishlist");
			
			if(extras.containsKey("hasToReload"))
				this.hasToReload= extras.getBoolean("hasToReload");
			else
				this.hasToReload=false;
		}
	}
	
	public Wishlist loadWishlist(){
		// If refreshing while offline, this branch never assigns result.
		if(isRefreshing) {
			if(AppUtils.isNetworkAvailable(context)){
				fetchWishlistFromServer();
				loadWishlistPlaces();
			}
		} else {
			// A visited count of -1 triggers a server fetch before the local read. The fetched
			// copy is then used by loadLocalWishlist, unless hasToReload makes it read the
			// database instead.
			if(wishlist.getVisitedCount()==-1 && AppUtils.isNetworkAvailable(context)) {
				fetchWishlistFromServer();
			}
			loadLocalWishlist();
			// With no stored places and the network up, every page is fetched, and result becomes
			// the wishlist object holding those places.
			if(result==null || result.getPlaces().size()<=0) {
				if(AppUtils.isNetworkAvailable(context)) {
					loadWishlistPlaces();	
				}
			}
		}
		sortPlaces();
		return result;
	}
	
	public void loadLocalWishlist(){
		WishlistDb db = new WishlistDb(DbAdapter.getInstance(context));
		if(this.hasToReload)
			this.result = db.findWishlist(wishlist.getId(), AppUtils.getUserId(context));
		else 
			this.result = this.wishlist;
		// Places are looked up by the wishlist id and the current user id, replacing whatever list
		// the object held.
		this.result.setPlaces(db.findPlaces(wishlist.getId(), AppUtils.getUserId(context)));
	}
	
	/**
	 * Has no network check of its own; both calls in loadWishlist check first.
	 */
	public void fetchWishlistFromServer(){
		ApiClient apiClient = ApiClient.getInstance();
		SharedPreferences settings = context
				.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		HashMap<String, String> attachments = new HashMap<String, String>();
		HashMap<String, String> parameters = new HashMap<String, String>();
		try {
			attachments.put("wishlist_id", String.valueOf(this.wishlist.getId()));
			parameters.put("authtoken", settings.getString("authtoken", ""));
			parameters.put("locale", AppUtils.getStringPreference(context, "language", "en"));
			String response = apiClient.executeSigned(context, String.format("wishlists/%d.json", wishlist.getId()), parameters, attachments, 0, false);
			// Replaces the wishlist field rather than result; loadLocalWishlist or
			// loadWishlistPlaces then moves it into result.
			this.wishlist = ApiResponseParser.parseWishlist(response);
			
			LogUtils.logDebug("", response);
		} catch(ErrorException e) {
			setException(e);	
		} 
	}
	
	public void loadWishlistPlaces(){
		ApiClient apiClient = ApiClient.getInstance();
		SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		HashMap<String, String> parameters = new HashMap<String, String>();
		HashMap<String, String> attachments = new HashMap<String, String>();
		ArrayList<Place> places =  new ArrayList<Place>();
		boolean fetchedAllPlaces=false;
		int start = 0;
		
		// Starts at 0. Each response that passes isRangeValid moves start to range[0] + range[1],
		// so a range of [0, 100] makes the next request start at 100.
		while(!fetchedAllPlaces) {
			try {
				attachments.clear();
				parameters.clear();
				attachments.put("wishlist_id", String.valueOf(this.wishlist.getId()));
				parameters.put("start", "" + start);
				parameters.put("num", "100");
				parameters.put("authtoken", settings.getString("authtoken", ""));
				parameters.put("locale", AppUtils.getStringPreference(context, "language", "en"));
				
				String response = apiClient.executeSigned(context, String.format("wishlists/%d/places.json", wishlist.getId()), parameters, attachments, 0, false);
				LogUtils.logDebug("", response);
				
				places.addAll(ApiResponseParser.parsePlaceList(response));
				
				if(!AppUtils.isRangeValid(response))
					fetchedAllPlaces=true;
				else {
					int[] range = ApiResponseParser.parsePagination(response);
					start= range[0]+range[1];
				}
			} catch(ErrorException e) {
				setException(e);
				break;
			}
		}
		this.result=this.wishlist;
		this.result.setPlaces(places);
	}
	
	private void sortPlaces(){
		if(this.result!=null){
			EntitySorter.sortPlacesByRating(this.result.getPlaces());
		}
	}
	
	public static class SaveWishlistTask extends AsyncTask<Wishlist, Void, Void> {
		WeakReference<Context> contextRef;
		DbAdapter database;

		boolean shouldUpdate;
		
		public SaveWishlistTask(Context context, boolean shouldUpdate) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.shouldUpdate = shouldUpdate;
		}
		
		/**
		 * shouldUpdate decides whether the wishlist row itself is saved. Places are inserted in
		 * every case, and any ErrorException is dropped.
		 */
		protected Void doInBackground(Wishlist... data) {
			database = DbAdapter.getInstance(contextRef.get());
			
			Wishlist wishlist = data[0];

			PlaceDB placeDB = new PlaceDB(database);
			WishlistDb wishlistDB = new WishlistDb(database);
			
			try {
				if( shouldUpdate )
					wishlistDB.save(wishlist);
				placeDB.insertPlacesFromWishlist(wishlist);
			} catch (ErrorException e) {
			}
			
			return null;
			
		}
	}
}

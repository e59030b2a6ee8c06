/*
 * Loads the wishlists of one city in the background. Offline, it reads them from the local
 * WishlistDb; online, it requests one page from "wishlists.json" filtered by the city's area id.
 * The constructor's Bundle supplies the city, the paging offset and size, and whether paging is
 * on. Both paths fill the inherited result list, which is then sorted by priority.
 * SaveCityWishlistsTask writes a list into WishlistDb off the calling thread.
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

public class CityWishlistsLoader extends ResultLoader<ArrayList<Wishlist>> {
	
	private Place city;
		
	private Context context;
	
	private boolean isRefreshing = false;	
	
	private int start;
	
	/**
	 * Page size: 30 unless the bundle supplies num.
	 */
	private int num=30;
	
	private boolean hasLoadingMore = false;
	
	@Override
	public ArrayList<Wishlist> loadInBackground() {
		return loadWishlists();
	}
	
	/**
	 * Keys missing from the bundle keep the field defaults. city has no default and must be
	 * supplied, because both load paths read its place id.
	 */
	public CityWishlistsLoader(Context context, Bundle extras){
		super(context);
		this.context=context;
		
		if(extras!=null) {
			if(extras.containsKey("isRefreshing"))
				this.isRefreshing = extras.getBoolean("isRefreshing");
			else
				this.isRefreshing = false;
			
			if(extras.containsKey("has_loading_more"))
				this.hasLoadingMore = extras.getBoolean("has_loading_more");			
			
			if(extras.containsKey("city"))
				this.city= (Place) extras.getParcelable("city");
			
			if(extras.containsKey("start"))
				this.start= (int) extras.getInt("start");
			
			if(extras.containsKey("num"))
				this.num= (int) extras.getInt("num");
		}
	}
	
	public ArrayList<Wishlist> loadWishlists(){
		// A fresh list on every call, so repeated loads do not pile up entries.
		this.result = new ArrayList<Wishlist>(); 
		if(!AppUtils.isNetworkAvailable(context)) {
			loadLocalWishlists();
			
		} else {
			fetchWishlistsFromServer();
		}
		sortWishlists();
		return result;
	}
	
	public void loadLocalWishlists(){
		WishlistDb wishlistDB = new WishlistDb(DbAdapter.getInstance(context));
		
		// With paging on, only the page at start of size num is read, and an entry with id -1 is
		// appended only if that page is non-empty. Without paging, all of the city's wishlists are
		// read and nothing is appended.
		if(this.hasLoadingMore) {
			this.result.addAll(wishlistDB.findWishlistsByCityPage(city.getPlaceId(), start, num, AppUtils.getUserId(context)));
			if(this.result.size()>0) this.result.add(new Wishlist(-1));
		} else {
			this.result.addAll(wishlistDB.findWishlistsByCity(city
					.getPlaceId(), AppUtils.getUserId(context)));
		}
	}
	
	public void fetchWishlistsFromServer(){
		// Returns with result unchanged when offline, because this public method can be called
		// without going through loadWishlists.
		if(!AppUtils.isNetworkAvailable(context)) return;
		
		ApiClient apiClient = ApiClient.getInstance();
		SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		HashMap<String, String> attachments = new HashMap<String, String>();
		HashMap<String, String> parameters = new HashMap<String, String>();
		try {
			parameters.put("area_id", city.getPlaceId()+"");
			parameters.put("start", this.start + "");
			parameters.put("num", this.num + "");
			// All parameters are strings. The auth token falls back to an empty string and the
			// locale to "en".
			parameters.put("authtoken", settings.getString("authtoken", ""));
			parameters.put("locale", AppUtils.getStringPreference(context, "language", "en"));
			String response = apiClient.executeSigned(context, "wishlists.json", parameters, attachments, 0, false);
			this.result.addAll(ApiResponseParser.parseWishlists(response));
			
			// With paging on, the id -1 entry is appended only when isRangeValid accepts the
			// response; the paging loops in TripLoader and WishlistLoader read that check as
			// meaning another page exists.
			if(hasLoadingMore && AppUtils.isRangeValid(response))
				this.result.add(new Wishlist(-1));
			
			LogUtils.logDebug("", response);
		} catch(ErrorException e) {
			setException(e);	
		} 
	}
	
	private void sortWishlists(){
		if(this.result!=null && this.result.size()!=0){
			EntitySorter.sortWishlistsByPriority(this.result);
		}
	}
	
	public static class SaveCityWishlistsTask extends AsyncTask<ArrayList<Wishlist>, Void, Void> {
		WeakReference<Context> contextRef;
		DbAdapter database;
		
		public SaveCityWishlistsTask(Context context) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
		}
		
		/**
		 * Copies the first argument into a new list before inserting it. An ErrorException from
		 * insertAll is dropped, so the task finishes the same way whether or not the insert
		 * worked. The context is held weakly and was reduced to the application context in the
		 * constructor.
		 */
		protected Void doInBackground(ArrayList<Wishlist>... data) {
			database = DbAdapter.getInstance(contextRef.get());
			
			ArrayList<Wishlist> wishlists =  new ArrayList<Wishlist>();
			wishlists.addAll(data[0]);
			WishlistDb wishlistDB = new WishlistDb(database);
			
			try {
				wishlistDB.insertAll(wishlists);
				
			} catch (ErrorException e) {
			}
			
			return null;
			
		}
	}
}

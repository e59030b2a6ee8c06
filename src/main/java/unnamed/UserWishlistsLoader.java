/*
 * Loads one page of 30 wishlists for a user: those the user created (type 0) or those the user
 * loved (any other type). The local WishlistDb is read unless a refresh is requested with the
 * network up, and the server is tried when the local page is empty. Created lists are sorted by
 * date. Loved lists follow an id order that is saved to a preference whenever they are fetched
 * from the server, so later local reads show them in that order. SaveUserWishlistsTask stores a
 * list under the user as own or loved wishlists, according to type.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.torvera.entities.User;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class UserWishlistsLoader extends ResultLoader<ArrayList<Wishlist>> {
	
	private User user;
	
	private Context context;
	
	private boolean isRefreshing = false;
	
	private int start;
	
	/**
	 * Set by either load path and never cleared within one loader. When true, sortWishlists
	 * appends an entry with id -1.
	 */
	private boolean hasMore = false;
	
	/**
	 * 0 = own wishlists 
	 * 1 = wishlists loved by user
	 */
	private int type;
	
	@Override
	public ArrayList<Wishlist> loadInBackground() {
		return loadWishlists();
	}
	
	public UserWishlistsLoader(Context context, Bundle extras){
		super(context);
		this.context=context;
		
		if(extras!=null) {
			if(extras.containsKey("isRefreshing"))
				this.isRefreshing = extras.getBoolean("isRefreshing");
			else
				this.isRefreshing = false;
			
			if(extras.containsKey("user"))
				this.user= extras.getParcelable("user");
			
			if(extras.containsKey("start"))
				this.start= extras.getInt("start");
								
			if(extras.containsKey("type"))
				this.type= extras.getInt("type");
		}
	}
	
	public ArrayList<Wishlist> loadWishlists(){
		this.result = new ArrayList<Wishlist>();
		// A refresh requested while offline falls through to the local read.
		if(isRefreshing && AppUtils.isNetworkAvailable(context)){
				fetchWishlistsFromServer();
		} else {
			  loadLocalWishlists();
			  if(result.size()==0) {
					fetchWishlistsFromServer();
			  }
		}
		sortWishlists();
		return result;
	}
	
	public void loadLocalWishlists(){
		WishlistDb wishlistDB = new WishlistDb(DbAdapter.getInstance(context));
		if(this.type==0) {
			this.result.addAll(wishlistDB.findUserWishlistsPage(user.getId(), start, 30));   
		}
		else {
			this.result.addAll(wishlistDB.findLovedWishlistsPage(user.getId(), start, 30));
		}
		
		// Any non-empty local page sets hasMore, so every such page ends with the id -1 entry.
		if(this.result.size()>0) this.hasMore=true;
	}
	
	public void fetchWishlistsFromServer(){
		if(!AppUtils.isNetworkAvailable(context)) return;
		
		ApiClient apiClient = ApiClient.getInstance();
		SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		HashMap<String, String> attachments = new HashMap<String, String>();
		HashMap<String, String> parameters = new HashMap<String, String>();
		
		try {
			String response;
			// The two branches differ only in the filter key, created_by or loved_by, and in
			// saving the loved order.
			if(this.type==0) {
				parameters.put("created_by", user.getId()+"");
				parameters.put("num", "30");
				parameters.put("start", this.start+"");
				parameters.put("authtoken", settings.getString("authtoken", ""));
				parameters.put("locale", AppUtils.getStringPreference(context, "language", "en"));
				response = apiClient.executeSigned(context, "wishlists.json", parameters, attachments, 0, false);
				this.result.addAll(ApiResponseParser.parseWishlists(response));
			} else {
				parameters.put("loved_by", user.getId()+"");
				parameters.put("num", "30");
				parameters.put("start", this.start+"");
				parameters.put("authtoken", settings.getString("authtoken", ""));
				parameters.put("locale", AppUtils.getStringPreference(context, "language", "en"));
				response = apiClient.executeSigned(context, "wishlists.json", parameters, attachments, 0, false);
				this.result.addAll(ApiResponseParser.parseWishlists(response));
				// Saved before sorting, so the stored order is the server's order for this page.
				// Fetching another page overwrites it with only that page's ids.
				saveWishlistOrder();
			}
			
			if(AppUtils.isRangeValid(response))
				this.hasMore=true;
			Log.d("",response);
		} catch(ErrorException e) {
			setException(e);	
		} 
	}
	
	private void sortWishlists(){
		if(this.result!=null){
			if(this.type==0) {
				EntitySorter.sortWishlistsByDate(this.result);
			} else {
				applySavedOrder(this.result);
			}
			// Appended after sorting or reordering, so it always ends up last.
			if(this.hasMore) this.result.add(new Wishlist(-1));
		}
	}
	
	private void saveWishlistOrder() {
		// Example: ids 5, 9, 2 give "5|9|2|". The trailing separator produces no extra token when
		// the string is read back.
		String wishlistOrder = "";
		for(Wishlist item : this.result) {
			wishlistOrder+=item.getId()+"|";
		}
		
		AppUtils.setStringPreference(context, 
				"order_wishlists_loved", wishlistOrder);
	}
	
	/**
	 * Rebuilds the list in the saved id order, then appends the entries the preference does not
	 * name, in their current order; saved ids with no matching entry are skipped. Example: saved
	 * "5|9|" with the list [2, 9, 5] gives [5, 9, 2].
	 */
	private void applySavedOrder(ArrayList<Wishlist> wishlists) {
		String wishlistsOrder = AppUtils.getStringPreference(context,
				"order_wishlists_loved", "");
		
		ArrayList<Wishlist> orderedWishlists = new ArrayList<Wishlist>();
		StringTokenizer st = new StringTokenizer(wishlistsOrder, "|");
		
				
		while(st.hasMoreTokens()){
			String token = st.nextToken().trim();
			
			if(!token.equals("")) {
				// Each token must be an integer, since Integer.valueOf throws on anything else.
				// The match uses Wishlist equality against a wishlist built from that id.
				int wishlistIndex = wishlists.indexOf(new Wishlist(Integer.valueOf(token)));				
				
				if(wishlistIndex != -1) {
					Wishlist wishlist = wishlists.get(wishlistIndex);
				
					if(wishlist!= null) {
						orderedWishlists.add(wishlist);
						wishlists.remove(wishlist);
					}
				}
			}
		}
		
		for(Wishlist wishlist : wishlists){
			orderedWishlists.add(wishlist);
		}
		
		wishlists.clear();
		wishlists.addAll(orderedWishlists);
	}
	
	public static class SaveUserWishlistsTask extends AsyncTask<ArrayList<Wishlist>, Void, Void> {
		WeakReference<Context> contextRef;
		DbAdapter database;
		int userId;

		/**
		 * 0 = own wishlists
		 * 1 = wishlists loved by user
		 */
		int type;
		
		public SaveUserWishlistsTask(Context context, int userId, int type) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.userId = userId;
			this.type=type;
		}
		
		/**
		 * type decides whether the list becomes the user's own or loved wishlists before saving.
		 * Any ErrorException is dropped.
		 */
		protected Void doInBackground(ArrayList<Wishlist>... data) {
			database = DbAdapter.getInstance(contextRef.get());
			
			User user = new User(userId);
			if(this.type==0){
				user.setOwnWishlists(data[0]);
			} else {
				user.setLovedWishlists(data[0]);
			}

			WishlistDb wishlistDB = new WishlistDb(database);
			
			try {
				wishlistDB.saveUserWishlists(user);
			} catch (ErrorException e) {
			}
			
			return null;
			
		}
	}
}

/*
 * Turns server response strings into plain values and entity objects, and keeps no state between
 * calls. getStatus, isSuccess and getMessage read top-level fields of the envelope,
 * parsePagination reads paging counters and parseSettings reads a settings payload. The entity
 * parsers need a top-level "data" object, or "result"/"results" in the two Context overloads. They
 * hand that object, or each element of data.resultsList, to the entity's own JSON reader. JSON
 * failures become an ErrorException with code 2, which the entity parsers throw through rethrow
 * without declaring it.
 */
package unnamed;

import android.content.Context;

import com.torvera.entities.Category;
import com.torvera.entities.Like;
import com.torvera.entities.Offer;
import com.torvera.entities.Photo;
import com.torvera.entities.Place;
import com.torvera.entities.Rate;
import com.torvera.entities.Tip;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseParser {
	
	/**
	 * Parses the whole response and returns its top-level "status" value. Malformed JSON or a
	 * missing key is logged at debug level, then replaced by ErrorException code 2, and only the
	 * log keeps the JSONException message.
	 */
	public static String getStatus(String strJSON) throws ErrorException{
		try {
			JSONObject j = new JSONObject(strJSON);
			return j.getString("status");
		} catch (JSONException e) {
			LogUtils.logDebug("ApiResponse Error: ", e.getMessage());
			throw new ErrorException("Error getting response from server", 2);
		}
	}
	
	public static boolean isSuccess(String strJSON) throws ErrorException{
		// Compares the status as text, so only "200" counts as success and "404" gives false. A
		// response with no status throws from getStatus instead of returning false.
		return getStatus(strJSON).equals("200");
	}
	
	/**
	 * Same failure handling as getStatus, applied to the top-level "message" field.
	 */
	public static String getMessage(String strJSON) throws ErrorException{
		try {
			JSONObject j = new JSONObject(strJSON);
			return j.getString("message");
		} catch (JSONException e) {
			LogUtils.logDebug("ApiResponse Error: ", e.getMessage());
			throw new ErrorException("Error getting response from server", 2);
		}
	}
	
	/**
	 * Returns {start, resultCount, totalResults} read from the "data" object, and a missing
	 * counter stays 0. For example, data {"start":20,"resultCount":10} yields [20,10,0]. A "data"
	 * value that is not an object makes getJSONObject throw, which is reported as ErrorException
	 * code 2.
	 */
	public static int[] parsePagination(String strJSON) throws ErrorException{
		// Java zero-fills the new array, which is what leaves absent counters at 0.
		int[] retPagination = new int[3];
		
		try {
			JSONObject j = new JSONObject(strJSON);
			
			if(j.has("data")){
				j = j.getJSONObject("data");
				if(j.has("start"))
					retPagination[0] = j.getInt("start");
				if(j.has("resultCount"))
					retPagination[1] = j.getInt("resultCount");
				if(j.has("totalResults"))
					retPagination[2] = j.getInt("totalResults");
				
				// Only this branch returns real counters, and it may contain a start of 0.
				return retPagination;
			}
			
		} catch (JSONException e) {
			LogUtils.logDebug("ApiResponse Error: ", e.getMessage());
			throw new ErrorException("Error getting response from server", 2);
		}
		
		// No "data" object in the response
		retPagination[0] = -1;
		
		// Without "data" the result is [-1,0,0], so slot 0 separates a missing data object from a
		// real start of 0.
		return retPagination;
	}
	
	/**
	 * Requires top-level "dataType" to equal "settings", then copies each optional key of "data"
	 * into a CurrencyRates object. mapsurl goes to setBaseCode, can_register to setSymbolFirst,
	 * servertime to setUpdated, mapsurl_te to setLocaleCode and cloudmade_api to setApiKey. Absent
	 * keys leave the matching fields as the constructor set them.
	 */
	public static CurrencyRates parseSettings(String strJSON) throws ErrorException{
		try {
			JSONObject j = new JSONObject(strJSON);
			JSONObject jaux;
			CurrencyRates retObjet = new CurrencyRates();
			
			// getString throws when dataType is absent, and the catch below turns that into
			// ErrorException code 2.
			String strAux = j.getString("dataType");
			// Logs the raw response before the dataType check, so responses that fail it are
			// logged too.
			LogUtils.logDebug("ApiResponse", strJSON);
			if(strAux.compareTo("settings")!=0)
			{
				LogUtils.logDebug("ApiResponse Error: ", "JSONObject: settings not matches");
				// This ErrorException is not a JSONException, so the catch clause lets it pass
				// through unchanged.
				throw new ErrorException("Error getting response from server", 2);
			}
			
			jaux = j.getJSONObject("data");
			if(jaux.has("mapsurl"))
			{
				retObjet.setBaseCode(jaux.getString("mapsurl"));
			}
			if(jaux.has("can_register"))
			{
				retObjet.setSymbolFirst(jaux.getInt("can_register"));
			}
			if(jaux.has("servertime"))
			{
				// Date(long) reads the value as milliseconds since the epoch, so 1000 becomes one
				// second after it.
				long timestamp = jaux.getLong("servertime");
				retObjet.setUpdated(new Date(timestamp));
			}
			if(jaux.has("mapsurl_te"))
			{
				retObjet.setLocaleCode(jaux.getString("mapsurl_te"));
			}
			if(jaux.has("cloudmade_api"))
			{
				retObjet.setApiKey(jaux.getString("cloudmade_api"));
			}
			
			return retObjet;
		} catch (JSONException e) {
			LogUtils.logDebug("ApiResponse Error: ", e.getMessage());
			throw new ErrorException("Error getting response from server", 2);
		}
	}
	
	/**
	 * Pattern shared by the single-entity parsers: create an empty entity, require "data", then
	 * let the entity read that object. A missing "data" throws ErrorException with a "parsing"
	 * message, while malformed JSON or a failed read gives the "getting response" one. Both carry
	 * code 2. A successful call never returns null.
	 */
	public static User parseUser(String strJSON) {
		JSONObject jo;
		User retUser = null;
		
		try {
			retUser = new User();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retUser.readFromJson(jo.getJSONObject("data"));
		} catch (ErrorException e) {
			// rethrow is declared to return RuntimeException, so "throw rethrow(...)" tells the
			// compiler this path ends. The actual throw happens inside rethrow, and the same
			// ErrorException object reaches the caller.
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retUser;
	}
	
	/**
	 * Same single-entity pattern; the Wishlist reads the "data" object through readFromJson.
	 */
	public static Wishlist parseWishlist(String strJSON) {
		JSONObject jo;
		Wishlist retWL = null;
		
		try {
			retWL = new Wishlist();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retWL.readFromJson(jo.getJSONObject("data"));
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retWL;
	}

	/**
	 * Same single-entity pattern; Trip reads the "data" object through parseJson.
	 */
	public static Trip parseTrip(String strJSON) {
		JSONObject jo;
		Trip retTrip = null;
		
		try {
			retTrip = new Trip();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retTrip.parseJson(jo.getJSONObject("data"));
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retTrip;
	}
	
	/**
	 * Pattern shared by the list parsers: read data.resultsList and fill one new entity per
	 * element, in array order. An empty array gives an empty list. A missing resultsList or one
	 * bad element aborts the whole call, so no partial list is returned.
	 */
	public static ArrayList<Wishlist> parseWishlists(String strJSON) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<Wishlist> arrRetWL = new ArrayList<Wishlist>();
		Wishlist tempWL;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			jo = jo.getJSONObject("data");
			ja = jo.getJSONArray("resultsList");
			
			for(i=0;i<ja.length();i++){
				tempWL = new Wishlist();
				tempWL.readFromJson(ja.getJSONObject(i));
				arrRetWL.add(tempWL);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetWL;
	}
	
	/**
	 * Same list pattern with each element read by Trip.parseJson.
	 */
	public static ArrayList<Trip> parseTrips(String strJSON) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<Trip> arrRetTagllist = new ArrayList<Trip>();
		Trip tempT;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			jo = jo.getJSONObject("data");
			ja = jo.getJSONArray("resultsList");
			
			for(i=0;i<ja.length();i++){
				tempT = new Trip();
				tempT.parseJson(ja.getJSONObject(i));
				arrRetTagllist.add(tempT);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetTagllist;
	}
	
	/**
	 * Same list pattern with each element read by Place.parseJson, unlike the Context overload
	 * below.
	 */
	public static ArrayList<Place> parsePlaceList(String strJSON) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<Place> arrRetTagllist = new ArrayList<Place>();
		Place tempT;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			jo = jo.getJSONObject("data");
			ja = jo.getJSONArray("resultsList");
			
			for(i=0;i<ja.length();i++){
				tempT = new Place();
				tempT.parseJson(ja.getJSONObject(i));
				arrRetTagllist.add(tempT);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetTagllist;
	}
	
	/**
	 * Reads a top-level "results" array instead of data.resultsList and builds each Place through
	 * parseGooglePlace. Every element gets the fixed arguments true, false and an empty string,
	 * the ones parsePlace(Context, ...) takes from its caller.
	 */
	public static ArrayList<Place> parsePlaceList(Context c, String strJSON) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<Place> arrRetTagllist = new ArrayList<Place>();
		Place tempT;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("results"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			ja = jo.getJSONArray("results");
			
			for(i=0;i<ja.length();i++){
				tempT = new Place();
				tempT.parseGooglePlace(c, ja.getJSONObject(i), true, false, "");
				arrRetTagllist.add(tempT);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetTagllist;
	}
	
	/**
	 * Reads a top-level "result" object instead of "data", and passes search and textSearch
	 * through to parseGooglePlace unchanged.
	 */
	public static Place parsePlace(Context c, String strJSON, boolean search, String textSearch) {
		JSONObject jo;
		Place retPlace = null;
		
		try {
			retPlace = new Place();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("result"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retPlace.parseGooglePlace(c, jo.getJSONObject("result"), true, search, textSearch);
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retPlace;
	}
	
	/**
	 * Same single-entity pattern for a Place inside the "data" object, read through parseJson
	 * rather than parseGooglePlace.
	 */
	public static Place parsePlace(String strJSON) {
		JSONObject jo;
		Place retPlace = null;
		
		try {
			retPlace = new Place();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retPlace.parseJson(jo.getJSONObject("data"));
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retPlace;
	}
	
	/**
	 * Same single-entity pattern; Rate reads the "data" object through fromJson.
	 */
	public static Rate parseRate(String strJSON) {
		JSONObject jo;
		Rate retRate = null;
		
		try {
			retRate = new Rate();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retRate.fromJson(jo.getJSONObject("data"));
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retRate;
	}
	
	/**
	 * Same list pattern with each element read by Tip.parseJson.
	 */
	public static ArrayList<Tip> parseTips(String strJSON) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<Tip> arrRetTtiplist = new ArrayList<Tip>();
		Tip tempT;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			jo = jo.getJSONObject("data");
			ja = jo.getJSONArray("resultsList");
			
			for(i=0;i<ja.length();i++){
				tempT = new Tip();
				tempT.parseJson(ja.getJSONObject(i));
				arrRetTtiplist.add(tempT);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetTtiplist;
	}
	
	/**
	 * Same single-entity pattern; Tip reads the "data" object through parseJson.
	 */
	public static Tip parseTip(String strJSON) {
		JSONObject jo;
		Tip retTip = null;
		
		try {
			retTip = new Tip();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retTip.parseJson(jo.getJSONObject("data"));
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retTip;
	}
	
	/**
	 * Same list pattern with each element read by Category.fromJson.
	 */
	public static ArrayList<Category> parseCategories(String strJSON) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<Category> arrRetTaglist = new ArrayList<Category>();
		Category tempT;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			jo = jo.getJSONObject("data");
			ja = jo.getJSONArray("resultsList");
			
			for(i=0;i<ja.length();i++){
				tempT = new Category();
				tempT.fromJson(ja.getJSONObject(i));
				arrRetTaglist.add(tempT);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetTaglist;
	}
	
	/**
	 * Same single-entity pattern; Like reads the "data" object through fromJson.
	 */
	public static Like parseLike(String strJSON) {
		JSONObject jo;
		Like retLike = null;
		
		try {
			retLike = new Like();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retLike.fromJson(jo.getJSONObject("data"));
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retLike;
	}
	
	/**
	 * Same single-entity pattern; Photo reads the "data" object through fromJson.
	 */
	public static Photo parsePhoto(String strJSON) {
		JSONObject jo;
		Photo retPhoto = null;
		
		try {
			retPhoto = new Photo();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retPhoto.fromJson(jo.getJSONObject("data"));
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retPhoto;
	}
	
	/**
	 * Same list pattern with each element read by Photo.fromJson.
	 */
	public static ArrayList<Photo> parsePhotos(String strJSON) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<Photo> arrRetTaglist = new ArrayList<Photo>();
		Photo tempT;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			jo = jo.getJSONObject("data");
			ja = jo.getJSONArray("resultsList");
			
			for(i=0;i<ja.length();i++){
				tempT = new Photo();
				tempT.fromJson(ja.getJSONObject(i));
				arrRetTaglist.add(tempT);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetTaglist;
	}
	
	/**
	 * Same list pattern with each element read by Traveler.parseJson.
	 */
	public static ArrayList<Traveler> parseTravelers(String strJSON) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<Traveler> arrRetTraveler= new ArrayList<Traveler>();
		Traveler tempT;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			jo = jo.getJSONObject("data");
			ja = jo.getJSONArray("resultsList");
			
			for(i=0;i<ja.length();i++){
				tempT = new Traveler();
				tempT.parseJson(ja.getJSONObject(i));
				arrRetTraveler.add(tempT);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetTraveler;
	}
	
	/**
	 * Same single-entity pattern; Traveler reads the "data" object through parseJson.
	 */
	public static Traveler parseTraveler(String strJSON) {
		JSONObject jo;
		Traveler retT = null;
		
		try {
			retT = new Traveler();
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			retT.parseJson(jo.getJSONObject("data"));
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return retT;
	}
	
	/**
	 * Same list pattern with each element read by User.readFromJson.
	 */
	public static ArrayList<User> parseUsers(String strJSON) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<User> arrRetTaglist = new ArrayList<User>();
		User tempU;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			jo = jo.getJSONObject("data");
			ja = jo.getJSONArray("resultsList");
			
			for(i=0;i<ja.length();i++){
				tempU = new User();
				tempU.readFromJson(ja.getJSONObject(i));
				arrRetTaglist.add(tempU);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetTaglist;
	}
	
	/**
	 * Same list pattern, and every Offer in the result also gets the caller's idPlace.
	 */
	public static ArrayList<Offer> parseOffers(String strJSON, int idPlace) {
		JSONArray ja;
		JSONObject jo;
		ArrayList<Offer> arrRetTaglist = new ArrayList<Offer>();
		Offer tempO;
		int i;
		
		try {
			jo = new JSONObject(strJSON);
			
			if(!jo.has("data"))
				throw new ErrorException("Error parsing the response from server", 2);
			
			jo = jo.getJSONObject("data");
			ja = jo.getJSONArray("resultsList");
			
			for(i=0;i<ja.length();i++){
				tempO = new Offer();
				tempO.fromJson(ja.getJSONObject(i));
				// Runs after fromJson, so idPlace replaces any place id that fromJson may have
				// stored.
				tempO.setPlaceId(idPlace);
				arrRetTaglist.add(tempO);
			}
		} catch (ErrorException e) {
			throw rethrow(e);
		} catch (JSONException e) {
			throw rethrow(new ErrorException("Error getting response from server", 2));
		} 
		
		return arrRetTaglist;
	}
	
	/*
		Rethrows the given exception without declaring it, so the parse
		methods above can pass ErrorException up without a throws clause
	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so it does no checking and the original exception
		// object is thrown as it is. Call sites infer T as RuntimeException, so the compiler asks
		// for no throws clause. The method never returns normally.
		throw (T) thrown;
	}
}

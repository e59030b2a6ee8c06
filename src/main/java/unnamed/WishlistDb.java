/*
 * Stores Wishlist objects and their links to users, loves, places and a discover list in SQLite
 * tables through a shared DbAdapter. Writes turn a Wishlist into column values with
 * toContentValues, and save picks insert or update by first checking exists. Reads rebuild each
 * row with fromCursor, which also runs PhotoDB, UserDB and Wishlist_Love queries, so every loaded
 * wishlist costs extra lookups. Methods that find ids first collect them into a list and hand it
 * to loadWishlists, which fetches the rows with a single IN query. Batch writes run between
 * beginTransaction and setTransactionSuccessful/endTransaction on the adapter.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.torvera.entities.Place;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;

import java.text.ParseException;
import java.util.ArrayList;

public class WishlistDb {
	/**
	 * Shared by every method here and handed to the PhotoDB, UserDB and PlaceDB helpers, so all of
	 * them work on the same database and transaction.
	 */
	protected DbAdapter db;
	
	public WishlistDb(DbAdapter dbAdapter) {
		this.db = dbAdapter;
	}
	
	// ================== Objects <=> Database records ==================

	private static ContentValues toContentValues(Wishlist wishlist) {
		// No _id is put here: insert adds it itself, and update uses it only in its where clause.
		ContentValues initialValues = new ContentValues();

		initialValues.put("title",        wishlist.getTitle());
		// Owner id, created and updated are only put when present, so an update with a null value
		// leaves the stored column as it was.
		if (wishlist.getOwner() != null)
			initialValues.put("_idOwner",  wishlist.getOwner().getId());
		initialValues.put("isCollaborative", wishlist.getCollaborativeInt());
		initialValues.put("visitedCount", wishlist.getVisitedCount());
		initialValues.put("placeCount",   wishlist.getPlaceCount());
		initialValues.put("cityCount",    wishlist.getCityCount());
		initialValues.put("loveCount",    wishlist.getLoveCount());
		initialValues.put("userCount",    wishlist.getUserCount());
		// Dates are stored as epoch seconds; fromCursor turns them back with
		// DateUtils.dateFromSeconds.
		if (wishlist.getCreated() != null)
			initialValues.put("created",      DateUtils.toEpochSeconds(wishlist.getCreated()));
		if (wishlist.getUpdated() != null)
			initialValues.put("updated",      DateUtils.toEpochSeconds(wishlist.getUpdated()));
		initialValues.put("url",          wishlist.getUrl());
		initialValues.put("type",         wishlist.getType());
		return initialValues;
	}	
	
	
	/**
	 * Fills the given wishlist from the cursor's current row, so the caller must already have
	 * moved the cursor onto a row; myUserId only decides the loved flag.
	 */
	public static Wishlist fromCursor(DbAdapter db, Cursor cursor, Wishlist wishlist, int myUserId) {
		
		wishlist.setId           (cursor.getInt   (cursor.getColumnIndex("_id") ) );
		wishlist.setTitle        (cursor.getString(cursor.getColumnIndex("title")) );
		// getOwner() must already return an object here, because only its id is set now; that
		// placeholder is swapped for the full user further down.
		wishlist.getOwner()
		        .setId           (cursor.getInt   (cursor.getColumnIndex("_idOwner")) );
		wishlist.setCollaborativeInt(cursor.getInt(cursor.getColumnIndex("isCollaborative")) );		
		wishlist.setVisitedCount (cursor.getInt   (cursor.getColumnIndex("visitedCount")) );
		wishlist.setPlaceCount   (cursor.getInt   (cursor.getColumnIndex("placeCount")) );
		wishlist.setCityCount    (cursor.getInt   (cursor.getColumnIndex("cityCount")) );
		wishlist.setLoveCount    (cursor.getInt   (cursor.getColumnIndex("loveCount")) );
		wishlist.setUserCount    (cursor.getInt   (cursor.getColumnIndex("userCount")) );
		
		try {
			// A value of 0 or less is taken as "not set" and leaves the date untouched.
			long created      = cursor.getLong(cursor.getColumnIndex("created"));
			if (created > 0) 
				wishlist.setCreated(DateUtils.dateFromSeconds(created));
	
			long updated      = cursor.getLong(cursor.getColumnIndex("updated"));
			if (updated > 0) 
				wishlist.setUpdated(DateUtils.dateFromSeconds(updated));
		} catch (ParseException e) {
			// If the created date fails to parse, the updated date is never read, because both sit
			// in the same try block.
			LogUtils.logDebug("", e.getMessage());
		}
		// load photos
		PhotoDB photoDB = new PhotoDB(db);
		
		// load owner user info
		UserDB userDB = new UserDB(db);
		
		//photos
		wishlist.setPhotos( photoDB.getPhotos(wishlist.getId(), "wishlist") );

		//owner
		wishlist.setOwner( userDB.getUserHidingPassword( wishlist.getOwner().getId() ) );
		
		//check if wishlist is loved
		wishlist.setLoved( isLovedBy(db, wishlist.getId(), myUserId) );
		
		// url and type
		wishlist.setUrl          (cursor.getString(cursor.getColumnIndex("url")) );		
		// Unlike the counters, url and type are copied as they are, including null.
		wishlist.setType         (cursor.getString(cursor.getColumnIndex("type")) );
		
		return wishlist;
	}

	
	// ================== SQL operations ==================

	public void insert(Wishlist wishlist) {
		// _id is put explicitly so the local row keeps the wishlist's own id instead of a
		// generated one.
		ContentValues initialValues = toContentValues(wishlist);
		initialValues.put("_id", wishlist.getId());
		db.insert("Wishlist", null, initialValues);
		initialValues.clear();
		//save associated objects - photos and owner
		(new PhotoDB(db)).insertPhotos(wishlist.getPhotos(), wishlist.getId(), "wishlist");
		(new UserDB(db)).saveUser(wishlist.getOwner());
	}
	
	/**
	 * Photos and owner are written again on every update, just as on insert.
	 */
	public void update(Wishlist wishlist) {
		ContentValues args = toContentValues(wishlist);
		db.update("Wishlist", args, "_id=" + wishlist.getId(), null);
		//save associated objects - photos and owner
		(new PhotoDB(db)).insertPhotos(wishlist.getPhotos(), wishlist.getId(), "wishlist");
		(new UserDB(db)).saveUser(wishlist.getOwner());
	}
	
	/**
	 * Acts as an upsert: two database round trips, one for exists and one for the write.
	 */
	public void save(Wishlist wishlist) {
		if (exists(wishlist.getId()))
			update(wishlist);
		else
			insert(wishlist);
	}
	
	//Checks if the wishlist has been found.
	public boolean exists(int wishlistId) {
		// moveToFirst returns false on an empty result, so any matching row counts as found.
		Cursor cursor = db.query("Wishlist", null, "_id=" + wishlistId, null, null, null, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;		
	}
	
	/**
	 * Returns null, not an empty Wishlist, when no row has this id.
	 */
	public Wishlist findWishlist(int wishlistId, int myUserId) {
		Cursor cursor = db.query("Wishlist", null, "_id=" + wishlistId, null, null, null, null);
		Wishlist wishlist = new Wishlist();
		if(cursor.moveToFirst()) {
			wishlist = fromCursor(db, cursor, wishlist, myUserId);
		} else {
			wishlist = null;
		}
		cursor.close();
		return wishlist;
	}
	
	//@return The arrays wishlists that have been found.
	public ArrayList<Wishlist> loadWishlists(ArrayList<Integer> wishIds, int myUserId) {
		// The early return on an empty list keeps the query from ending up as "_id IN ()".
		if(wishIds.size() == 0) {
			return new ArrayList<Wishlist>();
		}
		
		String listOfWishes="";
		
		for(Integer wishId : wishIds) {
			listOfWishes += wishId + ", ";
		}
		// Ids [3, 7, 9] build "3, 7, 9, ", and cutting at the last comma leaves "3, 7, 9". The
		// result follows the database's row order, not the order of wishIds.
		listOfWishes = listOfWishes.substring(0, listOfWishes.lastIndexOf(","));
			
		Cursor cursor = db.query("Wishlist", null, "_id IN ("+listOfWishes+")", null, null, null, null);
		ArrayList<Wishlist> wishes = readAll(cursor, myUserId);
		return wishes;
	}

	/**
	 * Reads every row from the start, drops wishlists whose id is -1 and closes the cursor, so the
	 * caller must not use the cursor afterwards.
	 */
	private ArrayList<Wishlist> readAll(Cursor cursor, int myUserId) {
		ArrayList<Wishlist> wishes = new ArrayList<Wishlist>();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			Wishlist wishlist = new Wishlist();
			wishlist = fromCursor(db, cursor, wishlist, myUserId);
			if(wishlist.getId()!=-1){
				wishes.add(wishlist);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return wishes;
	}
	
	
	/**
	 * Each save has its own try/catch, so one failed wishlist is only logged and the rest still go
	 * into the committed transaction.
	 */
	public synchronized void insertAll(ArrayList<Wishlist> wishes) {

		db.beginTransaction();
		
		for (Wishlist wish: wishes) {
			try {
				save(wish);  
			} catch (Exception e) {
				LogUtils.logError("WishlistDB", (e.getMessage() == null) ? "insertWishlsit wishId: "+wish.getId()+" failed: " + e.getClass().getName() : e.getMessage());
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	// --------------------- Saving a list of own Wishlists and a list of loved Wishlists for a User

	public synchronized void saveUserWishlists(User user) {
		// Copies the own wishlists into a local list, which is then cleared and reused for the
		// loved ones below.
		ArrayList<Wishlist> wishes = new ArrayList<Wishlist>();
		wishes.addAll(user.getOwnWishlists());
		db.beginTransaction();
		
		for (Wishlist wish: wishes) {
			// Wishlists with id -1 are skipped, so neither a Wishlist row nor a link row is
			// written for them.
			if(wish.getId()!=-1){
				try {
					save(wish);  
					// The link row is only added after save succeeds; if save throws, the link is
					// skipped as well.
					insertWishlistUser(wish, user.getId());
				} catch (Exception e) {
					LogUtils.logError("WishlistDB",(e.getMessage() == null) ? "insertWishlist wishId: "+wish.getId()+" failed: " + e.getClass().getName() : e.getMessage());
				}
			}
		}
		wishes.clear();
		wishes.addAll(user.getLovedWishlists());
		
		for (Wishlist wish: wishes) {
			if(wish.getId()!=-1){
				try {
					save(wish);
					insertWishlistLove(wish, user.getId());
				} catch (Exception e) {
					LogUtils.logError("WishlistDB", (e.getMessage() == null) ? "insertWishlist wishId: "+wish.getId()+" failed: " + e.getClass().getName() : e.getMessage());
				}
			}
		}
		// One transaction covers both loops, so own and loved wishlists are committed together.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	
	// ================== 'Wishlist_User' table operations ==================

	public ArrayList<Wishlist> findUserWishlists(int _idUser, int myUserId) {
		ArrayList<Wishlist> wishes = new ArrayList<Wishlist>();
		
		// SELECT * returns the columns of both tables, and fromCursor reads them by name.
		String query = "SELECT * FROM Wishlist_User wu, Wishlist w "
		             + "WHERE w._id = wu._idWishlist AND wu._idUser = " + _idUser;
		
		Cursor cursor = db.rawQuery(query);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			Wishlist wish = new Wishlist();
			wish = fromCursor(db, cursor, wish, myUserId);
			// The id is set again from the link column, which the join ties to w._id. These rows
			// skip the -1 filter that readAll applies.
			wish.setId(cursor.getInt(cursor.getColumnIndex("_idWishlist")));
			cursor.moveToNext();
			wishes.add(wish);
		}
		cursor.close();
		return wishes;
	}

	public void insertWishlistUser(Wishlist wish, int _idUser) {
		// Checking for the pair first keeps the same wishlist-user link from being inserted twice.
		Cursor cursor = db.query("Wishlist_User", null, "_idWishlist = " + wish.getId() + " AND _idUser = " + _idUser, null, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				ContentValues args = new ContentValues();
				args.put("_idWishlist", wish.getId());
				args.put("_idUser",     _idUser);
				db.insert("Wishlist_User", null, args);
			}
		} catch (SQLException e){
			LogUtils.logError("WishlistDB", "insertWishlistUser: " +e.getMessage());
		} finally {
			// The cursor is closed in finally, so it is also released after a logged SQLException.
			cursor.close();
		}
	}
	
	// ================== 'Wishlist_Love' table operations ==================

	public static boolean isLovedBy(DbAdapter db, int wishlistId, int userId) {
		Cursor cursor = db.query("Wishlist_Love", null, "_idWishlist = " + wishlistId + " AND _idUser = " + userId, null, null, null, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}
	
	public ArrayList<Wishlist> findLovedWishlists(int _idUser, int myUserId) {
		ArrayList<Wishlist> lovedWishes = new ArrayList<Wishlist>();
		
		String query = "SELECT * FROM Wishlist_Love wl, Wishlist w "
                     + "WHERE w._id = wl._idWishlist AND wl._idUser = " + _idUser;

		Cursor cursor = db.rawQuery(query);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			Wishlist lovedWish = new Wishlist();
			lovedWish = fromCursor(db, cursor, lovedWish, myUserId);
			// As in findUserWishlists, the id comes from the link column after fromCursor has run.
			lovedWish.setId(cursor.getInt(cursor.getColumnIndex("_idWishlist")));
			cursor.moveToNext();
			lovedWishes.add(lovedWish);
		}
		cursor.close();
		return lovedWishes;	
	}
	
	public void insertWishlistLove(Wishlist wish, int _idUser) {
		Cursor cursor = db.query("Wishlist_Love", null, "_idWishlist = " + wish.getId() + " AND _idUser = " + _idUser, null, null, null, null);
		try {
			if(!cursor.moveToFirst()) {
				ContentValues args = new ContentValues();
				args.put("_idWishlist", wish.getId());
				args.put("_idUser",     _idUser);
				db.insert("Wishlist_Love", null, args);
			}
		} catch (SQLException e) {
			LogUtils.logError("WishlistDB", "insertWishlistLove: " + e.getMessage());
		} finally {
			cursor.close();
		}
	}
	

	//========================== 'Wishlist_Place' table operations ========================================
	
	/**
	 * @return the list of places inside this Wishlist 
	 */
	public ArrayList<Place> findPlaces(int _idWishlist, int myUserId) {
		ArrayList<Place> places = new ArrayList<Place>();
		
		String query = "SELECT * FROM Wishlist_Place wp, Place p "
		             + "WHERE p._id = wp._idPlace AND wp._idWishlist = " + _idWishlist;
		
		Cursor cursor = db.rawQuery(query);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			Place place = new Place();
			// PlaceDB.readPlace builds the place from the joined row; the place id is then taken
			// from the link column.
			place = PlaceDB.readPlace(db, cursor, place, myUserId);
			place.setPlaceId(cursor.getInt(cursor.getColumnIndex("_idPlace"))); //That _idPlace == _id
			cursor.moveToNext();
			places.add(place);
		}
		cursor.close();
		
		return places;
	}
	
	// returns true if a Place is already inside the wishlist
	public boolean hasPlace(int _idWishlist, int _idPlace) {
		Cursor cursor = db.query("Wishlist_Place", null, "_idWishlist = " + _idWishlist + " AND _idPlace = " + _idPlace, null, null, null, null);
		boolean found;
		cursor.moveToFirst();
		// Same result as cursor.moveToFirst(): true when at least one matching row exists.
		found = (!cursor.isAfterLast());
		cursor.close();
		return found;
	}
	

	// save all Places into this wishlist
	public void insertPlaces(int _idWishlist, ArrayList<Place> places) {
		// Every place is written in one transaction, and insertPlace's boolean result is ignored
		// here.
		db.beginTransaction();
		for(Place place : places) {
			insertPlace(_idWishlist, place);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	//saves rows inside 'Wishlist_Place' table
	public boolean insertPlace(int _idWishlist, Place place) {
		Cursor cursor = db.query("Wishlist_Place", null, "_idWishlist = " + _idWishlist + " AND _idPlace = " + place.getPlaceId(), null, null, null, null);
		boolean success = false;
		try {
			if(!cursor.moveToFirst()) {
				
				ContentValues args = new ContentValues();
				args.put("_idWishlist", _idWishlist);
				args.put("_idPlace",    place.getPlaceId());
				
				// A "poi" stores its parent id as the city, and any other level stores its own id,
				// so findWishlistsByCity matches a city and the points inside it. getLevel() must
				// not return null.
				if(place.getLevel().equals("poi")){
					args.put("_idCity", place.getParentId());
				}else{
					args.put("_idCity", place.getPlaceId());
				}
				
				db.insert("Wishlist_Place", null, args);
				success = true;
			}
		} catch (SQLException e) {
			LogUtils.logError("WishlistDB", "insertWishlistPlace: " + e.getMessage());
			success = false;
		} finally {
			cursor.close();
		}
		return success;
	}

	public ArrayList<Wishlist> findWishlistsByCity(int _idCity, int myUserId) {
		String query = "SELECT _idWishlist FROM Wishlist_Place WHERE _idCity = " + _idCity + 
				" GROUP BY _idWishlist";
		return loadWishlistsByQuery(query, myUserId);
	}
	//LIMIT
	public ArrayList<Wishlist> findWishlistsByCityPage(int _idCity, int offset, int limit, int myUserId) {
		String query = "SELECT _idWishlist FROM Wishlist_Place WHERE _idCity = " + _idCity + 
				" GROUP BY _idWishlist "+ "LIMIT "+offset+", "+limit;
		return loadWishlistsByQuery(query, myUserId);
	}
	
	/**
	 * The query must return a column named _idWishlist; those ids then go through loadWishlists,
	 * which drops wishlists with id -1.
	 */
	public ArrayList<Wishlist> loadWishlistsByQuery(String query, int myUserId) {
		ArrayList<Integer> wishIds = new ArrayList<Integer>();
		
		Cursor cursor = db.rawQuery(query);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			wishIds.add(cursor.getInt(cursor.getColumnIndex("_idWishlist")));
			cursor.moveToNext();
		}
		cursor.close();
		
		return loadWishlists(wishIds, myUserId);
	}
	
	//LIMIT
	public ArrayList<Wishlist> findUserWishlistsPage(int _idUser,int offset, int limit){
		ArrayList<Wishlist> wishes = new ArrayList<Wishlist>();
		
		String query = "SELECT * FROM Wishlist_User wu, Wishlist w "
		             + "WHERE w._id = wu._idWishlist AND wu._idUser = " + _idUser
		             + " LIMIT " + offset + ", " + limit;
		
		Cursor cursor = db.rawQuery(query);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			Wishlist wish = new Wishlist();
			// The listed user's id is passed as myUserId, so the loved flag shows whether that
			// user loves the wishlist.
			wish = fromCursor(db, cursor, wish, _idUser);
			wish.setId(cursor.getInt(cursor.getColumnIndex("_idWishlist")));
			cursor.moveToNext();
			wishes.add(wish);
		}
		cursor.close();
		return wishes;
	}
	//LIMIT
	public ArrayList<Wishlist> findLovedWishlistsPage(int _idUser,int offset, int limit) {
		ArrayList<Wishlist> lovedWishes = new ArrayList<Wishlist>();
		
		String query = "SELECT * FROM Wishlist_Love wl, Wishlist w "
                     + "WHERE w._id = wl._idWishlist AND wl._idUser = " + _idUser
                     + " LIMIT " + offset + ", " + limit;

		Cursor cursor = db.rawQuery(query);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			Wishlist lovedWish = new Wishlist();
			// As in findUserWishlistsPage, _idUser also decides the loved flag.
			lovedWish = fromCursor(db, cursor, lovedWish, _idUser);
			lovedWish.setId(cursor.getInt(cursor.getColumnIndex("_idWishlist")));
			cursor.moveToNext();
			lovedWishes.add(lovedWish);
		}
		cursor.close();
		return lovedWishes;
	}

	//Checks if the wishlist_place has been found.
	public boolean hasWishlistPlace(int wishlistId, int placeId) {
		Cursor cursor = db.query("Wishlist_Place", null, "_idWishlist="+wishlistId+" AND _idPlace="+placeId, null, null, null, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;		
	}
	
	//Checks if the place has been found.
	public boolean hasPlaceInAnyWishlist(int placeId) {
		Cursor cursor = db.query("Wishlist_Place", null, "_idPlace="+placeId, null, null, null, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;		
	}
	
	// Updates Place id from localId to remoteId within Wishlist_Place
	public void updatePlaceId(int localId, int remoteId){
		// The check keeps the update from running when no row holds localId. Every matching row is
		// moved to remoteId, while _idCity stays as it was.
		if(hasPlaceInAnyWishlist(localId)){
			ContentValues args = new ContentValues();
			args.put("_idPlace", remoteId);
			db.update("Wishlist_Place", args, "_idPlace="+localId, null);		
		}
	}
	

	/**
	 * @param wishlistId
	 * @param placeCount - number of places inside wishlist
	 */
	public void setPlaceCount(int wishlistId, int placeCount){
		ContentValues args = new ContentValues();
		args.put("placeCount", placeCount);
		db.update("Wishlist", args, "_id="+wishlistId, null);
	}

	/**
	 * @param wishlistId
	 * @param visitedCount - number of visited places inside wishlist
	 */
	public void setVisitedCount(int wishlistId, int visitedCount){
		ContentValues args = new ContentValues();
		args.put("visitedCount", visitedCount);
		db.update("Wishlist", args, "_id="+wishlistId, null);
	}
	
	/**
	 * updates visitedCount for wishlists that have a place with placeId
	 * @param placeId
	 * @param myUserId 
	 * @param add - amount added to the visited count (negative to decrement)
	 */
	public void addVisitedCount(int placeId, int myUserId, int add){
		
		// GROUP BY leaves each wishlist once, so a wishlist is adjusted only once even when it
		// holds several rows for the place.
		String query = "SELECT _idWishlist FROM Wishlist_Place WHERE _idPlace = " + placeId + " GROUP BY _idWishlist";
		
		ArrayList<Integer> wishIds = new ArrayList<Integer>();
		
		Cursor cursor = db.rawQuery(query);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			wishIds.add(cursor.getInt(cursor.getColumnIndex("_idWishlist")));
			cursor.moveToNext();
		}
		cursor.close();
		
		// The full wishlists, photos and owner included, are loaded before the transaction starts,
		// just to read their current counts.
		ArrayList<Wishlist> wishlists = loadWishlists(wishIds, myUserId);
		
		db.beginTransaction();
		
		for(Wishlist wl : wishlists){
			// A count of -1 is skipped, so that value is never turned into a number by adding to
			// it. Otherwise a count of 4 with add -1 becomes 3.
			if (wl.getVisitedCount() == -1){
				continue;
			}
			ContentValues args = new ContentValues();
			args.put("visitedCount", wl.getVisitedCount()+ add);
			db.update("Wishlist", args, "_id="+wl.getId(), null);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * removes Place from Wishlist_Place
	 * @param wishlistId
	 * @param placeId
	 */
	public void removePlace(int wishlistId, int placeId){
		// Only the link row is removed; the wishlist's placeCount and visitedCount stay as they
		// are.
		db.delete("Wishlist_Place", "_idWishlist = " + wishlistId + " AND _idPlace = " + placeId, null);
	}
	
	/**
	 * removes a Wishlist from Wishlist, Wishlist_Place and Wishlist_Love 
	 * @param wishId
	 */
	public void deleteWishlist(int wishId) {
		// Link rows are deleted before the Wishlist row; none of the three deletes runs in a
		// transaction.
		db.delete("Wishlist_Place", "_idWishlist = " + wishId, null);
		db.delete("Wishlist_Love",  "_idWishlist = " + wishId, null);
		db.delete("Wishlist", "_id = " + wishId, null);
	}

	/**
	 * removes love from Wishlist_Love
	 * @param wishId
	 * @param userId
	 */
	public void removeLove(int wishId, int userId) {
		db.delete("Wishlist_Love",  "_idWishlist = " + wishId+" AND _idUser = " + userId, null);
	}
	 
	/**
	 * Ordering by d._id returns the wishlists in the order insertDiscovered added them.
	 */
	public ArrayList<Wishlist> findDiscovered(int myUserId) {
		ArrayList<Wishlist> wishes = new ArrayList<Wishlist>();
		
		String query = "SELECT * FROM Wishlist_Discover d, Wishlist w "
		             + "WHERE w._id = d._idWishlist ORDER BY d._id";
		
		Cursor cursor = db.rawQuery(query);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			Wishlist wish = new Wishlist();
			wish = fromCursor(db, cursor, wish, myUserId);
			wish.setId(cursor.getInt(cursor.getColumnIndex("_idWishlist")));
			cursor.moveToNext();
			wishes.add(wish);
		}
		cursor.close();
		return wishes;
	}
 
	// adds the ids of the given wishlists to Wishlist_Discover
	public void insertDiscovered(ArrayList<Wishlist> wishes) {
		
		// A null list does nothing, and no transaction is started.
		if (wishes == null)
			return;

		db.beginTransaction();
		
		for (Wishlist wish: wishes) {
			// Ids of -1 are skipped, as in saveUserWishlists.
			if(wish.getId()!=-1){
				insertDiscover(wish.getId());
			}
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Nothing is checked first, so the same wishlist can appear several times in
	 * Wishlist_Discover.
	 */
	private void insertDiscover(int wishId) {
		ContentValues args = new ContentValues();
		args.put("_idWishlist", wishId);
		db.insert("Wishlist_Discover", null, args);
	}

	//deletes everything from Wishlist_Discover
	public void clearDiscover() {
		// A null where clause deletes every row of the table.
		db.delete("Wishlist_Discover", null, null);
	}
	
}

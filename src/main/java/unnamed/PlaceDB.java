package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.torvera.entities.Category;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.Wishlist;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Represent the data access object for {@link Place}
 */
public class PlaceDB implements StoragePaths {

    /**
     * Relations are not cached per place: the static readers build fresh DAOs each call, and only
     * saves go through this rateDB.
     */
    protected DbAdapter db;
    private RateDB rateDB;

    public PlaceDB(DbAdapter db) {
        this.db = db;
        this.rateDB = new RateDB(db);
    }

    /**
     * Maps every column except _id, so the same values serve both insert and update. The place
     * must have a non-null user and category, because their ids are read directly.
     */
    private static ContentValues placeToValues(Place p) {
        ContentValues values = new ContentValues();
        values.put("_placeLevel", p.getLevel());
        values.put("title", p.getName());
        values.put("text", p.getDescription());
        values.put("_idUser", p.getUser().getId());
        values.put("street", p.getAddress());
        values.put("belongsTo", p.getBelongsTo());
        values.put("_idParent", p.getParentId());
        values.put("categoryId", p.getCategory().getId());
        values.put("price", p.getPriceText());
        values.put("openingHours", p.getOpeningHours());
        values.put("tags", p.getExtraInfo());
        values.put("lat", p.getLatitude());
        values.put("lng", p.getLongitude());
        values.put("web", p.getWebsite());
        values.put("phone", p.getPhone());
        values.put("email", p.getEmail());
        // Null dates are left out, so an update keeps the stored created/updated values instead of
        // clearing them.
        if (p.getCreatedDate() != null) {
            values.put("created", DateUtils.toEpochSeconds(p.getCreatedDate()));
        }
        if (p.getUpdatedDate() != null) {
            values.put("updated", DateUtils.toEpochSeconds(p.getUpdatedDate()));
        }
        values.put("grade", p.getGrade());
        values.put("placesCount", p.getExtraCount());
        values.put("tipCount", p.getTipCount());
        values.put("tipTotalCount", p.getTipTotalCount());
        values.put("usersCount", p.getUserCount());
        values.put("childrenCount", p.getChildCount());
        values.put("attractionCount", p.getAttractionCount());
        values.put("restaurantCount", p.getRestaurantCount());
        values.put("experienceCount", p.getExperienceCount());
        values.put("regionCount", p.getRegionCount());
        values.put("wishlistCount", p.getWishlistCount());
        values.put("offerCount", p.getOfferCount());
        values.put("mediaCount", p.getMediaCount());
        values.put("loveCount", p.getLoveCount());
        values.put("likeCount", p.getLikeCount());
        values.put("okCount", p.getOkCount());
        values.put("dislikeCount", p.getDislikeCount());
        values.put("url", p.getDetailUrl());
        values.put("googleId", p.getExternalId());
        values.put("googleUrl", p.getMapUrl());
        // Only a positive timestamp is written, so an update keeps the stored lastOfferUpdate when
        // the place carries 0 or less.
        if (p.getTimestamp() > 0) {
            values.put("lastOfferUpdate", p.getTimestamp());
        }
        return values;
    }

    /**
     * Reads a {@link Place} with all its properties (but not sub-places!)
     *
     * @param db     the database to fetch the instance from
     * @param cursor containing the Places data
     * @param place  the Place to be filled with data
     * @param userId the id of the user
     * @return instance based on placeID
     */
    public static Place readPlace(DbAdapter db, Cursor cursor, Place place, int userId) {
        return readPlaceWithRelations(db, cursor, place, userId, true);
    }


    /**
     * Reads a {@link Place} with all its properties (but not sub-places!)
     *
     * @param db             the database to fetch the instance from
     * @param cursor         containing the Places data
     * @param place          the Place to be filled with data
     * @param userId         the id of the user
     * @param loadRelations  true if relations should be loaded
     * @return instance based on placeID
     */
    public static Place readPlaceWithRelations(DbAdapter db, Cursor cursor, Place place, int userId,
            boolean loadRelations) {

        // The cursor must sit on a row that has all of these columns. The place's user and
        // category must be non-null, because only their ids are filled in here.
        place.setPlaceId(cursor.getInt(cursor.getColumnIndex("_id")));
        place.setLevel(cursor.getString(cursor.getColumnIndex("_placeLevel")));
        place.setName(cursor.getString(cursor.getColumnIndex("title")));
        place.setDescription(cursor.getString(cursor.getColumnIndex("text")));
        place.getUser().setId(cursor.getInt(cursor.getColumnIndex("_idUser")));
        place.setAddress(cursor.getString(cursor.getColumnIndex("street")));
        place.setBelongsTo(cursor.getString(cursor.getColumnIndex("belongsTo")));
        place.setParentId(cursor.getInt(cursor.getColumnIndex("_idParent")));
        place.getCategory().setId(cursor.getInt(cursor.getColumnIndex("categoryId")));
        place.setPriceText(cursor.getString(cursor.getColumnIndex("price")));
        place.setOpeningHours(cursor.getString(cursor.getColumnIndex("openingHours")));
        place.setExtraInfo(cursor.getString(cursor.getColumnIndex("tags")));
        place.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
        place.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
        place.setWebsite(cursor.getString(cursor.getColumnIndex("web")));
        place.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        place.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        try {
            // A stored value of 0 or less means no date, and the place keeps whatever date it
            // already had. Dates are epoch seconds, matching placeToValues.
            long createdEpochSeconds = cursor.getLong(cursor.getColumnIndex("created"));
            if (createdEpochSeconds > 0) {
                place.setCreatedDate(DateUtils.dateFromSeconds(createdEpochSeconds));
            }
            long updatedEpochSeconds = cursor.getLong(cursor.getColumnIndex("updated"));
            if (updatedEpochSeconds > 0) {
                place.setUpdatedDate(DateUtils.dateFromSeconds(updatedEpochSeconds));
            }
        } catch (ParseException e) {
            LogUtils.logDebug("", e.getMessage());
        }
        place.setGrade(cursor.getDouble(cursor.getColumnIndex("grade")));
        place.setExtraCount(cursor.getInt(cursor.getColumnIndex("placesCount")));
        place.setTipCount(cursor.getInt(cursor.getColumnIndex("tipCount")));
        place.setTipTotalCount(cursor.getInt(cursor.getColumnIndex("tipTotalCount")));
        place.setUserCount(cursor.getInt(cursor.getColumnIndex("usersCount")));
        place.setChildCount(cursor.getInt(cursor.getColumnIndex("childrenCount")));
        place.setAttractionCount(cursor.getInt(cursor.getColumnIndex("attractionCount")));
        place.setRestaurantCount(cursor.getInt(cursor.getColumnIndex("restaurantCount")));
        place.setExperienceCount(cursor.getInt(cursor.getColumnIndex("experienceCount")));
        place.setRegionCount(cursor.getInt(cursor.getColumnIndex("regionCount")));
        place.setWishlistCount(cursor.getInt(cursor.getColumnIndex("wishlistCount")));
        place.setOfferCount(cursor.getInt(cursor.getColumnIndex("offerCount")));
        place.setMediaCount(cursor.getInt(cursor.getColumnIndex("mediaCount")));
        place.setLoveCount(cursor.getInt(cursor.getColumnIndex("loveCount")));
        place.setLikeCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
        place.setOkCount(cursor.getInt(cursor.getColumnIndex("okCount")));
        place.setDislikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
        place.setDetailUrl(cursor.getString(cursor.getColumnIndex("url")));
        place.setExternalId(cursor.getString(cursor.getColumnIndex("googleId")));
        place.setMapUrl(cursor.getString(cursor.getColumnIndex("googleUrl")));
        place.setTimestamp(cursor.getLong(cursor.getColumnIndex("lastOfferUpdate")));

        // Without relations, user and category hold only the ids read above, and rate and photos
        // stay as they were on the passed place.
        if (loadRelations) {
            loadRelations(db, userId, place);
        }

        return place;
    }

    /**
     * Load all relations of the given place and write them into the given place object.
     *
     * @param db     the database to fetch the relations from
     * @param userId the id of the user
     * @param place  the Place to be filled with its relations
     * @return the given place
     */
    public static Place loadRelations(DbAdapter db, int userId, Place place) {
        // Load relations
        PhotoDB photoDB = new PhotoDB(db);
        UserDB userDB = new UserDB(db);
        RateDB rateDB = new RateDB(db);
        CategoryDao categoryDao = new CategoryDao(db);

        // An id of -1 means no owner, and the placeholder user is kept.
        if (place.getUser().getId() != -1) {
            place.setUser(userDB.getUserHidingPassword(place.getUser().getId()));
        }
        // The rate belongs to the requesting userId, not to the place owner. RateDB returns an
        // empty Rate rather than null when none exists.
        place.setRate(rateDB.getRateByPlaceAndUser(place.getPlaceId(), userId));
        place.setPhotos(photoDB.getPhotos(place.getPlaceId(), place.getLevel()));
        // Replaces the id-only category with the stored one.
        place.setCategory(categoryDao.getCategory(place.getCategory().getId()));
        return place;
    }

    private void insertPlace(Place place) {
        // The row and its user, rate, photos and category are written inside one transaction.
        db.beginTransaction();
        try {
            ContentValues newValues = placeToValues(place);
            // placeToValues omits _id, so the server-side id is set explicitly here.
            newValues.put("_id", place.getPlaceId());
            db.insert("Place", null, newValues);
            newValues.clear();
            // User and rate are saved only when present with an id other than -1. The category is
            // always saved.
            if (place.getUser() != null && place.getUser().getId() != -1) {
                new UserDB(db).saveUser(place.getUser());
            }
            if (place.getRate() != null && place.getRate().getId() != -1) {
                rateDB.saveRate(place.getRate());
            }

            PhotoDB photoDB = new PhotoDB(db);
            photoDB.insertPhotos(place.getPhotos(), place.getPlaceId(), place.getLevel());

            CategoryDao categoryDao = new CategoryDao(db);
            categoryDao.saveCategory(place.getCategory());

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void updatePlace(Place place) {
        db.beginTransaction();
        try {
            ContentValues values = placeToValues(place);
            // _id is not in the values, so the row keeps its id. Null dates and a non-positive
            // timestamp keep their stored values.
            db.update("Place", values, "_id=" + place.getPlaceId(), null);

            if (place.getUser() != null && place.getUser().getId() != -1) {
                new UserDB(db).saveUser(place.getUser());
            }
            if (place.getRate() != null && place.getRate().getId() != -1) {
                rateDB.saveRate(place.getRate());
            }

            PhotoDB photoDB = new PhotoDB(db);
            photoDB.insertPhotos(place.getPhotos(), place.getPlaceId(), place.getLevel());

            CategoryDao categoryDao = new CategoryDao(db);
            categoryDao.saveCategory(place.getCategory());

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void savePlace(Place p) {
        // Whether a row with this id exists decides between update and insert. For that reason
        // changePlaceId cannot go through here.
        if (hasPlace(p.getPlaceId())) {
            updatePlace(p);
        } else {
            insertPlace(p);
        }
    }

    /**
     * Gets a place from the database depending on the given id
     *
     * @param placeId the placeId to get the Place
     * @param userId  the userId
     * @return instance based on placeID
     */
    public Place getPlace(int placeId, int userId) {
        Cursor cu = db.query("Place", null, "_id=" + placeId, null, null, null, null);
        Place place = new Place();
        // Returns null when no row has this id. Otherwise relations are loaded.
        if (cu.moveToFirst()) {
            place = readPlace(db, cu, place, userId);
        } else {
            place = null;
        }
        cu.close();

        return place;
    }


    /**
     * Checks if a place instance exists in the database
     *
     * @param id place id
     * @return true if the place exist in database
     */
    public boolean hasPlace(int id) {
        Cursor cu = db.query("Place", null, "_id=" + id, null, null, null, null);
        boolean hasPlace = cu.moveToFirst();
        cu.close();
        return hasPlace;
    }

    /**
     * Bulk insert for places
     *
     * @param places the places to store
     */
    public synchronized void insertPlaces(ArrayList<Place> places) {
        // A null list does nothing. Places with id -1 are skipped.
        if (places != null) {
            db.beginTransaction();
            for (Place place : places) {
                if (place.getPlaceId() != -1) {
                    /*
                     * Messy but not throwing ensures that a error in a single place does not break the complete transmission
                     * Erroring places are ignored
                     */
                    try {
                        savePlace(place);
                    } catch (Exception e) {
                        // getMessage() can be null, so the log falls back to the place id and the
                        // exception class.
                        LogUtils.logError("PlaceDB", e.getMessage() == null ? "insertPlace placeId: "
                                + place.getPlaceId() + " failed: " + e.getClass().getName() : e.getMessage());
                    }
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Takes a wishlist and stores all places.
     *
     * @param wishlist The wishlist.
     */
    public synchronized void insertPlacesFromWishlist(Wishlist wishlist) {
        WishlistDb wishlistDb = new WishlistDb(db);
        db.beginTransaction();
        // The wishlist's place list must be non-null. Each place is saved and then linked to the
        // wishlist. A failure in either step is logged and the loop goes on with the next place.
        for (Place place : wishlist.getPlaces()) {
            try {
                savePlace(place);
                wishlistDb.insertPlace(wishlist.getId(), place);
            } catch (Exception e) {
                LogUtils.logError("PlaceDB", e.getMessage() == null ? "insertPlaceFromWishlist placeId: "
                        + place.getPlaceId() + " failed: " + e.getClass().getName() : e.getMessage());
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Takes a trip and stores all places.
     *
     * @param trip The trip.
     */
    public synchronized void insertPlacesFromTrip(Trip trip) {
        TripDB tripDB = new TripDB(db);
        db.beginTransaction();
        // Iterate over a copy of the trip's places

        ArrayList<Place> places = new ArrayList<Place>();
        places.addAll(trip.getPlaces());
        for (Place place : places) {
            try {
                // Each place is saved first and then linked to the trip. A failure is logged and
                // the remaining places are still stored.
                savePlace(place);
                tripDB.insertTripPlace(trip.getId(), place);
            } catch (Exception e) {
                LogUtils.logError("PlaceDB", e.getMessage() == null ? "insertPlaceFromTrip placeId: "
                        + place.getPlaceId() + " failed: " + e.getClass().getName() : e.getMessage());
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Takes a city or sub-city and stores all sublevel places.
     *
     * @param place    The city or sub-city.
     * @param tripId   to add the pois to this trip
     */
    public synchronized void insertSubPlaces(Place place, int tripId) {
        // getChildPlaces() must be non-null.
        insertPlacesFromCityAndTrip(place.getChildPlaces(), tripId);
    }

    /**
     * Stores the given places and adds them to a trip.
     *
     * @param places the places to store
     * @param tripId the trip to add the places to
     */
    public synchronized void insertPlacesFromCityAndTrip(ArrayList<Place> places,int tripId) {
        TripDB tripDB = new TripDB(db);
        db.beginTransaction();
        // Unlike insertPlaces, places with id -1 are not filtered out here.
        for (Place place : places) {
            try {
                savePlace(place);
                tripDB.insertTripPlace(tripId, place);
            } catch (Exception e) {
                LogUtils.logError("PlaceDB", e.getMessage() == null ? "insertPlacesFromCityAndTrip placeId: "
                        + place.getPlaceId() + " failed: " + e.getClass().getName() : e.getMessage());
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Return true if there is no place with id equal or bigger than the given number.
     *
     * @param number The number to check for.
     * @return True if not found.
     */
    public boolean noPlaceFrom(int number) {
        // Example: with ids 1, 5 and 9 stored, noPlaceFrom(10) is true and noPlaceFrom(9) is
        // false.
        Cursor cu = db.query("Place", null, "_id>=" + number, null, null, null, null);
        boolean notFrom = !cu.moveToFirst();
        cu.close();
        return notFrom;
    }

    /**
     * Changes the PlaceId in DB
     * <code>savePlace(place)</code> would not work here as this methods uses the placeId to determine if update or
     * insert
     *
     * @param oldId the old place id
     * @param newId the new place id
     */
    public void changePlaceId(int oldId, int newId) {
        // Only the Place row changes. Rates, photos and trip or wishlist links that refer to oldId
        // are not touched here.
        if (hasPlace(oldId)) {
            ContentValues values = new ContentValues();
            values.put("_id", newId);
            db.update("Place", values, "_id=" + oldId, null);
        }
    }

    public void setPlaceBelongsTo(int placeId, String regionOne) {
        // A missing place is a no-op, both here and in setLastOfferUpdate.
        if (hasPlace(placeId)) {
            ContentValues values = new ContentValues();
            values.put("belongsTo", regionOne);
            db.update("Place", values, "_id=" + placeId, null);
        }
    }

    public void setLastOfferUpdate(int placeId, long timestamp) {
        if (hasPlace(placeId)) {
            ContentValues values = new ContentValues();
            values.put("lastOfferUpdate", timestamp);
            db.update("Place", values, "_id=" + placeId, null);
        }
    }

    /**
     * Returns the recommended POIs of a parent place.
     * Filters results by category and title if they are defined.
     * Without a title, only POIs with a grade of at least 5 not discarded by the user are returned.
     *
     * @param parentId  the city of the POIs
     * @param categoryId the category of the POIs
     * @param title      the text to match in the title (can be null or empty)
     * @param userId    the id of the user
     * @return a list of Place instances
     */
    public ArrayList<Place> getRecommendedPois(int parentId, int categoryId, String title, int userId) {
        // query for the basics
        String query = "_idParent=" + parentId + " AND _placeLevel = 'poi'";

        // Category will be applied if it's defined
        if (categoryId != -1) {
            // Matches the category and the ids from getChildCategories. Example: category 3 with
            // children 7 and 8 gives "IN (3,7,8)".
            query += " AND categoryId IN ("
                    + PlaceDB.joinCategoryIds(db, categoryId) + ")";
        }

        // if the title is not null, make a like query
        if (title != null && !title.equals("")) {
            // Single quotes are doubled so the title stays inside the SQL literal. % and _ typed
            // by the user still act as LIKE wildcards.
            query += " AND title LIKE '%" + title.replace("'", "''") + "%'";
        } else {
            // If the title is not given, we need to filter based on the grade
            // Only POIs with at least 5 are shown
            query += " AND grade >= 5";
            // Removes places this user has discarded through addDiscarded.
            query += " AND _id NOT IN ( SELECT _idPlace FROM Next_Discarded WHERE _idUser=" + userId + " )";
        }

        // Fetching data from db
        Cursor cu = db.query("Place", null, query, null, null, null, null);
        // Relations are not loaded: rate and photos are left unset, and user and category carry
        // ids only.
        return readPlacesWithRelations(cu, userId, false);
    }

    /**
     * Returns POIs based on a parent, category and title.
     *
     * @param parentId  the parent of the POIs (a city where the POIs belong)
     * @param categoryId to the category of the POIs
     * @param title      the text to match in the title
     * @param userId     the id of the user
     * @param withOffer filters only places with offers
     * @return a list of Place instances
     */
    public ArrayList<Place> getPois(int parentId, int categoryId, String title, int userId,
            boolean withOffer) {
        // query for the basics
        String query = "_idParent=" + parentId + " AND _placeLevel = 'poi'";

        // Category will be applied if it's defined
        if (categoryId != -1) {
            query += " AND categoryId IN ("
                    + PlaceDB.joinCategoryIds(db, categoryId) + ")";
        }

        // if the title is not null, make a like query
        if (title != null) {
            // Unlike getRecommendedPois, an empty title is not treated as absent. '%%' matches
            // every non-null title.
            query += " AND title LIKE '%" + title.replace("'", "''") + "%'";
        }

        if (withOffer) {
            // filter for places with offers
            query += " AND offerCount>0";
        }

        // Fetching data from db
        Cursor cu = db.query("Place", null, query, null, null, null, null);
        return readPlacesWithRelations(cu, userId, false);
    }

    /**
     * Searches all places with the given level with the given title.
     * Results are limited by the given offset and count.
     *
     * @param title   the title to search for (can be null)
     * @param level   the level to search for (can be null)
     * @param page    the offset to start the results from (start with 0)
     * @param perPage the number of results to return
     * @param userId  the id of the user
     * @return a list of Place instances
     */
    public ArrayList<Place> searchPlaces(String title, String level, int page, int perPage, int userId) {
        // The always-true base lets each optional filter be appended with " AND ...".
        String query = " 1 = 1 ";

        // if the level is not null, filter by level
        if (level != null) {
            // Assigning rather than appending is equivalent here, because query still holds only
            // the base.
            query = " 1 = 1 " + " AND _placeLevel = '" + level.replace("'", "''") + "'";
        }

        // if the title is not null, make a like query
        if (title != null) {
            query += " AND title LIKE '%" + title.replace("'", "''") + "%'";
        }

        // SQLite reads "LIMIT a, b" as offset a, count b, so page is a row offset. Example:
        // page=20 and perPage=10 return rows 21 to 30. With no ORDER BY, row order is not defined.
        Cursor cu = db.queryWithLimit("Place", null, query, null, null, null, null, page + ", "
                + perPage);

        return readPlaces(cu, userId);
    }

    /**
     * Returns a list of sub-places from the database
     *
     * @param id the id of the parent place
     * @param category the category
     * @param sort the sort order: "distance", "top" or "title"
     * @param lat the latitude of the user
     * @param lng the longitude of the user
     * @param title the text to search for in the title (can be null)
     * @param level the level of the places (can be null)
     * @param page the offset to start the results from (start with 0)
     * @param perPage the number of results to return
     * @param userId the id of the user
     * @param withOffers show only places with offers
     * @return a list of Place instances
     */
    public ArrayList<Place> queryPlaces(int id, int category, String sort, double lat, double lng, String title,
            String level, int page, int perPage, int userId, boolean withOffers) {
        String query = "_idParent = " + id;
        if (level != null) {
            query += " AND _placeLevel = '" + level.replace("'", "''") + "'";
        }
        if (category != -1) {
            query += " AND categoryId IN ("
                    + PlaceDB.joinCategoryIds(db, category) + ")";
        }

        // if the title is not null, make a like query
        if (title != null) {
            query += " AND title LIKE '%" + title.replace("'", "''") + "%'";
        }

        if (withOffers) {
            // filter for places with offers
            query += " AND offerCount>0";
        }

        // Order by squared distance to the given coordinates
        String orderBy = null;
        // This is the squared difference in degrees; longitude is not scaled by latitude. Squaring
        // keeps the same order as the root. Example: user at (40, -3) and place at (41, -2) gives
        // 1 + 1 = 2. Distance sorting is skipped when either coordinate is exactly 0.
        if ("distance".equals(sort) && lat != 0 && lng != 0) {
            orderBy = "((" + lat + " - lat) * (" + lat + " - lat) +  (" + lng + " - lng) * (" + lng + " - lng))";
        }
        // An unknown or null sort leaves orderBy null, and rows come back unordered.
        if ("top".equals(sort)) {
            orderBy = "grade DESC";
        }
        if ("title".equals(sort)) {
            orderBy = "title";
        }

        String limit = page + ", " + perPage;

        Cursor cu = db.queryWithLimit("Place", null, query, null, null, null, orderBy, limit);

        return readPlaces(cu, userId);
    }

    /**
     * Returns all child-categories ids of a category id concatenated by comma.
     *
     * @param db the database to fetch the category ids
     * @param category the id of the category
     * @return the child categories ids of the given category id
     */
    public static String joinCategoryIds(DbAdapter db, int category) {
        // Starts with the category itself, so a category with no children gives just its own id.
        // Example: category 3 gives "3".
        String categories = category + "";
        CategoryDao categoryDao = new CategoryDao(db);
        ArrayList<Category> children = categoryDao.getChildCategories(category);
        for (Category c : children) {
            categories = categories + "," + c.getId();
        }
        return categories;
    }

    /**
     * Reads a list of places with all their properties (but not sub-places!)
     *
     * @param cu     Cursor of the fetched data
     * @param userId the id of the user
     * @return a list of Place instances
     */
    private ArrayList<Place> readPlaces(Cursor cu, int userId) {
        return readPlacesWithRelations(cu, userId, true);
    }

    /**
     * Reads a list of places with all their properties (but not sub-places!)
     *
     * @param cu             Cursor of the fetched data
     * @param userId         the id of the user
     * @param loadRelations  true if relations should be loaded
     * @return               a list of Place instances
     */
    private ArrayList<Place> readPlacesWithRelations(Cursor cu, int userId, boolean loadRelations) {
        ArrayList<Place> places = new ArrayList<Place>();
        // On an empty cursor moveToFirst fails and isAfterLast is true, so an empty list is
        // returned.
        cu.moveToFirst();
        while (!cu.isAfterLast()) {
            Place place = new Place();
            place = readPlaceWithRelations(db, cu, place, userId, loadRelations);
            // Rows read with id -1 are left out of the result.
            if (place.getPlaceId() != -1) {
                places.add(place);
            }
            cu.moveToNext();
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cu.close();
        return places;
    }

    public void deletePlace(int placeId) {
        // Only the Place row is deleted. Related rows are left as they are.
        db.delete("Place", "_id = " + placeId, (String[]) null);
    }

    public ArrayList<Place> getDiscoveredPlaces(int userId) {
        ArrayList<Place> places = new ArrayList<Place>();
        // Rows come back in the order of the Discover table's _id.
        String query = "SELECT * FROM Discover d, Place p WHERE p._id = d._idPlace ORDER BY d._id";
        Cursor cu = db.rawQuery(query);
        cu.moveToFirst();
        while (!cu.isAfterLast()) {
            Place place = new Place();
            place = readPlace(db, cu, place, userId);
            // Both joined tables have an _id column, so the place id is taken from the Discover
            // link instead.
            place.setPlaceId(cu.getInt(cu.getColumnIndex("_idPlace")));
            cu.moveToNext();
            places.add(place);
        }
        cu.close();
        return places;
    }

    public void addDiscoveredPlaces(ArrayList<Place> places) {
        if (places != null) {
            db.beginTransaction();
            for (Place place : places) {
                if (place.getPlaceId() != -1) {
                    // No lookup is done first, so a repeated id is inserted again unless the
                    // schema rejects it.
                    insertDiscovered(place.getPlaceId());
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    private void insertDiscovered(int placeId) {
        ContentValues values = new ContentValues();
        values.put("_idPlace", placeId);
        db.insert("Discover", null, values);
    }

    public void clearDiscovered() {
        // A null where-clause removes every row.
        db.delete("Discover", null, (String[]) null);
    }

    public boolean isDiscarded(int userId, int placeId) {
        Cursor cu = db.query("Next_Discarded", null, "_idPlace=" + placeId +
                " AND _idUser=" + userId, null, null, null, null);
        boolean isDiscarded = cu.moveToFirst();
        cu.close();
        return isDiscarded;
    }

    public void addDiscarded(int userId, int placeId) {
        // The check keeps each (user, place) pair to a single row.
        if (!isDiscarded(userId, placeId)) {
            ContentValues values = new ContentValues();
            values.put("_idPlace", placeId);
            values.put("_idUser", userId);
            db.insert("Next_Discarded", null, values);
        }
    }
}

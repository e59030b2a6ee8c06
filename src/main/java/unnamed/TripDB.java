/*
 * Maps trips between Trip objects and the Trip table, and keeps the Trip_User, Trip_Place and
 * Trip_Suggestions link tables, all through one DbAdapter. tripToValues and readTrip are the two
 * halves of the row mapping: dates are stored as epoch seconds, and the owner is stored by id in
 * _idOwner and reloaded through UserDB with the password blanked. saveTrip chooses update or
 * insert by first probing for the id, and both paths also save the owning user, so every trip
 * write touches the User table too. Place queries join a link table with Place and hand each row
 * to PlaceDB.readPlace, and deleteTrip clears the link rows before the trip row.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;

import java.text.ParseException;
import java.util.ArrayList;

public class TripDB {

    /**
     * Adapter used by every query in this class; it is also handed to the UserDB and PlaceDB
     * helpers that methods here create.
     */
    protected DbAdapter db;

    public TripDB(DbAdapter db) {
        this.db = db;
    }

    /**
     * Builds the column values shared by insert and update, leaving out _id, which insertTrip adds
     * and updateTrip only uses in its where clause. Null dates and a zero progress are left out
     * rather than written, so an update keeps whatever the row already holds in dateInit, dateEnd,
     * created, updated and offline. trip.getUser() must not be null, because its id fills
     * _idOwner.
     */
    private static ContentValues tripToValues(Trip trip) {
        ContentValues values = new ContentValues();
        values.put("title", trip.getTitle());
        // Dates go in as epoch seconds, the form readTrip turns back into dates with
        // DateUtils.dateFromSeconds.
        if (trip.getDateInit() != null) values.put("dateInit", DateUtils.toEpochSeconds(trip.getDateInit()));
        if (trip.getDateEnd() != null) values.put("dateEnd", DateUtils.toEpochSeconds(trip.getDateEnd()));
        values.put("days", trip.getDays());
        values.put("isPrivate", trip.getPrivateFlag());
        values.put("mapBgUrl", trip.getMapboxBgUrl());
        values.put("mapThumbUrl", trip.getMapboxThumbUrl());
        values.put("cityCount", trip.getCityCount());
        values.put("userCount", trip.getUserCount());
        if (trip.getProgress() != 0) values.put("offline", trip.getProgress());
        values.put("_idOwner", trip.getUser().getId());
        if (trip.getCreated() != null) values.put("created", DateUtils.toEpochSeconds(trip.getCreated()));
        if (trip.getUpdated() != null) values.put("updated", DateUtils.toEpochSeconds(trip.getUpdated()));
        values.put("url", trip.getUrl());
        values.put("withPlanning", trip.getWithPlanning());
        values.put("withJournal", trip.getWithJournal());
        values.put("withBookings", trip.getWithBookings());
        return values;
    }

    /**
     * Fills the given Trip from the cursor's current row and returns that same object; the caller
     * must position the cursor first. A date is set only when its column holds more than 0, so a
     * stored 0 leaves the Trip's date as it was. A ParseException skips the rest of the date
     * columns, but the columns after the try block are still read.
     */
    public static Trip readTrip(DbAdapter db, Cursor cursor, Trip trip) {
        trip.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        trip.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        try {
            long time;
            time = cursor.getLong(cursor.getColumnIndex("dateInit"));
            if (time > 0) trip.setDateInit(DateUtils.dateFromSeconds(time));
            time = cursor.getLong(cursor.getColumnIndex("dateEnd"));
            if (time > 0) trip.setDateEnd(DateUtils.dateFromSeconds(time));
            time = cursor.getLong(cursor.getColumnIndex("created"));
            if (time > 0) trip.setCreated(DateUtils.dateFromSeconds(time));
            time = cursor.getLong(cursor.getColumnIndex("updated"));
            if (time > 0) trip.setUpdated(DateUtils.dateFromSeconds(time));
        } catch (ParseException e) {
            LogUtils.logDebug("", e.getMessage());
        }
        trip.setDays(cursor.getInt(cursor.getColumnIndex("days")));
        trip.setPrivateFlag(cursor.getInt(cursor.getColumnIndex("isPrivate")));
        trip.setMapboxBgUrl(cursor.getString(cursor.getColumnIndex("mapBgUrl")));
        trip.setMapboxThumbUrl(cursor.getString(cursor.getColumnIndex("mapThumbUrl")));
        trip.setCityCount(cursor.getInt(cursor.getColumnIndex("cityCount")));
        trip.setUserCount(cursor.getInt(cursor.getColumnIndex("userCount")));
        trip.setProgress(cursor.getInt(cursor.getColumnIndex("offline")));
        trip.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        trip.setWithPlanning(cursor.getString(cursor.getColumnIndex("withPlanning")));
        trip.setWithJournal(cursor.getString(cursor.getColumnIndex("withJournal")));
        trip.setWithBookings(cursor.getString(cursor.getColumnIndex("withBookings")));

        // Costs one extra User query per trip. The result is null when no User row has that
        // _idOwner, and otherwise comes back with its stash blanked by getUserHidingPassword.
        UserDB userDB = new UserDB(db);
        int idUser = cursor.getInt(cursor.getColumnIndex("_idOwner"));
        User user = userDB.getUserHidingPassword(idUser);
        trip.setUser(user);

        return trip;
    }

    /**
     * Inserts a new row under the trip's own id, then saves the owner so that the User row
     * readTrip looks up by _idOwner exists.
     */
    public void insertTrip(Trip trip){
        ContentValues values = tripToValues(trip);
        values.put("_id", trip.getId());
        db.insert("Trip", null, values);
        values.clear();

        UserDB userDB = new UserDB(db);
        userDB.saveUser(trip.getUser());
    }

    /**
     * Changes only the row whose _id matches; when there is none, nothing is written, which is why
     * saveTrip checks for the row first.
     */
    public void updateTrip(Trip trip){
        ContentValues values = tripToValues(trip);
        db.update("Trip", values, "_id="+trip.getId(), null);

        UserDB userDB = new UserDB(db);
        userDB.saveUser(trip.getUser());
    }

    /**
     * Upsert keyed on the trip id: one query to test for the row, then update or insert, and
     * either path also saves the owner.
     */
    public void saveTrip(Trip trip) {
        if (tripExists(trip.getId())) {
            updateTrip(trip);
        } else {
            insertTrip(trip);
        }
    }

    /**
     * moveToFirst is true only when at least one row matched, so it serves as the existence test;
     * the cursor is closed before the result is returned.
     */
    public boolean tripExists(int id) {
        Cursor cursor = db.query("Trip", null, "_id="+id, null, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Returns null for an unknown id; otherwise the trip is read from the first matching row.
     */
    public Trip getTrip(int id){
        Cursor cursor = db.query("Trip", null, "_id="+id, null, null, null, null);
        Trip trip = new Trip();
        trip = cursor.moveToFirst() ? readTrip(db, cursor, trip) : null;

        cursor.close();
        return trip;
    }

    /**
     * Saves each of the user's trips and links it to the user inside one transaction, skipping
     * trips whose id is -1. A failure on one trip is logged and the loop goes on, and the
     * transaction is still marked successful, so the other trips stay saved. A failure with no
     * message is logged as, for example, "insertTrip tripId: 7 failed:
     * java.lang.NullPointerException".
     */
    public synchronized void insertUserTrips(User user) {
        final String tag = "TripDB";

        ArrayList<Trip> tripsDB = user.getTrips();

        db.beginTransaction();

        for(Trip trip : tripsDB) {
            if (trip.getId() != -1) {
                try {
                    saveTrip(trip);
                    insertTripUser(trip, user);
                } catch(Exception e) {
                    // Log this error
                    LogUtils.logError(tag, e.getMessage() == null ? "insertTrip tripId: " + trip.getId() + " failed: " + e.getClass().getName() : e.getMessage());
                }
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Pages over the user's Trip_User links, sorted by the linked trip's dateInit, newest first,
     * with _idTrip breaking ties. The limit text is "from, limit", an offset and then a count, so
     * from 20 and limit 10 take the 21st to 30th links. The page only decides which trips are
     * loaded; cursorToTrips then sorts them again by dateInit alone.
     */
    public ArrayList<Trip> getUserTripsLimited(int from, int limit, int userId) {
        Cursor cursor = db.queryWithLimit("Trip_User", null, "_idUser = "+userId , null, null, null, "(SELECT dateInit FROM Trip WHERE Trip._id = Trip_User._idTrip) DESC, _idTrip DESC", from + ", " + limit);
        return cursorToTrips(cursor);
    }

    /**
     * All of the user's links, in no set order; cursorToTrips supplies the dateInit order.
     */
    public ArrayList<Trip> getUserTrips(int userId) {
        Cursor cursor = db.query("Trip_User", null, "_idUser = "+userId , null, null, null, null);
        return cursorToTrips(cursor);
    }

    /**
     * Takes a cursor over Trip_User rows, collects their _idTrip values and loads the matching
     * trips with one second query sorted by dateInit, newest first. An empty link cursor gives an
     * empty list and skips the second query. A duplicate link yields a single Trip, because IN
     * matches each Trip row once, and a link whose Trip row is missing yields none. Both cursors
     * are closed before returning.
     */
    private ArrayList<Trip> cursorToTrips(Cursor cursor) {
        ArrayList<Trip> trips = new ArrayList<Trip>();
        if(cursor.moveToFirst()) {

            ArrayList<Integer> tripIds = new ArrayList<Integer>();
            while (cursor.isAfterLast() == false) {
                tripIds.add(cursor.getInt(cursor.getColumnIndex("_idTrip")));
                cursor.moveToNext();
            }

            String str_tripIds = PlaceFormat.joinIds(tripIds);
            // The joined id string is appended straight after "_id IN ", so it has to carry its
            // own parentheses.
            String whereClause = "_id IN " + str_tripIds;
            Cursor c = db.query("Trip", null, whereClause, null, null, null, "dateInit DESC");

            c.moveToFirst();
            while (c.isAfterLast() == false) {
                Trip trip = new Trip();
                trip.setId(c.getInt(c.getColumnIndex("_id")));
                trip = TripDB.readTrip(db, c, trip);
                c.moveToNext();
                trips.add(trip);
            }
            c.close();
        }
        cursor.close();
        return trips;
    }

    /**
     * Adds the Trip_User pair only when that exact trip and user pair is not already stored, so
     * repeated calls leave one row. An SQLException raised while checking or inserting is logged
     * rather than thrown, and the cursor is closed either way.
     */
    public void insertTripUser(Trip trip, User user){
        String whereClause = "_idTrip = " + trip.getId() + " AND _idUser = " + user.getId();
        Cursor cursor = db.query("Trip_User", null, whereClause, null, null, null, null);

        try {
            if(cursor.moveToFirst() == false) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("_idTrip", trip.getId());
                initialValues.put("_idUser", user.getId());
                db.insert("Trip_User", null, initialValues);
            }
        } catch (android.database.SQLException e) {
            LogUtils.logError("TripDB", "insertTripUser: " + e.getMessage() );
        } finally {
            cursor.close();
        }
    }

    /**
     * Joins Trip_Place with Place to get the trip's places whose level is 'city'.
     * PlaceDB.readPlace reads each row, and the place id is then set from the link's _idPlace
     * column, which SELECT * returns along with the Place columns.
     */
    public ArrayList<Place> getTripCityPlaces(int tripId, int userId) {
        ArrayList<Place> placesDB = new  ArrayList<Place>();

        String query = "SELECT * FROM Trip_Place tp, Place p " +
                "WHERE p._id = tp._idPlace AND tp._idTrip = " + tripId +
                " AND p._placeLevel = 'city'";
        Cursor cursor = db.rawQuery(query);

        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            Place place = new Place();
            place = PlaceDB.readPlace(db, cursor, place, userId);
            place.setPlaceId(cursor.getInt(cursor.getColumnIndex("_idPlace")));
            cursor.moveToNext();

            placesDB.add(place);
        }
        cursor.close();
        return placesDB;
    }

    /**
     * Same join as the city query, narrowed to 'poi' places whose _idParent is the given city, so
     * it lists one city's points of interest within this trip.
     */
    public ArrayList<Place> getTripPoiPlaces(int cityPlaceId, int tripId, int userId) {
        ArrayList<Place> placesDB = new  ArrayList<Place>();

        String query = "SELECT * FROM Trip_Place tp, Place p " +
                "WHERE p._id = tp._idPlace AND tp._idTrip = " + tripId +
                " AND p._idParent = " + cityPlaceId + " AND p._placeLevel = 'poi'";
        Cursor cursor = db.rawQuery(query);

        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            Place place = new Place();
            place = PlaceDB.readPlace(db, cursor, place, userId);
            place.setPlaceId(cursor.getInt(cursor.getColumnIndex("_idPlace")));
            cursor.moveToNext();

            placesDB.add(place);
        }
        cursor.close();
        return placesDB;
    }

    /**
     * A null level returns the trip's places at every level; any other level is quoted into the
     * SQL as a literal.
     */
    public ArrayList<Place> getTripPlaces(int tripId, int userId, String level) {
        String query = "SELECT * FROM Trip_Place tp, Place p " +
                "WHERE p._id = tp._idPlace AND tp._idTrip = " + tripId;

        if(level != null) query += " AND p._placeLevel = '"+level+"'";

        return queryPlaces(query, userId);
    }

    /**
     * Each filter adds one AND condition: places the user has in Next_Discarded are always left
     * out, a null level or title and a category_id of -1 add no condition. The title matches
     * anywhere in the place title, with single quotes doubled, so level "poi" and title "Joe's"
     * append " AND p._placeLevel = 'poi' AND p.title LIKE '%Joe''s%'".
     */
    public ArrayList<Place> getFilteredTripPlaces(int tripId, int userId, String level, int category_id, String title) {
        String query = "SELECT * FROM Trip_Place tp, Place p " +
                "WHERE p._id = tp._idPlace AND tp._idTrip = " + tripId +
                // Don't include discarded places
                " AND p._id NOT IN ( SELECT _idPlace FROM Next_Discarded WHERE _idUser=" + userId + " )";

        if(level != null) query += " AND p._placeLevel = '"+level+"'";

        if(category_id != -1) {
            String inCategoryIds = PlaceDB.joinCategoryIds(db, category_id);
            query += " AND p.categoryId IN (" + inCategoryIds + ")";
        }

        if(title != null) query += " AND p.title LIKE '%"+title.replace("'", "''")+"%'";

        return queryPlaces(query, userId);
    }

    /**
     * Same as getTripPlaces, except that places listed for this user in Next_Discarded are left
     * out.
     */
    public ArrayList<Place> getTripPlacesNotDiscarded(int tripId, int userId, String level) {
        // Get trip places that are not discarded
        String query = "SELECT * FROM Trip_Place tp, Place p " +
                "WHERE p._id = tp._idPlace AND tp._idTrip = " + tripId +
                " AND p._id NOT IN ( SELECT _idPlace FROM Next_Discarded WHERE _idUser=" + userId + " )";

        if(level != null) query += " AND p._placeLevel = '"+level+"'";

        return queryPlaces(query, userId);
    }

    /**
     * Runs any query whose rows carry both the Place columns readPlace needs and an _idPlace
     * column, which is the shape of the Trip_Place joins above. On an empty result moveToFirst
     * fails and isAfterLast is already true, so the list stays empty.
     */
    public ArrayList<Place> queryPlaces(String query, int userId) {
        ArrayList<Place> placesDB = new  ArrayList<Place>();

        Cursor cursor = db.rawQuery(query);

        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            Place place = new Place();
            place = PlaceDB.readPlace(db, cursor, place, userId);
            place.setPlaceId(cursor.getInt(cursor.getColumnIndex("_idPlace")));
            cursor.moveToNext();

            placesDB.add(place);
        }
        cursor.close();
        return placesDB;
    }

    /**
     * Returns true only when the pair was not yet linked and the insert call returned without
     * throwing. Returns false when the link already exists or an SQLException was logged.
     */
    public boolean insertTripPlace(int tripId, Place place){
        boolean inserted = false;
        String whereClause = "_idTrip = " + tripId + " AND _idPlace = " + place.getPlaceId();
        Cursor cursor = db.query("Trip_Place", null, whereClause, null, null, null, null);

        try {
            if(cursor.moveToFirst() == false) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("_idTrip", tripId);
                initialValues.put("_idPlace", place.getPlaceId());
                db.insert("Trip_Place", null, initialValues);
                inserted = true;
            }
        } catch (android.database.SQLException e) {
            LogUtils.logError("TripDB", "insertTripPlace: " + e.getMessage() );
        } finally {
            cursor.close();
        }
        return inserted;
    }

    /**
     * Tests one trip and place pair; placeInTrip below asks whether the place is linked to any
     * trip at all.
     */
    public boolean tripPlaceExists(int tripId, int placeId) {
        Cursor cursor = db.query("Trip_Place", null, "_idTrip="+tripId+" AND "+"_idPlace="+placeId, null, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public boolean placeInTrip(int placeId) {
        Cursor cursor = db.query("Trip_Place", null, "_idPlace="+placeId, null, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Same join and city filter as getTripCityPlaces, but over Trip_Suggestions instead of
     * Trip_Place.
     */
    public ArrayList<Place> getTripSuggestionCities(int tripId, int userId) {
        ArrayList<Place> suggestions = new  ArrayList<Place>();

        String query = "SELECT * FROM Trip_Suggestions ts, Place p " +
                "WHERE p._id = ts._idPlace AND ts._idTrip = " + tripId +
                " AND p._placeLevel = 'city'";


        Cursor cursor = db.rawQuery(query);

        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            Place place = new Place();
            place = PlaceDB.readPlace(db, cursor, place, userId);
            place.setPlaceId(cursor.getInt(cursor.getColumnIndex("_idPlace")));
            cursor.moveToNext();

            suggestions.add(place);

        }

        cursor.close();
        return suggestions;
    }

    /**
     * Replaces the trip's stored suggestions. A null list keeps the old ones, while an empty list
     * deletes them all. The places are first written through PlaceDB.insertPlaces so that the
     * Place rows exist for the later joins. The old links are then deleted, and the new links are
     * written inside one transaction.
     */
    public void setTripSuggestions(int tripId, ArrayList<Place> suggestions) {
        if (suggestions == null) return;

        PlaceDB placeDB = new PlaceDB(db);
        placeDB.insertPlaces(suggestions);

        deleteTripSuggestions(tripId);

        db.beginTransaction();
        for(Place place : suggestions) {
            insertTripSuggestion(tripId, place);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * There is no duplicate check here, and an SQLException is caught and dropped without logging,
     * so a rejected row does not stop the loop in setTripSuggestions.
     */
    public void insertTripSuggestion(int tripId, Place place){
        ContentValues initialValues = new ContentValues();
        initialValues.put("_idTrip", tripId);
        initialValues.put("_idPlace", place.getPlaceId());
        try {
            db.insert("Trip_Suggestions", null, initialValues);
        } catch (android.database.SQLException e) {
        }
    }

    /**
     * Repoints every Trip_Place link from the old place to the new one across all trips; the
     * placeInTrip probe skips the update when no link exists.
     */
    public void replacePlaceInTrips(int oldPlaceId, int newPlaceId) {
        if (placeInTrip(oldPlaceId)) {
            ContentValues values = new ContentValues();
            values.put("_idPlace", newPlaceId);
            db.update("Trip_Place", values, "_idPlace=" + oldPlaceId, null);
        }
    }

    /**
     * Writes only the cityCount column, leaving every other column of the trip row as it is.
     */
    public void updateCityCount(int tripId, int cityCount) {
        ContentValues values = new ContentValues();
        values.put("cityCount", cityCount);
        db.update("Trip", values, "_id="+tripId, null);
    }

    /**
     * The progress goes into the same offline column that tripToValues writes and readTrip reads.
     */
    public void updateOffline(int tripId, float progress) {
        ContentValues values = new ContentValues();
        values.put("offline", progress);
        db.update("Trip", values, "_id="+tripId, null);
    }

    /**
     * Clears every suggestion of the trip; setTripSuggestions calls this before writing the new
     * list.
     */
    public void deleteTripSuggestions(int tripId) {
        db.delete("Trip_Suggestions", "_idTrip = " + tripId, (String[]) null);
    }

    /**
     * Removes one trip and place suggestion pair only.
     */
    public void deleteTripSuggestion(int tripId, int placeId) {
        db.delete("Trip_Suggestions", "_idTrip = " + tripId + " AND _idPlace = " + placeId, (String[]) null);
    }

    /**
     * Removes the link only; the Place row and any other trip's link to that place remain.
     */
    public void deleteTripPlace(int tripId, int placeId) {
        db.delete("Trip_Place", "_idTrip = " + tripId + " AND _idPlace = " + placeId, (String[]) null);
    }

    /**
     * Deletes the link rows first and the Trip row last; the linked Place and User rows themselves
     * are not deleted.
     */
    public void deleteTrip(int tripId) {
        db.delete("Trip_Place", "_idTrip = " + tripId, (String[]) null);
        db.delete("Trip_Suggestions", "_idTrip = " + tripId, (String[]) null);
        db.delete("Trip_User", "_idTrip = " + tripId, (String[]) null);
        db.delete("Trip", "_id = " + tripId, (String[]) null);
    }

}

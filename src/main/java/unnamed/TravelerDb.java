/*
 * Stores Traveler objects in the "Traveler" table and reads them back through a DbAdapter,
 * including the user each traveler refers to. toValues builds the column values for insert and
 * update, and readTraveler fills a Traveler from a cursor row, replacing its user with the one
 * from UserDB when the stored user id is positive. save uses getById to decide between update and
 * insert, and insertAll runs save over a batch inside one transaction.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.torvera.entities.Traveler;

import java.text.ParseException;
import java.util.ArrayList;

public class TravelerDb {

    protected DbAdapter database;

    public TravelerDb(DbAdapter database) {
        this.database = database;
    }


    /**
     * Assumes getUser() is non-null. A null or empty photo URL leaves the "photoUrl" column out of
     * the values, so an update does not overwrite a stored URL with a blank one.
     */
    private static ContentValues toValues(Traveler traveler) {
        ContentValues cv = new ContentValues();
        cv.put("_idTrip", traveler.getTripId());
        cv.put("_idUser", traveler.getUser().getId());
        cv.put("service", traveler.getService());
        cv.put("userData", traveler.getUserData());
        cv.put("fullname", traveler.getFullName());
        cv.put("facebookId", traveler.getFacebookId());
        cv.put("twitterId", traveler.getTwitterId());
        cv.put("email", traveler.getEmail());
        if (traveler.getPhotoUrl() != null && !traveler.getPhotoUrl().equals(""))
            cv.put("photoUrl", traveler.getPhotoUrl());
        if(traveler.getCreated() != null) cv.put("created", DateUtils.toEpochSeconds(traveler.getCreated()));
        return cv;
    }

    /**
     * The passed Traveler must already hold a User object, since only its id is set at first. That
     * user is swapped for the one UserDB returns only when the id is above zero; otherwise the
     * bare user with the stored id stays.
     */
    public static Traveler readTraveler(DbAdapter _database, Cursor cursor, Traveler traveler) {
        traveler.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        traveler.setTripId(cursor.getInt(cursor.getColumnIndex("_idTrip")));
        traveler.getUser().setId(cursor.getInt(cursor.getColumnIndex("_idUser")));
        traveler.setService(cursor.getString(cursor.getColumnIndex("service")));
        traveler.setUserData(cursor.getString(cursor.getColumnIndex("userData")));
        traveler.setFullName(cursor.getString(cursor.getColumnIndex("fullname")));
        traveler.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
        traveler.setTwitterId(cursor.getString(cursor.getColumnIndex("twitterId")));
        traveler.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        traveler.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photoUrl")));

        // A created value of zero or less leaves the date unset. A parse failure is logged and
        // does not stop the read.
        try {
            long created = cursor.getLong(cursor.getColumnIndex("created"));
            if (created > 0) traveler.setCreated(DateUtils.dateFromSeconds(created));
        } catch (ParseException ex) {
            LogUtils.logDebug("", ex.getMessage());
        }

        if(traveler.getUser().getId() > 0) {
            UserDB userDB = new UserDB(_database);
            traveler.setUser(userDB.getUserHidingPassword(traveler.getUser().getId()));
        }

        return traveler;
    }

    /**
     * The traveler's own id is used as the primary key. Its user is saved only when the user id is
     * not -1.
     */
    public void insert(Traveler traveler) {
        ContentValues cv = toValues(traveler);
        cv.put("_id", traveler.getId());
        database.insert("Traveler", null, cv);
        cv.clear();

        if (traveler.getUser().getId() != -1) {
            UserDB userDB = new UserDB(database);
            userDB.saveUser(traveler.getUser());
        }
    }

    public void update(Traveler traveler) {
        ContentValues cv = toValues(traveler);
        database.update("Traveler", cv, "_id=" + traveler.getId(), null);

        if(traveler.getUser().getId() != -1) {
            UserDB userDB = new UserDB(database);
            userDB.saveUser(traveler.getUser());
        }
    }

    /**
     * getById reads the whole row, including the user lookup, just to test whether it exists; id
     * -1 always leads to insert.
     */
    public void save(Traveler traveler) {
        if(getById(traveler.getId()) != null) update(traveler);
        else insert(traveler);
    }

    /**
     * Skips travelers with id -1 and logs each failing save without stopping the loop. The
     * transaction is marked successful whatever failed.
     */
    public synchronized void insertAll(ArrayList<Traveler> travelers) {
        database.beginTransaction();
        for (Traveler traveler : travelers) {
            if (traveler.getId() == -1) continue;
            try {
                save(traveler);
            } catch (Exception ex) {
                String log = ex.getMessage();
                if(log == null) {
                    int travelerId = traveler.getId();
                    log = "insertTraveler travelerId: " + travelerId + " failed: " + ex.getClass().getName();
                }
                LogUtils.logError("TravelerDB", log);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns null for id -1 or when no row matches; otherwise it returns only the first matching
     * row.
     */
    public Traveler getById(int travelerId) {
        Traveler result = null;
        if (travelerId != -1) {
            Cursor cursor = database.query("Traveler", null, "_id=" + travelerId, null, null, null, null);
            Traveler traveler = new Traveler();
            if (cursor.moveToFirst()) result = readTraveler(database, cursor, traveler);
            cursor.close();
        }
        return result;
    }

    public ArrayList<Traveler> getByTrip(int tripId) {
        Cursor cursor = database.query("Traveler", null, "_idTrip = " + tripId, null, null, null, null);
        return readAll(cursor);
    }

    /**
     * Closes the cursor after reading, and drops rows whose id reads as -1.
     */
    private ArrayList<Traveler> readAll(Cursor cursor) {
        ArrayList<Traveler> travelers = new ArrayList<Traveler>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Traveler traveler = new Traveler();
            traveler = readTraveler(database, cursor, traveler);
            if(traveler.getId() != -1) travelers.add(traveler);
            cursor.moveToNext();
        }
        cursor.close();
        return travelers;
    }

    public void delete(int travelerId) {
        database.delete("Traveler", "_id = " + travelerId, (String[])null);
    }
}

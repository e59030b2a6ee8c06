/*
 * Stores Tip objects in the "Tip" table and reads them back through a DbAdapter, along with each
 * tip's author and like. toValues builds the column values that insert and update share, and
 * readTip turns a cursor row back into a Tip, loading its user through UserDB and its like through
 * LikeDao. save picks insert or update by checking whether the id already exists, and insertAll
 * runs save for a batch inside one transaction. Other methods query, page, re-key, move or delete
 * rows with WHERE clauses built from integer ids.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.torvera.entities.Tip;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Set;

public class TipDb {

    protected DbAdapter database;

    public TipDb(DbAdapter database) {
        this.database = database;
    }

    /**
     * Leaves out "_id" so that update never rewrites the key; insert adds it separately. Dates are
     * written as epoch seconds, and a null date leaves its column out of the values.
     */
    private static ContentValues toValues(Tip tip) {
        ContentValues cv = new ContentValues();
        cv.put("_idPlace", tip.getPlaceId());
        cv.put("_idUser", tip.getUser().getId());
        cv.put("text", tip.getText());
        cv.put("locale", tip.getLocale());
        cv.put("grade", tip.getGrade());
        cv.put("likeCount", tip.getLikeCount());
        cv.put("dislikeCount", tip.getDislikeCount());
        cv.put("foursquareId", tip.getFoursquareId());
        cv.put("foursquareUrl", tip.getFoursquareUrl());
        if(tip.getCreated() != null) cv.put("created", DateUtils.toEpochSeconds(tip.getCreated()));
        if(tip.getUpdated() != null) cv.put("updated", DateUtils.toEpochSeconds(tip.getUpdated()));
        return cv;
    }

    /**
     * The cursor must already sit on a row that holds every named column. The tip's own id is read
     * first because the like lookup at the end is keyed on it.
     */
    public static Tip readTip(DbAdapter _database, Cursor cursor, Tip tip) {
        UserDB userDB = new UserDB(_database);

        tip.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        tip.setPlaceId(cursor.getInt(cursor.getColumnIndex("_idPlace")));
        tip.setUser(userDB.getUserHidingPassword(cursor.getInt(cursor.getColumnIndex("_idUser"))));
        tip.setText(cursor.getString(cursor.getColumnIndex("text")));
        tip.setLocale(cursor.getString(cursor.getColumnIndex("locale")));

        tip.setGrade(cursor.getDouble(cursor.getColumnIndex("grade")));
        tip.setLikeCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
        tip.setDislikeCount(cursor.getInt(cursor.getColumnIndex("dislikeCount")));
        tip.setFoursquareId(cursor.getString(cursor.getColumnIndex("foursquareId")));
        tip.setFoursquareUrl(cursor.getString(cursor.getColumnIndex("foursquareUrl")));

        // A stored value of zero or less leaves that date unset on the tip, matching toValues,
        // which writes nothing when the date is null. A parse failure is logged and the rest of
        // the tip is still returned.
        try {
            long created = cursor.getLong(cursor.getColumnIndex("created"));
            if (created > 0) tip.setCreated(DateUtils.dateFromSeconds(created));

            long updated = cursor.getLong(cursor.getColumnIndex("updated"));
            if (updated > 0) tip.setUpdated(DateUtils.dateFromSeconds(updated));

        } catch (ParseException ex) {
            LogUtils.logDebug("", ex.getMessage());
        }

        int tipId = tip.getId();
        LikeDao likeDao = new LikeDao(_database);
        tip.setLike(likeDao.findByObject(tipId, "Tip"));

        return tip;
    }

    public void insert(Tip tip) {
        ContentValues cv = toValues(tip);
        // The tip's own id becomes the primary key, so rows keep the ids they were given rather
        // than new auto-assigned ones.
        cv.put("_id", tip.getId());
        database.insert("Tip", null, cv);
        cv.clear();

        UserDB userDB = new UserDB(database);
        userDB.saveUser(tip.getUser());

        // An id of -1 marks a like that has no identity yet, so it is not written.
        if (tip.getLike() != null && tip.getLike().getId() != -1) {
            LikeDao likeDao = new LikeDao(database);
            likeDao.save(tip.getLike());
        }

    }

    public void update(Tip tip) {
        ContentValues cv = toValues(tip);
        database.update("Tip", cv, "_id=" + tip.getId(), null);

        UserDB userDB = new UserDB(database);
        userDB.saveUser(tip.getUser());

        if (tip.getLike() != null && tip.getLike().getId() != -1) {
            LikeDao likeDao = new LikeDao(database);
            likeDao.save(tip.getLike());
        }
    }

    /**
     * A tip with id -1 is never found by exists, so it always goes through insert.
     */
    public void save(Tip tip) {
        if(exists(tip.getId())) update(tip);
        else insert(tip);
    }

    /**
     * Tips with id -1 are skipped. Each save is wrapped in its own try, so one failing tip is
     * logged and the loop moves on to the next, and the transaction is still marked successful.
     * When an exception has no message, the log line is built from the tip id and the exception's
     * class name.
     */
    public synchronized void insertAll(ArrayList<Tip> tips) {
        database.beginTransaction();
        for(Tip tip : tips) {
            if(tip.getId() == -1) continue;
            try {
                save(tip);
            } catch (Exception ex) {
                String log = ex.getMessage();
                if(log == null) {
                    int tipId = tip.getId();
                    log = "insertTip tipId: " + tipId + " failed: " + ex.getClass().getName();
                }
                LogUtils.logError("TipDB", log);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns false for id -1 without querying, and true as soon as the cursor has at least one
     * matching row.
     */
    public boolean exists(int tipId) {
        boolean exists = false;
        if (tipId != -1) {
            Cursor cursor = database.query("Tip", null, "_id=" + tipId, null, null, null, null);
            if (cursor.moveToFirst()) exists = true;
            cursor.close();
            }
        return exists;
    }


    /**
     * For placeId 5 and locales {"en","fr"}, the loop yields "_idPlace = 5 AND locale IN
     * ('en','fr'," and the trailing comma is then cut off before ")" is added. A null or empty set
     * applies no locale filter. The limit "pagerPosition, pageSize" reads in SQLite's LIMIT syntax
     * as offset then row count, and rows come back in descending grade order.
     */
    public ArrayList<Tip> getByPlace(int placeId, int pagerPosition, int pageSize, Set<String> locales) {
        String selection = "_idPlace = " + placeId;
        if(locales != null && locales.size() > 0) {
            selection += " AND locale IN (";
            for(String locale : locales) {
                selection += DatabaseUtils.sqlEscapeString(locale) + ",";
            }
            // Strip off the extra comma
            selection = selection.substring(0, selection.lastIndexOf(",")) + ")";
        }
        Cursor cursor = database.queryWithLimit("Tip", null, selection, null, null, null, "grade DESC",
                pagerPosition + ", " + pageSize);
        return readAll(cursor);
    }

    /**
     * Closes the cursor once all rows are read, so callers must not use it afterwards. Rows whose
     * id reads as -1 are dropped.
     */
    private ArrayList<Tip> readAll(Cursor cursor) {
        ArrayList<Tip> tips = new ArrayList<Tip>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Tip tip = new Tip();
            tip = readTip(database, cursor, tip);
            if(tip.getId() != -1) tips.add(tip);
            cursor.moveToNext();
        }
        cursor.close();
        return tips;
    }

    /**
     * True when no row has an id greater than or equal to tipId; for example, if the largest
     * stored id is 40, then isEmptyFrom(41) is true and isEmptyFrom(40) is false.
     */
    public boolean isEmptyFrom(int tipId) {
        boolean empty = true;
        Cursor cursor = database.query("Tip", null, "_id>=" + tipId, null, null, null, null);
        if(cursor.moveToFirst()) empty = false;
        cursor.close();
        return empty;
    }

    /**
     * Writes only the three rating columns, so text, dates and other columns stay as stored.
     */
    public void updateRatings(Tip tip) {
        ContentValues cv = new ContentValues();
        cv.put("grade", tip.getGrade());
        cv.put("likeCount", tip.getLikeCount());
        cv.put("dislikeCount", tip.getDislikeCount());
        int tipId = tip.getId();
        database.update("Tip", cv, "_id=" + tipId, null);
    }

    /**
     * Changes the row's primary key in place. Rows in other tables that refer to oldId are not
     * touched here.
     */
    public void updateId(int oldId, int newId) {
        ContentValues cv = new ContentValues();
        cv.put("_id", newId);
        database.update("Tip", cv, "_id=" + oldId, null);
    }

    public boolean hasTipsAtPlace(int placeId) {
        boolean hasTips = false;
        String where = "_idPlace=" + placeId;

        Cursor cursor = database.query("Tip", null, where, null, null, null, null);
        if(cursor.moveToFirst()) hasTips = true;
        cursor.close();

        return hasTips;
    }

    /**
     * Re-points every tip of place oldId to place newId; the existence check skips the update when
     * the place has no tips.
     */
    public void moveToPlace(int oldId, int newId) {
        if(hasTipsAtPlace(oldId)) {
            ContentValues cv = new ContentValues();
            cv.put("_idPlace", newId);
            database.update("Tip", cv, "_idPlace=" + oldId, null);
        }
    }

    public void delete(int tipId) {
        database.delete("Tip", "_id = " + tipId, (String[])null);
    }
}

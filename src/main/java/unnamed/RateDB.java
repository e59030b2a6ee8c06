package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.torvera.entities.Rate;

/**
 * Represent the data access object for {@link Rate}
 */
public class RateDB {

    protected DbAdapter db;

    public RateDB(DbAdapter db) {
        this.db = db;
    }

    /**
     * _id is left out, so updates never change the id. insertRate adds it separately.
     */
    private static ContentValues rateToValues(Rate r) {
        ContentValues values = new ContentValues();
        values.put("_idPlace", r.getPlaceId());
        values.put("_idUser", r.getUserId());
        values.put("value", r.getValue());
        return values;
    }

    public static Rate readRate(Cursor cu, Rate rate) {
        rate.setId(cu.getInt(cu.getColumnIndex("_id")));
        rate.setPlaceId(cu.getInt(cu.getColumnIndex("_idPlace")));
        rate.setUserId(cu.getInt(cu.getColumnIndex("_idUser")));
        rate.setValue(cu.getString(cu.getColumnIndex("value")));
        return rate;
    }

    public void insertRate(Rate rate) {
        ContentValues newValues = rateToValues(rate);
        newValues.put("_id", rate.getId());

        // We delete any possible duplicate rate for this place done by this user as well
        deleteRateByPlaceAndUser(rate.getPlaceId(), rate.getUserId());
        db.insert("Rate", null, newValues);
        newValues.clear();
    }

    public void updateRate(Rate rate) {
        ContentValues values = rateToValues(rate);
        db.update("Rate", values, "_id=" + rate.getId(), null);
    }

    public void saveRate(Rate rate) {
        // An id of -1 always takes the insert path, because getRate returns null for it without
        // querying.
        if (getRate(rate.getId()) != null) {
            updateRate(rate);
        } else {
            insertRate(rate);
        }
    }

    /**
     * Gets an rate from the database depending on the given id
     *
     * @param rateId       of the rate
     * @return an instance of an rate
     */
    public Rate getRate(int rateId) {
        if (rateId == -1) {
            return null;
        }
        Cursor cu = db.query("Rate", null, "_id=" + rateId,
                null, null, null, null);
        Rate rate = new Rate();
        rate = cu.moveToFirst() ? readRate(cu, rate) : null;
        cu.close();
        return rate;
    }

    public Rate getRateByPlaceAndUser(int placeId, int userId) {
        Rate rate = null;
        // Never returns null. Missing ids or no matching row yield an empty Rate. If several rows
        // match, the first is used.
        if ((userId == -1) || (placeId == -1)) {
            return new Rate();
        }
        Cursor cu = db.query("Rate", null, "_idPlace=" + placeId + " AND " +
            "_idUser=" + userId, null, null, null, null);
        rate = new Rate();
        if (cu.moveToFirst()) {
            rate = readRate(cu, rate);
        }
        cu.close();
        return rate;
    }

    public boolean noRateFrom(int number) {
        Cursor cu = db.query("Rate", null, "_id>=" + number, null, null, null, null);
        boolean notFrom = !cu.moveToFirst();
        cu.close();
        return notFrom;
    }

    public void changeRateId(int oldId, int newId) {
        ContentValues newValues = new ContentValues();
        newValues.put("_id", newId);
        // No existence check: an unknown oldId updates zero rows.
        db.update("Rate", newValues, "_id=" + oldId, null);
    }

    public boolean hasRateForPlace(int placeId) {
        Cursor cu = db.query("Rate", null, "_idPlace=" + placeId, null, null,
                null, null);
        boolean hasRate = cu.moveToFirst();
        cu.close();
        return hasRate;
    }

    public void changeRatePlace(int oldPlaceId, int newPlaceId) {
        if (hasRateForPlace(oldPlaceId)) {
            ContentValues newValues = new ContentValues();
            newValues.put("_idPlace", newPlaceId);
            // Moves the rates of every user from the old place to the new one.
            db.update("Rate", newValues, "_idPlace=" + oldPlaceId, null);
        }
    }

    /**
     * Deletes a rate from the database
     *
     * @param rateId of the rate to delete
     */
    public void deleteRate(int rateId) {
        db.delete("Rate", "_id = " + rateId, (String[]) null);
    }

    /**
     * Deletes the rates of a user for a place from the database
     *
     * @param placeId the id of the place
     * @param userId  the id of the user
     */
    public void deleteRateByPlaceAndUser(int placeId, int userId) {
        db.delete("Rate",
            "_idPlace = " + placeId + " AND _idUser = " + userId,
            (String[]) null);
    }
}

/*
 * Maps Offer entities to rows of the Offer table through the shared DbAdapter. save checks whether
 * the id exists and then calls update or insert. insertAll runs save over a list inside one
 * transaction, and findByPlace and deleteByPlace act on all offers of one place.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.torvera.entities.Offer;

import java.util.ArrayList;

public class OfferDao {

    protected DbAdapter db;
    
    public OfferDao(DbAdapter db) {
        this.db = db;
    }
    
    private static ContentValues toContentValues(Offer offer) {
        ContentValues values = new ContentValues();
        values.put("_idPlace", offer.getPlaceId());
        values.put("title", offer.getTitle());
        values.put("web", offer.getWeb());
       return values;
    }
    
    public static Offer fromCursor(Cursor cursor, Offer offer) {
        offer.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        offer.setPlaceId(cursor.getInt(cursor.getColumnIndex("_idPlace")));
        offer.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        offer.setWeb(cursor.getString(cursor.getColumnIndex("web")));
        return offer;
    }

    public void insert(Offer offer) {
        ContentValues values = toContentValues(offer);
        // The offer's own id becomes the primary key.
        values.put("_id", offer.getId());
        db.insert("Offer", null, values);
        values.clear();
    }
    
    public void update(Offer offer) {
        ContentValues values = toContentValues(offer);
        db.update("Offer", values, "_id="+offer.getId(), null);
    }
    
    public void save(Offer offer) {
        if (existsById(offer.getId()))
            update(offer);
        else 
            insert(offer);
    }

    /**
     * A null list does nothing, and offers with id -1 are skipped. An exception from one offer is
     * logged and the loop goes on, so the transaction is still marked successful and the offers
     * that saved are committed. The method is synchronized on this DAO.
     */
    public synchronized void insertAll(ArrayList<Offer> offers) {
        if(offers!=null) {
            db.beginTransaction();
            for (Offer o : offers) {
                if(o.getId()!=-1) {
                    try {
                        save(o);
                    } catch (Exception e) {
                        // When the exception has no message, the log names the offer id and the
                        // exception class instead.
                        LogUtils.logError("OfferDB", e.getMessage() == null ? "insertOffer offerId: " + o.getId() + " failed: " + e.getClass().getName() : e.getMessage());
                    }
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public boolean existsById(int id){
        Cursor cursor = db.query("Offer", null, "_id=" + id, null, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public ArrayList<Offer> findByPlace(int placeId) {
        Cursor cursor;
        Offer offer;
        ArrayList<Offer> offers=new ArrayList<Offer>();
        // A place id of -1 returns an empty list without querying; otherwise every offer row for
        // the place is read.
        if (placeId!=-1) {
            cursor = db.query("Offer", null, "_idPlace=" + placeId, null, null, null, null);
            cursor.moveToFirst();
            // isAfterLast is true for an empty cursor, so no rows means the loop never runs and
            // the list stays empty.
            while (!cursor.isAfterLast()) {
                offer = fromCursor(cursor, new Offer());
                offers.add(offer);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return offers;
    }

    public void deleteByPlace(int id) {
        // Removes every offer of the place in one statement.
        db.delete("Offer", "_idPlace = " + id, null);
    }
}

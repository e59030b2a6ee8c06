/*
 * Stores Photo records in the Photo table, keyed by the photo id together with a reference id and
 * an item-type string, with the auto-assigned _id kept as the photo's local id. savePhoto upserts
 * by first looking up that key with getPhoto and then calling updatePhoto or insertPhoto.
 * insertPhotos runs the upsert for a whole list inside one transaction. The remaining queries
 * list, check, reassign or delete rows by reference, photo id or local id.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.torvera.entities.Photo;

import java.util.ArrayList;

public class PhotoDB{
    protected DbAdapter database;

    public PhotoDB(DbAdapter database){
        this.database = database;
    }

    /**
     * _id is left out, so inserts get a fresh local id and updates keep the existing one; isMain
     * is stored as an int.
     */
    private static ContentValues toValues(Photo p, int referenceId, String itemType){
        ContentValues initialValues = new ContentValues();
        initialValues.put("_idPhoto", p.getId());
        initialValues.put("_idReference", referenceId);
        initialValues.put("_itemType", itemType);
        initialValues.put("authorName", p.getAuthorName());
        initialValues.put("authorUrl", p.getAuthorUrl());
        initialValues.put("isMain", p.getMainAsInt());
        initialValues.put("voteCount", p.getVoteCount());
        initialValues.put("thumbSize", p.getThumbUrl());
        initialValues.put("listSize", p.getListUrl());
        initialValues.put("mobileSize", p.getMobileUrl());
        initialValues.put("webSize", p.getWebUrl());
        initialValues.put("localImage", p.getFileName());

        return initialValues;
    }

    /**
     * Overwrites the fields it reads on the given object; _idReference and _itemType are not read
     * back.
     */
    public static Photo readPhoto(Cursor c, Photo p){
        p.setLocalId(c.getInt(c.getColumnIndex("_id")));
        p.setId(c.getInt(c.getColumnIndex("_idPhoto")));
        p.setAuthorName(c.getString(c.getColumnIndex("authorName")));
        p.setAuthorUrl(c.getString(c.getColumnIndex("authorUrl")));
        p.setMainFromInt(c.getInt(c.getColumnIndex("isMain")));
        p.setVoteCount(c.getInt(c.getColumnIndex("voteCount")));
        p.setThumbUrl(c.getString(c.getColumnIndex("thumbSize")));
        p.setListUrl(c.getString(c.getColumnIndex("listSize")));
        p.setMobileUrl(c.getString(c.getColumnIndex("mobileSize")));
        p.setWebUrl(c.getString(c.getColumnIndex("webSize")));
        p.setFileName(c.getString(c.getColumnIndex("localImage")));

        return p;
    }

    public void insertPhoto(Photo p, int referenceId, String itemType){
        ContentValues initialValues = toValues(p, referenceId, itemType);
        database.insert("Photo", null, initialValues);

        initialValues.clear();
    }

    /**
     * Matches the row by local id, so getLocalId must already hold the stored _id, as savePhoto
     * arranges.
     */
    public void updatePhoto(Photo p, int referenceId, String itemType){
        ContentValues updateValues = toValues(p, referenceId, itemType);

        database.update("Photo", updateValues, "_id="+p.getLocalId(), null);
    }

    /**
     * If photo 7 is already stored for reference 3 and type x with local _id 12, p's local id
     * becomes 12 and row 12 is overwritten; otherwise a new row is inserted.
     */
    public void savePhoto(Photo p, int referenceId, String itemType){
        Photo existing = getPhoto(p.getId(), referenceId, itemType);
        if(existing != null){
            p.setLocalId(existing.getLocalId());
            updatePhoto(p, referenceId, itemType);
        }else{
            insertPhoto(p, referenceId, itemType);
        }
    }

    /**
     * Returns null when no row matches the key, and the first row if several do.
     */
    public Photo getPhoto(int photoId, int referenceId, String itemType){
        Cursor c = database.query("Photo", null, "_idPhoto="+photoId + " AND _idReference = " + referenceId + " AND _itemType = ?", new String[]{String.valueOf(itemType)}, null, null, null);

        Photo p = new Photo();

        if(c.moveToFirst()){
            p = readPhoto(c, p);
        }else{
            p = null;
        }

        c.close();

        return p;
    }

    public Photo getMainPhoto(int referenceId, String itemType){
        Cursor c = database.query("Photo", null, "_idReference="+referenceId + " AND _itemType = ? AND isMain=1", new String[]{String.valueOf(itemType)}, null, null, null);

        // An empty photo is returned when there is no main photo
        Photo p = new Photo();

        c.moveToFirst();
        while (!c.isAfterLast()) {
            // The same object is reused, so if several rows have isMain=1, the fields from the
            // last row read are the ones returned.
            p = readPhoto(c, p);
            c.moveToNext();
        }

        c.close();
        return p;
    }

    public ArrayList<Photo> getPhotos(int referenceId, String itemType){
        ArrayList<Photo> photos = new ArrayList<Photo>();

        Cursor c = database.query("Photo", null, "_idReference="+referenceId + " AND _itemType = ?", new String[]{String.valueOf(itemType)}, null, null, null);

        Photo p;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // A new Photo is needed for each row because readPhoto fills the object it is given;
            // reusing one would add the same object repeatedly.
            p = new Photo();
            p = readPhoto(c, p);
            photos.add(p);
            c.moveToNext();
        }

        c.close();
        return photos;
    }

    /**
     * A photo whose save throws is logged and skipped, and the transaction is still marked
     * successful, so the other photos are committed; itemId is passed through as the item type.
     */
    public synchronized void insertPhotos(ArrayList<Photo> photos, int referenceId, String itemId){
        database.beginTransaction();
        for(Photo p: photos){
            try{
                savePhoto(p, referenceId, itemId);
            }catch(Exception e){
                LogUtils.logError("PhotoDB", e.getMessage() == null ? "insertPhotos photoId: " + p.getLocalId() + " failed: " + e.getClass().getName() : e.getMessage());
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // True when no stored photo has an id of at least photoId
    public boolean noPhotosFrom(int photoId){
        Cursor c = database.query("Photo", null, "_idPhoto>="+photoId, null, null, null, null);
        boolean no = !c.moveToFirst();
        c.close();
        return no;
    }

	/**
	 * True when at least one photo exists for this reference and type.
	 */
	public boolean hasPhotos(int referenceId, String itemType){
        Cursor c = database.query("Photo", null, "_idReference="+referenceId+ " AND _itemType=?", new String[]{String.valueOf(itemType)}, null, null, null);
        boolean moved = c.moveToFirst();
        c.close();
        return moved;
    }

	/**
	 * Moves every photo of oldReferenceId with this type to newReferenceId, and does nothing when
	 * there are none.
	 */
	public void reassignPhotos(int oldReferenceId, int newReferenceId, String itemType){
        if (hasPhotos(oldReferenceId, itemType)){
	        ContentValues updateValues = new ContentValues();
	        updateValues.put("_idReference", newReferenceId);

	        String condition = "_idReference="+oldReferenceId+" AND _itemType=?";
			database.update("Photo", updateValues, condition, new String[]{String.valueOf(itemType)});
        }
    }

    public void deletePhoto(int localPhotoId){
        // Deletes by local _id, not by photo id.
        database.delete("Photo", "_id = "+localPhotoId, null);
    }
}

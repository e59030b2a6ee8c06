/*
 * Maps Like entities to rows of the Like table through the shared DbAdapter and back. save checks
 * whether the row id already exists and then calls update or insert. The other methods look likes
 * up by object id and model, rewrite ids, or delete by id.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.torvera.entities.Like;

public class LikeDao {
    
    protected DbAdapter db;
    
    public LikeDao(DbAdapter db) {
        this.db = db;
    }
    
    /**
     * _idUser is left out when the like has no user, so the column stays null on insert and keeps
     * its old value on update.
     */
    private static ContentValues toContentValues(Like like) {
        ContentValues values = new ContentValues();
        values.put("_objectId", like.getObjectId());
        values.put("_objectModel", like.getObjectModel());
        values.put("value", like.getValue());
        if (like.getUser()!=null)
            values.put("_idUser", like.getUser().getId());
        return values;
    }
    
    /**
     * Fills the given Like from the cursor's current row and returns it. The like must already
     * hold a user object, because the user id is written into it.
     */
    public static Like fromCursor(Cursor cursor, Like like) {
        like.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        like.setObjectId(cursor.getInt(cursor.getColumnIndex("_objectId")));
        like.setObjectModel(cursor.getString(cursor.getColumnIndex("_objectModel")));
        like.setValue(cursor.getString(cursor.getColumnIndex("value")));
        like.getUser().setId(cursor.getInt(cursor.getColumnIndex("_idUser")));
        return like;
    }

    public void insert(Like like) {
        ContentValues values = toContentValues(like);
        // The entity's own id is stored as the primary key instead of letting SQLite assign one.
        values.put("_id",like.getId());
        db.insert("Like", null, values);
        values.clear();
    }
    
    public void update(Like like) {
        ContentValues values = toContentValues(like);
        db.update("Like",values, "_id="+like.getId(), null);
    }
    
    public void save(Like like) {
        // Nothing is stored for a null like or one whose object id is -1. An id of -1 is never
        // found by existsById, so such a like goes to insert.
        if (like != null && like.getObjectId()!=-1) {
            if (existsById(like.getId()))
                update(like);
            else { 
                insert(like);
            }
        }
    }

    public boolean existsById(int id){
        Cursor cursor;
        boolean exists = false;
        // An id of -1 returns false without querying.
        if(id!=-1){
            cursor = db.query("Like", null, "_id=" + id, null, null, null, null);
            exists = cursor.moveToFirst();
            cursor.close();
        }
        return exists;
    }

    public Like findByObject(int objectId, String objectModel){
        Cursor cursor;
        Like like;
        // An object id of -1, or no matching row, gives a new empty Like rather than null; if
        // several rows match, only the first is read.
        if(objectId==-1){
            like = new Like();
        } else {
            cursor = db.query("Like", null, "_objectId=" + objectId+" AND _objectModel = ?", new String[]{String.valueOf(objectModel)}, null, null, null);
            like = new Like();
            if (cursor.moveToFirst()) {
                like = fromCursor(cursor, like);
            }
            cursor.close();
        }
        return like;
    }

    public void updateObjectId(int currentObjectId, String objectModel, int objectId){
        ContentValues values = new ContentValues();
        values.put("_objectId", objectId);
        // Moves every like of the given model from currentObjectId to objectId.
        db.update("Like", values, "_objectId="+currentObjectId+" AND _objectModel = ?", new String[]{String.valueOf(objectModel)});
    }

    public boolean isEmptyFrom(int from) {
        // True when no row has an id at or above from; e.g. with ids 3 and 7, from 5 gives false
        // and from 8 gives true.
        Cursor c = db.query("Like", null, "_id>=" + from, null, null, null, null);
        boolean isEmpty = !c.moveToFirst();
        c.close();
        return isEmpty;
    }

    public void updateId(int currentId, int likeId) {
        ContentValues values = new ContentValues();
        values.put("_id", likeId);
        // Rewrites the primary key of the matching row.
        db.update("Like", values, "_id=" + currentId, null);
    }

    public void deleteById(int likeId) {
        db.delete("Like", "_id = " + likeId, null);
    }
}

/*
 * Persists request records (URL, body, method, reference id, API path, JSON extras, file path,
 * flags and attempt count) in the Pending table through a DbAdapter and reads them back as
 * ViewState objects. toValues and readRequest are the two halves of the column mapping, and every
 * write and read goes through them. Callers can list rows oldest first, filter them by referenceId
 * or by the media path, bump a retry count, or delete by row id or reference. Only insertRequest
 * and updateNumTries turn an SQLException into an ErrorException.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.torvera.exceptions.ErrorException;

import java.util.ArrayList;

public class PendingDB {
    /**
     * Table name used by every query here; it is public static and not final, so a reassignment
     * redirects all of them.
     */
    public static String tableName = "Pending";
    protected DbAdapter database;

    public PendingDB(DbAdapter database){
        this.database = database;
    }

    /**
     * Builds the full column set for insert and update; the row's _id is not included, so updates
     * never change it.
     */
    private static ContentValues toValues(ViewState request){
        ContentValues initialValues = new ContentValues();
        initialValues.put("request", request.getUrl());
        initialValues.put("body", request.getForm());
        initialValues.put("method", request.getMethod());
        initialValues.put("referenceId", request.getObjectId());
        initialValues.put("apiMethod", request.getPath());
        initialValues.put("parameters", request.getExtrasJson());
        initialValues.put("optional", request.getMetadataJson());
        // Stamped with the current time on every call, including updateRequest, so updating a row
        // moves it to the end of getAllRequests' oldest-first order.
        initialValues.put("date", System.currentTimeMillis());
        initialValues.put("photo", request.getFilePath());
        initialValues.put("hasToUpdate", request.getLocalUpdateFlag());
        initialValues.put("type", request.getObjectType());
        initialValues.put("numTries", request.getAttempts());

        return initialValues;
    }

    /**
     * Fills the object passed in from the cursor's current row, so the cursor must already be on a
     * row; the date column is not read back.
     */
    public static ViewState readRequest(Cursor cursor, ViewState request){
        request.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        request.setUrl(cursor.getString(cursor.getColumnIndex("request")));
        request.setForm(cursor.getString(cursor.getColumnIndex("body")));
        request.setMethod(cursor.getInt(cursor.getColumnIndex("method")));
        request.setObjectId(cursor.getInt(cursor.getColumnIndex("referenceId")));
        request.setPath(cursor.getString(cursor.getColumnIndex("apiMethod")));
        request.setExtrasJson(cursor.getString(cursor.getColumnIndex("parameters")));
        request.setMetadataJson(cursor.getString(cursor.getColumnIndex("optional")));
        request.setFilePath(cursor.getString(cursor.getColumnIndex("photo")));
        request.setLocalUpdateFlag(cursor.getInt(cursor.getColumnIndex("hasToUpdate")));
        request.setObjectType(cursor.getInt(cursor.getColumnIndex("type")));
        request.setAttempts(cursor.getInt(cursor.getColumnIndex("numTries")));

        return request;
    }

    /**
     * A failed SQL insert is logged and rethrown as an ErrorException with code 0.
     */
    public void insertRequest(ViewState request) throws ErrorException {
        try{
            ContentValues initialValues = toValues(request);
            database.insert(tableName, null, initialValues);
        }catch (SQLException se){
            LogUtils.logError("PendingDB", "Error in insertRequest");
            throw new ErrorException("Error in insertRequest", 0);
        }
    }

    public void updateRequest(ViewState request){
        ContentValues updateValues = toValues(request);
        // The row is matched by the request's _id, so the request must have come from readRequest;
        // a request without a stored id updates nothing.
        database.update(tableName, updateValues, "_id=" + request.getId(), null);
    }

    public ArrayList<ViewState> getAllRequests(){
        ArrayList<ViewState> requests = new ArrayList<ViewState>();

        // Sorted by date ascending, so the oldest insert or update comes first; on an empty table
        // isAfterLast is already true and an empty list is returned.
        Cursor c = database.query(tableName, null, null, null, null, null, "date ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ViewState request = readRequest(c, new ViewState());
            requests.add(request);
            c.moveToNext();
        }
        c.close();
        return requests;
    }

    public void deleteRequest(int id){
        String whereClause = "_id = ?";
        String[] whereArgs = {""+id};
        database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Removes every row sharing the referenceId, not just one.
     */
    public void deleteRequestsByReference(int referenceId) {
        String whereClause = "referenceId = ?";
        String[] whereArgs = {""+referenceId};
        database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * The new count is the in-memory attempts plus one, not the stored value plus one. The request's
     * own attempts value is left unchanged, so two calls with the same object both store the same count.
     */
    public void updateNumTries(ViewState request) throws ErrorException {
        try{
            ContentValues updateValues = new ContentValues();
            updateValues.put("numTries", request.getAttempts()+1);
            database.update(tableName, updateValues, "_id=" + request.getId(), null);
            updateValues.clear();
        }catch (SQLException se){
            LogUtils.logError("PendingDB", "Error in updateNumTries");
            throw new ErrorException("Error in updateNumTries", 0);
        }
    }

    public ArrayList<ViewState> getRequestsByReference(int referenceId){
        ArrayList<ViewState> requests = new ArrayList<ViewState>();

        // No sort order is given, so the order of the result is whatever the database returns.
        Cursor c = database.query(tableName, null, "referenceId="+ referenceId, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ViewState request = readRequest(c, new ViewState());
            requests.add(request);
            c.moveToNext();
        }
        c.close();
        return requests;
    }
    public ArrayList<ViewState> getMediaRequests(){
        ArrayList<ViewState> requests = new ArrayList<ViewState>();

        // Only rows whose apiMethod equals the exact string media.json match.
        Cursor c = database.query(tableName, null, "apiMethod='media.json'", null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ViewState request = readRequest(c, new ViewState());
            requests.add(request);
            c.moveToNext();
        }
        c.close();
        return requests;
    }
}

/*
 * Opens one SQLite database for the whole process and wraps its query, insert, update, delete and
 * transaction calls. The database lives either under the app's external files directory or under a
 * fixed internal path. getInstance builds the single adapter on first use, and its constructor
 * runs openOrUpgrade. openOrUpgrade removes any legacy database file, opens or creates the current
 * file, then either moves the schema forward one version at a time or rebuilds it through
 * dropAndCreateTables. Every wrapper uses the one SQLiteDatabase in db, and callers pair
 * beginTransaction with setTransactionSuccessful and endTransaction themselves.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;

import java.io.File;

public class DbAdapter {
    
    /**
     * Volatile, so the unsynchronized read in getInstance sees a fully built adapter. It is set
     * only after the constructor returns, so if opening throws it stays null and the next
     * getInstance tries again.
     */
    private static volatile DbAdapter instance = null;
    /**
     * Appended to the app's external files directory when the external location is chosen; the
     * legacy file is also looked for under this same directory.
     */
    public static String databasesDir = "/databases";
    /**
     * Fixed internal directory, used when external storage is not requested; it is also where the
     * legacy phone file is looked for.
     */
    private static String phoneDatabasesDir = "/data/data/com.torvera/databases";
    /**
     * Appended to the chosen directory to form the current database path, e.g.
     * /data/data/com.torvera/databases/torvera.db for the phone location.
     */
    public static String databaseFileName = "/torvera.db";
    /**
     * Name of an older database file; if it exists in either location, openOrUpgrade deletes it
     * and calls AppUtils.logout.
     */
    public static String legacyDatabaseName = "/torvera";

    /**
     * Target schema version. openOrUpgrade compares the file's stored version to it, and both the
     * last migration step and dropAndCreateTables write it. A schema change needs this raised, a
     * new migration step and the matching change in the create statements.
     */
    private static int databaseVersion = 10;
    
    protected Context context;
    protected boolean isOpen = false;
    /**
     * The single connection shared by every wrapper here and by the DAOs that call through this
     * adapter; it is assigned in openOrUpgrade.
     */
    protected SQLiteDatabase db;
    
    /**
     * Private, so adapters come only from getInstance. Opening happens at once, so a
     * SQLiteException from openOrUpgrade escapes the constructor.
     */
    private DbAdapter(Context context, boolean external) {
        this.context = context;
        openOrUpgrade(external);
    }
    
    /**
     * Re-checks instance under the class lock. If two threads both saw null in getInstance, only
     * the first opens the database; the second finds it set and returns.
     */
    private static synchronized void createInstance(Context context, boolean external) {
        if (instance==null) {
            instance = new DbAdapter(context, external);
        }
    }
    
    /**
     * Picks the directory and makes sure it exists, then clears any legacy file, opens or creates
     * the current file and brings its schema to databaseVersion. If an SQLite failure happens
     * after opening, it rebuilds the tables, closes the connection and rethrows, so no adapter is
     * stored.
     */
    private void openOrUpgrade(boolean useExternal) {
        // The internal directory is the default and is replaced only when external storage is
        // requested.
        String dir = phoneDatabasesDir;
        if (useExternal) {
            // The external location is the app-specific files directory with databasesDir
            // appended.
            dir = context.getExternalFilesDir(null).toString() + databasesDir;
            File f = new File(dir);
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    LogUtils.logError("DBADAPTER","Create dir in sdcard failed");
                    // Throws without opening, so no adapter is stored.
                    throw new SQLiteException("Create dir in sdcard failed");
                }
            }
        } else {
            // Internal branch: the fixed phone directory is created if missing, and a failed
            // mkdirs stops opening with a SQLiteException.
            File f = new File(dir);
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    LogUtils.logError("DBADAPTER","Create dir in phone failed");
                    throw new SQLiteException("Create dir in phone failed");
                }
            }
        }
        try {
            File flegacyDatabasePhone = new File(phoneDatabasesDir + legacyDatabaseName);
            File flegacyDatabaseSDCard;
            // The external legacy path is built only when a context and an external files
            // directory are available; otherwise the phone path is checked twice.
            if (context!=null && context.getExternalFilesDir(null) != null)
                flegacyDatabaseSDCard = new File(context.getExternalFilesDir(null).toString() + databasesDir + legacyDatabaseName);
            else 
                flegacyDatabaseSDCard = new File(phoneDatabasesDir + legacyDatabaseName);
            // Either legacy file triggers deletion of both. Deleting a missing file just returns
            // false, so the second delete is harmless.
            if (flegacyDatabasePhone.exists() || flegacyDatabaseSDCard.exists()) {
                
                //Database in previous version, must delete and create a new one
                flegacyDatabasePhone.delete();
                flegacyDatabaseSDCard.delete();
                AppUtils.logout(context);
            }
            
            // CREATE_IF_NECESSARY turns a missing file into an empty database whose stored version
            // is 0, which the checks below send to the full rebuild.
            db = SQLiteDatabase.openDatabase(dir + databaseFileName,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY);

            // Nothing runs when the stored version already equals databaseVersion. Otherwise the
            // checks below run in order, each reading the version the step before just set. A file
            // at version 4 therefore runs the 4, 5, 6, 7, 8 and 9 steps and ends at 10.
            if (db.getVersion() != databaseVersion) {
                // Each step adds its columns or tables in its own transaction and sets the next
                // version before marking success. If a statement throws, that step's transaction
                // is still open when the catch below handles it.
                if (db.getVersion() == 1) { // If DB version == 1
                    db.beginTransaction();
                    db.execSQL("alter table Trip add column withPlanning text");
                    db.execSQL("alter table Trip add column withJournal text");
                    db.execSQL("alter table Trip add column withBookings text");
                    db.execSQL("alter table Wishlist add column type text");

                    db.setVersion(2);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                if (db.getVersion() == 2) { // If DB version == 2
                    db.beginTransaction();
                    // Creates the table only if it does not exist, so a file that already has it
                    // still moves on to version 3.
                    db.execSQL("create table if not exists Trip_Suggestions (_id integer primary key, _idTrip integer not null , _idPlace integer not null , FOREIGN KEY(_idTrip) REFERENCES Trip(_id) ON DELETE CASCADE ON UPDATE CASCADE , FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

                    db.setVersion(3);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                if (db.getVersion() == 3) { // If DB version == 3
                    db.beginTransaction();
                    db.execSQL("alter table User add column cityCount integer");
                    db.execSQL("alter table User add column placeCount integer");
                    db.execSQL("alter table User add column wishCount integer");

                    db.setVersion(4);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                if (db.getVersion() == 4) {
                    db.beginTransaction();
                    db.execSQL("alter table Place add column googleId text");
                    db.execSQL("alter table Place add column googleUrl text");

                    db.setVersion(5);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                if (db.getVersion() == 5) {
                    db.beginTransaction();
                    db.execSQL("create table if not exists Wishlist_Discover (_id integer primary key, _idWishlist integer not null, FOREIGN KEY(_idWishlist) REFERENCES Wishlist(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

                    db.setVersion(6);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                if (db.getVersion() == 6) {
                    db.beginTransaction();
                    db.execSQL("alter table Place add column offerCount integer");
                    db.execSQL("alter table Place add column lastOfferUpdate integer DEFAULT 0");

                    // Same Offer layout as the one in dropAndCreateTables, so upgraded and rebuilt
                    // files agree.
                    db.execSQL("create table if not exists Offer (_id integer primary key, "
                            + "_idPlace integer not null, "
                            + "title text, "
                            + "web text, "
                            + "FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

                    db.setVersion(7);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                if (db.getVersion() == 7) {
                    db.beginTransaction();
                    db.execSQL("create table if not exists Next_Discarded (_id integer primary key, _idPlace integer not null, _idUser integer not null, FOREIGN KEY(_idUser) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE, FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

                    db.execSQL("alter table Place add column tipTotalCount integer");

                    db.setVersion(8);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                if (db.getVersion() == 8) {
                    db.beginTransaction();
                    db.execSQL("alter table Tip add column locale text");
                    db.execSQL("alter table Place add column mediaCount integer");

                    db.setVersion(9);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                // Last step; it writes databaseVersion directly rather than a fixed number.
                if (db.getVersion() == 9) {
                    db.beginTransaction();
                    db.execSQL("alter table Place add column regionCount integer");

                    db.execSQL("alter table Trip add column mapBgUrl text");
                    db.execSQL("alter table Trip add column mapThumbUrl text");

                    db.execSQL("alter table User add column countryCount integer");

                    db.setVersion(databaseVersion);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } else {
                    // This else pairs only with the version-9 check. Any version that did not
                    // reach 9 through the steps above gets the full rebuild, e.g. 0 for a new file
                    // or 12, and both end at 10.
                    dropAndCreateTables();
                }
            }
        } catch (SQLiteException e) {
            // Opening itself failed, so there is nothing to rebuild or close and the original
            // exception propagates.
            if (db == null)
                throw e;
            // A failing step leaves its transaction open. Ending it without marking success rolls
            // that step back before the rebuild starts its own transaction.
            if (db.inTransaction())
                db.endTransaction();
            try {
                // The rebuild runs even though the exception is rethrown afterwards, so the next
                // open finds a schema stamped with databaseVersion.
                dropAndCreateTables();
            } finally {
                // Closing in finally releases the connection even if the rebuild itself throws.
                db.close();
            }
            throw e;
        }
    }

    /**
     * Wipes and recreates the whole schema in one transaction and stamps databaseVersion, and all
     * stored rows are lost. The drop list and the create list name the same tables. The create
     * statements already carry every column the migration steps add, so a rebuilt file matches an
     * upgraded one. Being public, it can also clear all data on an open adapter.
     */
    public void dropAndCreateTables() {
        db.beginTransaction();
        // Drop tables if exists ***************
        db.execSQL("DROP TABLE IF EXISTS User");
        db.execSQL("DROP TABLE IF EXISTS Traveler");
        db.execSQL("DROP TABLE IF EXISTS Follows");
        db.execSQL("DROP TABLE IF EXISTS Category");
        db.execSQL("DROP TABLE IF EXISTS Place");

        // Dropping first matters because the create statements use if not exists and would
        // otherwise keep an old table layout.
        db.execSQL("DROP TABLE IF EXISTS Discover");
        db.execSQL("DROP TABLE IF EXISTS Wishlist_Discover");
        db.execSQL("DROP TABLE IF EXISTS Wishlist");
        db.execSQL("DROP TABLE IF EXISTS Wishlist_Place");
        db.execSQL("DROP TABLE IF EXISTS Wishlist_User");
        db.execSQL("DROP TABLE IF EXISTS Wishlist_Love");

        db.execSQL("DROP TABLE IF EXISTS Trip");
        db.execSQL("DROP TABLE IF EXISTS Trip_User");

        db.execSQL("DROP TABLE IF EXISTS Trip_Place");
        db.execSQL("DROP TABLE IF EXISTS Trip_Suggestions");
        db.execSQL("DROP TABLE IF EXISTS Pending");
        db.execSQL("DROP TABLE IF EXISTS Rate");

        db.execSQL("DROP TABLE IF EXISTS Like");
        db.execSQL("DROP TABLE IF EXISTS Tip");
        db.execSQL("DROP TABLE IF EXISTS Photo");

        db.execSQL("DROP TABLE IF EXISTS Offer");
        db.execSQL("DROP TABLE IF EXISTS Next_Discarded");

        // Create tables ******************
        db.execSQL("create table if not exists User (_id integer primary key, " + "fullname text not null , " + "username text , " + "email text , " + "web text , " + "about text , " + "pro integer , " + "cityTitle text, " + "cityLat float , " + "cityLng float , " + "birthday integer, " + "gender text , " + "tripCount integer, " + "wishlistCount integer, " + "loveWishlistCount integer, " + "followerCount integer, " + "followingCount integer, " + "countryCount integer default 0, " + "cityCount integer default 0, " + "placeCount integer default 0, " + "wishCount integer default 0, " + "photo text , " + "twitterId text , " + "twitterScreenName text , " + "facebookId text , " + "facebookLink text , " + "url text , " + "authToken text , " + "password text , " + "privacy integer );");

        db.execSQL("create table if not exists Traveler (_id integer primary key, " + "_idTrip integer, " + "_idUser integer, " + "service text , " + "userData text , " + "fullname text , " + "facebookId text , " + "twitterId text , " + "email text , " + "photoUrl text , " + "created integer DEFAULT 0, " + "FOREIGN KEY(_idUser) REFERENCES User(_id), " + "FOREIGN KEY(_idTrip) REFERENCES Trip(_id) );");

        db.execSQL("create table if not exists Follows (_id integer primary key, " + "_idUser integer not null, " + "_followsToUser integer not null, " + "FOREIGN KEY(_idUser) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE, " + "FOREIGN KEY(_followsToUser) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Category (_id integer primary key, " + "name text not null , " + "_parentId integer not null);");

        // Place declares its key in a separate PRIMARY KEY clause; it includes regionCount,
        // mediaCount, tipTotalCount, offerCount, googleId, googleUrl and lastOfferUpdate from the
        // migration steps.
        db.execSQL("create table if not exists Place (_id integer , " + "_placeLevel text , " + "title text , " + "text text , " + "_idUser integer, " + "street text , " + "belongsTo text , " + "_idParent integer , " + "categoryId integer , " + "price text , " + "openingHours text , " + "tags text , " + "lat float, " + "lng float , " + "web text , " + "phone text , " + "email text , " + "created integer DEFAULT 0 , " + "updated integer DEFAULT 0 , " + "grade integer , " + "placesCount integer , " + "tipCount integer , " + "tipTotalCount integer , " + "usersCount integer , " + "childrenCount integer , " + "attractionCount integer , " + "restaurantCount integer , " + "experienceCount integer , " + "regionCount integer , " + "wishlistCount integer , " + "offerCount integer , " + "loveCount integer , " + "likeCount integer , " + "okCount integer , " + "dislikeCount integer , " + "mediaCount integer , " + "url text , " + "googleId text , " + "googleUrl text , " + "lastOfferUpdate integer DEFAULT 0 , " + "PRIMARY KEY(_id) , " + "FOREIGN KEY(_idUser) REFERENCES User(_id));");

        db.execSQL("create table if not exists Offer (_id integer primary key, "
                + "_idPlace integer not null, "
                + "title text, "
                + "web text, "
                + "FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Discover (_id integer primary key, " + "_idPlace integer not null, " + "FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Wishlist_Discover (_id integer primary key, " + "_idWishlist integer not null, " + "FOREIGN KEY(_idWishlist) REFERENCES Wishlist(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Wishlist (_id integer primary key, " + "title text not null, " + "_idOwner integer not null, " + "isCollaborative integer, " + "visitedCount integer, " + "placeCount integer, " + "cityCount integer, " + "loveCount integer, " + "userCount integer, " + "created integer DEFAULT 0, " + "updated integer DEFAULT 0, " + "url text , " + "type text , " + "FOREIGN KEY(_idOwner) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Wishlist_Place (_id integer primary key, " + "_idWishlist integer not null, " + "_idPlace integer not null, " + "_idCity integer , " + "FOREIGN KEY(_idWishlist) REFERENCES Wishlist(_id) ON DELETE CASCADE ON UPDATE CASCADE, " + "FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Wishlist_User (_id integer primary key, " + "_idWishlist integer not null, " + "_idUser integer not null, " + "FOREIGN KEY(_idWishlist) REFERENCES Wishlist(_id) ON DELETE CASCADE ON UPDATE CASCADE, " + "FOREIGN KEY(_idUser) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Wishlist_Love (_id integer primary key, " + "_idWishlist integer not null, " + "_idUser integer not null, " + "FOREIGN KEY(_idWishlist) REFERENCES Wishlist(_id) ON DELETE CASCADE ON UPDATE CASCADE, " + "FOREIGN KEY(_idUser) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        // Trip includes mapBgUrl, mapThumbUrl and the with* columns added by migrations, so
        // rebuilt and upgraded trips have the same columns.
        db.execSQL("create table if not exists Trip (_id integer primary key, " + "title text not null, " + "text text , " + "dateInit text , " + "dateEnd text , " + "days integer , " + "_idOwner integer , " + "isPrivate integer , " + "mapBgUrl text , "
                + "mapThumbUrl text , "
                + "withPlanning text , "
                + "withJournal text , "
                + "withBookings text , "
                + "cityCount integer , "
                + "userCount integer , "
                + "offline integer DEFAULT 0, "
                + "created integer , "
                + "updated integer , "
                + "url text , "
                + "FOREIGN KEY(_idOwner) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Trip_User (_id integer primary key, " + "_idTrip integer not null , " + "_idUser integer not null , " + "FOREIGN KEY(_idTrip) REFERENCES Trip(_id) ON DELETE CASCADE ON UPDATE CASCADE , " + "FOREIGN KEY(_idUser) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Trip_Place (_id integer primary key, " + "_idTrip integer not null , " + "_idPlace integer not null , " + "FOREIGN KEY(_idTrip) REFERENCES Trip(_id) ON DELETE CASCADE ON UPDATE CASCADE , " + "FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Trip_Suggestions (_id integer primary key, " + "_idTrip integer not null , " + "_idPlace integer not null , " + "FOREIGN KEY(_idTrip) REFERENCES Trip(_id) ON DELETE CASCADE ON UPDATE CASCADE , " + "FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Pending (_id integer primary key, " + "method integer , " + "request text not null, " + "body text , " + "referenceId integer, " + "apiMethod text , " + "parameters text , " + "optional text , " + "photo text, " + "hasToUpdate integer, " + "type integer, " + "date integer, " + "numTries integer );");

        db.execSQL("create table if not exists Rate (_id integer primary key, " + "_idPlace integer not null , " + "_idUser integer not null , " + "value text , " + "FOREIGN KEY(_idUser) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE , " + "FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Like (_id integer primary key, " + "_objectId integer , " + "_objectModel text not null , " + "value text not null , " + "_idUser integer , " + "FOREIGN KEY(_idUser) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE );");

        // Tip includes the locale column added in the version 8 step.
        db.execSQL("create table if not exists Tip (_id integer primary key, " + "_idPlace integer not null , " + "_idUser integer not null , " + "text text , " + "locale text , " + "grade integer , " + "likeCount integer , " + "dislikeCount integer , " + "foursquareId text, " + "foursquareUrl text, " + "created integer , " + "updated integer , " + "FOREIGN KEY(_idUser) REFERENCES User(_id) ON DELETE CASCADE ON UPDATE CASCADE , " + "FOREIGN KEY(_idPlace) REFERENCES Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        db.execSQL("create table if not exists Photo (_id integer primary key, " + "_idPhoto integer not null, " + "_idReference integer not null, " + "_itemType text not null, " + "authorName text , " + "authorUrl text , " + "isMain integer , " + "voteCount integer , " + "thumbSize text , " + "listSize text , " + "mobileSize text , " + "webSize text , "
            + "localImage text);");

        db.execSQL("create table if not exists Next_Discarded (_id integer primary key, "
                + "_idPlace integer not null, "
                + "_idUser integer not null, "
                + "FOREIGN KEY(_idUser) REFERENCES "
                + "User(_id) ON DELETE CASCADE ON UPDATE CASCADE, "
                + "FOREIGN KEY(_idPlace) REFERENCES "
                + "Place(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        // The version is written before commit; endTransaction then commits because
        // setTransactionSuccessful was called.
        db.setVersion(databaseVersion);
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
    /**
     * Double-checked creation: the unsynchronized read covers the usual case and createInstance
     * re-checks under the lock. The external flag only matters on the call that creates the
     * adapter; later calls return the existing one whatever they pass. If opening throws, the
     * exception reaches the caller.
     */
    public static DbAdapter getInstance(Context ctx, boolean external) {
        if (instance==null)
            createInstance(ctx, external);
        return instance;
    }
    
    public static DbAdapter getInstance(Context ctx) {
        // The location comes from AppUtils.isExternalStorageMounted at the moment of first
        // creation.
        return getInstance(ctx,AppUtils.isExternalStorageMounted());
    }

    public static DbAdapter peekInstance() {
        // Returns the adapter without creating it, so the result is null before the first
        // successful getInstance.
        return instance;
    }
    
    ////////////////////
    // GLOBAL METHODS //
    ////////////////////
    
    public void delete(String table, String whereClause, String[] whereArgs) {
        // Failures are logged at debug level and rethrown unchanged, so callers still see the
        // SQLException.
        try {
            db.delete(table, whereClause, whereArgs);
        } catch (SQLException e) {
            LogUtils.logDebug("DBADAPTER",e.getMessage());
            throw e;
        }
    }
    
    public int insert(String table, String nullColumnHack, ContentValues values) {
        // Android's insert returns the new row id, or -1 on failure; after the cast to int, -1
        // still signals failure.
        long id = db.insert(table, nullColumnHack, values);
        return (int)id;
    }
    
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        // Same as queryWithLimit with no limit.
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }
    
    public Cursor queryWithLimit(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy,String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
    
    public Cursor rawQuery(String query) {
        // No selection arguments are bound, so any values must already be in the query text.
        return  db.rawQuery(query, null);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int rows = 0;
        try {
            // A disk I/O error is caught and reported as 0 rows changed, the same result as a
            // where clause that matches nothing; other exceptions propagate.
            rows = db.update(table, values, whereClause, whereArgs);
        } catch (SQLiteDiskIOException e) { }
        return rows;
    }

    //////////////////////
    // TRANSACTIONS //
    //////////////////////
    
    public void beginTransaction(){
        // Each call needs a matching endTransaction. Work is rolled back unless
        // setTransactionSuccessful is called in between.
        db.beginTransaction();
    }

    /**
     * The inTransaction check makes an unmatched call a no-op. Any exception from ending the
     * transaction is logged and rethrown.
     */
    public void endTransaction(){
        try {
            if (db.inTransaction())
                db.endTransaction();
        } catch (RuntimeException e) {
            LogUtils.logDebug("DBADAPTER",e.getMessage());
            throw e;
        }
    }
    
    public void setTransactionSuccessful(){
        // Only marks the transaction; the commit happens on the matching endTransaction.
        db.setTransactionSuccessful();
    }
}

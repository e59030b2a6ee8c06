/*
 * Maps users between User objects and the User table, and keeps the Follows link table, through a
 * DbAdapter. userToValues and readUser are the two halves of the row mapping: the password is
 * stored as a salted PBKDF2 string made by hashPassword, and the birthday as epoch seconds. An
 * optional current user id, given through the second constructor, drives the follow state:
 * readUser looks it up in Follows, and insert and update add a follow link when the user is marked
 * as followed. saveUser chooses update or insert by loading the row first, and login checks a
 * username or email and a password against the stored rows.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Base64;

import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserDB {
    protected DbAdapter db;
    /**
     * -1 means no current user: follow state is then neither read in readUser nor written on
     * insert or update.
     */
    private int currentUserId = -1;

    public UserDB(DbAdapter db){
        this.db = db;
    }

    public UserDB(DbAdapter db, int currentUserId){
        this.db = db;
        this.currentUserId = currentUserId;
    }

    /**
     * Builds the column values for insert and update, without _id. The password column gets a
     * fresh salted hash of getStash() on every call, so the same password saved twice gives two
     * different strings, while an empty or null stash is passed through as it is. A null birthday
     * is left out, so an update keeps the stored one.
     */
    private static ContentValues userToValues(User user) {
        ContentValues values = new ContentValues();
        values.put("fullname", user.getFullName());
        values.put("username", user.getUsername());
        values.put("email", user.getEmail());
        values.put("web", user.getWeb());
        values.put("about", user.getAbout());

        values.put("cityTitle", user.getCityTitle());
        values.put("cityLat", user.getCityLat());
        values.put("cityLng", user.getCityLng());

        if(user.getBirthday() != null) values.put("birthday", DateUtils.toEpochSeconds(user.getBirthday()));
        values.put("gender", user.getGender());

        values.put("tripCount", user.getTripCount());
        values.put("wishlistCount", user.getWishlistCount());
        values.put("loveWishlistCount", user.getLoveWishlistCount());
        values.put("followerCount", user.getFollowerCount());
        values.put("followingCount", user.getFollowingCount());
        values.put("countryCount", user.getCountryCount());
        values.put("cityCount", user.getCityCount());
        values.put("placeCount", user.getPlaceCount());
        values.put("wishCount", user.getWishCount());

        values.put("photo", user.getPhoto());

        values.put("twitterScreenName", user.getTwitterId());
        values.put("facebookLink", user.getFacebookLink());

        values.put("twitterId", user.getTwitterScreenName());
        values.put("facebookId", user.getFacebookId());

        values.put("authToken", user.getAuthToken());

        // Passing null as the stored form makes hashPassword draw a new random salt instead of
        // reusing one.
        String password = hashPassword(user.getStash(), null);
        values.put("password", password);

        values.put("privacy", user.getPrivateInt());
        values.put("url", user.getUrl());
        values.put("pro", user.getProInt());

        return values;
    }

    /**
     * The stored form of a password: "salt:hash" in Base64, PBKDF2 over a new random salt, or
     * over the salt of the given stored form to check a password against it. An empty or null
     * password stays as it is.
     */
    private static String hashPassword(String password, String stored) {
        // Returning before a salt is made means a blank password is stored as the empty string or
        // null, never as a hash.
        if (password == null || password.equals("")) {
            return password;
        }
        byte[] salt = new byte[16];
        // Reusing the stored salt makes the result comparable, because the same password over the
        // same salt gives the same hash part. The salt is the Base64 text before the first ':'.
        if (stored != null) {
            salt = Base64.decode(stored.substring(0, stored.indexOf(':')), Base64.NO_WRAP);
        } else {
            new SecureRandom().nextBytes(salt);
        }
        try {
            // 10000 iterations and a 256-bit key; changing either would make every stored string
            // stop matching at login.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped in an unchecked one, so callers of hashPassword do
            // not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills the given User from the cursor's current row; the caller positions the cursor. The
     * password column goes into the stash as stored, which means as a hash, and that is why
     * getUserHidingPassword blanks it. When currentUserId is not -1, an extra Follows query sets
     * whether the current user follows this one.
     */
    public static User readUser(DbAdapter db, Cursor cursor, User user, int currentUserId) {
        user.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        user.setFullName(cursor.getString(cursor.getColumnIndex("fullname")));
        user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        user.setWeb(cursor.getString(cursor.getColumnIndex("web")));
        user.setAbout(cursor.getString(cursor.getColumnIndex("about")));

        user.setCityTitle(cursor.getString(cursor.getColumnIndex("cityTitle")));
        user.setCityLat(cursor.getDouble(cursor.getColumnIndex("cityLat")));
        user.setCityLng(cursor.getDouble(cursor.getColumnIndex("cityLng")));

        try {
            long time = cursor.getLong(cursor.getColumnIndex("birthday"));
            // Only a positive second count becomes a date, so a stored 0 leaves the birthday
            // unset.
            if (time > 0) user.setBirthday(DateUtils.dateFromSeconds(time));
        } catch (ParseException e) {
            LogUtils.logDebug("", e.getMessage());
        }

        user.setGender(cursor.getString(cursor.getColumnIndex("gender")));

        user.setTripCount(cursor.getInt(cursor.getColumnIndex("tripCount")));
        user.setWishlistCount(cursor.getInt(cursor.getColumnIndex("wishlistCount")));
        user.setLoveWishlistCount(cursor.getInt(cursor.getColumnIndex("loveWishlistCount")));
        user.setFollowerCount(cursor.getInt(cursor.getColumnIndex("followerCount")));
        user.setFollowingCount(cursor.getInt(cursor.getColumnIndex("followingCount")));
        user.setCountryCount(cursor.getInt(cursor.getColumnIndex("countryCount")));
        user.setCityCount(cursor.getInt(cursor.getColumnIndex("cityCount")));
        user.setPlaceCount(cursor.getInt(cursor.getColumnIndex("placeCount")));
        user.setWishCount(cursor.getInt(cursor.getColumnIndex("wishCount")));
        user.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
        user.setTwitterId(cursor.getString(cursor.getColumnIndex("twitterScreenName")));
        user.setFacebookLink(cursor.getString(cursor.getColumnIndex("facebookLink")));

        user.setTwitterScreenName(cursor.getString(cursor.getColumnIndex("twitterId")));
        user.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));

        user.setAuthToken(cursor.getString(cursor.getColumnIndex("authToken")));
        user.setStash(cursor.getString(cursor.getColumnIndex("password")));

        user.setPrivate(cursor.getInt(cursor.getColumnIndex("privacy")));
        user.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        user.setPro(cursor.getInt(cursor.getColumnIndex("pro")));

        if(currentUserId != -1)
            user.setFollowing(followsExists(db, currentUserId, user.getId()));

        return user;
    }

    /**
     * Inserts the row under the user's own id; the follow link is added only when there is a
     * current user and the user is flagged as followed.
     */
    public void insertUser(User user){
        ContentValues values = userToValues(user);
        values.put("_id", user.getId());
        db.insert("User", null, values);
        values.clear();

        if (currentUserId != -1 && user.isFollowing())
            insertFollowing(currentUserId, user.getId());
    }

    /**
     * userDB is the row as currently stored. A blank email, authToken or stash in the incoming
     * user falls back to the stored value, so the stored password is copied over unchanged rather
     * than hashed again. A user read through getUserHidingPassword can therefore be saved without
     * losing its password. The follow link can be added here but is never removed.
     */
    public void updateUser(User user, User userDB){

        ContentValues values = userToValues(user);
        if (user.getEmail() == null || user.getEmail().equals(""))
            values.put("email", userDB.getEmail());

        if (user.getAuthToken() == null || user.getAuthToken().equals(""))
            values.put("authToken", userDB.getAuthToken());

        if (user.getStash() == null || user.getStash().equals(""))
            values.put("password", userDB.getStash());

        db.update("User", values, "_id="+user.getId(), null);

        if (currentUserId != -1 && user.isFollowing())
            insertFollowing(currentUserId, user.getId());
    }

    /**
     * A null user is ignored. The existence test loads the full row, which also runs the Follows
     * query when a current user is set.
     */
    public void saveUser(User user) {
        if (user != null) {
            User userDB = getUser(user.getId());
            if(userDB != null) {
                updateUser(user, userDB);
            } else {
                insertUser(user);
            }
        }
    }

    /**
     * Saves every user in one transaction. A failure on one user is logged and the loop moves on,
     * and the transaction is still marked successful.
     */
    public synchronized void insertUsers(ArrayList<User> users) {
        final String tag = "UserDB";

        db.beginTransaction();

        for(User user : users){
            try {
                saveUser(user);
            } catch (Exception e) {
                // Log this error
                LogUtils.logError(tag, e.getMessage() == null ? "insertUser userId: " + user.getId() + " failed: " + e.getClass().getName() : e.getMessage());
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Looks up the name against either username or email, ignoring case, and uses the first
     * matching row. The returned id reports the outcome: -1 when no row matched, -2 on a wrong
     * password, and otherwise the full user with the initial flow flag set. A stored value
     * containing ':' is the salted form, checked by hashing the given password with that value's
     * salt. Only an SQLException becomes an ErrorException.
     */
    public User login(String username, String password) throws ErrorException{
        try
        {
            User user = new User();
            // Upper-casing both sides makes the match ignore case, and doubling quotes keeps a
            // name like O'Neil inside the SQL literal.
            String escapedUsername = username.toUpperCase().replace("'", "''");
            Cursor cursor = db.query("User", null, "upper(username) ='"+ escapedUsername + "' OR upper(email) ='"+ escapedUsername + "'", null, null, null, null);
            if (cursor.moveToFirst()){
                String userPassword = cursor.getString(cursor.getColumnIndex("password"));

                // An account stored before salted hashes is checked against its md5 once; the
                // login then stores it again in the salted form.
                String hashedPassword = userPassword.contains(":") ? hashPassword(password, userPassword) : ApiClient.md5(password);
                // The hashes are compared as exact strings, so salt, iteration count and key
                // length must all match what was used when the value was stored.
                if(hashedPassword.compareTo(userPassword) == 0){
                    user = readUser(db, cursor, user, currentUserId);
                    user.setInitialFlow(true);
                    cursor.close();
                } else {
                    cursor.close();
                    user.setId(-2);
                }
            } else {
                cursor.close();
                user.setId(-1);
            }
            return user;

        } catch (SQLException e) {
            LogUtils.logError("UserDB", "login: " + e.getMessage() );
            throw new ErrorException("Error in login", 0);
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public User getUser(int id){
        Cursor cursor = db.query("User", null, "_id="+id, null, null, null, null);
        User user = new User();
        user = cursor.moveToFirst() ? readUser(db, cursor, user, currentUserId) : null;

        cursor.close();
        return user;
    }

    /**
     * The blank stash is not hashed by userToValues, and updateUser then keeps the stored
     * password, so saving this object leaves the password in place.
     */
    public User getUserHidingPassword(int id){
        User user = getUser(id);
        if (user != null) user.setStash("");
        return user;
    }

    /**
     * Direction matters: this is true only when userId follows follows_to_user_id, not the other
     * way round.
     */
    public static boolean followsExists(DbAdapter db, int userId, int follows_to_user_id) {
        Cursor cursor = db.query("Follows", null, "_idUser="+userId+" AND "+"_followsToUser="+follows_to_user_id, null, null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }


    /**
     * Inserts the pair only when it is not already present, so repeated follows leave a single
     * row; an SQLException is logged, and the cursor is always closed.
     */
    public void insertFollowing(int user_id, int follows_to_user_id){
        String whereClause = "_idUser=" + user_id + " AND "+"_followsToUser="+follows_to_user_id;
        Cursor cursor = db.query("Follows", null, whereClause, null, null, null, null);

        try {
            if(cursor.moveToFirst() == false) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("_idUser", user_id);
                initialValues.put("_followsToUser", follows_to_user_id);
                db.insert("Follows", null, initialValues);
            }
        } catch (android.database.SQLException e) {
            LogUtils.logError("UserDB", "insertFollowing: " + e.getMessage() );
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes only this direction of the follow; the reverse link, if any, stays.
     */
    public void deleteFollowing(int user_id, int follows_to_user_id){
        db.delete("Follows", "_idUser="+user_id+" AND "+"_followsToUser="+follows_to_user_id, (String[]) null);
    }
}

/*
 * Loads one user profile by id. It uses the API when a network connection is available and the
 * local user cache only when offline. A network failure does not fall back to the cache; it
 * records the error and leaves result as it was. UserSaveTask separately writes a User into the
 * cache and ignores errors.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class UserLoader extends ResultLoader {
    private Context context;
    /**
     * Defaults to 0 when "user_id" is missing, and that id is then requested.
     */
    private int userId;

    private User user = null;

    @Override
    public Object loadInBackground() {
        return load();
    }

    public UserLoader(Context context, Bundle args) {
        super(context);
        this.context = context;
        if (args != null) {
            if (args.containsKey("user_id"))
                userId = args.getInt("user_id");
        }
    }

    public User load() {
        // The choice depends only on connectivity at call time: online always means the network
        // path, even if the cache holds the user.
        if (AppUtils.isNetworkAvailable(context))
            fetchFromNetwork();
        else
            fetchFromCache();
        return (User) result;
    }

    public void fetchFromCache() {
        UserDB cache = new UserDB(DbAdapter.getInstance(context));
        // result is whatever the cache returns for the id, and load() passes it back unchanged.
        result = cache.getUser(userId);
    }

    public void fetchFromNetwork() {
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient ws = ApiClient.getInstance();
            SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            HashMap<String, String> args = new HashMap<String, String>();
            HashMap<String, String> requestData = new HashMap<String, String>();
            try {
                //query
                requestData.put("user_id", String.valueOf(userId));
                // The token comes from the "Settings" preferences, with an empty string if
                // missing; the locale falls back to "en".
                args.put("authtoken", prefs.getString("authtoken", ""));
                args.put("locale", AppUtils.getStringPreference(context, "language", "en"));

                //send request
                String endpoint = String.format("users/%d.json", userId);
                // The id is sent both in the endpoint path and in requestData.
                String response = ws.executeSigned(context, endpoint, args, requestData, 0, false);
                // result is set only after a successful request and parse; logging happens
                // afterwards.
                result = ApiResponseParser.parseUser(response);
                LogUtils.logDebug("", response);
            } catch (ErrorException e) {
                // Records the error; load() then returns result, which this method left unchanged.
                setException(e);
            }
        }
    }

    /**
     * Holds a weak reference to the application context and saves the given user to the cache on a
     * background thread.
     */
    public static class UserSaveTask extends AsyncTask<User, Void, Void> {
        WeakReference<Context> contextRef;
        DbAdapter db;

        public UserSaveTask(Context context) {
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(User... users) {
            db = DbAdapter.getInstance(contextRef.get());
            User user = users[0];
            UserDB userCache = new UserDB(db);
            // A save error is swallowed, so the caller gets no failure signal.
            try {
                userCache.saveUser(user);
            } catch (ErrorException e) {
                //ignore
            }
            return null;
        }
    }
}

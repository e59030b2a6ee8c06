/*
 * A process-wide singleton wrapping one SharedPreferences editor on the private "Cache" file: put
 * and remove stage changes in that editor and save commits them. getInstance returns null until
 * init has run. Each method synchronizes on the instance, so changes staged from several threads
 * go into the same editor.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store kept in the "Cache" preferences. Changes are written by save().
 * The application opens it once with init.
 */
public class CacheStore {
    private static CacheStore instance;
    /**
     * The same editor is reused for every change; changes staged but never saved are lost with the
     * process.
     */
    private final SharedPreferences.Editor editor;

    private CacheStore(Context context) {
        editor = context.getSharedPreferences("Cache", Context.MODE_PRIVATE).edit();
    }

    public static synchronized void init(Context context) {
        // Later calls are ignored, even with another context; the application context keeps the
        // store from holding an activity.
        if (instance == null)
            instance = new CacheStore(context.getApplicationContext());
    }

    public static CacheStore getInstance() {
        return instance;
    }

    public synchronized void put(String key, Object value) {
        // Values other than the four boxed types are stored as their toString, so a Double 1.5 is
        // read back as the string "1.5".
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else
            editor.putString(key, value == null ? null : value.toString());
    }

    public synchronized void remove(String key) {
        editor.remove(key);
    }

    public synchronized void save() {
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}

package com.torvera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import com.torvera.entities.User;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.BackendServer;
import unnamed.ApiClient;
import unnamed.ApiResponseParser;
import unnamed.DbAdapter;
import unnamed.UserDB;

/**
 * Base of the job tests: the backend stand-in runs once on 127.0.0.1:80, its data and the app's
 * database are reset before each test (Robolectric gives each test fresh preferences and files).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;

    @Before
    public void resetData() throws Exception {
        if (server == null) {
            server = new BackendServer();
            server.start();
        }
        server.reset();
        Field instance = DbAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The app's fixed /data/data path is, under this host, the test's own data folder.
        Field dir = DbAdapter.class.getDeclaredField("phoneDatabasesDir");
        dir.setAccessible(true);
        dir.set(null, RuntimeEnvironment.getApplication().getDatabasePath("torvera").getParent());
        DbAdapter.getInstance(RuntimeEnvironment.getApplication()).dropAndCreateTables();
    }

    /** Lets this test's background tasks finish and deliver, so that none of them reaches the next test. */
    @After
    public void settle() throws Exception {
        finishTasks();
    }

    /** Runs the main looper until the background tasks have finished and delivered (10 s at most). */
    public static void finishTasks() throws Exception {
        Field loaderPool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        loaderPool.setAccessible(true);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR, loaders = (ThreadPoolExecutor) loaderPool.get(null);
        await(() -> idle(tasks) && idle(loaders) && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean idle(ThreadPoolExecutor pool) {
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Logs the seed user in as LoginActivity and LoginDialogActivity do: signs in, keeps the user and its token. */
    public static User logIn() {
        Context app = RuntimeEnvironment.getApplication();
        User user = ApiResponseParser.parseUser(api("", "auth/signin.json", 0, "login", "marta@example.com", "password", "travel"));
        user.setStash("travel");
        new UserDB(DbAdapter.getInstance(app), user.getId()).saveUser(user);
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("authtoken", user.getAuthToken()).putInt("userid", user.getId()).commit();
        return user;
    }

    /**
     * A signed call to the backend as the app makes it (method 0 GET, 1 PUT, 2 POST, 3 DELETE), as the user of this
     * token ("" for none, null for the logged-in user), with "key", value pairs: in the query with GET and DELETE,
     * else as the JSON body; "locale" always goes in the query.
     */
    public static String api(String token, String path, int method, Object... pairs) {
        Context app = RuntimeEnvironment.getApplication();
        HashMap<String, String> query = new HashMap<String, String>();
        HashMap<String, Object> json = new HashMap<String, Object>();
        query.put("authtoken", token != null ? token : app.getSharedPreferences("Settings", 0).getString("authtoken", ""));
        for (int i = 0; i < pairs.length; i += 2)
            if (method % 3 == 0 || "locale".equals(pairs[i]))
                query.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            else
                json.put((String) pairs[i], pairs[i + 1]);
        return method % 3 == 0 ? ApiClient.getInstance().executeSigned(app, path, query, new HashMap<String, String>(), method, false)
                : ApiClient.getInstance().requestSigned(app, path, query, new HashMap<String, String>(), method, false, json);
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds (10 s at most). */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen's options menu, built as the window builds it (ActionBarSherlock keeps Robolectric from recording it). */
    public static RoboMenu optionsMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps the options-menu item with this title, as the user would. */
    public static void tapMenu(Activity activity, int title) {
        optionsMenu(activity).findMenuItem(activity.getString(title)).click();
    }

    /** The texts of the visible text views below a view, one a line. */
    public static String texts(View view) {
        if (!view.isShown())
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}

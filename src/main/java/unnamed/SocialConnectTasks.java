/*
 * Runs social sign-in and account linking as AsyncTasks. For Twitter, TwitterSignIn.start launches
 * TwitterAuthorizeTask, which fetches an OAuth request token and opens the authorize page. The
 * callback intent then goes to TwitterSignIn.onNewIntent, which runs TwitterAccessTokenTask to
 * trade the verifier for an access token and pass it to the activity. The four connect tasks post
 * the Twitter tokens or a Facebook access token to the app's server, save the returned user
 * locally and notify a BaseDrawerActivity. Each task keeps weak references to its activity and
 * application context, and callbacks that need the activity are skipped once it is gone.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.activities.PreferencesActivity;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.http.HttpParameters;

import twitter4j.auth.AccessToken;

public class SocialConnectTasks implements StoragePaths {

    /**
     * A screen's Twitter sign-in: start opens Twitter's authorize page for the screen's callback
     * URL, and onNewIntent takes the verifier that the callback brings back to the same screen.
     */
    public static class TwitterSignIn {

        /**
         * Prefix that the callback intent's URI must start with; it is also sent as the OAuth
         * callback when the request token is fetched.
         */
        private final String callbackUrl;
        /**
         * consumer and provider are created anew by each start call and hold the request token
         * between the two steps. onNewIntent must therefore run on the same instance after start;
         * before start both are null.
         */
        private CommonsHttpOAuthConsumer consumer;
        private OAuthProvider provider;

        public TwitterSignIn(String callbackUrl) {
            this.callbackUrl = callbackUrl;
        }

        public void start(Activity activity) {
            consumer = new CommonsHttpOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
            provider = new DefaultOAuthProvider("https://api.twitter.com/oauth/request_token",
                    "https://api.twitter.com/oauth/access_token",
                    "https://api.twitter.com/oauth/authorize");
            new TwitterAuthorizeTask(activity, consumer, provider, callbackUrl).execute();
        }

        public void onNewIntent(Activity activity, Intent intent) {
            Uri uri = intent.getData();
            // Intents whose data doesn't start with the callback prefix are ignored, so other
            // links reaching the activity start no token exchange. The verifier is read from the
            // oauth_verifier query parameter.
            if (uri != null && uri.toString().startsWith(callbackUrl)) {
                new TwitterAccessTokenTask(activity, consumer, provider).execute(uri.getQueryParameter(OAuth.OAUTH_VERIFIER));
            }
        }
    }

    /**
     * Trades the verifier for an access token off the main thread, stores it, and then reports it
     * to the activity on the main thread. Execute it with the verifier as its only argument.
     */
    public static class TwitterAccessTokenTask extends AsyncTask<String, Void, String> {

        WeakReference<Context> contextRef;
        WeakReference<Activity> activityRef;
        private OAuthProvider provider;
        private CommonsHttpOAuthConsumer consumer;
        /**
         * Set in the background step when the exchange throws. handleResult reads it to tell error
         * text apart from the normal null result.
         */
        private boolean failed = false;

        public TwitterAccessTokenTask(Context context,
                                      CommonsHttpOAuthConsumer consumer,
                                      OAuthProvider provider) {
            // The application context is kept for writing preferences, which needs no activity.
            // The cast below throws unless the context passed in is an Activity.
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.activityRef = new WeakReference<>((Activity) context);
            this.consumer = consumer;
            this.provider = provider;
        }

        @Override
        protected String doInBackground(String... params) {
            return requestAccessToken(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        /**
         * Runs on the background thread and returns null on success or the error message on
         * failure.
         */
        protected String requestAccessToken(String... params) {
            String verifier = params[0];
            try {
                // On success signpost puts the access token and secret on the consumer, replacing
                // the request token, and keeps the response parameters, from which user_id is
                // read.
                provider.retrieveAccessToken(consumer, verifier);

                HttpParameters httpParams = provider.getResponseParameters();
                // The user id, token and secret are written to three separate string preferences
                // before the result reaches the main thread.
                AppUtils.setStringPreference(contextRef.get(), "tw_user_id", httpParams.getFirst("user_id"));
                AppUtils.setStringPreference(contextRef.get(), "tw_token", consumer.getToken());
                AppUtils.setStringPreference(contextRef.get(), "tw_token_secret", consumer.getTokenSecret());
                return null;

            } catch (Exception e) {
                failed = true;
                return AppUtils.getErrorMessage(e);
            }
        }

        /**
         * Runs on the main thread. Nothing happens if the activity has been collected.
         */
        protected void handleResult(String result) {
            if (activityRef.get() != null) {
                if (!failed) {
                    // A twitter4j AccessToken is built from the same token and secret to read its
                    // user id; the user_id stored from the response is not used here.
                    AccessToken accessToken = new AccessToken(consumer.getToken(), consumer.getTokenSecret());
                    if (activityRef.get() instanceof BaseDrawerActivity) {
                        ((BaseDrawerActivity) activityRef.get()).onTwitterLogin(consumer.getToken(), consumer.getTokenSecret(), accessToken.getUserId());
                    }
                    // This check is independent of the BaseDrawerActivity case, so an activity matching
                    // both types receives both calls.
                    if (activityRef.get() instanceof PreferencesActivity) {
                        ((PreferencesActivity)activityRef.get()).connectTwitter(consumer.getToken(), consumer.getTokenSecret(), accessToken.getUserId());
                    }

                } else {
                    // The toast shows the text that AppUtils.getErrorMessage produced for the
                    // caught exception.
                    AppUtils.showToast(activityRef.get(), result, Toast.LENGTH_LONG);
                }
            }
        }

    }

    /**
     * Fetches a request token and the authorize URL in the background, then opens that URL. Both
     * outcomes are strings, so failed decides whether result is a URL or an error message.
     */
    public static class TwitterAuthorizeTask extends AsyncTask<Void, Void, String> {

        WeakReference<Context> contextRef;
        WeakReference<Activity> activityRef;
        private OAuthProvider provider;
        private CommonsHttpOAuthConsumer consumer;
        private String callbackUrl;
        private boolean failed = false;

        public TwitterAuthorizeTask(Context context,
                                    CommonsHttpOAuthConsumer consumer,
                                    OAuthProvider provider,
                                    String callbackUrl) {
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.activityRef = new WeakReference<>((Activity) context);
            this.consumer = consumer;
            this.provider = provider;
            this.callbackUrl = callbackUrl;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the network call starts.
            AppUtils.showToastResource(activityRef.get(), R.string.toast_connecting_twitter, Toast.LENGTH_LONG);
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestAuthorizeUrl(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String requestAuthorizeUrl(Void... params) {
            try {
                // The callback URL goes along with the request token so the authorize page returns
                // the user to it. signpost also keeps the request token on the consumer for the
                // later exchange.
                String authUrl = provider.retrieveRequestToken(consumer, callbackUrl);
                return authUrl;

            } catch (Exception e) {
                failed = true;
                return AppUtils.getErrorMessage(e);
            }
        }

        /**
         * Runs on the main thread; if the activity is gone, neither the page nor the error is
         * shown.
         */
        protected void handleResult(String result) {
            if (activityRef.get() != null) {
                if (!failed) {
                    // ACTION_VIEW hands the URL to whichever app handles it. The user comes back
                    // through the callback URL, which TwitterSignIn.onNewIntent picks up.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
                    activityRef.get().startActivity(i);

                } else {
                    AppUtils.showToast(activityRef.get(), result, Toast.LENGTH_LONG);
                }
            }
        }

    }

    /**
     * Posts the Twitter token pair to the server's auth/connect/twitter.json endpoint, saves the
     * returned user and asks the activity to reload. A null result means success; any other value
     * is an error message to toast.
     */
    public static class TwitterConnectTask extends AsyncTask<Void, Void, String> {

        WeakReference<Context> appContextRef;
        WeakReference<BaseDrawerActivity> listenerRef;

        String oauthToken, oauthTokenSecret;
        long userId;
        DbAdapter database;

        /**
         * Replaced by the parsed user on success and otherwise stays an empty User.
         */
        User user = new User();

        /**
         * The context must be a BaseDrawerActivity, because the cast throws otherwise. That activity
         * supplies the fragment manager for the loading dialog and receives onReload.
         */
        public TwitterConnectTask(Context context, String oauthToken, String oauthTokenSecret, long userId) {
            this.appContextRef = new WeakReference<>(context.getApplicationContext());
            this.listenerRef = new WeakReference<>((BaseDrawerActivity) context);
            this.oauthToken = oauthToken;
            this.oauthTokenSecret = oauthTokenSecret;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user can't dismiss it; handleResult hides it on both
            // outcomes.
            DialogFragment loadingDialog = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            loadingDialog.setCancelable(false);
            loadingDialog.show(listenerRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendTwitterConnect(params);
        };

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String sendTwitterConnect(Void... params) {
            database = DbAdapter.getInstance(appContextRef.get());
            UserDB userDB = new UserDB(database, AppUtils.getUserId(appContextRef.get()));
            // The server session token is read from the "Settings" preferences, and an empty
            // string is sent when none is stored.
            SharedPreferences preferences = appContextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

            HashMap<String, String> httpParams = new HashMap<>();
            HashMap<String, String> fileParams = new HashMap<>();

            try {
                ApiClient client = ApiClient.getInstance();
                httpParams.put("oauth_token", oauthToken);
                httpParams.put("oauth_token_secret", oauthTokenSecret);
                httpParams.put("authtoken", preferences.getString("authtoken", ""));
                // The locale comes from the "language" preference and defaults to "en".
                httpParams.put("locale", AppUtils.getStringPreference(appContextRef.get(), "language", "en"));

                // An ErrorException thrown anywhere in this block becomes the returned message;
                // other exception types are not caught here.
                String responseText = client.executeSigned(appContextRef.get(), "auth/connect/twitter.json", httpParams, fileParams, 0, false);

                LogUtils.logDebug("", responseText);

                user = ApiResponseParser.parseUser(responseText);
                // The user is stored in the background step, which finishes before onPostExecute,
                // so onReload runs after the record is saved.
                userDB.saveUser(user);

                return null;

            } catch (ErrorException e) {
                return e.getErrorMessage();
            }
        }

        protected void handleResult(String result) {
            // The dialog is hidden before either outcome is handled.
            DialogUtils.hideLoadingDialog(listenerRef.get());

            if (result != null) {
                // The toast uses the application context, which doesn't depend on the activity
                // still existing.
                AppUtils.showToast(appContextRef.get(), result, Toast.LENGTH_LONG);

            } else {
                if (listenerRef.get() != null) {
                    listenerRef.get().onReload();
                }
            }
        }

        /**
         * Rebinds the task to a new activity instance, such as one recreated after a configuration
         * change, so the dialog is hidden and the callback delivered there. The context must again
         * be a BaseDrawerActivity.
         */
        public void updateContext(Context context) {
            this.appContextRef = new WeakReference<>(context.getApplicationContext());
            this.listenerRef = new WeakReference<>((BaseDrawerActivity) context);
        }

    }

    /**
     * Same flow as TwitterConnectTask for a Facebook access token, posted to
     * auth/connect/facebook.json. On success it calls onRefresh instead of onReload, and the
     * constructor's context must likewise be a BaseDrawerActivity.
     */
    public static class FacebookConnectTask extends AsyncTask<Void, Void, String> {

        WeakReference<Context> appContextRef;
        WeakReference<BaseDrawerActivity> listenerRef;

        String accessToken;
        DbAdapter database;

        User user = new User();

        public FacebookConnectTask(Context context, String accesstoken) {
            this.appContextRef = new WeakReference<>(context.getApplicationContext());
            this.listenerRef = new WeakReference<>((BaseDrawerActivity) context);
            this.accessToken = accesstoken;
        }

        @Override
        protected void onPreExecute() {
            DialogFragment loadingDialog = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            loadingDialog.setCancelable(false);
            loadingDialog.show(listenerRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendFacebookConnect(params);
        };

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String sendFacebookConnect(Void... params) {
            // A null token skips the request and returns null. handleResult treats that as
            // success, so the dialog is hidden and onRefresh still runs.
            if (accessToken == null) {
                return null;
            }

            database = DbAdapter.getInstance(appContextRef.get());
            UserDB userDB = new UserDB(database, AppUtils.getUserId(appContextRef.get()));
            SharedPreferences preferences = appContextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

            HashMap<String, String> httpParams = new HashMap<>();
            HashMap<String, String> fileParams = new HashMap<>();

            try {
                ApiClient client = ApiClient.getInstance();
                httpParams.put("access_token", accessToken);
                httpParams.put("authtoken", preferences.getString("authtoken", ""));
                httpParams.put("locale", AppUtils.getStringPreference(appContextRef.get(), "language", "en"));

                String responseText = client.executeSigned(appContextRef.get(), "auth/connect/facebook.json", httpParams, fileParams, 0, false);

                LogUtils.logDebug("", responseText);

                user = ApiResponseParser.parseUser(responseText);
                userDB.saveUser(user);

                return null;

            } catch (ErrorException e) {
                return e.getErrorMessage();
            }
        }

        protected void handleResult(String result) {
            DialogUtils.hideLoadingDialog(listenerRef.get());

            if (result != null) {
                AppUtils.showToast(appContextRef.get(), result, Toast.LENGTH_LONG);

            } else {
                if (listenerRef.get() != null) {
                    listenerRef.get().onRefresh();
                }
            }
        }

        /**
         * Rebinds both weak references to a new BaseDrawerActivity, like
         * TwitterConnectTask.updateContext.
         */
        public void updateContext(Context context) {
            this.appContextRef = new WeakReference<>(context.getApplicationContext());
            this.listenerRef = new WeakReference<>((BaseDrawerActivity) context);
        }

    }

    /**
     * Twitter connect variant that can also send a facebook_request_id. On success it hands the
     * parsed user to onUserReady instead of reloading.
     */
    public static class TwitterConnectRequestTask extends AsyncTask<Void, Void, String> {

        WeakReference<Context> appContextRef;
        WeakReference<BaseDrawerActivity> listenerRef;

        /**
         * facebookRequestId stays null with the four-argument constructor, and the parameter is
         * then left out of the request.
         */
        String oauthToken, oauthTokenSecret, facebookRequestId = null;
        long userId;
        DbAdapter database;

        User user = new User();

        public TwitterConnectRequestTask(Context context, String oauthToken, String oauthTokenSecret, long userId) {
            this.appContextRef = new WeakReference<>(context.getApplicationContext());
            this.listenerRef = new WeakReference<>((BaseDrawerActivity) context);
            this.oauthToken = oauthToken;
            this.oauthTokenSecret = oauthTokenSecret;
            this.userId = userId;
        }

        public TwitterConnectRequestTask(Context context, String oauthToken, String oauthTokenSecret, long userId, String facebookRequestId) {
            // Delegates to the four-argument constructor, so the same BaseDrawerActivity cast
            // applies before the request id is set.
            this(context, oauthToken, oauthTokenSecret, userId);
            this.facebookRequestId = facebookRequestId;
        }

        @Override
        protected void onPreExecute() {
            DialogFragment loadingDialog = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            loadingDialog.setCancelable(false);
            loadingDialog.show(listenerRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendTwitterConnect(params);
        };

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String sendTwitterConnect(Void... params) {
            database = DbAdapter.getInstance(appContextRef.get());
            UserDB userDB = new UserDB(database, AppUtils.getUserId(appContextRef.get()));
            SharedPreferences preferences = appContextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

            HashMap<String, String> httpParams = new HashMap<>();
            HashMap<String, String> fileParams = new HashMap<>();

            try {
                ApiClient client = ApiClient.getInstance();
                httpParams.put("oauth_token", oauthToken);
                httpParams.put("oauth_token_secret", oauthTokenSecret);
                // Added only when present, so the server receives the key just from the
                // five-argument constructor.
                if (facebookRequestId != null) {
                    httpParams.put("facebook_request_id", facebookRequestId);
                }
                httpParams.put("authtoken", preferences.getString("authtoken", ""));
                httpParams.put("locale", AppUtils.getStringPreference(appContextRef.get(), "language", "en"));

                String responseText = client.executeSigned(appContextRef.get(), "auth/connect/twitter.json", httpParams, fileParams, 0, false);

                LogUtils.logDebug("", responseText);

                user = ApiResponseParser.parseUser(responseText);
                userDB.saveUser(user);

                return null;

            } catch (ErrorException e) {
                return e.getErrorMessage();
            }
        }

        protected void handleResult(String result) {
            DialogUtils.hideLoadingDialog(listenerRef.get());

            if (result != null) {
                AppUtils.showToast(appContextRef.get(), result, Toast.LENGTH_LONG);

            } else if (listenerRef.get() != null) {
                // user holds the object parsed in the background step, which finishes before this
                // callback runs on the main thread.
                listenerRef.get().onUserReady(user);
            }
        }

        /**
         * Rebinds the task to a recreated BaseDrawerActivity so the dialog is hidden and
         * onUserReady delivered there.
         */
        public void updateContext(Context context) {
            this.appContextRef = new WeakReference<>(context.getApplicationContext());
            this.listenerRef = new WeakReference<>((BaseDrawerActivity) context);
        }

    }

    /**
     * Facebook counterpart of TwitterConnectRequestTask. It posts the access token and an optional
     * facebook_request_id to auth/connect/facebook.json and passes the saved user to onUserReady.
     */
    public static class FacebookConnectRequestTask extends AsyncTask<Void, Void, String> {

        WeakReference<Context> appContextRef;
        WeakReference<BaseDrawerActivity> listenerRef;

        String accessToken, facebookRequestId = null;
        DbAdapter database;

        User user = new User();

        public FacebookConnectRequestTask(Context context, String accesstoken) {
            this.appContextRef = new WeakReference<>(context.getApplicationContext());
            this.listenerRef = new WeakReference<>((BaseDrawerActivity) context);
            this.accessToken = accesstoken;
        }

        public FacebookConnectRequestTask(Context context, String accesstoken, String facebookRequestId) {
            this(context, accesstoken);
            this.facebookRequestId = facebookRequestId;
        }

        @Override
        protected void onPreExecute() {
            DialogFragment loadingDialog = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            loadingDialog.setCancelable(false);
            loadingDialog.show(listenerRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendFacebookConnect(params);
        };

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String sendFacebookConnect(Void... params) {
            // Unlike FacebookConnectTask, this has no early return for a null access token, so the
            // request is always sent.
            database = DbAdapter.getInstance(appContextRef.get());
            UserDB userDB = new UserDB(database, AppUtils.getUserId(appContextRef.get()));
            SharedPreferences preferences = appContextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

            HashMap<String, String> httpParams = new HashMap<>();
            HashMap<String, String> fileParams = new HashMap<>();

            try {
                ApiClient client = ApiClient.getInstance();

                httpParams.put("access_token", accessToken);
                // As in the Twitter variant, the key is sent only when a request id was passed to
                // the constructor.
                if (facebookRequestId != null) {
                    httpParams.put("facebook_request_id", facebookRequestId);
                }
                httpParams.put("authtoken", preferences.getString("authtoken", ""));
                httpParams.put("locale", AppUtils.getStringPreference(appContextRef.get(), "language", "en"));

                String responseText = client.executeSigned(appContextRef.get(), "auth/connect/facebook.json", httpParams, fileParams, 0, false);

                LogUtils.logDebug("", responseText);

                user = ApiResponseParser.parseUser(responseText);
                userDB.saveUser(user);

                return null;

            } catch (ErrorException e) {
                return e.getErrorMessage();
            }
        }

        protected void handleResult(String result) {
            DialogUtils.hideLoadingDialog(listenerRef.get());

            if (result != null) {
                AppUtils.showToast(appContextRef.get(), result, Toast.LENGTH_LONG);

            } else if (listenerRef.get() != null) {
                // Called only when the activity still exists; the toast branch above uses the
                // application context instead.
                listenerRef.get().onUserReady(user);
            }
        }

        /**
         * Rebinds both references after the activity is recreated; the new context must again be a
         * BaseDrawerActivity.
         */
        public void updateContext(Context context) {
            this.appContextRef = new WeakReference<>(context.getApplicationContext());
            this.listenerRef = new WeakReference<>((BaseDrawerActivity) context);
        }

    }

}

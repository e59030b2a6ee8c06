/*
 * Offers the sign-in choices (Facebook, email login, Twitter or signup) and, once a user arrives,
 * routes them through profile completion or a wishlist step before saving credentials and
 * navigating on. When a Facebook session reaches OPENED, a connect task starts. Twitter either
 * reuses tokens captured in onTwitterLogin or starts a sign-in flow whose callback arrives through
 * onNewIntent. Email login and signup open child activities under request code 5, whose results
 * feed onUserReady, and saveUserAndNavigate stores the auth token and user id. Connect tasks are
 * retained across rotation, and the user and facebook_request_id go into instance state.
 */
package com.torvera.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.torvera.R;
import com.torvera.entities.User;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmScheduler;
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.LogUtils;
import unnamed.SocialConnectTasks;

public class LoginDialogActivity extends BaseDrawerActivity {
    /**
     * The Facebook helper is forwarded every lifecycle callback below (create, resume, pause,
     * destroy, save state and activity result).
     */
    private UiLifecycleHelper facebookLifecycle;
    /**
     * A string resource id from the "comesFrom" extra, or 0 if absent. It is passed to event
     * logging and compared with the WelcomeDialogActivity resource id to choose the trip-creation
     * route.
     */
    private int comesFrom;
    private User user = null;

    /**
     * Sign-in helper bound to this callback URI; the redirect back is handed to it in onNewIntent.
     */
    private final SocialConnectTasks.TwitterSignIn twitter = new SocialConnectTasks.TwitterSignIn("torvera://logindialog");
    private String dialogTitle = "", dialogText = "";
    /**
     * Set by onTwitterLogin so a later Twitter choice can reconnect once without signing in again;
     * cleared after that reuse.
     */
    private String twitterToken = null, twitterSecret = null;
    private long tokenExpiry;
    private SocialConnectTasks.FacebookConnectRequestTask facebookTask;
    private SocialConnectTasks.TwitterConnectRequestTask twitterTask;
    private String facebookRequestId = null;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Always returns a new holder, even when both tasks are null, so after any rotation
        // onCreate takes the retained-state branch.
        return new RetainedState(facebookTask, twitterTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login);

        facebookLifecycle = new UiLifecycleHelper(this, sessionCallback);
        // Must be called with the saved state before any session is opened.
        facebookLifecycle.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            if (extras.containsKey("comesFrom"))
                comesFrom = extras.getInt("comesFrom");
            if (extras.containsKey("title"))
                dialogTitle = extras.getString("title");
            if (extras.containsKey("text"))
                dialogText = extras.getString("text");
            if (extras.containsKey("facebook_request_id"))
                facebookRequestId = extras.getString("facebook_request_id");
        }

        // Setup title
        if (dialogTitle != null && !dialogTitle.equals("")){
            setTitle(dialogTitle);
        }
        else{
            setTitle(getString(R.string.dialog_title_login));
        }

        // Retain tasks if rotated
        if (getLastCustomNonConfigurationInstance() != null){
            RetainedState state = (RetainedState)getLastCustomNonConfigurationInstance();
            facebookTask = state.facebookTask;
            twitterTask = state.twitterTask;
            if (facebookTask != null)
                facebookTask.updateContext(this);
            if (twitterTask != null)
                twitterTask.updateContext(this);
        }
        else{
            // Tracked only when nothing was retained, so a rotation is not counted as a new view.
            AppUtils.trackEvent(this, "Login Dialog: View", null);
        }

        // Restore state
        if (savedInstanceState != null){
            // Restores a user received before recreation so a later completeLogin still has it.
            user = savedInstanceState.getParcelable("user");
            facebookRequestId = savedInstanceState.getString("facebook_request_id");
        }

        ((TextView) findViewById(R.id.facebook_connect)).setText(Html.fromHtml(getString(R.string.bt_facebook_connect)));
        findViewById(R.id.bt_facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Facebook requires a connection; without one a connection dialog is shown
                // instead.
                if (!AppUtils.isNetworkAvailable(LoginDialogActivity.this)){
                    AppUtils.showConnectionDialog(LoginDialogActivity.this);
                }
                else{
                    AppUtils.logEventFromResource(getApplicationContext(), "Connect", "Facebook", comesFrom);
                    JSONObject data = new JSONObject();
                    try{
                        data.put("Button", "Facebook");
                    }
                    catch (JSONException e){

                    }
                    AppUtils.trackEvent(getApplicationContext(), "Login Dialog: Pressed", data);

                    // Get session
                    AppUtils.getFacebookSession(getApplicationContext());
                    // The true flag allows the SDK to show its login UI; session changes arrive
                    // through sessionCallback.
                    Session.openActiveSession(LoginDialogActivity.this, true, sessionCallback);
                }
            }
        });

        findViewById(R.id.bt_email_twitter_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                JSONObject data = new JSONObject();
                try{
                    data.put("Button", "Email");
                }
                catch (JSONException e){

                }
                AppUtils.trackEvent(getApplicationContext(), "Login Dialog: Pressed", data);
                showLoginOptions();
            }
        });

        // Setup text
        if (dialogText != null && !dialogText.equals("")){
            ((TextView)findViewById(R.id.tv_dialog_login)).setText(dialogText);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookLifecycle.onSaveInstanceState(outState);
        outState.putParcelable("user", user);
        outState.putString("facebook_request_id", facebookRequestId);
    }

    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onFacebookSessionState(session, state, exception);
        }
    };

    /**
     * Only OPENED acts, passing the access token to connectFacebook. OPENING and
     * CLOSED_LOGIN_FAILED are only logged, and any other state is ignored.
     */
    private void onFacebookSessionState(Session session, SessionState state, Exception exception) {
        if (SessionState.OPENING.equals(state)) {
            LogUtils.logDebug("", "OPENING: ");
        }
        else if (SessionState.OPENED.equals(state)) {
            connectFacebook(session.getAccessToken());
        }
        else if (SessionState.CLOSED_LOGIN_FAILED.equals(state)) {
            LogUtils.logDebug("", "CLOSED_LOGIN_FAILED" +  ": " + exception.getMessage());
        }
    }

    private void showLoginOptions(){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_TorveRa_Light_Dialog));
        builder.setTitle(R.string.dialog_select_option);
        // Item 0 is email, item 1 is Twitter and any other index is signup, so the order of
        // array_dialog_login_ways must match these branches.
        builder.setItems(R.array.array_dialog_login_ways, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Email option
                if (which == 0){
                    AppUtils.logEventFromResource(getApplicationContext(), "Connect", "View login", comesFrom);
                    openLogin();
                }
                // Twitter option
                else if (which == 1){
                    if (!AppUtils.isNetworkAvailable(LoginDialogActivity.this)){
                        AppUtils.showConnectionDialog(LoginDialogActivity.this);
                    }
                    else{
                        AppUtils.logEventFromResource(getApplicationContext(), "Connect", "Twitter", comesFrom);
                        // Check if we have tokens already
                        if (twitterToken != null){
                            // Cached tokens are used once and then cleared, so the next Twitter
                            // choice starts the sign-in flow again.
                            twitterTask = new SocialConnectTasks.TwitterConnectRequestTask(LoginDialogActivity.this, twitterToken, twitterSecret, tokenExpiry, facebookRequestId);
                            twitterTask.execute();
                            twitterToken = null;
                            twitterSecret = null;
                            tokenExpiry = 0;
                        }
                        else{
                            twitter.start(LoginDialogActivity.this);
                        }
                    }
                }
                // Signup option
                else{
                    AppUtils.logEventFromResource(getApplicationContext(), "Connect", "View signup", comesFrom);
                    openSignup();
                }
            }
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        facebookLifecycle.onResume();
    }

    private void connectFacebook(String accessToken){
        // We already have the session! Just make the call
        facebookTask = new SocialConnectTasks.FacebookConnectRequestTask(this, accessToken, facebookRequestId);
        facebookTask.execute();
    }

    @Override
    public void onTwitterLogin(String twitterToken, String userSecret, long tokenExpiry){
        this.twitterToken = twitterToken;
        this.twitterSecret = userSecret;
        this.tokenExpiry = tokenExpiry;

        twitterTask = new SocialConnectTasks.TwitterConnectRequestTask(this, this.twitterToken, this.twitterSecret, this.tokenExpiry, facebookRequestId);
        twitterTask.execute();
    }

    /**
     * Handle external intents
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        twitter.onNewIntent(this, intent);
    }

    private void openLogin(){
        Intent loginIntent = new Intent(this, LoginActivity.class);
        if (facebookRequestId != null)
            loginIntent.putExtra("facebook_request_id", facebookRequestId);
        // Login and signup share request code 5, so onActivityResult handles both results the same
        // way.
        startActivityForResult(loginIntent, 5);
    }

    private void openSignup(){
        // Only signup checks the network here; LoginActivity can check credentials offline against
        // the local store.
        if (!AppUtils.isNetworkAvailable(this)){
            AppUtils.showConnectionDialog(this);
            return;
        }
        Intent signupIntent = new Intent(this, SignupActivity.class);
        if (facebookRequestId != null)
            signupIntent.putExtra("facebook_request_id", facebookRequestId);
        startActivityForResult(signupIntent, 5);
    }

    @Override
    public void onUserReady(User user){
        if (user == null || user.getId() == -1)
            return;

        this.user = user;
        if ("".equals(this.user.getEmail()) || "".equals(this.user.getCityTitle())){
            Intent intent = new Intent(this, CompleteProfileActivity.class);
            intent.putExtra("user", this.user);
            startActivityForResult(intent, 6);
        }
        else{
            if (comesFrom == R.string.com_torvera_activities_WelcomeDialogActivity){
                saveUserAndNavigate(true);
            }
            else{
                if (facebookRequestId != null) {
                    completeLogin();
                }
                else{
                    if (!user.isInitialFlow()){
                        // Wishlist flow
                        Intent intent = new Intent(this, FirstWishlistActivity.class);
                        intent.putExtra("user", this.user);
                        startActivityForResult(intent, 12);
                    }
                    else{
                        completeLogin();
                    }
                }
            }
        }
    }

    private void completeLogin(){
        saveUserAndNavigate(false);
    }

    /**
     * Writes authtoken and userid to the "Settings" preferences with a synchronous commit;
     * has_to_update_user is written only when online. It also zeroes the user and discover
     * last-update times and schedules alarms before navigating.
     */
    private void saveUserAndNavigate(boolean withCreationDialog){
        // Save authtoken and user_id
        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("authtoken", user.getAuthToken());
        editor.putInt("userid", user.getId());
        if (AppUtils.isNetworkAvailable(this))
            editor.putBoolean("has_to_update_user", true);
        editor.commit();

        AppUtils.setCacheValue("userId", user.getId());

        // Delete the last update time
        AppUtils.setLongPreference(this, "user_last_update", 0L);
        AppUtils.setLongPreference(this, "discover_last_update", 0L);

        // Set alarms
        AlarmScheduler.scheduleAlarms(this);

        AppUtils.trackScreen(this, user.getId() + "");

        // Login requested with a facebook request id
        if (facebookRequestId != null) {
            // With a facebook request id, the user is broadcast with the LOGIN action and this
            // screen just finishes, starting no other screen.
            Intent intent = new Intent("com.torvera.intent.action.LOGIN");
            intent.putExtra("user", user);
            sendBroadcast(intent);

            finish();
        }
        else {
            if (withCreationDialog) {
                // The trips list is started first and the trip editor after it, so the editor
                // opens above the trips screen.
                Intent newIntent = new Intent(this, TripsActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.putExtra("user", user);
                startActivity(newIntent);

                AppUtils.logEventFromResource(this, "Create trip", "Open", comesFrom);

                Intent editIntent = new Intent(this, EditTripActivity.class);
                editIntent.putExtra("user", user);
                startActivity(editIntent);
            } //Just Signing In
            else {
                // End activity and go to Main
                Intent mainIntent = new Intent(this, DiscoverActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookLifecycle.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12){
            if (resultCode == RESULT_CANCELED){
                this.user = null;
            }
            else
                completeLogin();
        }
        else{
            if (resultCode == RESULT_CANCELED)
                return;

            if (data != null && requestCode == 5) {
                Bundle result = data.getExtras();
                if (result != null) {
                    this.user = result.getParcelable("user");
                    onUserReady(this.user);
                }
            }
            if (data != null && requestCode == 6){
                Bundle result = data.getExtras();
                if (result != null) {
                    this.user = result.getParcelable("user");
                    onUserReady(this.user);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        facebookLifecycle.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        facebookLifecycle.onDestroy();
    }

    /**
     * Bundles both connect tasks so they survive a rotation together as the single retained
     * object.
     */
    static class RetainedState{
        SocialConnectTasks.FacebookConnectRequestTask facebookTask;
        SocialConnectTasks.TwitterConnectRequestTask twitterTask;

        public RetainedState(){}
        public RetainedState(SocialConnectTasks.FacebookConnectRequestTask facebookTask,
                             SocialConnectTasks.TwitterConnectRequestTask twitterTask){
            this.facebookTask = facebookTask;
            this.twitterTask = twitterTask;
        }
    }
}

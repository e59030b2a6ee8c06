/*
 * Presents an email and password form and signs the user in on a background task, returning the
 * resulting user to the caller as an activity result. The activity validates both fields, builds a
 * User and starts LoginTask. With no network, the task checks the credentials against the local
 * user store; otherwise it calls the signin endpoint. Either way it then saves the user locally.
 * The task survives rotation: onRetainCustomNonConfigurationInstance hands it to the next
 * instance, which re-points its weak references through updateContext.
 */
package com.torvera.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import unnamed.ApiClient;
import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.DbAdapter;
import unnamed.DialogUtils;
import unnamed.LoadingDialogFragment;
import unnamed.UserDB;

public class LoginActivity extends BaseDrawerActivity {

    private EditText emailField, passwordField;
    /**
     * Holds the latest task so it can be handed across a configuration change; null until the
     * first login attempt.
     */
    private LoginTask loginTask = null;
    /**
     * Sent with the remote signin request when not null; read from the launching intent and then
     * from saved state.
     */
    private String facebookRequestId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_login);

        // A retained task means a login started before a rotation may still be running;
        // updateContext makes its dialog and result handling target this new instance instead of
        // the destroyed one.
        if (getLastCustomNonConfigurationInstance() != null){
            loginTask = (LoginTask)getLastCustomNonConfigurationInstance();
            if (loginTask != null)
                loginTask.updateContext(this);
        }

        // Get parameters
        Bundle data = getIntent().getExtras();
        if (data != null){
            if (data.containsKey("facebook_request_id"))
                facebookRequestId = data.getString("facebook_request_id");
        }
        // Saved state is read after the intent extras, so on recreation the saved value replaces
        // whatever the intent carried, even when the saved value is null.
        if (savedInstanceState != null){
            facebookRequestId = savedInstanceState.getString("facebook_request_id");
        }


        emailField = (EditText) findViewById(R.id.et_email);
        passwordField = (EditText) findViewById(R.id.et_password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the GO keyboard action submits; returning false for any other action leaves
                // it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO){
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Password field keeps the default typeface
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        findViewById(R.id.tv_recover_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openRecoverPassword();
            }
        });

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Default user and pass
        String user = AppUtils.getStringPreference(LoginActivity.this, "default_user", "");
        // Both fields are prefilled from preferences; the empty-string default used when a
        // preference is unset leaves the field as it is.
        String pass = AppUtils.getStringPreference(LoginActivity.this, "default_pass", "");
        if (!"".equals(user))
            emailField.setText(user);
        if (!"".equals(pass))
            passwordField.setText(pass);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Picked up by the next instance in onCreate after a rotation; this is null if no login
        // has been started.
        return loginTask;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("facebook_request_id", facebookRequestId);
    }

    /**
     * Checks the email first and the password second, after trimming, so only the first blank
     * field gets a toast. For example, an email of "  " shows the email toast and returns false
     * without looking at the password. It returns true only when both are non-blank.
     */
    private boolean validateForm(){
        boolean read = false;

        if ("".equals(emailField.getText().toString().trim())){
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_email_validation, Toast.LENGTH_LONG);
        }
        else if ("".equals(passwordField.getText().toString().trim())){
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_password_validation, Toast.LENGTH_LONG);
        }
        else{
            read = true;
        }
        return read;
    };

    /**
     * Attempts to sign in the account specified by the login form.
     */
    private void attemptLogin() {
        // Both values are trimmed before they are sent, so leading or trailing spaces in the
        // password are dropped.
        if (validateForm()){
            User user = new User();
            user.setEmail(emailField.getText().toString().trim());
            user.setStash(passwordField.getText().toString().trim());

            // Each attempt creates a new task and replaces the reference that gets retained on
            // rotation.
            loginTask = new LoginTask(LoginActivity.this, facebookRequestId);
            loginTask.execute(user);
        }
    }

    private void openRecoverPassword(){
        Intent intent = new Intent(this, RecoverPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Static, so it holds no implicit reference to the activity, and both context references are
     * weak. The String result is an error message, or null on success.
     */
    public static class LoginTask extends AsyncTask<User, Void, String>{
        WeakReference<Context> contextRef;
        WeakReference<BaseDrawerActivity> activityRef;
        User user;
        DbAdapter db;
        String facebookRequestId = null;

        public LoginTask(Context context, String facebookRequestId){
            // The application context is used for preferences, strings and the database. The cast
            // on the next line requires the passed context to be a BaseDrawerActivity.
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
            this.facebookRequestId = facebookRequestId;
        }

        @Override
        protected void onPreExecute(){
            DialogFragment loadingDialog = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            // Cannot be dismissed by the user while the request runs; showResult hides it.
            loadingDialog.setCancelable(false);
            loadingDialog.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
        }

        @Override
        protected String doInBackground(User... params) {
            return loginInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * On success it returns null and leaves this.user holding the signed-in user. Offline, a
         * UserDB.login id of -1 maps to error_login and -2 to error_password; any other id counts
         * as success. Online, the user comes from requestSignin. An ErrorException from either
         * path becomes the returned message.
         */
        protected String loginInBackground(User... params) {
            this.user = params[0];
            String error = null;
            db = DbAdapter.getInstance(contextRef.get());
            try {
                UserDB UserDB = new UserDB(db, AppUtils.getUserId(contextRef.get()));

                String email = user.getEmail();
                String pass = user.getStash();

                // Check locally
                if (!AppUtils.isNetworkAvailable(contextRef.get())) {
                    this.user = UserDB.login(email, pass);
                    if (this.user.getId() == -1) {
                        error = contextRef.get().getString(R.string.error_login);
                        return error;
                    }
                    else if (this.user.getId() == -2) {
                        error = contextRef.get().getString(R.string.error_password);
                        return error;
                    }
                }
                // Check remotely
                else{
                    this.user = requestSignin(email, pass);
                }

                // The entered password is set on the user before it is written to the local store,
                // in both the offline and the online path.
                this.user.setStash(pass);
                UserDB.saveUser(this.user);
            }
            catch (ErrorException e){
                error = e.getErrorMessage();
            }
            return error;
        }

        /**
         * Sends login, password, locale and the optional facebook_request_id to auth/signin.json
         * through a signed call, then parses the response into a User. The locale comes from the
         * "language" preference, defaulting to "en". ErrorException from the client or the parser
         * propagates to loginInBackground.
         */
        private User requestSignin(String email, String password) throws ErrorException {

            ApiClient apiClient = ApiClient.getInstance();
            HashMap<String, String> getParams = new HashMap<String, String>();
            HashMap<String, String> headerParams = new HashMap<String, String>();
            getParams.put("login", email);
            getParams.put("password", password);
            if (facebookRequestId != null)
                getParams.put("facebook_request_id", facebookRequestId);
            String locale = AppUtils.getStringPreference(contextRef.get(), "language", "en");
            getParams.put("locale", locale);
            String result = apiClient.executeSigned(contextRef.get(), "auth/signin.json", getParams, headerParams, 0, false);

            return ApiResponseParser.parseUser(result);
        }

        /**
         * Runs on the UI thread, and the loading dialog is hidden in both outcomes. On success the
         * user is returned as the "user" extra with RESULT_OK and the activity finishes. On error
         * only a toast is shown, so the form stays open for another try.
         */
        protected void showResult(String error) {
            DialogUtils.hideLoadingDialog(this.activityRef.get());

            if (error != null){
                AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
            }
            else{
                Intent returnIntent = new Intent();
                returnIntent.putExtra("user", user);
                activityRef.get().setResult(RESULT_OK, returnIntent);
                activityRef.get().finish();
            }
        }

        /**
         * Called from onCreate after a rotation so the task's callbacks reach the new activity
         * instance.
         */
        public void updateContext(Context newContext){
            this.contextRef = new WeakReference<Context>(newContext.getApplicationContext());
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) newContext);
        }
    }
}

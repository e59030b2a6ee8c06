/*
 * Collects a signup form (full name, email, password and a city picked in
 * SearchCityGoogleActivity), checks it, may offer a corrected email, then sends it to the signup
 * endpoint in a background SignupTask. The task parses the returned user and stores it through
 * UserDB. On success it hands the user back to the caller as the "user" extra with RESULT_OK; on
 * an ErrorException it shows the error message as a toast instead. A running task is retained
 * across configuration changes and reattached to the new activity. The Facebook request id and the
 * chosen city survive through the saved instance state.
 */
package com.torvera.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import unnamed.EmailSuggester;
import unnamed.LoadingDialogFragment;
import unnamed.LogUtils;
import unnamed.UserDB;

public class SignupActivity extends BaseDrawerActivity {

    private EditText fullNameInput;

    private EditText cityInput;

    private EditText emailInput;

    private EditText passwordInput;

    /**
     * Runs the signup request off the UI thread and returns a String that is null on success and
     * the server's error message on failure; handleResult turns that into either finishing the
     * activity or a toast. Context and activity are held weakly so a retained task does not keep a
     * destroyed activity alive, and attach replaces them after a configuration change.
     */
    public static class SignupTask extends AsyncTask<User, Void, String> {

        WeakReference<Context> contextRef;
        WeakReference<BaseDrawerActivity> activityRef;
        /**
         * Sent as facebook_request_id only when it is not null.
         */
        String facebookRequestId;
        /**
         * Holds the user passed to execute, then the parsed server reply, which handleResult
         * returns to the caller.
         */
        User user;
        DbAdapter db;

        @SuppressWarnings("hiding")
        protected String signUp(User... user) {
            this.user = user[0];
            db = DbAdapter.getInstance(contextRef.get());
            ApiClient api =
                ApiClient.getInstance();
            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String, String> files = new HashMap<String, String>();

            HashMap<String, Object> body = new HashMap<String, Object>();
            try {
                // The locale goes as a query parameter taken from the stored "language"
                // preference, falling back to "en" when none is stored.
                params.put("locale", AppUtils.getStringPreference(contextRef.get(),
                    "language", "en"));
                
                if (facebookRequestId != null) {
                    body.put("facebook_request_id", facebookRequestId);
                }
                
                body.put("fullname", this.user.getFullName());
                body.put("email", this.user.getEmail());
                // getStash holds the trimmed password copied in by copyFieldsToUser.
                body.put("password", this.user.getStash());
                body.put("city_title", this.user.getCityTitle());
                body.put("city_lat", this.user.getCityLat());
                body.put("city_lng", this.user.getCityLng());
                String sResponseSingup =
                    api.requestSigned(contextRef.get(), "auth/signup.json", params,
                        files, 2, false, body);
                LogUtils.logDebug("", sResponseSingup);
                // The local user is replaced by the server's version, so the caller receives
                // whatever the server returned rather than the form values.
                this.user = ApiResponseParser.parseUser(sResponseSingup);
                // The parsed user is saved under the id that AppUtils.getUserId returns for the
                // application context.
                UserDB userDB = new UserDB(db, AppUtils.getUserId(contextRef.get()));
                userDB.saveUser(this.user);
                // null tells handleResult the signup succeeded.
                return null;
            } catch (ErrorException e) {
                return e.getErrorMessage();
            }
        }

        /**
         * The context must be a BaseDrawerActivity because it is cast to one; its application
         * context is kept separately for preferences, the database and toasts.
         */
        public SignupTask(Context context, String facebookRequestId) {
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);

            this.facebookRequestId = facebookRequestId;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable loading dialog, tagged with LoadingDialogFragment.dialogTag, covers
            // the form until handleResult hides it.
            DialogFragment loading = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            loading.setCancelable(false);
            loading
                .show(activityRef.get().getSupportFragmentManager(),
                    LoadingDialogFragment.dialogTag);

        }

        /**
         * Hides the loading dialog first in both cases. A non-null result is error text shown as a
         * long toast, leaving the form open for another try; null means success, so the parsed
         * user goes back as the "user" extra with RESULT_OK and the activity finishes.
         */
        protected void handleResult(String result) {
            DialogUtils.hideLoadingDialog(activityRef.get());
            if (result != null) {
                AppUtils.showToast(contextRef.get(), result, Toast.LENGTH_LONG);
            } else {
                Intent message = new Intent();
                message.putExtra("user", user);
                activityRef.get().setResult(Activity.RESULT_OK, message);
                activityRef.get().finish();
            }
        }

        /**
         * Called from onCreate with the recreated activity, so the dialog and the result go to the
         * live instance instead of the destroyed one.
         */
        public void attach(Context context) {
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
        }

        @Override
        protected String doInBackground(User... users) {
            return signUp(users);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }
    }

    /**
     * Returned from onRetainCustomNonConfigurationInstance so a signup in flight outlives a
     * rotation.
     */
    private SignupTask signupTask = null;
    /**
     * Comes from the "facebook_request_id" intent extra, or from the saved state after recreation.
     */
    private String facebookRequestId = null;

    /**
     * Collects the city from the picker result and the text fields from copyFieldsToUser; this
     * same object is handed to the task.
     */
    private User user = new User();

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_signup);

        // A task retained from the previous instance is reattached before the views are set up, so
        // its callbacks reach this activity.
        if (getLastCustomNonConfigurationInstance() != null) {
            signupTask = (SignupTask) getLastCustomNonConfigurationInstance();
            if (signupTask != null) {
                signupTask.attach(this);
            }
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("facebook_request_id")) {
                facebookRequestId = bundle.getString("facebook_request_id");
            }
        }

        // Saved state overrides the intent extra for the request id. The city is restored into
        // user only; cityInput is not set here.
        if (savedState != null) {
            facebookRequestId = savedState.getString("facebook_request_id");
            user.setCityTitle(savedState.getString("city_title"));
            user.setCityLat(savedState.getDouble("city_lat"));
            user.setCityLng(savedState.getDouble("city_lng"));
        }

        fullNameInput = (EditText) findViewById(R.id.et_fullname);
        cityInput = (EditText) findViewById(R.id.et_city);
        emailInput = (EditText) findViewById(R.id.et_email);
        passwordInput = (EditText) findViewById(R.id.et_password);

        // Tapping the city field opens the city search with request code 0; onActivityResult
        // copies its answer into user.
        cityInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignupActivity.this, SearchCityGoogleActivity.class);

                startActivityForResult(intent, 0);
            }
        });

        // The keyboard's Go action on the password field submits the form, and every other action
        // falls through to default handling.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });

        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel finishes without setting a result.
                finish();
            }

        });

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the current task, or null when none has started, to the next instance.
        return signupTask;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("facebook_request_id", facebookRequestId);
        outState.putString("city_title", user.getCityTitle());
        // Restoring with getDouble gives 0 for a missing key, which isFormValid treats as no city
        // chosen.
        outState.putDouble("city_lat", user.getCityLat());
        outState.putDouble("city_lng", user.getCityLng());
    }

    private boolean alreadyValidated = false;
    public boolean validationPassed = false;

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing one long toast
     * for it: blank trimmed name, an email AppUtils.isValidEmail rejects, blank trimmed password,
     * then an empty city title or a latitude or longitude equal to 0. Example: name "Ana", a valid
     * email and password "  " fail at the password check, because trimming leaves it empty.
     */
    private boolean isFormValid() {
        boolean valid = false;
        if (this.alreadyValidated) {
            validationPassed = true;
        } else if ("".equals(fullNameInput.getText().toString().trim())) {
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_fullname_validation,
                Toast.LENGTH_LONG);
        } else if (!AppUtils.isValidEmail(emailInput.getText().toString().trim())) {
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_email_validation,
                Toast.LENGTH_LONG);
        } else if ("".equals(passwordInput.getText().toString().trim())) {
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_password_validation,
                Toast.LENGTH_LONG);
        } else if ("".equals(user.getCityTitle()) || user.getCityLat() == 0
            || user.getCityLng() == 0) {
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_city_validation,
                Toast.LENGTH_LONG);
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Used by both the OK button and the Go key; the first attempt always runs the email
     * suggestion check.
     */
    private void submit() {
        attemptSignup(true);
    }

    /**
     * Validates, copies the fields into user, and when checkEmail is true and EmailSuggester
     * offers a non-empty alternative, asks before sending. Both dialog answers retry with
     * checkEmail false, so the suggestion is offered at most once per submit and validation runs
     * again on the retry. Without a suggestion, or on the retry, a new SignupTask starts with
     * user.
     */
    private void attemptSignup(boolean checkEmail) {
        if (isFormValid()) {
            copyFieldsToUser();
            if(checkEmail){
                EmailSuggester suggester = new EmailSuggester();
                final String suggestedEmail = suggester.suggest(user.getEmail());
                if(suggestedEmail!=null && !suggestedEmail.equals("")){
                    DialogUtils.createYesNoDialog(SignupActivity.this, String.format(getString(R.string.dialog_msg_validate_email),user.getEmail(),suggestedEmail), R.string.label_afirmative, R.string.label_negative, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting puts the suggestion into the field; the retry copies it
                            // into user again through copyFieldsToUser.
                            emailInput.setText(suggestedEmail);
                            attemptSignup(false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining keeps the typed email and sends without asking again.
                            attemptSignup(false);
                        }
                    }).show();
                    // Sending is left to the dialog's callbacks.
                    return;
                }
                
            }
            // Keeping the task in signupTask lets it be retained if the screen rotates while it
            // runs.
            signupTask = new SignupTask(this, facebookRequestId);
            signupTask.execute(user);
        }
    }

    /**
     * Copies the form fields into the user to sign up
     */
    public void copyFieldsToUser() {
        // All three values are trimmed, so leading or trailing spaces in the password are not
        // sent.
        user.setFullName(fullNameInput.getText().toString().trim());
        user.setEmail(emailInput.getText().toString().trim());
        user.setStash(passwordInput.getText().toString().trim());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 0:
                    Bundle extras = data.getExtras();

                    if (extras != null) {
                        if (extras.containsKey("city_title")) {
                            user.setCityTitle(extras.getString("city_title"));
                            cityInput.setText(extras.getString("city_title"));
                        }

                        if (extras.containsKey("city_lat")) {
                            user.setCityLat(extras.getDouble("city_lat"));
                        }

                        if (extras.containsKey("city_lng")) {
                            user.setCityLng(extras.getDouble("city_lng"));
                        }
                    }

                    break;

                default:

                    break;
            }

        }
    }
}

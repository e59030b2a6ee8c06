/*
 * Sends a password-recovery request for an entered email address. Pressing OK or the keyboard Go
 * action checks the network and the address, then starts a static RecoverPasswordTask. That task
 * closes the activity before the request runs and reports any error as a toast through the
 * application context. The task is passed on through the non-configuration instance, so a
 * recreated activity reattaches to it.
 */
package com.torvera.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.LogUtils;

public class RecoverPasswordActivity extends BaseDrawerActivity{
	private EditText emailField;
	private RecoverPasswordTask recoverTask = null;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(false);

		getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		setContentView(R.layout.activity_recover_password);
		
		// After a configuration change, the running task is retrieved and pointed at this new
		// activity through attach.
		if (getLastCustomNonConfigurationInstance() != null) {
			recoverTask = (RecoverPasswordTask) getLastCustomNonConfigurationInstance();

			if (recoverTask != null) {
				recoverTask.attach(this);
			}
		}

		emailField = (EditText) findViewById(R.id.et_email);

		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_GO) {
					submitRecovery();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRecovery();
			}
		});

		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns the current task, possibly null, so it survives recreation.
		return recoverTask;
	}
	private boolean validateEmail() {
		boolean valid = true;
		// The text is trimmed before the check, the same way as in submitRecovery, so surrounding
		// spaces never fail validation.
		if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
			AppUtils.showToastResource(getApplicationContext(), R.string.toast_email_validation, Toast.LENGTH_LONG);
			valid = false;
		}
		return valid;
	}

	private void submitRecovery() {
		// The network is checked before the address, so with no connection the dialog appears even
		// for an invalid address.
		if (!AppUtils.isNetworkAvailable(RecoverPasswordActivity.this)) {

			AppUtils.showConnectionDialog(RecoverPasswordActivity.this);
		} else {
			if (validateEmail()) {
				// Only the email is set on the User sent to the task; each submit creates a new
				// task and replaces the field.
				User user = new User();
				
				user.setEmail(emailField.getText().toString().trim());

				recoverTask = new RecoverPasswordTask(RecoverPasswordActivity.this);
				recoverTask.execute(user);
			}
		}

	}
	/**
	 * Being static, the task keeps no implicit reference to the activity. It holds weak references
	 * instead: the application context for the API call and the toast, and the activity only so it
	 * can finish it.
	 */
	public static class RecoverPasswordTask extends AsyncTask<User, Void, String> {

		User user = null;
		WeakReference<Context> contextRef;
		WeakReference<BaseDrawerActivity> activityRef;

		@Override
		protected String doInBackground(User... params) {

			return recoverPassword(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showError(result);
		}

		public RecoverPasswordTask(Context context) {
			// The cast requires the context to be a BaseDrawerActivity; any other context throws a
			// ClassCastException.
			contextRef = new WeakReference<Context>(context.getApplicationContext());
			activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity)context);
		}

		@Override
		protected void onPreExecute() {
			
			// Finishes the launching activity as soon as the task starts. get() returns the
			// activity here because the task is built from a live activity right before execute.
			activityRef.get().finish();
		}

		protected String recoverPassword(User... usr) {
			// Stays null on success and takes the ErrorException message on failure; showError
			// treats null as nothing to report.
			String result = null;
			user = usr[0];
          
			ApiClient client = ApiClient.getInstance();
			HashMap<String, String> getData = new HashMap<String, String>();
			HashMap<String, String> postData = new HashMap<String, String>();

			String endPoint = "auth/password.json";

			try {
				getData.put("login", user.getEmail());
				// Sends the email as "login" and the stored "language" preference, defaulting to
				// "en", as GET parameters with an empty POST map.
				getData.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				String jsonResponse = client.executeSigned(contextRef.get(), endPoint, getData, postData, 0, false);

				LogUtils.logDebug("", jsonResponse);
			} catch (ErrorException e) {
				result = e.getErrorMessage();
			}

			return result;
		}

		protected void showError(String error) {
			if (error != null) {
				// show error message

				AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);

			}

		}

		public void attach(Context context) {
			// Same wiring as the constructor, applied to the recreated activity.
			contextRef = new WeakReference<Context>(context.getApplicationContext());
			activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity)context);
		}

	}
	

}

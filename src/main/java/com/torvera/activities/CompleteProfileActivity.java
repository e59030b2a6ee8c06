/*
 * Asks the user for a home city and an email where the stored profile lacks them, showing only the
 * fields that still need input. The city is chosen in SearchCityGoogleActivity and comes back
 * through onActivityResult, while the email is typed in. OK or the keyboard's Go action validates
 * both. SaveProfileTask then saves the user locally, sends it in a signed request and, on success,
 * returns it to the caller with RESULT_OK. The task is kept across configuration changes and
 * rebound to the new activity, and the picked city is kept in the saved instance state.
 */
package com.torvera.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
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
import unnamed.LogUtils;
import unnamed.UserDB;

public class CompleteProfileActivity extends BaseDrawerActivity {
	
	/** The save profile task. */
	private SaveProfileTask profileTask = null;	
	
	/**
	 * Comes from the "user" extra, which is required because most methods here read or write it
	 * without a null check. It carries the chosen city and, after validation, the email.
	 */
	private User user;
	
	private EditText cityField;
	private EditText emailField;
	
	public boolean isSaving = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		setContentView(R.layout.activity_complete_profile);				
			
		if(getLastCustomNonConfigurationInstance() != null) {
			// check to see if there's an already started request running			
			profileTask = (SaveProfileTask)getLastCustomNonConfigurationInstance();
	    	if(profileTask != null) {
	    		// Points the still-running task at this instance so that its dialog handling and
	    		// finish act on the visible screen.
	    		profileTask.attachContext(this);
	    	}
	    }
		
		Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	if(extras.containsKey("user"))
        		user = extras.getParcelable("user");
        }
		
		cityField = (EditText)findViewById(R.id.et_city);
		cityField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0 is the only one onActivityResult accepts.
				Intent i = new Intent(CompleteProfileActivity.this, SearchCityGoogleActivity.class);
            	startActivityForResult(i, 0);
			}
		});				
		emailField = (EditText)findViewById(R.id.et_email);
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int id, KeyEvent event) {
				boolean handled = false;
		        // Other editor actions return false so the keyboard's default handling still runs.
		        if(id == EditorInfo.IME_ACTION_GO) {
		        	saveProfile();
		            handled = true;
		        }
		        return handled;
			}
		});
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		populateFields();
		// The user is read again from the intent on each creation, so these lines bring back a
		// city picked before a rotation. They run after populateFields, which therefore chose
		// field visibility from the intent's values.
		if (savedInstanceState != null) {
			user.setCityTitle(savedInstanceState.getString("city_title"));
			user.setCityLat(savedInstanceState.getDouble("city_lat"));
			user.setCityLng(savedInstanceState.getDouble("city_lng"));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the city is stored here; the email is read from the field when saving.
		outState.putString("city_title", user.getCityTitle());
		outState.putDouble("city_lat", user.getCityLat());
		outState.putDouble("city_lng", user.getCityLng());
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return profileTask;
	}
	
	private boolean validateForm() {
		
		boolean shouldSave = false;
        // A city counts as missing if its title is "" or both coordinates are exactly 0.0, so lat
        // 0.0 with lng 12.5 passes. The city is checked first, so at most one toast shows.
        if("".equals(user.getCityTitle()) || (user.getCityLat() == 0.00 && user.getCityLng() == 0.00)) {
        	AppUtils.showToastResource(getApplicationContext(), R.string.toast_city_validation, Toast.LENGTH_LONG);
        } else if(!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
        	AppUtils.showToastResource(getApplicationContext(), R.string.toast_email_validation, Toast.LENGTH_LONG);
        } else {
        	shouldSave = true;
        }
        return shouldSave;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each of the three keys is applied on its own, so a result without coordinates keeps the
        // previous ones.
        if(resultCode != RESULT_CANCELED && requestCode == 0) {
        	Bundle extras = data.getExtras();
        	if(extras != null) {
        		if(extras.containsKey("city_title")) {
        			user.setCityTitle(extras.getString("city_title"));
	        		cityField.setText(user.getCityTitle());
        		}
        		if(extras.containsKey("city_lat"))
        			user.setCityLat(extras.getDouble("city_lat"));       		
        		if(extras.containsKey("city_lng"))
        			user.setCityLng(extras.getDouble("city_lng"));
        	}
        }
    }
	
	private void populateFields() {
		// Uses the same missing-city rule as validateForm. A hidden field still holds the stored
		// value, so a valid email in a hidden field passes validation and is saved unchanged.
		if("".equals(user.getCityTitle()) || (user.getCityLat() == 0.00 && user.getCityLng() == 0.00)) {
			cityField.setText("");
			cityField.setVisibility(View.VISIBLE);
		} else {
			cityField.setText(user.getCityTitle());
			cityField.setVisibility(View.GONE);
		}		
		if(!AppUtils.isValidEmail(user.getEmail())) {
			emailField.setText("");
			emailField.setVisibility(View.VISIBLE);
		} else {
			emailField.setText(user.getEmail());
			emailField.setVisibility(View.GONE);
		}
	}
	
	private void saveProfile() {        
        if(validateForm()) {
        	// The email is copied onto the user only after validation, and the task gets this same
        	// object.
        	user.setEmail(emailField.getText().toString().trim());
        	profileTask = new SaveProfileTask(this);
        	profileTask.execute(user);
        }
    }	
	
	/**
	 * The Class SaveProfileTask.
	 * Complete email and city task.
	 * @extends AsyncTask<User, Void, String>
	 */
	public static class SaveProfileTask extends AsyncTask<User, Void, String> {
		
		/** The context. */
		WeakReference<Context> contextRef;
		
		/** The activity. */
		WeakReference<BaseDrawerActivity> activityRef;
		
		/** The user. */
		User user;
		
		/**
		 * Set in updateProfile on the worker thread.
		 */
		DbAdapter dataStore;
			
		@Override
		protected String doInBackground(User... params) {
			return updateProfile(params);
		}

		@Override
		protected void onPostExecute(final String errorText) {
	    	handleResult(errorText);
		}
		
		public SaveProfileTask(Context context) {
			// The context must be a BaseDrawerActivity or the cast throws; the local database and
			// preferences use the application context.
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
		}
		
		@Override
		protected void onPreExecute() {
			// Show loading
			DialogFragment newFragment = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
			// Not cancelable, so the user cannot leave the dialog while saving; handleResult hides
			// it.
			newFragment.setCancelable(false);
		    newFragment.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
		}
		
		/**
		 * Saves the user locally first, so the local row changes even when the request fails. The
		 * authtoken comes from the user object, not from preferences. user_id goes in metaMap, and
		 * the coordinates go in dataMap as numbers, not strings.
		 */
		protected String updateProfile(User... params) {

			user = params[0];
			
			dataStore = DbAdapter.getInstance(contextRef.get());
			ApiClient api = ApiClient.getInstance();			
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			HashMap<String, String> metaMap = new HashMap<String, String>();
			String error = null;
			try {
				UserDB userDB = new UserDB(dataStore, AppUtils.getUserId(contextRef.get()));
				userDB.saveUser(user);
				paramsMap.put("authtoken", user.getAuthToken());
				paramsMap.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				metaMap.put("user_id", user.getId() + "");
				dataMap.put("email", user.getEmail());
				dataMap.put("city_title", user.getCityTitle());
				dataMap.put("city_lat", user.getCityLat());
				dataMap.put("city_lng", user.getCityLng());
				// The path embeds the user id; for example, id 42 gives "users/42.json". An
				// ErrorException or a response whose status is not 200 produces an error.
				String response = api.requestSigned(contextRef.get(), String.format("users/%d.json", user.getId()), paramsMap, metaMap, 1, false, dataMap);
				LogUtils.logDebug("", response);
				if (!ApiResponseParser.isSuccess(response)) {
					error = ApiResponseParser.getMessage(response);
				}
			} catch (ErrorException e) {
				// Return error text
				error = e.getErrorMessage();
			}	
			// Null means the server accepted the update.
			return error;
		}
		
		/**
		 * On error it shows a long toast and keeps the form open. Otherwise it returns the saved
		 * user under "user" with RESULT_OK and closes the activity.
		 */
		protected void handleResult(final String errorText) {
			DialogUtils.hideLoadingDialog(activityRef.get());
			
	        if(errorText != null) {
	        	AppUtils.showToast(contextRef.get(), errorText, Toast.LENGTH_LONG);
	        } else {
	        	Intent returnIntent = new Intent();
	    		returnIntent.putExtra("user", (Parcelable) user);
	    		activityRef.get().setResult(Activity.RESULT_OK, returnIntent);
	    		activityRef.get().finish();
	        }
		}
			
		public void attachContext(Context context) {
			// Called from onCreate after rotation; the user already captured in the task stays as
			// it is.
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
		}
		
	}
	
}

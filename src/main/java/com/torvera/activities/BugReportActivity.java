/*
 * Lets the user flag an object, given by the "object_id" and "object_model" extras, with an error
 * type from a spinner and a free-text note, and posts the flag to the server. Submitting checks
 * the note, then runs SendReportTask. That task shows a blocking loading dialog and sends a signed
 * "flags.json" request off the main thread. Back on the main thread it either toasts the server's
 * message or closes the screen. The running task is handed to the recreated activity across
 * configuration changes and rebound to it in onCreate. When the request fails with error code 3,
 * it is stored in the pending-request table instead and reported as success.
 */
package com.torvera.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvera.R;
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
import unnamed.PendingDB;
import unnamed.ViewState;

public class BugReportActivity extends BaseDrawerActivity {

	/**
	 * Defaults to 0, and objectModel to "", when the intent lacks the extra; both are sent as they
	 * are.
	 */
	private int objectId;
	private String objectModel = "";
	private Spinner errorTypeSpinner;
	/**
	 * Set by submitReport and returned to the next instance on rotation; null until a report is
	 * sent.
	 */
	private SendReportTask reportTask;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the running task, or null, to the recreated activity, which reads it back with
		// getLastCustomNonConfigurationInstance in onCreate.
		return reportTask;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bug_report);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey("object_id"))
				objectId = extras.getInt("object_id");
			if(extras.containsKey("object_model"))
				objectModel = extras.getString("object_model");
		}
		
		// The retained task still points at the destroyed activity; rebinding it here lets
		// handleResult dismiss the dialog and finish this visible instance.
		if(getLastCustomNonConfigurationInstance() != null) {
			reportTask = (SendReportTask) getLastCustomNonConfigurationInstance();
			reportTask.attachContext(this);
		}
		
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitReport();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		errorTypeSpinner = (Spinner) findViewById(R.id.error_type);
		// Keeps the hint in step with submitReport, where type 5 is the only type that requires
		// text.
		errorTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	// set right hint based on error type
		    	if(getErrorType() == 5)
	    			((EditText) findViewById(R.id.error_text)).setHint(R.string.hint_describe_error2);
		    	else
		    		((EditText) findViewById(R.id.error_text)).setHint(R.string.hint_describe_error);
		    }
		    @Override
			public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
	}
	
	/**
	 * Maps the spinner position to the matching entry of array_error_types_values, so that array
	 * must list values in the same order and count as the spinner items.
	 */
	private int getErrorType() {
		int id = getResources().getIntArray(R.array.array_error_types_values)[errorTypeSpinner.getSelectedItemPosition()];
		
        return id;
    }
	
	private void submitReport() {
		EditText field = (EditText) findViewById(R.id.error_text);
		String text = field.getText().toString().trim();
		// The text is trimmed, so a type 5 report with only spaces becomes "" and shows the alert;
		// any other type can be sent with an empty note.
		if(getErrorType() != 5 || (text != null && !text.equals(""))) {
			AppUtils.logEventFromResource(getApplicationContext(), "Report error", "Save", R.string.com_torvera_activities_BugReportActivity);
			// A new task replaces the field on every valid submit, and getErrorType reads the
			// spinner again at this point.
			reportTask = new SendReportTask(this, getErrorType(), text, objectId, objectModel);				    	
	        reportTask.execute();
		}
		else {
			DialogUtils.createAlertDialog(this, R.string.dialog_title_atention, R.string.validate_text_flag).show();
		}								
    }
	
	/**
	 * Static and holding only weak references, so a task that outlives a rotation keeps no strong
	 * hold on the old activity. onPreExecute and handleResult run on the main thread and
	 * sendReport on a worker thread. The result is null on success or when the request was queued,
	 * and an error text otherwise.
	 */
	static class SendReportTask extends AsyncTask<Void, Void, String> {
		
		WeakReference<Context> contextRef;
		WeakReference<BaseDrawerActivity> activityRef;
		DbAdapter dataStore;
		int type;
		String text;
		int objectId;
		String objectModel;

		@Override
		protected String doInBackground(Void... params) {
			return sendReport(params);
		}

		@Override
		protected void onPostExecute(String errorText) {
			handleResult(errorText);
		}
		
		public SendReportTask(Context context, int type, String text, int objectId, String objectModel) {
			// The context passed in must be a BaseDrawerActivity or the cast below throws; the
			// database, preferences and API use the application context.
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
			this.text = text;
			this.type = type;
			this.objectId = objectId;
			this.objectModel = objectModel;
		}
		
		@Override
		protected void onPreExecute() { 
			DialogFragment newFragment = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
			// Not cancelable, so the user cannot leave the dialog while sending; handleResult
			// hides it.
			newFragment.setCancelable(false);
		    newFragment.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
		}
		
		/**
		 * The authtoken comes from the "Settings" preferences ("" if absent) and the locale from
		 * the "language" preference ("en" by default); metaMap stays empty. Numbers are sent as
		 * strings, so objectId 17 and type 5 become "17" and "5".
		 */
		protected String sendReport(Void... params) {
			dataStore = DbAdapter.getInstance(contextRef.get());	    			
			ApiClient api = ApiClient.getInstance();
			SharedPreferences sp = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);			
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			HashMap<String, String> metaMap = new HashMap<String, String>();
			paramsMap.put("authtoken", sp.getString("authtoken", ""));
			paramsMap.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
			dataMap.put("object_model", objectModel);
			dataMap.put("object_id", objectId + "");
			dataMap.put("type", type + "");
			dataMap.put("text", text);
			String error = null;
			try {
				// Method code 2 is the same value stored on a queued request below.
				String response = api.requestSigned(contextRef.get(), "flags.json", paramsMap, metaMap, 2, false, dataMap);
				LogUtils.logDebug("", response);
				if(!ApiResponseParser.isSuccess(response)) {
					error = ApiResponseParser.getMessage(response);
				}
			} catch(ErrorException e) {
				// Only code 3 leads to queueing; every other code returns the exception's message.
				if(e.getErrorCode() == 3) {
					// no connection: store the request to send it later
					String url = api.buildUrl("flags.json", paramsMap, metaMap, dataMap);
					// The queued entry keeps the signed URL plus all three maps under the
					// "flags.json" path. Error stays null, so the caller closes the screen as if
					// the report had been sent.
					ViewState state = new ViewState();
			    	state.setMethod(2);
				    state.setObjectId(objectId);
				    state.setUrl(url);
				    state.setPath("flags.json");
				    state.setExtras(paramsMap);
				    state.setMetadata(metaMap);
				    state.setFormMap(dataMap);
				    PendingDB db = new PendingDB(dataStore);
				    try {
						// A failed insert is ignored and error stays null.
						db.insertRequest(state);
					} catch (ErrorException e1) {
					}
				} else {
					error = e.getErrorMessage();
				}
			}
			return error;
		}
		
		/**
		 * Runs on the main thread. A non-null text shows a long toast and keeps the screen open
		 * for another try, while null closes the activity if it still exists.
		 */
		protected void handleResult(final String errorText) {
			DialogUtils.hideLoadingDialog(activityRef.get());
	        if(errorText != null) {
	        	AppUtils.showToast(contextRef.get(), errorText, Toast.LENGTH_LONG);
	        } else {
	        	if(activityRef.get() != null)
	        		activityRef.get().finish();	        	
	        }
		}
		
		public void attachContext(Context context) {
			// Called from onCreate after rotation so that later UI work targets the new activity.
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
		}
		
	}

}

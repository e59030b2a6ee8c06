/*
 * Edits or creates a tip for a place and lets the user choose whether to share it to Facebook and
 * Twitter. Each share toggle's state lives in its button tag, mirrored in facebookShared and
 * twitterShared, and is read back from the tip_fb and tip_tw preferences that SendTipTask writes.
 * saveTip checks the text, fills in the tip's fields, and starts SendTipTask. That task saves the
 * tip locally, then sends it to the server, or queues the request as pending when the error code
 * is 3. Facebook session events reach onSessionStateChanged through UiLifecycleHelper, which the
 * lifecycle overrides drive.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.torvera.R;
import com.torvera.activities.AddTipActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Tip;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AddTipFragment extends ErrorCheckingFragment {

	private EditText tipText;
	private Place place;
	private Tip tip;
	private User user = null;
	private Button facebookButton;
	private boolean facebookShared = false;
	private Button twitterButton;
	private boolean twitterShared = false;
	/**
	 * Once this is set by setTwitterLoggedIn, and likewise facebookLoggedIn by
	 * setFacebookLoggedIn, a click on that button only flips its state and no longer checks
	 * whether the user's account is linked.
	 */
	private boolean twitterLoggedIn = false;
	private boolean facebookLoggedIn = false;
	private UiLifecycleHelper uiHelper;

	public AddTipFragment() {
		super();
	}

	/**
	 * This is the only constructor that sets place and tip, and onActivityCreated and saveTip both
	 * read them.
	 */
	public AddTipFragment(Place place, Tip tip) {
		this.place = place;
		this.tip = tip;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance is kept when the activity is recreated, so tip, user and the login
		// flags stay set and onCreate does not run again for it.
		setRetainInstance(true);
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
		// These values apply to the buttons only in onActivityCreated, once the views exist.
		facebookShared = AppUtils.getBooleanPreference(getActivity(), "tip_fb", false);
		twitterShared = AppUtils.getBooleanPreference(getActivity(), "tip_tw", false);
		// The loaded user goes to the activity's onUserUpdated, not to this field; this field
		// changes only through setUser.
		if (user == null) {
			new LoadUserTask(getActivity(), user)
					.execute(AppUtils.getUserId(getActivity()));
		}
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_tip, container, false);
		tipText = (EditText) rootView.findViewById(R.id.et_text);
		facebookButton = (Button) rootView.findViewById(R.id.bt_facebook);
		twitterButton = (Button) rootView.findViewById(R.id.bt_twitter);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If Facebook is not logged in and user is still null, the click does nothing. If
				// the user has no Facebook link, the two toggles cancel out: an unselected button
				// flips to true and back to false, and a session login starts instead. The login's
				// result comes back through callback.
				if (facebookLoggedIn) {
					setButtonSelected(facebookButton, !isButtonSelected(facebookButton));
				} else if (user != null) {
					setButtonSelected(facebookButton, !isButtonSelected(facebookButton));
					if (user.getFacebookLink() == null || user.getFacebookLink().equals("")) {
						// Not linked yet: undo the toggle and log in to Facebook first
						setButtonSelected(facebookButton, !isButtonSelected(facebookButton));
						AppUtils.getFacebookSession(getActivity().getApplicationContext());
						Session.openActiveSession(getActivity(), AddTipFragment.this, true, callback);
					}
				}
			}
		});
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (twitterLoggedIn) {
					setButtonSelected(twitterButton, !isButtonSelected(twitterButton));
				} else if (user != null) {
					// Same pattern as the Facebook button. An unlinked user ends with the button
					// unchanged, and the activity runs the Twitter login. Its success presumably
					// arrives through setTwitterLoggedIn.
					setButtonSelected(twitterButton, !isButtonSelected(twitterButton));
					if (user.getTwitterId() == null || user.getTwitterId().equals("")) {
						// Not linked yet: undo the toggle and let the activity handle the Twitter login
						setButtonSelected(twitterButton, !isButtonSelected(twitterButton));
						((AddTipActivity) getActivity()).startTwitterLogin();
					}
				}
			}
		});
		return rootView;
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};
	private boolean facebookOpening = false;

	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		// OPENING comes before OPENED only when a login is actually in progress. That flag tells a
		// fresh login, whose token goes to the activity's connectFacebook, apart from a session
		// that reports OPENED directly, which just marks Facebook as logged in and selects the
		// button.
		if (SessionState.OPENING.equals(state)) {
			LogUtils.logDebug("", "OPENING: ");
			facebookOpening = true;
		} else if (SessionState.OPENED.equals(state)) {
			LogUtils.logDebug("", "OPENED: ");
			if (facebookOpening) {
				((AddTipActivity) getActivity()).connectFacebook(session.getAccessToken());
			} else {
				setFacebookLoggedIn();
			}
			// The flag is cleared after each OPENED so that a later OPENED without a new OPENING
			// counts as an existing session.
			facebookOpening = false;
		} else if (SessionState.CLOSED_LOGIN_FAILED.equals(state)) {
			LogUtils.logDebug("", "CLOSED_LOGIN_FAILED: " + exception.getMessage());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This first setButtonSelected call also sets each button's tag, which isButtonSelected
		// later casts to Boolean.
		setButtonSelected(facebookButton, facebookShared);
		setButtonSelected(twitterButton, twitterShared);
		tipText.setText(tip.getText());
	}

	public boolean isTextValid() {
		boolean valid = false;
		// Validity is judged on the trimmed text, with a minimum of 30 characters. An empty text
		// shows the validation toast. A text of 27 characters gives charactersLeft 3 and the
		// formatted toast. A text of 29 gives the one-character toast. A text of 30 or more is
		// valid. Each invalid case returns false after its toast.
		if ("".equals(tipText.getText().toString().trim())) {
			AppUtils.showToastResource(getActivity(), R.string.toast_tip_validation, Toast.LENGTH_LONG);
		} else if (tipText.getText().toString().trim().length() < 30) {
			int charactersLeft = 30 - tipText.getText().toString().trim().length();
			if (charactersLeft == 1) {
				AppUtils.showToastResource(getActivity(), R.string.toast_one_character_left, Toast.LENGTH_SHORT);
			} else {
				AppUtils.showToast(getActivity(),
						String.format(getString(R.string.toast_x_characters_left), charactersLeft), Toast.LENGTH_SHORT);
			}
		} else {
			valid = true;
		}
		return valid;
	}

	public void saveTip(View view) {
		if (isTextValid()) {
			Date date = new Date();
			// An id of -1 marks a tip that has not been saved yet. Only then are the owner, place
			// and creation date set. The single date makes created and updated equal for a new
			// tip.
			if (tip.getId() == -1) {
				AppUtils.logEventFromResource(getActivity(), "Tip", "Save", R.string.com_torvera_activities_AddTipActivity);
				UserDB userDb = new UserDB(DbAdapter.getInstance(getActivity()));
				tip.setUser(userDb.getUserHidingPassword(AppUtils.getUserId(getActivity())));
				tip.setPlaceId(place.getPlaceId());
				tip.setCreated(date);
			}
			tip.setText(tipText.getText().toString().trim());
			tip.setUpdated(date);
			tip.setLocale(AppUtils.getStringPreference(getActivity(), "language", ""));
			AppUtils.hideKeyboard(getActivity(), view);
			// The share flags are taken from the button tags at this moment, so later toggles do
			// not affect a send already in progress.
			new SendTipTask(getActivity(), place, isButtonSelected(facebookButton), isButtonSelected(twitterButton))
					.execute(tip);
		}
	}

	/**
	 * This task loads the user with the given id from the local database off the main thread and
	 * hands the result to the activity that started it.
	 */
	public static class LoadUserTask extends AsyncTask<Integer, Void, Void> {
		WeakReference<Context> contextRef;
		WeakReference<BaseDrawerActivity> activityRef;
		User user;

		public LoadUserTask(Context context, User user) {
			contextRef = new WeakReference<Context>(context.getApplicationContext());
			// The context must be a BaseDrawerActivity, or the cast throws. The activity and its
			// application context are each held weakly, so the task does not keep them alive.
			activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
			this.user = user;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			int userId = params[0];
			user = new UserDB(DbAdapter.getInstance(contextRef.get()), AppUtils.getUserId(contextRef.get()))
					.getUserHidingPassword(userId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the activity has gone by the time loading ends, the loaded user is dropped.
			if (activityRef.get() != null) {
				activityRef.get().onUserUpdated(user);
			}
		}

	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setTwitterLoggedIn() {
		this.twitterLoggedIn = true;
		setButtonSelected(twitterButton, true);
	}

	public void setFacebookLoggedIn() {
		facebookLoggedIn = true;
		setButtonSelected(facebookButton, true);
	}

	/**
	 * This task saves the tip, sends it, and finishes the activity on success. Its fields tip,
	 * savedTip, tipStore, database and preferences are filled in doInBackground, and the send
	 * helpers and onPostExecute use them afterwards.
	 */
	public static class SendTipTask extends AsyncTask<Tip, Void, String> {

		Tip tip;
		Tip savedTip;
		TipDb tipStore;
		DbAdapter database;
		Place place;
		SharedPreferences preferences;
		boolean tipIsNew = false;
		boolean shareFacebook = false;
		boolean shareTwitter = false;
		WeakReference<Context> contextRef;
		WeakReference<BaseDrawerActivity> activityRef;

		public SendTipTask(Context context, Place place, boolean shareFacebook, boolean shareTwitter) {
			contextRef = new WeakReference<Context>(context.getApplicationContext());
			activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
			this.place = place;
			this.shareFacebook = shareFacebook;
			this.shareTwitter = shareTwitter;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it stays until onPostExecute hides it.
			DialogFragment loadingFragment = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
			loadingFragment.setCancelable(false);
			loadingFragment.show(activityRef.get().getSupportFragmentManager(),
					LoadingDialogFragment.dialogTag);
		}

		@Override
		protected void onPostExecute(String error) {
			DialogUtils.hideLoadingDialog(activityRef.get());
			// A non-null result is an error message from the server. The toast shows it and the
			// activity stays open, so the user can retry.
			if (error != null) {
				AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
			} else if (activityRef.get() != null) {
				// savedTip is null when the request was queued as pending, and then the locally
				// stored tip is used instead.
				if (savedTip != null) {
					AppUtils.getApp(contextRef.get()).setPendingTip(savedTip);
				} else {
					AppUtils.getApp(contextRef.get()).setPendingTip(tip);
				}
				Intent returnIntent = new Intent();
				returnIntent.putExtra("place", place);
				activityRef.get().setResult(Activity.RESULT_OK, returnIntent);
				activityRef.get().finish();
			}
		}

		@Override
		protected String doInBackground(Tip... params) {
			// The share choices are stored for next time. onCreate reads them back into
			// facebookShared and twitterShared.
			AppUtils.setBooleanPreference(contextRef.get(), "tip_fb", shareFacebook);
			AppUtils.setBooleanPreference(contextRef.get(), "tip_tw", shareTwitter);
			tip = params[0];
			database = DbAdapter.getInstance(contextRef.get());
			preferences = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			tipStore = new TipDb(database);
			PlaceDB placeStore = new PlaceDB(database);
			// A new tip gets a local id from PendingSync and raises the place's tip count by one
			// before anything is sent. The place and tip are written even if sending fails later,
			// and a failed local save does not stop the send.
			if (tip.getId() == -1) {
				tipIsNew = true;
				int tipId = PendingSync.nextTipId(contextRef.get());
				tip.setId(tipId);
				place.setTipCount(place.getTipCount() + 1);
				try {
					placeStore.savePlace(place);
				} catch (ErrorException e) {
				}
			}
			try {
				tipStore.save(tip);
			} catch (ErrorException e) {
			}
			HashMap<String, String> extrasMap = new HashMap<String, String>();
			HashMap<String, String> metaMap = new HashMap<String, String>();
			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			// The same three maps are filled by the send helper and reused when building a pending
			// request, so a queued request carries the same parameters as the attempt that failed.
			return tipIsNew ? sendNewTip(extrasMap, metaMap, paramsMap) : sendExistingTip(extrasMap, metaMap, paramsMap);
		}

		private String sendNewTip(HashMap<String, String> extrasMap, HashMap<String, String> metaMap,
				HashMap<String, Object> paramsMap) {
			// The variable url holds the server's error message and is null when the tip was sent
			// or queued.
			String url = null;
			try {
				ApiClient apiClient = ApiClient.getInstance();
				extrasMap.put("authtoken", preferences.getString("authtoken", ""));
				extrasMap.put("locale",
						AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				paramsMap.put("text", tip.getText());
				paramsMap.put("place_id", "" + tip.getPlaceId());
				if (shareFacebook) {
					paramsMap.put("share_facebook", "1");
				}
				if (shareTwitter) {
					paramsMap.put("share_twitter", "1");
				}
				String tipResponse = apiClient.requestSigned(contextRef.get(), "tips.json", extrasMap,
						metaMap, 2, false, paramsMap);
				LogUtils.logDebug("", tipResponse);
				savedTip = ApiResponseParser.parseTip(tipResponse);
				// The local row stored under the id from PendingSync is replaced with the tip as
				// parsed from the server response.
				tipStore.delete(tip.getId());
				tipStore.save(savedTip);
			} catch (ErrorException e) {
				// Only error code 3 leads to a queued request, and that path returns null so the
				// activity still finishes. Any other error returns its message.
				if (e.getErrorCode() == 3) {
					// Store the request as pending so it can be sent later
					ApiClient apiClient = ApiClient.getInstance();
					ViewState state = new ViewState();
					// Matches the request-type argument given to requestSigned for this endpoint.
					// The objectId field carries the local tip id.
					state.setMethod(2);
					state.setObjectId(tip.getId());
					state.setUrl(apiClient.buildUrl("tips.json", extrasMap, metaMap, paramsMap));
					state.setObjectType(3);
					state.setNeedsLocalUpdate(true);
					state.setForm(new JSONObject(paramsMap).toString());
					state.setPath("tips.json");
					state.setExtras(extrasMap);
					state.setMetadata(metaMap);
					PendingDB pendingDB = new PendingDB(database);
					try {
						pendingDB.insertRequest(state);
					} catch (ErrorException e1) {
					}
				} else {
					url = e.getErrorMessage();
				}
			}
			return url;
		}

		/**
		 * This follows the same flow as sendNewTip, but for a tip that already has an id. The id
		 * goes in metaMap and in the tips/<id>.json path, and request type 1 is used. The server's
		 * copy overwrites the local one. The queued request here sets no object type or
		 * local-update flag.
		 */
		private String sendExistingTip(HashMap<String, String> extrasMap, HashMap<String, String> metaMap,
				HashMap<String, Object> paramsMap) {
			String url = null;
			try {
				ApiClient apiClient = ApiClient.getInstance();
				metaMap.put("tip_id", "" + tip.getId());
				extrasMap.put("authtoken", preferences.getString("authtoken", ""));
				extrasMap.put("locale",
						AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				paramsMap.put("text", tip.getText());
				if (shareFacebook) {
					paramsMap.put("share_facebook", "1");
				}
				if (shareTwitter) {
					paramsMap.put("share_twitter", "1");
				}
				String tipResponse = apiClient.requestSigned(contextRef.get(), String.format("tips/%d.json", tip
						.getId()), extrasMap, metaMap, 1, false, paramsMap);
				LogUtils.logDebug("", tipResponse);
				savedTip = ApiResponseParser.parseTip(tipResponse);
				tipStore.save(savedTip);
			} catch (ErrorException e) {
				if (e.getErrorCode() == 3) {
					// Store the request as pending so it can be sent later
					ApiClient apiClient = ApiClient.getInstance();
					ViewState state = new ViewState();
					state.setMethod(1);
					state.setObjectId(tip.getId());
					state.setUrl(apiClient.buildUrl(String.format("tips/%d.json", tip.getId()), extrasMap, metaMap,
							paramsMap));
					state.setForm(new JSONObject(paramsMap).toString());
					state.setPath(String.format("tips/%d.json", tip.getId()));
					state.setExtras(extrasMap);
					state.setMetadata(metaMap);
					PendingDB pendingDB = new PendingDB(database);
					try {
						pendingDB.insertRequest(state);
					} catch (ErrorException e1) {
					}
				} else {
					url = e.getErrorMessage();
				}
			}
			return url;

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding is needed because the Facebook login was opened with this fragment, so its
		// result returns here and must reach uiHelper to advance the session.
		uiHelper.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
    public boolean isButtonSelected(Button button) {
    	// This relies on setButtonSelected having set the tag already, which onActivityCreated
    	// does for both buttons.
    	return (Boolean) button.getTag();
    }

    public void setButtonSelected(Button button, boolean selected) {
    	button.setTag(selected);
    	int icon = 0;
    	int icon_bn = 0;
        // Any button other than bt_facebook is treated as the Twitter button. The selected state
        // also updates the matching shared flag and swaps between the colour icon and the _bn
        // icon.
        if (button.getId() == R.id.bt_facebook) {
        	facebookShared = selected;
        	icon = R.drawable.ic_facebook_color;
        	icon_bn = R.drawable.ic_facebook_bn;
        } else {
    	twitterShared = selected;
    	icon = R.drawable.ic_twitter_color;
    	icon_bn = R.drawable.ic_twitter_bn;
        }
    	if (selected) {
		button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    	} else {
    		button.setCompoundDrawablesWithIntrinsicBounds(icon_bn, 0, 0, 0);
        }
    }
}

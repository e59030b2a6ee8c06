/*
 * Lets the signed-in user edit their profile (name, email, website, about text, birthday, gender,
 * city and photo) and sends the changes to the server. onCreate reattaches any save or decode task
 * retained across a configuration change, loads the user from the launching intent or saved state,
 * wires the click handlers and fills the form. A new photo comes from the camera or gallery, is
 * cropped into the local file named by imagePath, then decoded into photoView. Saving runs
 * validateInput, collectInput and an optional email-suggestion dialog, then ProfileSaveTask
 * uploads the photo and the fields, stores the returned user locally and hands it back as the
 * activity result.
 */
package com.torvera.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import unnamed.ApiClient;
import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.CameraUtils;
import unnamed.DateUtils;
import unnamed.DbAdapter;
import unnamed.DialogUtils;
import unnamed.EmailSuggester;
import unnamed.ImageUtils;
import unnamed.LogUtils;
import unnamed.LoadingDialogFragment;
import unnamed.UserDB;

public class EditProfileActivity extends BaseDrawerActivity {

	/**
	 * Kept in a field so onRetainCustomNonConfigurationInstance can pass the running task to the
	 * recreated activity.
	 */
	private ProfileSaveTask saveTask;
	private ImageUtils.DecodeTask resizeTask;

	private EditText nameInput;
	private EditText emailInput;
	private EditText cityInput;
	private EditText webInput;
	private EditText aboutInput;
	private EditText birthdayInput;
	private Spinner genderSpinner;
	private ImageView photoView;

	/**
	 * Local file used as camera output and crop target; while null no new photo has been chosen,
	 * so populateFields shows the stored photo and ProfileSaveTask skips the upload.
	 */
	private String imagePath = null;

	/**
	 * Set just before the save task starts and cleared by showResult only when the save fails;
	 * while true, validateInput rejects further saves and sets savePending instead.
	 */
	private boolean saving = false;
	public boolean savePending = false;

	/**
	 * A birthYear of zero means no birthday has been picked; birthMonth is zero-based, as
	 * Calendar.MONTH and DatePicker use it.
	 */
	private int birthYear;
	private int birthMonth;
	private int birthDay;

	private Intent pickIntent;
	private Intent cameraIntent;

	private Uri imageUri;

	private User user;

	/**
	 * Stores the picked date and refreshes the text; collectInput later builds the Date from these
	 * three fields.
	 */
	private DatePickerDialog.OnDateSetListener birthdayListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			birthYear = year;
			birthMonth = monthOfYear;
			birthDay = dayOfMonth;
			updateBirthdayText();
		}
	};

	/**
	 * Loads the user's birthday values into the corresponding instance variables
	 * so they are later passed to the DatePicker.
	 */
	private void loadBirthday() {
		// Leaves the fields at zero when the user has no birthday, so updateBirthdayText shows
		// nothing.
		Calendar calendar = Calendar.getInstance();
		if (user.getBirthday() != null) {
			calendar.setTime(user.getBirthday());
			birthYear = calendar.get(Calendar.YEAR);
			birthMonth = calendar.get(Calendar.MONTH);
			birthDay = calendar.get(Calendar.DAY_OF_MONTH);
		}
	}
	
	private void updateBirthdayText() {
		// Zero year is the "no birthday" sentinel, so an unset birthday leaves the field empty.
		if (birthYear != 0) {
			Date date = DateUtils.buildDate(birthDay, birthMonth, birthYear);
			birthdayInput.setText(DateUtils.formatDateLocalized(this, date));
		}
	}

	/**
	 * Hack for sending an async task to another activity on configuration change.
	 */
	static class RetainedState {
		/**
		 * Running tasks carried over a configuration change; either may be null.
		 */
		ProfileSaveTask saveTask;
		ImageUtils.DecodeTask resizeTask;

		public RetainedState() {
		}

		public RetainedState(ProfileSaveTask saveTask, ImageUtils.DecodeTask resizeTask) {
			this.saveTask = saveTask;
			this.resizeTask = resizeTask;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Both tasks are handed over even when null; onCreate checks each before reattaching it.
		return new RetainedState(saveTask, resizeTask);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Input is copied into user first, so edits typed but not yet saved survive recreation;
		// imagePath keeps a newly chosen photo.
		collectInput();
		outState.putParcelable("user", user);
		outState.putString("image_path", imagePath);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable customized action bar with OK and cancel buttons
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		setContentView(R.layout.activity_edit_profile);
		
		// Rebinds the surviving tasks to this instance so their results reach the new views
		// instead of the destroyed activity.
		if (getLastCustomNonConfigurationInstance() != null) {
			RetainedState retainedState = (RetainedState) getLastCustomNonConfigurationInstance();
			this.saveTask = retainedState.saveTask;
			this.resizeTask = retainedState.resizeTask;
			if (saveTask != null) {
				saveTask.attach(this);
			}
			if (resizeTask != null) {
				resizeTask.setActivity(this);
			}
		}

		// The intent supplies the user on first launch; the saved state read below then replaces
		// it, because it holds the edits collected in onSaveInstanceState.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("user")) {
				user = bundle.getParcelable("user");
			}
		}
		
		// Load the last state
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("image_path");
			user = savedInstanceState.getParcelable("user");
		}
		
		nameInput = (EditText)findViewById(R.id.et_fullname);
		emailInput = (EditText)findViewById(R.id.et_email);
		webInput = (EditText)findViewById(R.id.et_web);
		cityInput = (EditText)findViewById(R.id.et_city);
		aboutInput = (EditText)findViewById(R.id.et_about);
		birthdayInput = (EditText)findViewById(R.id.et_birthday);
		genderSpinner = (Spinner)findViewById(R.id.sp_gender);
		photoView = (ImageView)findViewById(R.id.iv_user_photo);

		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a camera, item 0 opens the camera and any other item the gallery; without
				// one, every item opens the gallery.
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(EditProfileActivity.this, R.style.Theme_TorveRa_Light_Dialog));
				builder.setTitle(R.string.dialog_select_option);
				if (CameraUtils.isCameraAvailable()) {
					builder.setItems(R.array.array_dialog_new_image_camera, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								openCamera();
							}
							else {
								openGallery();
							}
						}
					});
				}
				else {
					builder.setItems(R.array.array_dialog_new_image_nocamera, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openGallery();
						}
					});
				}
				builder.setCancelable(true);
				builder.create().show();
			}
		});
		
		birthdayInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Initialize with current date in case it is the first time
				if (birthYear == 0) {
					// Starts the picker at today's date when no birthday has been set yet.
					Calendar calendar = Calendar.getInstance();
					birthYear = calendar.get(Calendar.YEAR);
					birthMonth = calendar.get(Calendar.MONTH);
					birthDay = calendar.get(Calendar.DAY_OF_MONTH);
				}
				
				new DatePickerDialog(new ContextThemeWrapper(EditProfileActivity.this, R.style.Theme_TorveRa_Light_Dialog), birthdayListener, birthYear, birthMonth, birthDay).show();
			}
		});
		
		cityInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0: the chosen city comes back in onActivityResult and is written
				// straight into user.
				Intent intent = new Intent(EditProfileActivity.this, SearchCityGoogleActivity.class);
				startActivityForResult(intent, 0);
			}
		});

		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onSaveClicked();
			}
		});

		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		populateFields();
	}
	
	public String getGenderValue() {
		// Position 0 maps to "none", which ProfileSaveTask treats as no gender and leaves out of
		// the request.
		if (genderSpinner.getSelectedItemPosition() == 0) {
			return "none";
		}
		return getResources().getStringArray(R.array.array_gender_values)[genderSpinner.getSelectedItemPosition()];
	}
	
	public int findGenderIndex() {
		int index = 0;
		// Linear scan over the gender values; when nothing matches, index ends equal to the array
		// length and is mapped to 0. With three values and no match, index reaches 3 and 0 is
		// returned.
		for (String gender : getResources().getStringArray(R.array.array_gender_values)) {
			if (user.getGender().equals(gender)) break;
			index++;
		}
		return index == getResources().getStringArray(R.array.array_gender_values).length ? 0 : index;
	}

	public void populateFields() {
		loadBirthday();
		
		// Without a new local photo the stored one is loaded, showing the loading image first and
		// the empty-user image as fallback; otherwise the local file is decoded and rounded.
		if (imagePath == null) {
			ImageUtils.displayPhoto(this, null, user.getPhoto(), photoView, 4, R.drawable.loading_user_image, R.drawable.img_user_empty, true);
		}
		else {
			photoView.setImageBitmap(ImageUtils.toRoundedCorners(ImageUtils.decodeFile(imagePath), 1000));
		}
		nameInput.setText(user.getFullName());
		emailInput.setText(user.getEmail());
		cityInput.setText(user.getCityTitle());
		webInput.setText(user.getWeb());
		aboutInput.setText(user.getAbout());
		updateBirthdayText();
		genderSpinner.setSelection(findGenderIndex());
	}

	/**
	 * Validates that the required fields are filled out properly
	 * @return true if everything is correct
	 */
	public boolean validateInput() {
		// Checked in this order: a save already running, empty name, invalid email, empty city;
		// the first failure shows its toast and stops.
		if (saving) {
			savePending = true;
			return false;
		}
		else if ("".equals(nameInput.getText().toString().trim())) {
			AppUtils.showToastResource(getApplicationContext(), R.string.toast_title_validation, Toast.LENGTH_LONG);
			return false;
		}
		else if (!AppUtils.isValidEmail(emailInput.getText().toString().trim())){
			AppUtils.showToastResource(getApplicationContext(), R.string.toast_email_validation, Toast.LENGTH_LONG);
			return false;
		}
		else if ("".equals(user.getCityTitle().toString().trim())){
			AppUtils.showToastResource(getApplicationContext(), R.string.toast_city_validation, Toast.LENGTH_LONG);
			return false;
		}
		return true;
	}
	
	public void collectInput() {
		// City and coordinates are not collected here; onActivityResult has already written them
		// into user.
		user.setFullName(nameInput.getText().toString().trim());
		user.setEmail(emailInput.getText().toString().trim());
		user.setWeb(webInput.getText().toString().trim());
		user.setAbout(aboutInput.getText().toString().trim());
		// The birthday is only overwritten when the field shows text; otherwise the user's
		// existing birthday is kept.
		if (birthdayInput.getText().toString().length() > 0) {
			user.setBirthday(DateUtils.buildDate(birthDay, birthMonth, birthYear));
		}
		user.setGender(getGenderValue());
	}
	
	public void onSaveClicked() {
		saveProfile(true);
	}
	
	/**
	 * Collects all the input and sends it to the server
	 * @param validate true if the email suggester is to be activated
	 */
	public void saveProfile(boolean validate) {
		// Validation runs before collecting, so a rejected save leaves user untouched.
		if (validateInput()) {
			collectInput();

			if (validate) {
				EmailSuggester suggester = new EmailSuggester();
				final String suggestedEmail = suggester.suggest(user.getEmail());
				// Both dialog buttons call saveProfile(false), which validates and collects again;
				// the "yes" path first puts the suggestion into emailInput so that collectInput
				// picks it up.
				if (suggestedEmail != null && !suggestedEmail.equals("")) {
					DialogUtils.createYesNoDialog(this,
							String.format(getString(R.string.dialog_msg_validate_email), user.getEmail(), suggestedEmail),
							R.string.label_afirmative,
							R.string.label_negative,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									emailInput.setText(suggestedEmail);
									saveProfile(false);
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									saveProfile(false);
								}
							}
					).show();
					// Returns so the task is not also started now; it starts from the dialog
					// callback instead.
					return;
				}
			}
			
			// The flag is set before execute so a second tap during the request is rejected by
			// validateInput.
			saving = true;
			saveTask = new ProfileSaveTask(this, imagePath);
			saveTask.execute(user);
		}
	}

	private void openGallery() {
		// Picks from external media when mounted, internal media otherwise.
		if (AppUtils.isExternalStorageMounted()) {
			pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		else {
			pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		}

		try {
			startActivityForResult(pickIntent, 1);
		}
		catch (ActivityNotFoundException error) {
			// Falls back to a generic image chooser when nothing handles ACTION_PICK; a failure
			// here is not caught.
			pickIntent.setAction(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("image/*");
			startActivityForResult(pickIntent, 1);
		}
	}

	private void openCamera() {
		// Reuses an existing path, so repeated captures or picks overwrite the same local file.
		if (imagePath == null) {
			imagePath = AppUtils.createImageFilePath(this);
		}
		imageUri = Uri.fromFile(new File(imagePath));
		cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes straight to this file; the result intent may then carry no data, which
		// is why the request code 2 branch does not check it.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(cameraIntent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		// Request codes: 0 city search, 1 gallery pick, 2 camera, 3 internal crop activity.
		if (resultCode != RESULT_CANCELED) {
			
			if (imageReturnedIntent != null && requestCode == 0) {
				Bundle bundle = imageReturnedIntent.getExtras();
				if (bundle != null) {
					// Reset the discover update timestamp once the city has been updated
					AppUtils.setLongPreference(EditProfileActivity.this, "discover_last_update", 0L);

					if (bundle.containsKey("city_title")) {
						user.setCityTitle(bundle.getString("city_title"));
						cityInput.setText(bundle.getString("city_title"));
					}

					if (bundle.containsKey("city_lat")) {
						user.setCityLat(bundle.getDouble("city_lat"));
					}

					if (bundle.containsKey("city_lng")) {
						user.setCityLng(bundle.getDouble("city_lng"));
					}
				}
			}

			if (imageReturnedIntent != null && requestCode == 1) {
				Uri selectedImage = imageReturnedIntent.getData();

				// Create a local path in case the user first picks a photo from the gallery.
				if (imagePath == null) {
					// A path is needed as the crop target even when the photo comes from the
					// gallery rather than the camera.
					imagePath = AppUtils.createImageFilePath(this);
				}
				imageUri = Uri.fromFile(new File(imagePath));

				// Use an external crop activity if one resolves, otherwise the internal one
				try {
					// Crops to 150 by 150 and writes the result to imageUri, the imagePath file.
					ImageUtils.startCrop(this, 150, 150, selectedImage, imageUri);
				}
				catch (ActivityNotFoundException error) {
					Intent intent = new Intent(this, CutImageActivity.class);
					intent.putExtra("image_path", imagePath);
					intent.putExtra("bitmap_uri", selectedImage);
					startActivityForResult(intent, 3);
				}
			}

			// After taking the picture with the camera
			if (requestCode == 2) {
				// Rebuilt from imagePath because imageUri is not saved in onSaveInstanceState and
				// may be null after recreation.
				imageUri = Uri.fromFile(new File(imagePath));
				// Use an external crop activity if one resolves, otherwise the internal one
				try {
					ImageUtils.startCrop(this, 150, 150, imageUri, imageUri);
				}
				catch (ActivityNotFoundException error) {
					Intent intent = new Intent(this, CutImageActivity.class);
					intent.putExtra("image_path", imagePath);
					intent.putExtra("bitmap_uri", imageUri);
					startActivityForResult(intent, 3);
				}
			}

			// After cropping the image using the internal activity
			if (imageReturnedIntent != null && requestCode == 3) {
				Bundle bundle = imageReturnedIntent.getExtras();
				// The internal crop activity may report its own output path, which then replaces
				// imagePath.
				if (bundle != null && bundle.containsKey("image_path")) {
					imagePath = bundle.getString("image_path");
				}
				// Decodes at photoView's layout size; the bitmap arrives in onBitmapReady.
				resizeTask = new ImageUtils.DecodeTask(this, photoView.getLayoutParams().width, photoView.getLayoutParams().height);
				resizeTask.execute(imagePath);
			}
		}
	}

	/**
	 * Called when the bitmap is done decoding and ready to use
	 */
	@Override
	public void onBitmapReady(Bitmap bitmap) {		
		// A failed decode leaves the current photo shown.
		if (bitmap != null) {
			photoView.setImageBitmap(ImageUtils.toRoundedCorners(bitmap, 1000));
		}
	}

	/**
	 * Static and holding weak references, so the task does not keep a destroyed activity alive;
	 * attach swaps in the new activity after a configuration change.
	 */
	static class ProfileSaveTask extends AsyncTask<User, Void, String> {

		WeakReference<Context> contextRef;
		WeakReference<BaseDrawerActivity> activityRef;
		String imagePath;
		DbAdapter db;
		User user;

		public ProfileSaveTask(Context context, String imagePath) {
			// The application context serves the background work, while the activity reference is
			// used for the dialog and the result.
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity)context);
			this.imagePath = imagePath;
		}

		/**
		 * Called after a configuration change.
		 * @param context The reference to the activity after changing configuration.
		 */
		public void attach(Context context) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity)context);
		}

		@Override
		protected void onPreExecute() {
			DialogFragment fragment = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
			// Not cancellable, so the user cannot leave the form while the request runs.
			fragment.setCancelable(false);
			fragment.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
		}

		@Override
		protected String doInBackground(User... params) {			
			return save(params);
		}

		protected String save(User... params) {
			String errorMessage;
			// Only the first user passed to execute is saved.
			user = params[0];

			try {
				db = DbAdapter.getInstance(contextRef.get());
				ApiClient client = ApiClient.getInstance();
				SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
				HashMap<String, String> values = new HashMap<String, String>();
				HashMap<String, Object> formParams = new HashMap<String, Object>();
				HashMap<String, String> params2 = new HashMap<String, String>();
				String response;

				// The photo goes first and only when the local file exists; a non-success response
				// skips the rename and does not stop the field update below.
				if (imagePath != null) {
					File imageFile = new File(imagePath);
					if (imageFile.exists()) {
						values.put("authtoken", prefs.getString("authtoken", ""));
						values.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
						params2.put("user_id", user.getId() + "");
						formParams.put("image", Base64.encodeToString(ImageUtils.toJpegBytes(imagePath), Base64.DEFAULT));

						response = client.requestSigned(contextRef.get(), String.format("users/%d/photo.json", user.getId()), values, params2, 1, false, formParams);
						LogUtils.logDebug("", response);

						if (ApiResponseParser.isSuccess(response)) {
							User user1 = ApiResponseParser.parseUser(response);
							// Renames the local file after the last path segment of the returned
							// photo; a photo path ending in "/abc.jpg" gives "user_abc.jpg" in the
							// storage folder.
							imageFile.renameTo(new File(AppUtils.getStoragePath(contextRef.get()), "user_" + user1.getPhoto().substring(user1.getPhoto().lastIndexOf("/") + 1)));
						}
					}
				}

				// The maps are reused for the second request, so the photo request's entries must
				// not leak into it.
				values.clear();
				params2.clear();
				formParams.clear();

				values.put("authtoken", prefs.getString("authtoken", ""));
				values.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				params2.put("user_id", user.getId() + "");
				formParams.put("fullname", user.getFullName());
				formParams.put("email", user.getEmail());
				formParams.put("web", user.getWeb());
				formParams.put("about", user.getAbout());
				formParams.put("city_title", user.getCityTitle());
				formParams.put("city_lat", user.getCityLat());
				formParams.put("city_lng", user.getCityLng());
				// Birthday is sent as yyyy-MM-dd and only when set; gender "none" is not sent at
				// all.
				if (user.getBirthday() != null) {
					formParams.put("birthday", DateUtils.formatDate(user.getBirthday(), "yyyy-MM-dd"));
				}
				if (!user.getGender().equals("none")) {
					formParams.put("gender", user.getGender());
				}

				response = client.requestSigned(contextRef.get(), String.format("users/%d.json", user.getId()), values, params2, 1, false, formParams);
				LogUtils.logDebug("", response);
				// The server's parsed user replaces the input, is saved in the local database
				// under the current user id, and is what the activity returns.
				user = ApiResponseParser.parseUser(response);

				UserDB userDb = new UserDB(db, AppUtils.getUserId(contextRef.get()));
				userDb.saveUser(user);

				errorMessage = null;
			}
			catch(ErrorException e) {
				// The task returns null on success and the error message otherwise; showResult
				// branches on that.
				errorMessage = e.getErrorMessage();
			}

			return errorMessage;
		}

		/**
		 * Shows the result of the save. Removes the loading dialog and finishes on success.
		 * @param errorMessage The error message, can be null.
		 */
		protected void showResult(String errorMessage) {
			// On failure saving is cleared so the user can retry; on success the updated user is
			// returned with RESULT_OK and the activity closes.
			DialogUtils.hideLoadingDialog(activityRef.get());
			if (errorMessage != null) {
				if (activityRef.get() instanceof EditProfileActivity) {
					((EditProfileActivity) activityRef.get()).saving = false;
				}
				AppUtils.showToast(contextRef.get(), errorMessage, Toast.LENGTH_LONG);
			} else if(activityRef.get() != null) {
				Intent intent = new Intent();
				intent.putExtra("user", user);
				activityRef.get().setResult(RESULT_OK, intent);
				activityRef.get().finish();
			}
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			// Runs on the main thread, where dialogs and finish are allowed.
			showResult(errorMessage);
		}
	}
}

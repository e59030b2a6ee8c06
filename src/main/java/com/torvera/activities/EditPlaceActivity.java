/*
 * Runs a form for creating or editing a point-of-interest place, then saves it locally and sends
 * it to the server in the background. The form moves through phases: 1 shows only the main fields,
 * 2 only the extra fields, and 3 or 4 show both, while a place whose id is not -1 is always put in
 * phase 3. Category, city, map location and cropped photo results come back through
 * onActivityResult and are written into the shared place, city, imagePath and photo fields.
 * PlaceSaveTask stores and uploads the place and, on success, starts PhotoUploadTask when a new
 * main photo was chosen; a server error with code 3 queues the request in PendingDB instead of
 * failing. Both background tasks are passed to the recreated activity through RetainedTasks when
 * the configuration changes.
 */
package com.torvera.activities;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.Html;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.entities.Category;
import com.torvera.entities.Photo;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import unnamed.ApiClient;
import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.CameraUtils;
import unnamed.DbAdapter;
import unnamed.DialogUtils;
import unnamed.ImageUtils;
import unnamed.LoadingDialogFragment;
import unnamed.LogUtils;
import unnamed.PendingDB;
import unnamed.PendingSync;
import unnamed.PhotoDB;
import unnamed.PlaceDB;
import unnamed.PlaceActions;
import unnamed.UserDB;
import unnamed.ViewState;
import unnamed.WishlistFragment;

/**
 * Form screen whose state lives in the place, city, imagePath, photo and phase fields, so that
 * state can be saved on rotation and handed to a new instance of itself for phase 2.
 */
public class EditPlaceActivity extends BaseDrawerActivity {

	private EditText nameField;
	private EditText categoryField;
	private EditText locationField;
	private Button locationMapButton;
	private LinearLayout extraInfo;
	private LinearLayout mainInfo;
	private EditText phoneField;
	private EditText webField;
	private EditText emailField;
	private EditText priceField;
	private EditText scheduleField;
	private EditText descriptionField;
	private ImageView placePhoto;

	/**
	 * File Uri built from imagePath, which the camera and the crop step write into.
	 */
	private Uri photoUri;
	/**
	 * Local path of a newly chosen image. While it is null, the place's current main photo is
	 * shown and no photo upload follows the save.
	 */
	private String imagePath = null;
	private Intent pickIntent, cameraIntent;
	private Place place = new Place();
	private Place city = new Place();
	/**
	 * Photo passed in by the caller. It is cleared whenever the user picks, shoots or crops a new
	 * image, so its author details go to the upload only for the passed-in image.
	 */
	private Photo photo = null;
	private Wishlist wishlist;
	private Trip trip;
	/**
	 * 1 = main fields only, 2 = extra fields only, 3 or 4 = both; phase 4 also sends the "Create
	 * Place" tracking events.
	 */
	private int phase = 1;

	private PlaceSaveTask saveTask;
	private ImageUtils.DecodeTask imageTask;

	/**
	 * Hands any running save or decode task to the next instance, which reattaches it in onCreate.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return new RetainedTasks(saveTask, imageTask);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the typed text into place first, so edits survive recreation along with the other
		// fields.
		readFieldsIntoPlace();
		outState.putString("image_path", imagePath);
		outState.putParcelable("place", place);
		outState.putParcelable("city", city);
		outState.putInt("phase", phase);
		outState.putParcelable("photo", photo);
		outState.putParcelable("wishlist", wishlist);
		outState.putParcelable("trip", trip);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		setContentView(R.layout.activity_edit_place);

		boolean shouldPickPhoto = false;
		// Reattaching points the retained tasks' callbacks and dialogs at this new instance
		// instead of the destroyed one.
		if (getLastCustomNonConfigurationInstance() != null) {
			RetainedTasks retained = (RetainedTasks) getLastCustomNonConfigurationInstance();
			saveTask = retained.saveTask;
			imageTask = retained.imageTask;

			if (saveTask != null) {
				saveTask.attachContext(this);
			}
			if (imageTask != null) {
				imageTask.setActivity(this);
			}
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("image_path")) {
				imagePath = extras.getString("image_path");
			}
			if (extras.containsKey("place")) {
				place = extras.getParcelable("place");
			}
			if (extras.containsKey("city")) {
				city = extras.getParcelable("city");
			}
			if (extras.containsKey("phase")) {
				phase = extras.getInt("phase");
			}
			if (extras.containsKey("own_photo")) {
				shouldPickPhoto = extras.getBoolean("own_photo");
			}
			if (extras.containsKey("photo")) {
				photo = (Photo) extras.getParcelable("photo");
			}
			if (extras.containsKey("wishlist")) {
				wishlist = (Wishlist) extras.getParcelable("wishlist");
			}
			if (extras.containsKey("trip")) {
				trip = (Trip) extras.getParcelable("trip");
			}
		}
		// Editing an existing place always shows every field, whatever phase the intent asked for.
		if (place.getPlaceId() != -1) {
			phase = 3;
		}
		// Saved state is applied after the intent extras so later edits win. shouldPickPhoto is
		// reset so the photo dialog does not reopen after rotation.
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("image_path");
			place = savedInstanceState.getParcelable("place");
			city = savedInstanceState.getParcelable("city");
			phase = savedInstanceState.getInt("phase");
			photo = (Photo) savedInstanceState.getParcelable("photo");
			wishlist = savedInstanceState.getParcelable("wishlist");
			trip = savedInstanceState.getParcelable("trip");
			shouldPickPhoto = false;
		} else {
			// Tracked only on a fresh start, not on recreation.
			if (phase == 4) {
				AppUtils.trackEvent(this, "Create Place: Form View", null);
			}
		}

		nameField = (EditText) findViewById(R.id.et_name);
		categoryField = (EditText) findViewById(R.id.et_category);
		locationField = (EditText) findViewById(R.id.et_location);
		locationMapButton = (Button) findViewById(R.id.bt_location_map);
		extraInfo = (LinearLayout) findViewById(R.id.ll_extra_info);
		mainInfo = (LinearLayout) findViewById(R.id.ll_main_info);
		phoneField = (EditText) findViewById(R.id.et_phone);
		webField = (EditText) findViewById(R.id.et_web);
		emailField = (EditText) findViewById(R.id.et_email);
		priceField = (EditText) findViewById(R.id.et_price);
		scheduleField = (EditText) findViewById(R.id.et_schedule);
		descriptionField = (EditText) findViewById(R.id.et_description);
		placePhoto = (ImageView) findViewById(R.id.iv_place_photo);

		categoryField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent categoryIntent = new Intent(EditPlaceActivity.this, SelectCategoryActivity.class);
				categoryIntent.putExtra("is_filtering", false);
				startActivityForResult(categoryIntent, 7);
			}
		});
		// A true tag means the place has no coordinates yet (0,0), so tapping the field opens the
		// picker instead of allowing typing; a map result later flips it to false.
		if (place.getLatitude() == 0 && place.getLongitude() == 0) {
			locationField.setTag(true);
			locationField.setFocusableInTouchMode(false);
		} else {
			locationField.setTag(false);
			locationField.setFocusableInTouchMode(true);
		}
		locationField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag is always set to a Boolean just above or in onActivityResult, so this
				// unboxing cast does not meet a missing tag.
				if ((boolean) view.getTag()) {
					openLocationPicker();
				}
			}
		});
		locationMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openLocationPicker();
			}
		});
		placePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPhotoDialog();
			}
		});
		// In phase 1 OK asks whether to add more info before saving; every other phase saves
		// straight away.
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (phase == 1) {
					confirmAddMoreInfo();
				} else {
					savePlace();
				}
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		if (phase == 1) {
			mainInfo.setVisibility(View.VISIBLE);
			extraInfo.setVisibility(View.GONE);
		}
		if (phase == 2) {
			mainInfo.setVisibility(View.GONE);
			extraInfo.setVisibility(View.VISIBLE);
		}
		if ((phase == 3) || (phase == 4)) {
			mainInfo.setVisibility(View.VISIBLE);
			extraInfo.setVisibility(View.VISIBLE);
		}
		// Runs after the phase visibility is set and after saved state is restored, so restored
		// values fill the fields.
		populateFields();

		if (shouldPickPhoto) {
			showPhotoDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppUtils.dipToPixels(this, R.string.err_service_google_place);
	}

	/**
	 * Shows the chosen local file when imagePath is set, otherwise loads the place's main photo
	 * with loading and fallback images. Price, hours and description go through Html.fromHtml so
	 * stored markup is shown as text, and readFieldsIntoPlace writes back the plain text.
	 */
	public void populateFields() {

		if (imagePath == null) {
			ImageUtils.displayPhoto(this, null, place.findMainPhoto(), placePhoto, 2, R.drawable.loading_place_image, R.drawable.img_nophoto, false);
		} else {
			placePhoto.setImageBitmap(ImageUtils.decodeFile(imagePath));
		}
		nameField.setText(place.getName());
		categoryField.setText(place.getCategory().getName());
		locationField.setText(place.getAddress());
		phoneField.setText(place.getPhone());
		webField.setText(place.getWebsite());
		emailField.setText(place.getEmail());
		priceField.setText(Html.fromHtml(place.getPriceText()));
		scheduleField.setText(Html.fromHtml(place.getOpeningHours()));
		descriptionField.setText(Html.fromHtml(place.getDescription()));
	}

	/**
	 * Checks name, then email (only when one is typed), then category, then location, and shows a
	 * toast only for the first failure. Example: blank name and a bad email give just the name
	 * toast and return false.
	 */
	public boolean validateForm() {
		boolean valid = false;
		if ("".equals(nameField.getText().toString().trim())) {
			AppUtils.showToastResource(getApplicationContext(), R.string.toast_name_validation, Toast.LENGTH_LONG);
		} else if (!"".equals(emailField.getText().toString().trim()) && !AppUtils.isValidEmail(emailField.getText().toString().trim())) {
			AppUtils.showToastResource(getApplicationContext(), R.string.toast_email_validation, Toast.LENGTH_LONG);
		} else if ("".equals(categoryField.getText().toString().trim())) {
			AppUtils.showToastResource(getApplicationContext(), R.string.toast_category_validation, Toast.LENGTH_LONG);
		} else if ("".equals(locationField.getText().toString().trim())) {
			AppUtils.showToastResource(getApplicationContext(), R.string.toast_location_validation, Toast.LENGTH_LONG);
		} else {
			valid = true;
		}
		return valid;
	}

	public void showPhotoDialog() {
		AlertDialog.Builder photoDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_TorveRa_Light_Dialog));
		photoDialog.setTitle(R.string.dialog_select_option);

		// With a camera, item 0 takes a picture and any other item opens the gallery; without one,
		// every item opens the gallery.
		if (CameraUtils.isCameraAvailable()) {
			photoDialog.setItems(R.array.array_dialog_new_image_camera, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						captureImageWithCamera();
					} else {
						pickImageFromGallery();
					}
				}
			});
		} else {
			photoDialog.setItems(R.array.array_dialog_new_image_nocamera, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					pickImageFromGallery();
				}
			});
		}
		photoDialog.setCancelable(true);
		photoDialog.create().show();
	}

	/**
	 * Always sets the level to "poi". The parent id is set only once a city is chosen, since -1
	 * means no city.
	 */
	public void readFieldsIntoPlace() {
		place.setLevel("poi");
		if (city.getPlaceId() != -1)
			place.setParentId(city.getPlaceId());
		place.setName(nameField.getText().toString().trim());
		place.setAddress(locationField.getText().toString().trim());
		place.setPhone(phoneField.getText().toString().trim());
		place.setWebsite(webField.getText().toString().trim());
		place.setEmail(emailField.getText().toString().trim());
		place.setPriceText(priceField.getText().toString().trim());
		place.setOpeningHours(scheduleField.getText().toString().trim());
		place.setDescription(descriptionField.getText().toString().trim());
	}

	/**
	 * Without a city it first opens a city search (request 0); that result stores the city and
	 * calls this again, so the user goes on to the map. With a city it opens the online map when
	 * the network is up, else the offline map, with the city id as the only tile set. The map is
	 * centred on the place, or on the city while the place is still at (0,0).
	 */
	public void openLocationPicker() {
		if (city.getPlaceId() == -1) {
			Intent searchPlaceIntent = new Intent(this, SearchPlaceActivity.class);
			searchPlaceIntent.putExtra("hint", getString(R.string.hint_select_city_first));
			searchPlaceIntent.putExtra("placelevel", "city");
			startActivityForResult(searchPlaceIntent, 0);
		} else {
			Intent pickLocationIntent;
			if (AppUtils.isNetworkAvailable(this)) {
				pickLocationIntent = new Intent(this, GoogleMapEditActivity.class);
			} else {
				pickLocationIntent = new Intent(this, MapEditActivity.class);
			}
			pickLocationIntent.putExtra("city", city);
			ArrayList<String> files = new ArrayList<String>();
			files.add("" + city.getPlaceId());
			pickLocationIntent.putExtra("mbtiles_ids", files);
			if (place.getLatitude() == 0 && place.getLongitude() == 0) {
				pickLocationIntent.putExtra("lat", city.getLatitude());
				pickLocationIntent.putExtra("lng", city.getLongitude());
			} else {
				pickLocationIntent.putExtra("lat", place.getLatitude());
				pickLocationIntent.putExtra("lng", place.getLongitude());
			}
			startActivityForResult(pickLocationIntent, 8);
		}
	}

	/**
	 * Only after validation passes. Yes restarts this activity in phase 2 with the current values
	 * and closes this one, and No saves at once.
	 */
	public void confirmAddMoreInfo() {
		if (validateForm()) {
			Dialog dialog = DialogUtils.createTitledDialog(this, R.string.dialog_title_atention, R.string.label_add_more_info, R.string.label_afirmative, R.string.label_negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					readFieldsIntoPlace();
					Intent intent = new Intent(EditPlaceActivity.this, EditPlaceActivity.class);
					intent.putExtra("image_path", imagePath);
					intent.putExtra("city", city);
					intent.putExtra("place", place);
					intent.putExtra("phase", 2);
					startActivity(intent);
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					savePlace();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Validates again, copies the fields into place and starts the save task, which takes the
	 * current imagePath and photo. The task is kept in saveTask so a rotation can retain it.
	 */
	public void savePlace() {
		if (validateForm()) {
			readFieldsIntoPlace();

			if (place.getPlaceId() != -1) {
				AppUtils.logEventFromResource(getApplicationContext(), "Edit place", "Save", R.string.com_torvera_activities_EditPlaceActivity);
			} else {
				AppUtils.logEventFromResource(getApplicationContext(), "Create place", "Save", R.string.com_torvera_activities_EditPlaceActivity);
			}

			if (phase == 4) {
				AppUtils.trackEvent(this, "Create Place: Form Save", null);
			}
			saveTask = new PlaceSaveTask(this, imagePath, photo, wishlist, trip);
			saveTask.execute(place);
		}
	}

	/**
	 * Uses the external image store when storage is mounted, else the internal one. If no app
	 * handles ACTION_PICK, it retries as a GET_CONTENT request for any image type with the same
	 * request code 1.
	 */
	private void pickImageFromGallery() {
		if (AppUtils.isExternalStorageMounted()) {
			pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		}
		try {
			startActivityForResult(pickIntent, 1);
		} catch (final ActivityNotFoundException e) {
			pickIntent.setAction(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("image/*");
			startActivityForResult(pickIntent, 1);
		}
	}

	/**
	 * Reuses an existing imagePath so a new shot overwrites the same file. The camera writes its
	 * full image to photoUri, and the result arrives as request 2.
	 */
	private void captureImageWithCamera() {
		if (imagePath == null) {
			imagePath = AppUtils.createImageFilePath(this);
		}
		photoUri = Uri.fromFile(new File(imagePath));

		// create Intent to take a picture and return control to the calling
		// application
		cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

		// start the image capture Intent
		startActivityForResult(cameraIntent, 2);
	}

	/**
	 * Request codes: 7 category, 0 city, 8 map location, 1 gallery pick, 2 camera, 3 in-app crop.
	 * Only a cancelled request 16 is handled, by showing an error and closing the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_CANCELED) {
			if (requestCode == 7) {
				// When no category comes back, an empty Category replaces the previous one.
				Category category = new Category();
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("category")) {
						category = (Category) extras.getParcelable("category");
					}
				}
				place.setCategory(category);
				categoryField.setText(place.getCategory().getName());
			}
			if (requestCode == 0) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("place")) {
						city = (Place) extras.getParcelable("place");
						openLocationPicker();
					}
				}
			}
			if (requestCode == 8)// Result from MapEdit
			{
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("lat")) {
						place.setLatitude(extras.getDouble("lat"));
					}
					if (extras.containsKey("lng")) {
						place.setLongitude(extras.getDouble("lng"));
					}
					if (extras.containsKey("location")) {
						locationField.setText(extras.getString("location"));
					}
					// Once a location is returned, the address field becomes editable and stops
					// opening the picker.
					locationField.setTag(false);
					locationField.setFocusableInTouchMode(true);
				}
			}
			if (data != null) {
				if (requestCode == 1) {
					// A newly picked image is first cropped to 1200x800 at 3:2 into the imagePath
					// file. If no crop app exists, CutImageActivity does it and returns request 3.
					photo = null;
					Uri pickedUri = data.getData();
					if (imagePath == null) {
						imagePath = AppUtils.createImageFilePath(this);
					}
					photoUri = Uri.fromFile(new File(imagePath));
					try {
						ImageUtils.startCropWithAspect(this, 1200, 800, 3, 2, pickedUri, photoUri);
					} catch (ActivityNotFoundException e) {
						Intent intent = new Intent(this, CutImageActivity.class);
						intent.putExtra("image_path", imagePath);
						intent.putExtra("bitmap_uri", pickedUri);
						intent.putExtra("width", 1200);
						intent.putExtra("height", 800);
						startActivityForResult(intent, 3);
					}

				}
			}
			// did we just take a picture?
			if (requestCode == 2) {
				// The camera file is cropped in place, so the source and target Uris are the same.
				photo = null;
				try {
					photoUri = Uri.fromFile(new File(imagePath));
					ImageUtils.startCropWithAspect(this, 1200, 800, 3, 2, photoUri, photoUri);
				} catch (ActivityNotFoundException e) {
					Intent intent = new Intent(this, CutImageActivity.class);
					intent.putExtra("image_path", imagePath);
					intent.putExtra("bitmap_uri", photoUri);
					intent.putExtra("width", 1200);
					intent.putExtra("height", 800);
					startActivityForResult(intent, 3);
				}

			}
			// Takes the image path returned by the crop screen, if given, and decodes it in the
			// background at the photo view's layout size; the bitmap arrives in onBitmapReady.
			if (requestCode == 3) {
				photo = null;
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("image_path")) {
						imagePath = extras.getString("image_path");
					}
				}
				imageTask = new ImageUtils.DecodeTask(this, placePhoto.getLayoutParams().width, placePhoto.getLayoutParams().height);
				imageTask.execute(imagePath);
			}
		} else {
			if (requestCode == 16) {
				AppUtils.showToastResource(this, R.string.err_service_google_place, Toast.LENGTH_SHORT);
				finish();
			}
		}
	}

	/**
	 * Holder that carries both tasks across a configuration change; either may be null.
	 */
	static class RetainedTasks {
		PlaceSaveTask saveTask;
		ImageUtils.DecodeTask imageTask;

		public RetainedTasks() {
		}

		public RetainedTasks(PlaceSaveTask saveTask, ImageUtils.DecodeTask imageTask) {
			this.saveTask = saveTask;
			this.imageTask = imageTask;
		}
	}

	/**
	 * Saves the place on a background thread, then closes or redirects the form. It holds the
	 * activity only through weak references, and attachContext replaces them after rotation.
	 */
	static class PlaceSaveTask extends AsyncTask<Place, Void, String> {

		WeakReference<Context> contextRef;
		WeakReference<BaseDrawerActivity> activityRef;

		Wishlist wishlist;
		Trip trip;
		Place place;

		DbAdapter database;
		PlaceDB placeDao;

		ArrayList<Photo> photos = new ArrayList<Photo>();
		String photoPath;
		Photo photo = null;
		/**
		 * Pending id given to the new main photo and passed to PhotoUploadTask for its queued
		 * request.
		 */
		int photoId;
		/**
		 * Set in saveInBackground when the place id was -1. It picks create or update and decides
		 * where the form goes afterwards.
		 */
		boolean isNew = false;

		public PlaceSaveTask(Context context, String photoPath, Photo photo, Wishlist wishlist, Trip trip) {
			// The application context is used for the database, preferences and toasts, and the
			// activity for dialogs and navigation.
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
			this.photoPath = photoPath;
			this.photo = photo;
			this.wishlist = wishlist;
			this.trip = trip;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user waits until onSaveFinished hides it.
			DialogFragment myDiag = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
			myDiag.setCancelable(false);
			myDiag.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
		}

		@Override
		protected String doInBackground(Place... places) {
			return saveInBackground(places);
		}

		/**
		 * Gives a new place a temporary local id, the current user, a creation date and the parent
		 * city's name, then sets the update date on every save. Next it swaps in any new main
		 * photo, saves locally and calls the server.
		 */
		protected String saveInBackground(Place... places) {
			place = places[0];
			database = DbAdapter.getInstance(contextRef.get());
			placeDao = new PlaceDB(database);

			if (place.getPlaceId() == -1) {
				isNew = true;
				place.setPlaceId(PendingSync.nextPlaceId(contextRef.get()));
				UserDB userDao = new UserDB(database, AppUtils.getUserId(contextRef.get()));
				place.setUser(userDao.getUserHidingPassword(AppUtils.getUserId(contextRef.get())));
				place.setCreatedDate(new Date());
				Place city = placeDao.getPlace(place.getParentId(), -1);
				if (city != null) {
					place.setBelongsTo(city.getName());
				}
			}
			place.setUpdatedDate(new Date());
			photos.addAll(place.getPhotos());
			// Moves the new image into app storage with a "mobile_" prefix while the Photo keeps
			// the bare name. Example: ".../IMG_1.jpg" becomes "<storage>/mobile_IMG_1.jpg" with
			// file name "IMG_1.jpg". The old main photo is removed from the list, the photo table
			// and pending requests, and the new one is added as main.
			if (photoPath != null && !photoPath.equals("")) {
				String fileName = photoPath.substring(photoPath.lastIndexOf("/") + 1);
				File newFile = new File(photoPath);
				File to = new File(AppUtils.getStoragePath(contextRef.get()), "mobile_" + photoPath.substring(photoPath.lastIndexOf("/") + 1));
				newFile.renameTo(to);
				photoPath = to.getAbsolutePath();
				PhotoDB photoDao = new PhotoDB(database);
				PendingDB pendingDao = new PendingDB(database);
				Photo currentMain = photoDao.getMainPhoto(place.getPlaceId(), "poi");
				photos.remove(currentMain);
				photoDao.deletePhoto(currentMain.getLocalId());
				pendingDao.deleteRequestsByReference(currentMain.getId());
				Photo newMain = new Photo();
				photoId = PendingSync.nextPhotoId(contextRef.get());
				newMain.setId(photoId);
				newMain.setMain(true);
				newMain.setFileName(fileName);
				photos.add(newMain);
				place.setPhotos(photos);
			}
			try {
				placeDao.savePlace(place);
			} catch (ErrorException e) {
				// the server request below still runs
			}
			String result;
			// isNew was fixed before the local save, so the local id assigned above does not turn
			// a new place into an update.
			if (isNew) {
				result = createOnServer();
			} else {
				result = updateOnServer();
			}
			return result;
		}

		/**
		 * Sends every field to places.json, plus the Google fields when the place has an external
		 * id. On success the server's copy replaces the local one: the record under the temporary
		 * id is deleted and the parsed place is saved with the photo list. Returns null on success
		 * or when queued, otherwise the error text.
		 */
		private String createOnServer() {
			int local_id = place.getPlaceId();
			ApiClient client = ApiClient.getInstance();
			SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

			HashMap<String, String> extras = new HashMap<String, String>();
			HashMap<String, Object> params = new HashMap<String, Object>();
			HashMap<String, String> meta = new HashMap<String, String>();
			String errorMsg;
			try {
				extras.put("authtoken", prefs.getString("authtoken", ""));
				extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				params.put("title", place.getName());
				params.put("category_id", place.getCategory().getId());
				params.put("lat", place.getLatitude());
				params.put("lng", place.getLongitude());
				params.put("street", place.getAddress());
				params.put("parent_id", place.getParentId());
				params.put("placelevel", place.getLevel());
				params.put("phone", place.getPhone());
				params.put("web", place.getWebsite());
				params.put("email", place.getEmail());
				params.put("price", place.getPriceText());
				params.put("opening_hours", place.getOpeningHours());
				params.put("text", place.getDescription());
				if (place.hasExternalId()) {
					params.put("google_id", place.getExternalId());
					params.put("google_rating", place.getRating());
					params.put("google_url", place.getMapUrl());
					params.put("google_reference", place.getReference());
				}
				String responseString = client.requestSigned(contextRef.get(), "places.json", extras, meta, 2, false, params);
				LogUtils.logDebug("", responseString);
				place = ApiResponseParser.parsePlace(responseString);
				place.setPhotos(photos);
				placeDao.deletePlace(local_id);
				placeDao.savePlace(place);
				errorMsg = null;
			} catch (ErrorException e) {
				// When getErrorCode() is 3, the request is stored in PendingDB with the local id, and null is
				// returned so the UI carries on as if the save succeeded. Any other error returns
				// its getErrorMessage() text and the form stays open.
				if (e.getErrorCode() == 3) {
					// The queued request keeps the same maps, the built URL and the temporary
					// local id as object id, with object type 1.
					String name = client.buildUrl("places.json", extras, meta, params);
					ViewState pendingState = new ViewState();
					pendingState.setMethod(2);
					pendingState.setObjectId(local_id);
					pendingState.setUrl(name);
					pendingState.setObjectType(1);
					pendingState.setNeedsLocalUpdate(true);
					pendingState.setPath("places.json");
					pendingState.setExtras(extras);
					pendingState.setMetadata(meta);
					pendingState.setFormMap(params);
					PendingDB pendingDao = new PendingDB(database);
					// A failed insert is ignored and the method still returns null.
					try {
						pendingDao.insertRequest(pendingState);
					} catch (ErrorException e1) {
					}
					errorMsg = null;
				} else {
					errorMsg = e.getErrorMessage();
				}
			}
			return errorMsg;
		}

		/**
		 * Uses the place id both as meta "place_id" and in the path, for example id 42 gives
		 * "places/42.json". The Google fields are not sent here. The parsed place is saved over
		 * the local record without a delete, as the id does not change.
		 */
		private String updateOnServer() {
			int local_id = place.getPlaceId();
			ApiClient client = ApiClient.getInstance();
			SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			String errorMsg;

			HashMap<String, String> extras = new HashMap<String, String>();
			HashMap<String, Object> params = new HashMap<String, Object>();
			HashMap<String, String> meta = new HashMap<String, String>();
			try {
				meta.put("place_id", "" + local_id);
				extras.put("authtoken", prefs.getString("authtoken", ""));
				extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				params.put("title", place.getName());
				params.put("category_id", place.getCategory().getId());
				params.put("lat", place.getLatitude());
				params.put("lng", place.getLongitude());
				params.put("street", place.getAddress());
				params.put("parent_id", place.getParentId());
				params.put("placelevel", place.getLevel());
				params.put("phone", place.getPhone());
				params.put("web", place.getWebsite());
				params.put("email", place.getEmail());
				params.put("price", place.getPriceText());
				params.put("opening_hours", place.getOpeningHours());
				params.put("text", place.getDescription());
				String responseString = client.requestSigned(contextRef.get(), String.format("places/%d.json", local_id), extras, meta, 1, false, params);
				LogUtils.logDebug("", responseString);
				place = ApiResponseParser.parsePlace(responseString);
				place.setPhotos(photos);
				placeDao.savePlace(place);
				errorMsg = null;
			} catch (ErrorException e) {
				// Same queueing rule as in createOnServer. The path keeps the per-place address, so
				// the stored request targets this place.
				if (e.getErrorCode() == 3) {
					String name = client.buildUrl(String.format("places/%d.json", local_id), extras, meta, params);
					ViewState pendingState = new ViewState();
					pendingState.setMethod(1);
					pendingState.setObjectId(local_id);
					pendingState.setUrl(name);
					pendingState.setObjectType(1);
					pendingState.setNeedsLocalUpdate(true);
					pendingState.setPath(String.format("places/%d.json", local_id));
					pendingState.setExtras(extras);
					pendingState.setMetadata(meta);
					pendingState.setFormMap(params);
					PendingDB pendingDao = new PendingDB(database);
					try {
						pendingDao.insertRequest(pendingState);
					} catch (ErrorException e1) {
					}
					errorMsg = null;
				} else {
					errorMsg = e.getErrorMessage();
				}
			}
			return errorMsg;
		}

		@Override
		protected void onPostExecute(String errorMsg) {
			onSaveFinished(errorMsg);
		}

		/**
		 * Hides the loading dialog. On error it only shows a toast and the form stays open.
		 * Otherwise it starts the photo upload when a new image was stored, then opens the place
		 * page for a new place or returns RESULT_OK with the place to the caller after an edit.
		 */
		protected void onSaveFinished(String errorMsg) {
			DialogUtils.hideLoadingDialog(activityRef.get());
			if (errorMsg != null) {
				AppUtils.showToast(contextRef.get(), errorMsg, Toast.LENGTH_LONG);
			} else {
				if (photoPath != null && !photoPath.equals("")) {
					PhotoUploadTask task = new PhotoUploadTask(contextRef.get(), place.getPlaceId(), photoId, photo);
					task.execute(photoPath);
				}

				// The activity may already be gone; the upload above has started anyway.
				if (activityRef.get() != null) {
					if (isNew) {
						Intent placeI = new Intent(activityRef.get(), PlaceInfoActivity.class);
						if (wishlist != null) {
							AppUtils.logEventFromResource(contextRef.get(), "Add place", "Added", R.string.com_torvera_activities_WishlistActivity);
							AppUtils.trackEvent(contextRef.get(), "Wish: Added", null);
							// The count goes up locally before AddPlaceTask runs, so the wishlist
							// passed on already shows the new total.
							wishlist.setPlaceCount(wishlist.getPlaceCount() + 1);
							new WishlistFragment.AddPlaceTask(contextRef.get(), wishlist).execute(place);
							placeI.putExtra("wishlist", wishlist);
						}
						if (trip != null) {
							new PlaceActions.AddToTripTask(contextRef.get(), trip).execute(place);
							placeI.putExtra("trip", trip);
						}
						// Clears the activities above an existing place info screen so the form is
						// not left in the back stack.
						placeI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						placeI.putExtra("place", place);
						activityRef.get().startActivity(placeI);
						activityRef.get().finish();
					} else {
						Intent placeI = new Intent();
						placeI.putExtra("place", place);
						activityRef.get().setResult(RESULT_OK, placeI);
						activityRef.get().finish();
					}
				}
			}
		}

		/**
		 * Called from onCreate on the recreated activity; without it the task would show and close
		 * dialogs on the destroyed one.
		 */
		public void attachContext(Context context) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
		}
	}

	/**
	 * Callback from the decode task. A null bitmap keeps the image already shown.
	 */
	@Override
	public void onBitmapReady(Bitmap bm) {
		if (bm != null) {
			placePhoto.setImageBitmap(bm);
		}
	}

	/**
	 * Sends the new main photo for a saved place on a background thread. It only holds the
	 * application context, so it can finish after the form is closed.
	 */
	static class PhotoUploadTask extends AsyncTask<String, Void, String> {
		WeakReference<Context> contextRef;
		int placeId;
		int pendingId;
		String imagePath;
		Photo photo = null;

		public PhotoUploadTask(Context context, int placeId, int pendingId, Photo photo) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.placeId = placeId;
			this.pendingId = pendingId;
			this.photo = photo;
		}

		@Override
		protected String doInBackground(String... params) {
			return uploadPhoto(params);
		}

		/**
		 * Reads the file as JPEG bytes, encodes them as Base64 and posts them as the main photo.
		 * It adds author and source URLs only when a passed-in photo exists. On success the server
		 * photo replaces the local main photo record and the file is renamed to the name that
		 * photo gives for type 2.
		 */
		protected String uploadPhoto(String... params) {
			String errorMsg = null;
			imagePath = params[0];
			DbAdapter database = DbAdapter.getInstance(contextRef.get());
			ApiClient client = ApiClient.getInstance();
			SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

			HashMap<String, String> extras = new HashMap<String, String>();
			HashMap<String, Object> params2 = new HashMap<String, Object>();
			HashMap<String, String> meta = new HashMap<String, String>();
			try {
				extras.put("authtoken", prefs.getString("authtoken", ""));
				extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				byte[] imageBytes = ImageUtils.toJpegBytes(imagePath);
				String image = Base64.encodeToString(imageBytes, Base64.DEFAULT);
				params2.put("place_id", placeId);
				params2.put("is_main", "1");
				params2.put("image", image);
				if (photo != null) {
					params2.put("author_fullname", photo.getAuthorName());
					params2.put("author_url", photo.getAuthorUrl());
					params2.put("original_url", photo.getMobileUrl());
				}
				String responseString = client.requestSigned(contextRef.get(), "media.json", extras, meta, 2, false, params2);
				LogUtils.logDebug("", responseString);
				PhotoDB photoDb = new PhotoDB(database);
				Photo photo = ApiResponseParser.parsePhoto(responseString);
				Photo previousPhoto = photoDb.getMainPhoto(placeId, "poi");
				// The new record takes over the previous main photo's local id, so deleting by
				// that id clears the old row before the new one is saved.
				photo.setLocalId(previousPhoto.getLocalId());
				photoDb.deletePhoto(photo.getLocalId());
				photoDb.savePhoto(photo, placeId, "poi");
				File newFile = new File(imagePath);
				File to = new File(AppUtils.getStoragePath(contextRef.get()), photo.fileNameForType(2));
				newFile.renameTo(to);
				imagePath = to.getAbsolutePath();
			} catch (ErrorException e) {
				// When b() is 3, the upload is queued against the pending photo id, with the file
				// path kept as the filePath so the image can be sent later. No error is reported in
				// that case.
				if (e.getErrorCode() == 3) {
					String name = client.buildUrl("media.json", extras, meta, params2);
					ViewState pendingState = new ViewState();
					pendingState.setMethod(2);
					pendingState.setObjectId(pendingId);
					pendingState.setUrl(name);
					pendingState.setObjectType(5);
					pendingState.setNeedsLocalUpdate(true);
					pendingState.setPath("media.json");
					pendingState.setExtras(extras);
					pendingState.setMetadata(meta);
					pendingState.setFormMap(params2);
					// The file path is stored with the queued request; imagePath is still the
					// pre-rename path here because the rename only happens on success.
					pendingState.setFilePath(imagePath);
					PendingDB pendingDao = new PendingDB(database);
					try {
						pendingDao.insertRequest(pendingState);
					} catch (ErrorException e1) {
					}
				} else {
					errorMsg = e.getErrorMessage();
				}
			}

			return errorMsg;
		}

		@Override
		protected void onPostExecute(String errorMsg) {
			onUploadFinished(errorMsg);
		}

		/**
		 * Only failures other than a queued one show a toast; success shows nothing.
		 */
		protected void onUploadFinished(String errorMsg) {
			if (errorMsg != null) {
				AppUtils.showToast(contextRef.get(), errorMsg, Toast.LENGTH_LONG);
			}
		}
	}
}

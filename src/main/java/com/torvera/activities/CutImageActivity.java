/*
 * Lets the user pick an image from the gallery or the camera, position it inside a frame, and crop
 * the chosen region into a file that is handed back to the caller. A LoadImageTask reads the frame
 * drawable's size and decodes the image off the main thread, then calls showImage, which sizes the
 * frame layout and inserts a drag or pinch-zoom view plus a hint overlay. When OK is pressed, the
 * view's coordinates are checked against the minimum size and passed to a CropImageTask, which
 * crops, saves to imagePath and finishes with RESULT_OK. Both tasks survive a configuration change
 * through RetainedState and are reattached to the new activity in onCreate.
 */
package com.torvera.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvera.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import unnamed.BaseDrawerActivity;
import unnamed.BaseImageView;
import unnamed.CameraUtils;
import unnamed.DialogUtils;
import unnamed.DragImageView;
import unnamed.ImageUtils;
import unnamed.PinchZoomImageView;
import unnamed.PlaceFormat;
import unnamed.AppUtils;

public class CutImageActivity extends BaseDrawerActivity {

	/**
	 * Carries the running tasks across a configuration change; built in
	 * onRetainCustomNonConfigurationInstance and read back in onCreate.
	 */
	static class RetainedState {
		// Tasks
		CropImageTask cropTask;
		LoadImageTask loadTask;
		
		public RetainedState() {
			;
		}
		
		public RetainedState(CropImageTask cropTask, LoadImageTask loadTask) {
			super();
			this.cropTask = cropTask;
			this.loadTask = loadTask;
		}
	}
	
	// Dimensiones de la imagen minima
	private int minWidth = 150;
	/**
	 * Overridden by the "width" and "height" extras; used both to pick square or rotated drawables
	 * and as the smallest crop the OK button accepts.
	 */
	private int minHeight = 150;
	
	/**
	 * Chosen in onCreate: the square variants when minWidth equals minHeight, the rotated ones
	 * otherwise. frameRes's bounds become the frame size in LoadImageTask.
	 */
	private int compassRes;
	private int frameRes;
	
	// Imagen de ayuda (hint)
	private ImageView hintImage;
	/**
	 * True once the first touch has hidden the hint; showImage sets it back to false whenever a
	 * new image is shown.
	 */
	private boolean hintHidden;
	
	// BitmapFactory.Options del bitmap para comprobar dimensiones
	private BitmapFactory.Options imageOptions;
	
	// Intents galeria y camara
	private Intent pickIntent;
	private Intent captureIntent;
	
	/**
	 * Destination of the camera photo and of the cropped output; stays null when the caller passes
	 * no "image_path".
	 */
	private String imagePath;
	private Uri imageUri; //para la foto escogida de la galeria o para la foto tomada
	
	// Views
	private BaseImageView cropView;
	private FrameLayout frameLayout;
	private ImageView backgroundView;
	
	// Tasks
	private CropImageTask cropTask;
	private LoadImageTask loadTask;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the live tasks to the next instance so rotation reattaches them instead of
		// restarting the crop or load.
		return new RetainedState(cropTask, loadTask);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);

        getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		setContentView(R.layout.activity_cut_image);
		
		// Recuperamos los objetos retenidos en la configuracion anterior
		if (getLastCustomNonConfigurationInstance() != null) {
			// The retained tasks still point at the destroyed activity; attachActivity swaps their
			// weak references to this instance. Their onPostExecute runs on the main thread, so it
			// cannot fire before this onCreate has finished setting up the views.
			RetainedState savedState = (RetainedState) getLastCustomNonConfigurationInstance();
			
			// Tasks
			cropTask = savedState.cropTask;
			loadTask = savedState.loadTask;
			
			if (cropTask != null)
				cropTask.attachActivity(this);
			
			if (loadTask != null)
				loadTask.attachActivity(this);
		}
		
		// Obtenemos dimensiones de la imagen. Si no nos las proporcionan asumimos un cuadrado
		Bundle extras = this.getIntent().getExtras(); 
    	// Without "width" or "height" extras the 150 by 150 defaults stay, which selects the
    	// square drawables.
    	if (extras != null) {
    		imagePath = extras.getString("image_path");
    		imageUri = (Uri) extras.get("bitmap_uri");	
            if (extras.containsKey("width"))
            	minWidth = extras.getInt("width");
            if (extras.containsKey("height"))
            	minHeight = extras.getInt("height");
    	}
    	
		// For example width 150 and height 150 give the square compass and frame; width 200 and
		// height 150 give the rotated ones.
		if (minWidth == minHeight) {
			compassRes = R.drawable.img_compass_square;
			frameRes = R.drawable.img_polaroidframe_square;
		}
		else {
			compassRes = R.drawable.img_compass_rotate;
			frameRes = R.drawable.img_polaroidframe_rotate;
		}
		
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cropView == null)
					return;
				int[] coordinates = cropView.getRelativesCoord(); //x, y, width, height
				
				// With the default minimum of 150, a selection 140 wide is rejected with the error
				// dialog and no task starts.
				if (coordinates[2] >= minWidth && coordinates[3] >= minHeight) {
					Intent i = new Intent();
					i.putExtra("xcoord", coordinates[0]);
                    i.putExtra("ycoord", coordinates[1]);
                    i.putExtra("width", coordinates[2]);
            		i.putExtra("height", coordinates[3]);
            		
            		// Kept in the field so onRetainCustomNonConfigurationInstance returns it.
            		cropTask = new CropImageTask(CutImageActivity.this, imagePath);
            		// The task reads pixels from the file behind imageUri and writes the cropped
            		// result to imagePath.
            		cropTask.setCropArea(coordinates[0], coordinates[1], coordinates[2], coordinates[3], imageUri);
            		cropTask.execute();
				} else {
					DialogUtils.createErrorDialog(CutImageActivity.this, R.string.error_min_user_image).show();
				}
			}
		});
		
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CutImageActivity.this.finish();
			}
		});

		// Define properties of the hint image 
		hintImage = new ImageView(this);
		hintImage.setImageDrawable(getResources().getDrawable(compassRes));
		
		frameLayout = (FrameLayout) findViewById(R.id.marco);
		frameLayout.setClickable(true);
		hintHidden = false;
		
		backgroundView = (ImageView) findViewById(R.id.fondo);
		frameLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The first touch anywhere on the frame dismisses the hint; events then go to the
				// crop view, and return false while no image has been loaded.
				if (!hintHidden) {
					hintImage.setVisibility(View.GONE);
					hintHidden = true;
				}
				return cropView != null && cropView.handleTouch(event);
			}
		});	
		
		((Button) findViewById(R.id.button_new_image)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog 0: choose a new image
				showDialog(0);
			}
		});
		
		// A retained load task carries the URI last chosen (possibly from the gallery), which must
		// win over the one in the intent extras.
		if (loadTask != null)
			imageUri = loadTask.imageUri;
		// A running task is already reattached and will call showImage on this instance; a
		// finished one delivered its bitmap to the old activity, and an AsyncTask runs only once,
		// so a fresh task is started.
		if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			String loadPath = loadTask != null ? loadTask.imagePath : imagePath;
			loadTask = new LoadImageTask(this, imageUri, frameRes);
			loadTask.setImagePath(loadPath);
			loadTask.execute();
		}
	}
	
	/**
	 * options carry the frame drawable's bounds, not the image's. For a 300 by 200 frame, the
	 * layout becomes 300 by 200 dip and the crop view 290 by 190 dip, leaving the border. With a
	 * null image the frame is resized and the hint shown again, but any existing crop view is
	 * kept.
	 */
	public void showImage(Bitmap image, BitmapFactory.Options options) {
		imageOptions = options;
		
		// Resize frame layout
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
		params.width = AppUtils.dipToPixels(this, options.outWidth);
		params.height = AppUtils.dipToPixels(this, options.outHeight);
		frameLayout.setLayoutParams(params);
		
		// Set new image (10 = frame border width)
		if (image != null) {
			// Drops the previous crop view so reloading does not stack views in the frame.
			if (cropView != null)
				frameLayout.removeView(cropView);
			if (AppUtils.isLegacySdk()) 
				cropView = new DragImageView(
						this,
						image, 
						AppUtils.dipToPixels(this, options.outWidth - 10), 
						AppUtils.dipToPixels(this, options.outHeight - 10));
			else 
				cropView = new PinchZoomImageView(
						this,
						image, 
						AppUtils.dipToPixels(this, options.outWidth - 10), 
						AppUtils.dipToPixels(this, options.outHeight - 10));
	
			FrameLayout.LayoutParams cropLayout = new FrameLayout.LayoutParams(
					AppUtils.dipToPixels(this, options.outWidth - 10), 
					AppUtils.dipToPixels(this, options.outHeight - 10),
					Gravity.CENTER);
			frameLayout.addView(cropView, cropLayout);
		}
		
		// Show hint image
		frameLayout.removeView(hintImage);
		FrameLayout.LayoutParams hintLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER);
		frameLayout.addView(hintImage, hintLayout);
		
		// Fix z-order
		backgroundView.bringToFront();
		// cropView is still null if no image has been decoded yet.
		if (cropView != null)
			cropView.invalidate();
		hintImage.setVisibility(View.VISIBLE);
		hintHidden = false;
		hintImage.bringToFront(); // keep the hint on top
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0: // New image dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.Theme_TorveRa_Light_Dialog));
			builder.setTitle(R.string.dialog_select_option);

			// If devices has camera we show it in the options
			if (CameraUtils.isCameraAvailable()) 
				builder.setItems(R.array.array_dialog_new_image_camera,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The index follows the array order: entry 0 is the camera, any
								// other entry opens the gallery.
								switch (which) {
								case 0:// Opcion de hacer la foto
									launchCamera();
									break;
								default: // Opcion de explorar en la galeria del
										// movil
									launchGallery();
									break;
								}
							}
						});
			// Devices without camera only shows the gallery option
			else 
				builder.setItems(R.array.array_dialog_new_image_nocamera,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Opcion de explorar en la galeria del
								// movil
								launchGallery();								
							}
						});
			
			builder.setCancelable(true);
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	/**
	 * imageUri names the file the camera app writes to; case 2 of onActivityResult reloads from
	 * it. When imagePath is null a new file is created, but imagePath itself stays null.
	 */
	private void launchCamera() {
		// We use the image path from the extras, or a new file, to store the photo
		if (imagePath == null)
			imageUri = Uri.fromFile(new File(AppUtils.createImageFilePath(this)));
		else 
			imageUri = Uri.fromFile(new File(imagePath));
		
		captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// Request code 2: photo taken with the camera
		startActivityForResult(captureIntent, 2);
	}
	
	/**
	 * Picks the external or internal media store depending on the mount state; if ACTION_PICK
	 * cannot be started, retries with GET_CONTENT for any image type.
	 */
	private void launchGallery() {
		// Handle the unmount status of the sdcard
		// If the sdcard is unmounted then the app
		// executes the internal action to search
		// for images
		if (AppUtils.isExternalStorageMounted())
			pickIntent = new Intent(
					Intent.ACTION_PICK,
					// El sdcard esta montado, asi que servira el acceso
					// externo a las imagenes
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		else 
			pickIntent = new Intent(
					Intent.ACTION_PICK,
					// El sdcard no esta montado, asi que solo el acceso
					// interno a las imagenes
					android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);

		// Request code 1: photo chosen from the gallery
		try {
			startActivityForResult(pickIntent, 1);
		} catch (Exception e) {
			// Intent secundario por compatibilidad
			pickIntent.setAction("android.intent.action.GET_CONTENT");
			pickIntent.setType("image/*");

			startActivityForResult(pickIntent, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a cancelled result is ignored; any other result code goes on to the
		// request-specific handling.
		if (resultCode == Activity.RESULT_CANCELED)
			return;

		switch (requestCode) {
		// Photo loaded from gallery
		case 1:
			// No image path is set for a gallery pick, so the task decodes only from the URI's
			// file path.
			imageUri = data.getData();
			if (imageUri != null) {
				loadTask = new LoadImageTask(this, imageUri, frameRes);
				loadTask.execute();
			}
			else {
				DialogUtils.createAlertDialog(
						this, 
						R.string.dialog_title_error, 
						R.string.dialog_errorchoosingfile).show();
			}
			break;

		// Photo taken from the camera
		case 2:
			// When imagePath is known the photo was written there, so the URI is rebuilt from it
			// and the path is tried first.
			if (imagePath != null)
				imageUri = Uri.fromFile(new File(imagePath));
			if (imageUri != null) {
				loadTask = new LoadImageTask(this, imageUri, frameRes);
				loadTask.setImagePath(imagePath);
				loadTask.execute();
			} else {
				DialogUtils.createAlertDialog(
						this, 
						R.string.dialog_title_error, 
						R.string.dialog_errorstoring).show();
			}
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		// Recycle bitmaps and free memory
		if (cropView != null && cropView.getImage() != null) {
			cropView.getImage().recycle();
			cropView.setImage(null);
		}
			
		hintImage.getDrawable().setCallback(null);
		
		if (backgroundView.getDrawable() != null)
			backgroundView.getDrawable().setCallback(null);
		
		super.onDestroy();
	}
	
	/**
	 * Weak references let the task outlive the activity without keeping it alive; attachActivity
	 * repoints them after rotation.
	 */
	static class CropImageTask extends AsyncTask<Void, Void, File> {
		Bitmap bitmap;
		int cropX;
		int cropY; 
		int cropWidth;
		int cropHeight;
		
		String imagePath;
		Uri sourceUri;
		
		WeakReference<BaseDrawerActivity> activityRef;
		WeakReference<Context> contextRef;
		
		public CropImageTask(BaseDrawerActivity activity, String imagePath) {
			activityRef = new WeakReference<BaseDrawerActivity>(activity);
			contextRef = new WeakReference<Context>(activity.getApplicationContext());
			this.imagePath = imagePath;
		}
		
		/**
		 * Must be called before execute; doInBackground reads these fields.
		 */
		public void setCropArea(int x, int y, int width, int height, Uri source) {
			cropX = x;
			cropY = y;
			cropWidth = width;
			cropHeight = height;
			
			sourceUri = source;
		}
		
		@Override
		protected File doInBackground(Void... params) {
			return cropImage(params);
		}
		
		protected File cropImage(Void... arg0) {
			// If the source cannot be decoded the task returns null and finishWithResult shows the
			// storing error.
			bitmap = ImageUtils.decodeFile(PlaceFormat.getFilePath(
					activityRef.get(),
					sourceUri));
			
			if (bitmap != null) {
				// Check that the crop area is inside the bitmap;
				// otherwise use the whole bitmap on that axis
				if (this.bitmap.getWidth() < cropX + cropWidth) {
			          cropX = 0;
			          cropWidth = bitmap.getWidth();
			      }

				if (this.bitmap.getHeight() < cropY + cropHeight) {
					cropY = 0;
					cropHeight = bitmap.getHeight();
				}
				
				// Cortamos el bitmap segun las coordenadas
				bitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);

				// Both IO failures map to null, which finishWithResult reports with the same error
				// dialog.
				try {
					// Save the new bitmap and return the file
					return ImageUtils.saveBitmapToPath(contextRef.get(), bitmap, imagePath);
				} catch (FileNotFoundException e) {
					return null;
				} catch (IOException e) {
					return null;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(File result) {
			finishWithResult(result);
		}
		
		protected void finishWithResult(File result) {
			if (activityRef.get() == null) // Activity already gone
				return;
			
			// Success requires the returned file to exist; the caller receives imagePath under
			// "image_path".
			if (result != null && result.exists()) {
				Intent output = new Intent();
				output.putExtra("image_path", imagePath);
				activityRef.get().setResult(Activity.RESULT_OK, output);
				activityRef.get().finish();

			} else {
				DialogUtils.createAlertDialog(
						activityRef.get(), 
						R.string.dialog_title_error, 
						R.string.dialog_errorstoring).show();
			}
		}

		public void attachActivity(BaseDrawerActivity activity) {
			activityRef = new WeakReference<BaseDrawerActivity>(activity);
			contextRef = new WeakReference<Context>(activity.getApplicationContext());
			
		}
	}
	
	/**
	 * Decodes the frame drawable's bounds and the user's image; onImageLoaded hands both to
	 * showImage.
	 */
	static class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		BitmapFactory.Options options;
		String imagePath = null;
		
		WeakReference<Context> contextRef;
		WeakReference<CutImageActivity> activityRef;
		
		Uri imageUri;
		int resourceId;
		
		public LoadImageTask(Context context, Uri uriToLoad, int frameRes) {
			contextRef = new WeakReference<Context>(context.getApplicationContext());
			// The cast requires the context to be a CutImageActivity; any other context throws
			// ClassCastException.
			activityRef = new WeakReference<CutImageActivity>((CutImageActivity) context);
			imageUri = uriToLoad;
			resourceId = frameRes;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadImage(params);
		}
		
		protected Bitmap loadImage(Void... arg0) {
			options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight and
			// allocates no pixels; those become the frame size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(contextRef.get().getResources(), resourceId, options);
			
			// Decode image
			Bitmap thumbnail = null;
			// The stored path is tried first (the camera case), then the file behind the URI; if
			// both fail, null reaches showImage.
			if (imagePath != null)
				thumbnail = ImageUtils.decodeFile(imagePath);
			
			if (thumbnail == null)
				thumbnail = ImageUtils.decodeFile(PlaceFormat.getFilePath(contextRef.get(), imageUri));
			
			return thumbnail;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			onImageLoaded(result);
		}

		protected void onImageLoaded(Bitmap result) {
			// A result arriving while no activity is attached is dropped; after rotation onCreate
			// reattaches or starts a new load.
			CutImageActivity activity = activityRef.get();
			if (activity != null) 
				activity.showImage(result, options);
		}
		
		public void attachActivity(Context context) {
			contextRef = new WeakReference<Context>(context.getApplicationContext());
			activityRef = new WeakReference<CutImageActivity>((CutImageActivity) context);
		}
		
		public void setImagePath(String path) {
			imagePath = path;
		}
	}
}

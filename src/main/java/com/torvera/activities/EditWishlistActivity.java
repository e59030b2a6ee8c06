/*
 * Edits or creates a wishlist's title and collaborative flag. A type can preset the title, and a
 * place can be added once the save finishes. A wishlist in the intent means edit mode; otherwise a
 * new one is built, with its title taken from the type when one is given. SaveWishlistTask sends
 * the data to the API, keeps the original photos on the parsed result, stores it locally and
 * starts adding the place, then either opens WishlistActivity or just finishes. As with the trip
 * form, a running save is retained across configuration changes and reattached.
 */
package com.torvera.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.entities.Photo;
import com.torvera.entities.Place;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.DbAdapter;
import unnamed.DialogUtils;
import unnamed.LoadingDialogFragment;
import unnamed.LogUtils;
import unnamed.PlaceActions;
import unnamed.WishlistDb;

public class EditWishlistActivity extends BaseDrawerActivity {
	private SaveWishlistTask saveTask;

    private Wishlist wishlist = null;
    private boolean editing = false;
    private Place place = null;
    private String type = "";

    private EditText titleEdit;
    private CheckBox collaborativeCheck;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return saveTask;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an edited wishlist is saved. A create-mode restore reads null and rebuilds a fresh
        // Wishlist, with its title again taken from type.
        outState.putParcelable("wishlist", editing ? wishlist : null);
        outState.putParcelable("place", place);
        outState.putString("type", type);
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //layout setting
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_edit_wishlist);

        if (getLastCustomNonConfigurationInstance() != null) {
            saveTask = (SaveWishlistTask) getLastCustomNonConfigurationInstance();
            saveTask.attachContext(this);
        }

        Bundle intentExtras = getIntent().getExtras();

        if (intentExtras != null){
    		if(intentExtras.containsKey("wishlist"))
    			wishlist = intentExtras.getParcelable("wishlist");

    		if(intentExtras.containsKey("place"))
    			place = intentExtras.getParcelable("place");

    		if(intentExtras.containsKey("type"))
    			type = intentExtras.getString("type");

    	}

        // Saved values override the intent extras, including a null wishlist in create mode.
        if (savedInstanceState != null) {
        	wishlist = savedInstanceState.getParcelable("wishlist");
        	place = savedInstanceState.getParcelable("place");
        	type = savedInstanceState.getString("type");
        }

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	saveWishlist();
            }
        });
    	findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        		finish();
            }
        });

        titleEdit = (EditText) findViewById(R.id.et_wishlist_title);
        collaborativeCheck = (CheckBox) findViewById(R.id.cb_collaborative);

        // Load wishlist data if editing
        editing = (wishlist != null);
        if (editing) {
            loadWishlistIntoForm();
        } else {
        	// A new wishlist gets its title from Wishlist.titleFor when a type is given. The user
        	// can still change it before saving.
        	wishlist = new Wishlist();
        	if(type != null && ! type.equals("")) {
            	wishlist.setTitle(Wishlist.titleFor(getApplicationContext(), type));
            	titleEdit.setText(wishlist.getTitle());
        	}
        }
    }

    private void loadWishlistIntoForm() {

        // Load title
        titleEdit.setText(wishlist.getTitle());

        // Load collaborative checkbox
        if(wishlist.isCollaborative())
        	collaborativeCheck.setChecked(true);
        else
        	collaborativeCheck.setChecked(false);

    }

    /**
     * Validates the form, showing a toast if the title is empty
     *
     * @return boolean True to continue, false if must stay in the same page
     */
    public boolean validateForm() {

        // Validations
        if(""
                .equals(titleEdit.getText().toString().trim())) {
            // The title is the only required field. Whitespace alone counts as empty because of
            // the trim.
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_title_validation, Toast.LENGTH_LONG);

        } else {
            return true;
        }

        return false;
    }

    public void saveWishlist() {
        if(validateForm()) {

            //Save wishlist fields
	    	wishlist.setTitle(titleEdit.getText().toString().trim());
	    	wishlist.setCollaborative(collaborativeCheck.isChecked());

            // Analytics
            if(editing)
                AppUtils.logEventFromResource(getApplicationContext(), "Edit wishlist", "Save", R.string.com_torvera_activities_EditWishlistActivity);
            else
                AppUtils.logEventFromResource(getApplicationContext(), "Create wishlist", "Save", R.string.com_torvera_activities_EditWishlistActivity);

			// The task receives the editing flag, the place and the type as they are at this
			// moment, and the wishlist itself goes in through execute.
			saveTask = new SaveWishlistTask(this, editing, place, type);
	    	saveTask.execute(wishlist);
        }
    }


    public static class SaveWishlistTask extends AsyncTask<Wishlist, Void, String> {
        WeakReference<Context> contextRef;
        WeakReference<BaseDrawerActivity> activityRef;
    	DbAdapter dbHelper;
    	Wishlist savedWishlist;
    	boolean isEditing;
    	/**
    	 * Holds the input wishlist's photos, because the parsed server copy replaces savedWishlist
    	 * and would otherwise lose them.
    	 */
    	ArrayList<Photo> photos = new ArrayList<Photo>();
        Place place = null;
        String type = "";

        @Override 
        protected String doInBackground(Wishlist... params) {
        	return sendWishlist(params);
        }

        @Override 
        protected void onPostExecute(String result) {
        	onSaveResult(result);
        }
        
        public SaveWishlistTask(Context context, boolean isEditing, Place place, String type) {
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
            this.isEditing = isEditing;
            this.place = place;
            this.type = type;
        }
        
        @Override 
        protected void onPreExecute() {
            DialogFragment newFragment = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            newFragment.setCancelable(false);
            newFragment.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
        }
        
        protected String sendWishlist(Wishlist... params) {
        	String error = null;

    		// keep the wishlist's photos to carry them over to the saved one

            savedWishlist = params[0];
            // The photos must be copied before savedWishlist is overwritten by the parsed response
            // further down.
            photos.addAll(savedWishlist.getPhotos());

    		dbHelper = DbAdapter.getInstance(contextRef.get());
    		ApiClient client = ApiClient.getInstance();

            SharedPreferences settings = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

            // -----------------------------
            // Call API "Create/Edit wishlist"
            // -----------------------------
    		HashMap<String, String> headers = new HashMap<String, String>();
    		HashMap<String, Object> body = new HashMap<String, Object>();
    		HashMap<String, String> query = new HashMap<String, String>();

            try {

            	headers.put("authtoken", settings.getString("authtoken", ""));
                headers.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));

            	body.put("title", savedWishlist.getTitle());
            	// The collaborative flag is sent as the string form of its integer value.
            	body.put("is_collaborative", String.valueOf(savedWishlist.getCollaborativeInt()));

                // A type field is sent only when the type is non-null and non-empty.
                if(type != null && ! type.equals("")) {
                    body.put("type", type);
                }

                String response;
                // Editing uses request method 1 on the wishlist's own path, for example
                // "wishlists/7.json" for id 7, plus a wishlist_id query. Creating uses method 2 on
                // "wishlists.json".
                if (isEditing) {
                    query.put("wishlist_id", String.valueOf(savedWishlist.getId()));
                    // request method 1: update
                    response = client.requestSigned(contextRef.get(),
                                String.format("wishlists/%d.json", savedWishlist.getId()),
                                headers,
                                query,
                                1,
                                false, body);

                } else {
                    AppUtils.trackEvent(contextRef.get(), "Wishlist: Create", (JSONObject) null);
                    // request method 2: create
                    response = client.requestSigned(contextRef.get(),
                                    "wishlists.json",
                                    headers,
                                    query,
                                    2,
                                    false, body);
                }
                LogUtils.logDebug("", response);

                savedWishlist = ApiResponseParser.parseWishlist(response);

                // transfer photos from activity to new wishlist
                savedWishlist.getPhotos().addAll(photos);

                //Store wishlist in the local database
            	WishlistDb wishlistDb = new WishlistDb(dbHelper);
            	wishlistDb.save(savedWishlist);
                // The saved wishlist is linked to the current user's id in the local database.
                wishlistDb.insertWishlistUser(savedWishlist, AppUtils.getUserId(contextRef.get()));

                if (place != null) {
                    // The place is added only after the wishlist has been stored locally, and
                    // against the server's copy of the wishlist.
                    new PlaceActions.AddToWishlistTask(contextRef.get(), savedWishlist).execute(place);
                }

        	} catch (ErrorException e) {
                error = e.getErrorMessage();
        	}

            return error;
        }
        
        protected void onSaveResult(String error) {
            DialogUtils.hideLoadingDialog(activityRef.get());

            // Show error toast
            if(error != null) {
            	AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
            } else {

                // Without a place the saved wishlist is opened in WishlistActivity. With a place
                // the form simply finishes and returns to the screen that opened it.
                if (place == null) {
                    Intent myIntent = new Intent(contextRef.get(), WishlistActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("wishlist", savedWishlist);
                    activityRef.get().startActivity(myIntent);
            	}
                activityRef.get().finish();
            }
        }

        //Update context for contextref and activityref
        public void attachContext(Context context) {
            // Called from onCreate after a configuration change, so that dialog dismissal and
            // finish act on the current activity.
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
        }
    }
}

/*
 * Lets the user search places by text and pick one of the results. A search starts from the
 * keyboard's search action, from the search button, or at once when an "s" extra is passed. Each
 * search runs a GooglePlacesTask in the background, whose onPostExecute hands a result list to
 * showPlaces or a detailed Place to openPlace. The places list is shared by the adapter and the
 * click handler, so a row position indexes straight into it. The city, wishlist and trip extras
 * are passed unchanged to whichever activity is opened next.
 */
package com.torvera.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.Wishlist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.GooglePlaceAdapter;

/**
 * "Add a place" while online: searches Google Places by text, near the "city" extra when given.
 * A picked result is fetched in detail (with its photos) and goes on to SelectPhotoGooglePlaces;
 * the last row creates the place by hand in EditPlaceActivity.
 */
public class AddPlaceGoogleDialogActivity extends BaseDrawerActivity {

    /**
     * Read once in onCreate and any of them may stay null; placeIntent forwards only the non-null
     * ones, and city is also copied into each task to bias the search.
     */
    private Place city;
    private Wishlist wishlist;
    private Trip trip;
    /**
     * The one list instance the adapter reads; showPlaces changes it in place, so the adapter only
     * needs notifyDataSetChanged.
     */
    private ArrayList<Place> places = new ArrayList<Place>();
    private GooglePlaceAdapter adapter;
    private EditText searchField;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_place_dialog);
        setTitle(R.string.menu_add_place_google);

        String search = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            city = extras.getParcelable("city");
            wishlist = extras.getParcelable("wishlist");
            trip = extras.getParcelable("trip");
            search = extras.getString("s");
        }

        adapter = new GooglePlaceAdapter(this, R.layout.google_place_list_item, places);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Hidden until a search or a detail fetch starts; showPlaces hides it again, also after a
        // failure.
        progressBar.setVisibility(View.GONE);
        searchField = (EditText) findViewById(R.id.et_search);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for any other action leaves
                // it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.ib_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Place place = places.get(position);
                // -2 marks the row showPlaces appends, not a real result: it opens the manual
                // editor with the trimmed query as "s", and this dialog finishes.
                if (place.getPlaceId() == -2) {
                    Intent intent = placeIntent(EditPlaceActivity.class);
                    intent.putExtra("s", searchField.getText().toString().trim());
                    startActivity(intent);
                    finish();
                } else {
                    // A real result is fetched again in detail by a task holding the place;
                    // openPlace then replaces this activity.
                    progressBar.setVisibility(View.VISIBLE);
                    new GooglePlacesTask(AddPlaceGoogleDialogActivity.this, place).execute();
                }
            }
        });

        // A query from the "s" extra is searched at once; a null or empty one leaves the field
        // blank.
        if (search != null && !search.equals("")) {
            searchField.setText(search);
            startSearch();
        }
    }

    private Intent placeIntent(Class<?> target) {
        Intent intent = new Intent(this, target);
        if (city != null) {
            intent.putExtra("city", city);
        }
        if (wishlist != null) {
            intent.putExtra("wishlist", wishlist);
        }
        if (trip != null) {
            intent.putExtra("trip", trip);
        }
        return intent;
    }

    private void startSearch() {
        // Trimmed, so a query of only spaces counts as empty and starts nothing.
        String query = searchField.getText().toString().trim();
        if (!query.equals("")) {
            progressBar.setVisibility(View.VISIBLE);
            // A null place selects the text-search branch of the task, and the query goes in as
            // the first vararg.
            new GooglePlacesTask(this, null).execute(query);
        }
    }

    /**
     * Shows the results followed by the "create place" row.
     */
    void showPlaces(ArrayList<Place> results) {
        progressBar.setVisibility(View.GONE);
        places.clear();
        places.addAll(results);
        // Added after clear and addAll, so it is always the last row; with no results it is the
        // only row.
        places.add(new Place(-2));
        adapter.notifyDataSetChanged();
    }

    void openPlace(Place place) {
        Intent intent = placeIntent(SelectPhotoGooglePlaces.class);
        intent.putExtra("place", place);
        startActivity(intent);
        // Finishing means back from the photo screen does not return to this dialog.
        finish();
    }

    /**
     * Runs a text search (no place given) or fetches the details of a place, on the host named by
     * the google_api_base string.
     */
    static class GooglePlacesTask extends AsyncTask<String, Void, Object> {
        /**
         * Weak, so a pending task does not keep a closed activity alive; onPostExecute drops the
         * result once it is gone.
         */
        WeakReference<AddPlaceGoogleDialogActivity> activityRef;
        Context context;
        Place place;
        Place city;
        String base;

        GooglePlacesTask(AddPlaceGoogleDialogActivity activity, Place place) {
            this.activityRef = new WeakReference<AddPlaceGoogleDialogActivity>(activity);
            // The application context outlives the activity and serves the preference read, the
            // parsers and the toast.
            this.context = activity.getApplicationContext();
            this.place = place;
            // City and base are read on the UI thread at construction, so doInBackground never
            // touches the activity.
            this.city = activity.city;
            this.base = activity.getString(R.string.google_api_base);
        }

        @Override
        protected Object doInBackground(String... query) {
            String language = AppUtils.getStringPreference(context, "language", "en");
            try {
                if (place == null) {
                    String url = base + "/maps/api/place/textsearch/json?query=" + Uri.encode(query[0])
                            + "&sensor=false&language=" + language;
                    // The location bias is added only when the city has coordinates; 0 for both
                    // counts as unknown. For example, latitude 40.4 and longitude -3.7 add
                    // "&location=40.4,-3.7&radius=50000".
                    if (city != null && (city.getLatitude() != 0 || city.getLongitude() != 0)) {
                        url += "&location=" + city.getLatitude() + "," + city.getLongitude() + "&radius=50000";
                    }
                    return ApiResponseParser.parsePlaceList(context, AppUtils.httpPostRequest(url));
                }
                String url = base + "/maps/api/place/details/json?reference=" + Uri.encode(place.getReference())
                        + "&sensor=false&language=" + language;
                return ApiResponseParser.parsePlace(context, AppUtils.httpPostRequest(url), false, language);
            } catch (Exception e) {
                // Any failure is returned rather than thrown, so onPostExecute can report it on
                // the UI thread.
                return e;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            AddPlaceGoogleDialogActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The result's type picks the path: a Place comes from details, an ArrayList from the
            // text search, and anything else, such as the returned exception, shows the retry
            // toast and a list holding only the create row.
            if (result instanceof Place) {
                activity.openPlace((Place) result);
            } else if (result instanceof ArrayList) {
                activity.showPlaces((ArrayList<Place>) result);
            } else {
                AppUtils.showToastResource(context, R.string.toast_google_try_again, Toast.LENGTH_LONG);
                activity.showPlaces(new ArrayList<Place>());
            }
        }
    }
}

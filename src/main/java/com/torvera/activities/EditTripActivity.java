/*
 * Collects a trip's title, dates, destination city and privacy flag from a form, either editing a
 * trip passed in the intent or creating a new one, and saves it in the background. onCreate reads
 * intent extras, then lets any saved instance state override them, wires the date pickers and city
 * search, and, when a place is passed in, immediately opens the add-places screen with that place
 * as the city. saveTrip validates the form, copies the fields into the trip and runs SaveTripTask.
 * That task calls the API, stores the parsed trip locally and, back on the UI thread, starts
 * AddCityToTripTask and then either opens the trip or shows a toast. A running SaveTripTask is
 * handed across configuration changes and reattached to the new activity instance.
 */
package com.torvera.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ApiResponseParser;
import unnamed.AppUtils;
import unnamed.AlarmScheduler;
import unnamed.BaseDrawerActivity;
import unnamed.CityImporter;
import unnamed.DateUtils;
import unnamed.DbAdapter;
import unnamed.DialogUtils;
import unnamed.LoadingDialogFragment;
import unnamed.LogUtils;
import unnamed.TripDB;
import unnamed.UserDB;

/**
 * Activity to carry through edit sequence of Trip
 *
 */
public class EditTripActivity extends BaseDrawerActivity {
    /**
     * Null until saveTrip runs. It is handed to the next instance by
     * onRetainCustomNonConfigurationInstance so that a save in progress survives a configuration
     * change.
     */
    private SaveTripTask saveTask;
    private final String hasToGoToTripKey = "hasToGoToTrip";
    private final String isEditingKey = "isEditing";

    private Trip trip = null;
    private User user = null;
    private boolean editing = false;
    /**
     * In create mode validateForm rejects the form while this place id is -1. The value is set
     * from a passed-in place or from the city returned by the search screen.
     */
    private Place city = new Place();
    private Place place = null;

    /**
     * Filled with the passed-in place's child places. onActivityResult appends them to whatever
     * city comes back, so it stays empty unless a place was passed in.
     */
    private ArrayList<Place> places = new ArrayList<Place>();

    private EditText titleEdit;
    private EditText destinationEdit;

    private EditText startDateEdit;
    private EditText endDateEdit;

    private CheckBox cbPrivate;

    /**
     * Uses the Calendar and DatePicker convention of a zero-based month (0 to 11), so these values
     * go to the pickers unchanged.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;

    /**
     * When true, a successful save opens TripActivity. It is set to false when a place was passed
     * in, and then the save only shows a toast and finishes.
     */
    private boolean hasToGoToTrip = true;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returning the task lets a save in progress survive a configuration change. onCreate
        // picks it up through getLastCustomNonConfigurationInstance.
        return saveTask;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //layout setting
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setCustomView(R.layout.actionbar_ok_cancel);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_edit_trip);

        // Reattaching points the task's weak references at this new instance, so its dialog
        // dismissal, navigation and finish act on the activity that is now showing.
        if (getLastCustomNonConfigurationInstance() != null) {
            saveTask = (SaveTripTask) getLastCustomNonConfigurationInstance();
            saveTask.attachContext(this);
        }

        Bundle intentExtras = getIntent().getExtras();


        // Intent extras are read first. On a restore, the saved bundle below overwrites all four
        // objects, including with null where null was saved.
        if (intentExtras != null) {
            if(intentExtras.containsKey("trip"))
                trip = intentExtras.getParcelable("trip");
            if(intentExtras.containsKey("user"))
                user = intentExtras.getParcelable("user");
            if(intentExtras.containsKey("place"))
                place = intentExtras.getParcelable("place");
        }

        //get saved data if exists
        if (savedInstanceState != null) {
            // On a fresh start, editing is true only when the intent carried a trip. After a
            // restore it keeps the value saved earlier, even though create mode has by then
            // replaced trip with a new Trip.
            trip = savedInstanceState.getParcelable("trip");
            user = savedInstanceState.getParcelable("user");
            city = savedInstanceState.getParcelable("city");
            place = savedInstanceState.getParcelable("place");

            hasToGoToTrip = savedInstanceState.getBoolean(hasToGoToTripKey);
            editing = savedInstanceState.getBoolean(isEditingKey);
        } else
            editing = (trip != null);

        // Today's date becomes the default before loadTripIntoForm can replace it with the trip's
        // own dates, and before the saved "dates" array can override both. Reversing this order
        // would wipe the loaded or restored dates.
        initDatesToToday();

        //all listeners
        titleEdit = (EditText) findViewById(R.id.et_trip_title);

        destinationEdit = (EditText) findViewById(R.id.et_trip_destination);

        // Opens the city search with request code 0. onActivityResult handles that code and reads
        // a "city" extra from the result.
        destinationEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditTripActivity.this, SearchPlaceActivity.class);
                intent.putExtra("trip", trip);
                intent.putExtra("user", user);
                intent.putExtra("placelevel", "city");
                startActivityForResult(intent, 0);
            }
        });

        startDateEdit = (EditText) findViewById(R.id.et_trip_start);

        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current start fields and reports back through
                // startDateListener. The ContextThemeWrapper applies the dialog theme to the
                // picker.
                new DatePickerDialog(new ContextThemeWrapper(EditTripActivity.this, R.style.Theme_TorveRa_Light_Dialog), startDateListener, startYear, startMonth, startDay).show();
            }
        });

        endDateEdit = (EditText) findViewById(R.id.et_trip_end);

        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(new ContextThemeWrapper(EditTripActivity.this, R.style.Theme_TorveRa_Light_Dialog), endDateListener, endYear, endMonth, endDay).show();
            }
        });

        cbPrivate = (CheckBox) findViewById(R.id.cb_private);

        // Load data if editing
        if (editing) {
            //Title field shown in edit mode
            findViewById(R.id.ll_title).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_destination).setVisibility(View.GONE);

            // This must run after the views are looked up, because it writes into titleEdit, the
            // date fields and cbPrivate.
            loadTripIntoForm();
        } else {
            //Destination field shown in create mode
            findViewById(R.id.ll_title).setVisibility(View.GONE);
            findViewById(R.id.ll_destination).setVisibility(View.VISIBLE);

            // Create mode starts from an empty Trip. saveTrip fills in its fields just before
            // sending.
            trip = new Trip();
        }

        // Dates picked before a configuration change replace the defaults set above
        if (savedInstanceState != null && savedInstanceState.containsKey("dates")) {
            // The six ints come in the order written by onSaveInstanceState: start year, month,
            // day, then end year, month, day.
            int[] dates = savedInstanceState.getIntArray("dates");
            startYear = dates[0]; startMonth = dates[1]; startDay = dates[2];
            endYear = dates[3]; endMonth = dates[4]; endDay = dates[5];
        }

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTrip();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // If a place was passed in, use it as destination and let the user pick its places
        if(place != null) {

            // The passed-in place becomes the destination city. This lets create-mode validation
            // pass whenever its id is not -1, and SaveTripTask attaches it to the saved trip.
            city = place;

            destinationEdit.setText(city.getName());
            titleEdit.setText(String.format(getString(R.string.default_trip_title), city.getName()));

            // A trip started from a place only confirms with a toast after saving, instead of
            // opening TripActivity.
            hasToGoToTrip = false;
            Intent myIntent = new Intent(this, AddPlacesToTripActivity.class);
            myIntent.putExtra("trip", trip);
            myIntent.putExtra("user", user);
            myIntent.putExtra("city", place);

            // The child places are kept in the field as well, so they can be appended to the city
            // returned by this screen.
            places.addAll(place.getChildPlaces());
            myIntent.putExtra("places", places);
            myIntent.putExtra("is_limited", true);

            // This uses the same request code 0 as the city search. Its result goes through the
            // same case in onActivityResult, which only acts when a "city" extra is present.
            startActivityForResult(myIntent, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelable("trip", trip);
        savedInstanceState.putParcelable("user", user);
        savedInstanceState.putParcelable("city", city);
        savedInstanceState.putParcelable("place", place);

        savedInstanceState.putBoolean(hasToGoToTripKey, hasToGoToTrip);
        savedInstanceState.putBoolean(isEditingKey, editing);
        // All six date parts are saved so that dates picked before a configuration change replace
        // today's defaults in onCreate.
        savedInstanceState.putIntArray("dates", new int[]{startYear, startMonth, startDay, endYear, endMonth, endDay});
    }

    /**
     * Picking a start date fills the end date with the same day only while the end text is still
     * empty. An end date that is already set is left alone, even if it is now earlier;
     * validateForm reports that case.
     */
    private DatePickerDialog.OnDateSetListener startDateListener = new
            DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int selectedYear,
                                      int selectedMonth, int selectedDay) {

                    startYear = selectedYear;
                    startMonth = selectedMonth;
                    startDay = selectedDay;

                    updateStartDateText();

                    //automatically set end date for convenience
                    if ("".equals(endDateEdit.getText().toString())) {
                        endYear = startYear;
                        endMonth = startMonth;
                        endDay = startDay;
                        updateEndDateText();
                    }
                }
            };

    private DatePickerDialog.OnDateSetListener endDateListener = new
            DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int selectedYear,
                                      int selectedMonth, int selectedDay) {

                    // Only the end fields change here. An end date before the start date is
                    // accepted at this point and rejected later by validateForm.
                    endYear = selectedYear;
                    endMonth = selectedMonth;
                    endDay = selectedDay;

                    updateEndDateText();
                }
            };

    /**
     * A trip date that is null leaves today's default in the fields and the matching text empty,
     * so validateForm will ask the user to pick that date.
     */
    private void loadTripIntoForm() {

        titleEdit.setText(trip.getTitle());

        Calendar c = Calendar.getInstance();

        if (trip.getDateInit() != null) {
            c.setTime(trip.getDateInit());
            startYear = c.get(Calendar.YEAR);
            startMonth = c.get(Calendar.MONTH);
            startDay = c.get(Calendar.DAY_OF_MONTH);
            updateStartDateText();
        }

        if (trip.getDateEnd() != null) {
            c.setTime(trip.getDateEnd());
            endYear = c.get(Calendar.YEAR);
            endMonth = c.get(Calendar.MONTH);
            endDay = c.get(Calendar.DAY_OF_MONTH);
            updateEndDateText();
        }

        if (trip.isPrivate())
            cbPrivate.setChecked(true);
        else
            cbPrivate.setChecked(false);
    }

    private void updateStartDateText() {
        // The date is built from day, month and year in that argument order. The month is still
        // the zero-based picker value.
        Date date = DateUtils.buildDate(startDay, startMonth, startYear);
        startDateEdit.setText(DateUtils.formatDateLocalized(this, date));
    }

    private void updateEndDateText() {
        Date date = DateUtils.buildDate(endDay, endMonth, endYear);
        endDateEdit.setText(DateUtils.formatDateLocalized(this, date));
    }

    /**
     * Start and end are both set to today, but neither text field is touched. The form therefore
     * still looks empty until a date is picked or loaded.
     */
    private void initDatesToToday() {
        Calendar c = Calendar.getInstance();
        startYear = c.get(Calendar.YEAR);
        startMonth = c.get(Calendar.MONTH);
        startDay = c.get(Calendar.DAY_OF_MONTH);

        endYear = c.get(Calendar.YEAR);
        endMonth = c.get(Calendar.MONTH);
        endDay = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Validates the form, showing a toast for the first invalid field
     *
     * @return boolean True to continue, false if must stay in the same page
     */
    public boolean validateForm() {

        // Validations
        if((!editing && city.getPlaceId()== -1)) {
            // The checks run in order, and only the first failure is shown. The city check applies
            // only in create mode, because edit mode hides the destination field.
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_city_validation, Toast.LENGTH_LONG);
        } else if ("".equals(titleEdit.getText().toString().trim())) {
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_title_validation, Toast.LENGTH_LONG);
        } else if ("".equals(startDateEdit.getText().toString().trim())) {
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_date_init_validation, Toast.LENGTH_LONG);
        } else if ("".equals(endDateEdit.getText().toString().trim())) {
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_date_end_validation, Toast.LENGTH_LONG);
        } else if (DateUtils.buildDate(startDay, startMonth, startYear).compareTo(DateUtils.buildDate(endDay, endMonth, endYear)) > 0) {
            // The comparison is positive only when start is strictly after end, so a trip that
            // starts and ends on the same day passes.
            AppUtils.showToastResource(getApplicationContext(), R.string.toast_dates_compare, Toast.LENGTH_LONG);
        } else {

            return true;
        }

        return false;
    }

    /**
     * The form is written into the same trip object that is then handed to the task. Nothing is
     * sent if validation fails.
     */
    public void saveTrip() {
        if (validateForm()) {

            //Save trip fields
            trip.setTitle(titleEdit.getText().toString().trim());

            trip.setDateInit(DateUtils.buildDate(startDay, startMonth, startYear));

            trip.setDateEnd(DateUtils.buildDate(endDay, endMonth, endYear));

            trip.setPrivate(cbPrivate.isChecked());

            // Analytics
            if (editing)
                AppUtils.logEventFromResource(getApplicationContext(), "Edit trip", "Save", R.string.com_torvera_activities_EditTripActivity);
            else
                AppUtils.logEventFromResource(getApplicationContext(), "Create trip", "Save", R.string.com_torvera_activities_EditTripActivity);

            // The task receives the user, city and both flags as they are at this moment. Later
            // changes to the activity's fields do not reach a save that is already running.
            saveTask = new SaveTripTask(this, user, city, editing, hasToGoToTrip);
            saveTask.execute(trip);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Any returning picker means the passed-in place has already been handled
        place = null;

        // Returns if no data
        if(resultCode ==  Activity.RESULT_CANCELED || data == null)
            return;

        // Request code 0 is the only one handled. It is shared by the city search and the
        // add-places screen.
        switch (requestCode) {
            case 0: {
                Bundle extras = data.getExtras();
                if(extras == null)
                    return;

                if(extras.containsKey("city")) {
                    // The returned city replaces the current one, and the places kept from a
                    // passed-in place are appended to its child places.
                    city = extras.getParcelable("city");
                    place = null;

                    city.getChildPlaces().addAll(places);

                    //put city name in destination field and update title
                    destinationEdit.setText(city.getName());
                    // Each returned city overwrites the title with the default text for that city,
                    // which replaces any title the user had typed.
                    titleEdit.setText(String.format(getString(R.string.default_trip_title), city.getName()));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Imports a city into an already-saved trip through CityImporter on a background thread. The
     * result is an error message, or null on success, and only an error produces a toast.
     */
    public static class AddCityToTripTask extends AsyncTask<Place, Void, String> {
        WeakReference<Context> contextRef;
        Trip trip;
        User user;
        Place city;

        @Override
        protected String doInBackground(Place... params) {
            return addCityToTrip(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showToast(result);
        }

        public AddCityToTripTask(Context context, Trip trip, User user) {
            // Only the application context is held, and only weakly, so the task can outlive the
            // activity that started it.
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.trip = trip;
            this.user = user;
        }

        protected String addCityToTrip(Place... params) {
            city = params[0];

            // Return if no city
            if(city.getPlaceId() == -1)
                return null;

                HashMap<String, String> headers = new HashMap<String, String>();
                HashMap<String, Object> body = new HashMap<String, Object>();
                HashMap<String, String> query = new HashMap<String, String>();
                // This returns null or an error message, which onPostExecute passes to showToast.
                String error = CityImporter.importCity(contextRef.get(), trip, city, headers, body, query);
                return error;
        }

        protected void showToast(String error) {
            // Show error toast
            if(error != null)
            	AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends a created or edited trip to the API, parses the server's copy, updates the in-memory
     * user and the local database, and then navigates or shows a toast. The result is an error
     * message, or null on success.
     */
    public static class SaveTripTask extends AsyncTask<Trip, Void, String> {
        WeakReference<Context> contextRef;
        WeakReference<BaseDrawerActivity> activityRef;
        DbAdapter dbHelper;
        Trip savedTrip;
        boolean isEditing;
        User user;
        Place city;
        boolean hasToGoToTrip;

        @Override
        protected String doInBackground(Trip... params) {
            return sendTrip(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onSaveResult(result);
        }

        public SaveTripTask(Context context, User user, Place city, boolean isEditing, boolean hasToGoToTrip) {
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            // The context must be a BaseDrawerActivity, or this cast throws ClassCastException.
            // The activity reference is used only for the dialog, for navigation and for finish.
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
            this.isEditing = isEditing;
            this.user = user;
            this.city = city;
            this.hasToGoToTrip = hasToGoToTrip;
        }

        @Override
        protected void onPreExecute() {
            // The non-cancelable loading dialog stays up until onSaveResult hides it, so the user
            // cannot leave or resubmit while the request runs.
            DialogFragment newFragment = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            newFragment.setCancelable(false);
            newFragment.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
        }

        protected String sendTrip(Trip... params) {
        	String error = null;

            savedTrip = params[0];

            dbHelper = DbAdapter.getInstance(contextRef.get());
            ApiClient client = ApiClient.getInstance();

            SharedPreferences settings = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

            // -----------------------------
            // Call API "Create/Edit trip"
            // -----------------------------
    		HashMap<String, String> headers = new HashMap<String, String>();
    		HashMap<String, Object> body = new HashMap<String, Object>();
    		HashMap<String, String> query = new HashMap<String, String>();

            try {

            	// The token comes from the "Settings" preferences, and an empty string is sent if
            	// none is stored.
            	headers.put("authtoken", settings.getString("authtoken", ""));
                headers.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));

            	body.put("title", savedTrip.getTitle());
                // Both dates are sent as yyyy-MM-dd strings, built from the Date values that
                // saveTrip set.
                body.put("date_init", DateUtils.formatDate(savedTrip.getDateInit(), "yyyy-MM-dd"));
                body.put("date_end", DateUtils.formatDate(savedTrip.getDateEnd(),"yyyy-MM-dd"));
                body.put("is_private", String.valueOf(savedTrip.getPrivateFlag()));

                String response;
                // Editing uses request method 1 on the trip's own path plus a trip_id query, so id
                // 42 gives "trips/42.json". Creating uses method 2 on "trips.json" and also
                // records an analytics event.
                if (isEditing) {
                    query.put("trip_id", String.valueOf(savedTrip.getId()));
                    // request method 1: update
                    response = client.requestSigned(contextRef.get(),
                                    String.format("trips/%d.json", savedTrip.getId()),
                                    headers, query,
                                    1,
                                    false, body);

                } else {
                    AppUtils.trackEvent(contextRef.get(), "Trip: Create", (JSONObject) null);
                    // request method 2: create
                    response = client.requestSigned(contextRef.get(),
                    				"trips.json",
                    				headers, query,
                                    2,
                                    false, body);
                }
                LogUtils.logDebug("", response);

                // From here on savedTrip is the server's parsed copy, not the object passed in.
                // The city is then added to that copy's places.
                savedTrip = ApiResponseParser.parseTrip(response);

                savedTrip.getPlaces().add(city);
                //Add trip to user trip list
                boolean duplicatedTrip = false;
                // The trip is added to the user's in-memory list only when no trip there has the
                // same id. For example, editing trip 42 when 42 is already listed adds nothing.
                for (Trip t : user.getTrips()) {
                    if (t.getId() == savedTrip.getId())
                        duplicatedTrip = true;
                }
                if (!duplicatedTrip)
                    user.getTrips().add(savedTrip);

                UserDB userDb = new UserDB(dbHelper, AppUtils.getUserId(contextRef.get()));
                // The local user record is loaded so that the trip-user link can be stored
                // alongside the trip.
                User cachedUser = userDb.getUserHidingPassword(AppUtils.getUserId(contextRef.get()));

                TripDB tripDb = new TripDB(dbHelper);
                tripDb.saveTrip(savedTrip);
                tripDb.insertTripUser(savedTrip, cachedUser);

                // Alarms are rescheduled after every successful save, because the trip's dates may
                // have changed.
                AlarmScheduler.scheduleAlarms(contextRef.get());

        	} catch (ErrorException e) {
                // Only ErrorException is caught, and its message becomes the return value. A null
                // return tells onSaveResult that the save succeeded.
                error = e.getErrorMessage();
        	}

            return error;
        }

        protected void onSaveResult(String error) {
            // The loading dialog is hidden before either outcome is handled, so it never stays up
            // after an error.
            DialogUtils.hideLoadingDialog(activityRef.get());

            // Show error toast
            if(error != null) {
            	AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
            } else {

                //Add the city to the saved trip
                new AddCityToTripTask(contextRef.get(), savedTrip, user).execute(city);

                //Open the saved trip, otherwise just confirm it was added
                if (hasToGoToTrip) {
                    Intent myIntent = new Intent(contextRef.get(), TripActivity.class);
                    // CLEAR_TOP reuses an existing TripActivity in the back stack, if there is
                    // one, and removes the activities above it.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("canEdit", true);
                    myIntent.putExtra("user", user);
                    myIntent.putExtra("trip", savedTrip);
                    activityRef.get().startActivity(myIntent);
                } else {
                    // Trip added alert!
                    AppUtils.showToastResource(contextRef.get(), R.string.dialog_added_to_trip, Toast.LENGTH_LONG);
                }
                // The form closes after any successful save. After an error it stays open so the
                // user can correct the form and retry.
                activityRef.get().finish();
            }
        }

        //Update context for contextref and activityref
        public void attachContext(Context context) {
            // The application context is kept separately from the activity, so background work
            // still has a context if the activity is gone.
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
            this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
        }

    }
}

/*
 * A list fragment that lets the user type a city name into an action-bar search field and geocodes
 * it with the Google geocoding web service on a background task. The chosen place's title,
 * latitude and longitude go back to the calling activity as its result. A submitted query is
 * trimmed, the shared places list is cleared and the progress view shown, then GeocodeTask passes
 * the parsed places to the hosting SearchCityGoogleActivity through showPlaces. addPlaces appends
 * results and switches back to the list. The places list, the adapter's selected positions, the
 * empty-state flag and the current query text are kept across recreation through the
 * saved-instance bundle.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.torvera.R;
import com.torvera.activities.SearchCityGoogleActivity;
import com.torvera.entities.Place;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CitySearchFragment extends ErrorCheckingListFragment implements StoragePaths{

    private final String animatedKey = "PlacesAnimated";
    private final String placesKey = "places";
    private final String headerLoadedKey = "headerLoaded";

    private String searchHint;
    /**
     * Set to true once the empty-state label has been filled in, so onActivityCreated can fill it
     * in again after the fragment is recreated.
     */
    private boolean headerLoaded = false;

    public ListView listView;
    protected PlaceAdapter adapter = null;

    private View searchView;

    /**
     * The same list instance is handed to PlaceAdapter and never reassigned, so changing it and
     * calling notifyDataSetChanged is how the list view gets updated.
     */
    private ArrayList<Place> places = new ArrayList<Place>();

    /**
     * The task is static and keeps only weak references, so a running request does not keep the
     * activity alive; if the activity has been collected, the results are dropped.
     */
    public static class GeocodeTask extends AsyncTask {

        WeakReference<Context> appContext;
        WeakReference<SearchCityGoogleActivity> activity;

        /**
         * The context must be a SearchCityGoogleActivity, otherwise the cast throws
         * ClassCastException.
         */
        public GeocodeTask(Context context) {

            appContext = new WeakReference<Context>(context.getApplicationContext());
            activity = new WeakReference<SearchCityGoogleActivity>((SearchCityGoogleActivity)context);

        }

        @Override
        protected void onPreExecute() {
            // This only warns the user; doInBackground still runs, and geocodeCity then returns
            // null because there is no connection.
            if (!AppUtils.isNetworkAvailable(appContext.get())) {
                AppUtils.showToastResource(appContext.get(), R.string.toast_checking_city_need_conn, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The parameters must be a String array; search passes an array with one element, the
            // trimmed query.
            return geocodeCity((String[]) objects);
        }

        /**
         * Only queries[0] is used. Returns null when offline or when the request or parsing
         * throws, and the parsed places otherwise.
         */
        protected ArrayList<Place> geocodeCity(String ... queries){
            if (!AppUtils.isNetworkAvailable(appContext.get())) {
                return null;
            }

            String query = queries[0];

            ArrayList<Place> places = new ArrayList<Place>();

            LocationManager locationManager = (LocationManager) appContext.get().getSystemService(Context.LOCATION_SERVICE);

            StringBuilder url = new StringBuilder();
            // For the query "New York" with GPS available and language "en", the parameters are
            // components=locality:New%20York&sensor=true&language=en, since Uri.encode escapes the
            // space.
            url.append(appContext.get().getString(R.string.google_api_base) + "/maps/api/geocode/json?")
                    .append("components=locality:" + Uri.encode(query))
                    .append("&sensor=" + LocationUtils.isProviderAvailable(locationManager, LocationManager.GPS_PROVIDER))
                    .append("&language=" + AppUtils.getStringPreference(appContext.get(), "language", "en"));
            try {
                String json = AppUtils.httpPostRequest(url.toString());

                places.addAll(ApiResponseParser.parsePlaceList(appContext.get(), json));

                // Each geocoded place gets id 0, and its city and country become its name and
                // belongsTo, which the item click joins into a title.
                for (Place place : places){
                    place.setPlaceId(0);
                    place.setName(place.getCity());
                    place.setBelongsTo(place.getCountry());
                }

            } catch (ErrorException e) {
                // Every failure collapses to null, which deliverResults turns into a toast and an
                // empty list.
                return null;
            }
            catch (Exception e){
                return null;
            }

            return places;
        }

        @Override
        protected void onPostExecute(final Object obj) {
            deliverResults((ArrayList<Place>)obj);
        }

        /**
         * A null result is replaced by an empty list, so showPlaces always receives a non-null
         * list. The retry toast appears only when online, because onPreExecute has already warned
         * about a missing connection.
         */
        protected void deliverResults(ArrayList<Place> result){

            if(result == null){

                if(AppUtils.isNetworkAvailable(appContext.get()))
                    AppUtils.showToastResource(appContext.get(), R.string.toast_google_try_again, Toast.LENGTH_LONG);

                result = new ArrayList<Place>();
            }

            if(activity.get() != null)
                activity.get().showPlaces(result);
        }
    }

    /**
     * Fragments are recreated through a public no-argument constructor, so this one must stay.
     */
    public CitySearchFragment(){

    }

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
        setHasOptionsMenu(true);

        // On recreation the adapter is rebuilt over the restored places, and onActivityCreated
        // then reuses it rather than making a new one. savedQuery is put back into the search
        // field when the menu is built.
        if(sis != null){
            headerLoaded = sis.getBoolean(headerLoadedKey);
            places.addAll((ArrayList<Place>)sis.getSerializable(placesKey));
            adapter = new PlaceAdapter(getActivity(), R.layout.cities_list_item, R.layout.loading_item, places);
            adapter.setSelectedPositions((ArrayList<Integer>) sis.getSerializable(animatedKey));

            savedQuery = sis.getString("s");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle sos) {
        super.onSaveInstanceState(sos);

        // The adapter's selected positions and the places list are stored as Serializable
        // ArrayLists, matching the casts in onCreate.
        sos.putBoolean(headerLoadedKey, headerLoaded);
        sos.putSerializable(animatedKey, adapter.getSelectedPositions());
        sos.putSerializable(placesKey, places);

        // Only the query text is saved, not the search results' state; getQuery2 returns null if
        // the menu was never built.
        sos.putString("s", getQuery2());
    }

    /**
     * listShown starts true because the inflated layout shows the list; applyListShown compares
     * against it to skip redundant switches.
     */
    View progressContainer, listContainer;
    boolean listShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        listView = (ListView) view.findViewById(android.R.id.list);
        listContainer = view.findViewById(R.id.listContainer);
        progressContainer = view.findViewById(R.id.progressContainer);
        listShown = true;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle sis) {
        super.onActivityCreated(sis);

        searchHint = getString(R.string.hint_search_city);

        // A new adapter is made only if onCreate did not restore one.
        if(adapter == null){
            adapter = new PlaceAdapter(getActivity(), R.layout.cities_list_item, R.layout.loading_item, places);
        }

        setListAdapter(adapter);

        ((BaseDrawerActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((BaseDrawerActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // For a place named "Paris" that belongs to "France", city_title becomes "Paris,
                // France"; the activity then finishes with RESULT_OK.
                Place place = (Place) adapterView.getItemAtPosition(i);

                Intent intent = new Intent();

                intent.putExtra("city_title", place.getName() + ", " + place.getBelongsTo());
                intent.putExtra("city_lat", place.getLatitude());
                intent.putExtra("city_lng", place.getLongitude());

                getActivity().setResult(Activity.RESULT_OK, intent);

                getActivity().finish();
            }
        });

        // After recreation with an empty result, the empty-state label would otherwise show its
        // default text.
        if(headerLoaded){
            showEmptyState();
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The same setup is written twice because the two SearchView classes share no common type
        // with these methods.
        final com.actionbarsherlock.view.MenuItem searchItem = menu.add("Search");
        searchItem.setIcon(R.drawable.ic_menu_search_selector);

        // Before API 11 the ActionBarSherlock SearchView is used, else the platform one
        if(Build.VERSION.SDK_INT < 11){

            searchView = new SearchView(((BaseDrawerActivity)getActivity()).getSupportActionBar().getThemedContext());

            ((SearchView) searchView).setIconifiedByDefault(false);
            ((SearchView) searchView).setQueryHint(searchHint);

            ((SearchView) searchView).setSubmitButtonEnabled(true);

            // Passing false restores the text without submitting it, so no new search starts on
            // recreation.
            if(savedQuery != null)
                ((SearchView) searchView).setQuery(savedQuery, false);

            ((SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    // Losing focus collapses the action view.
                    if (!focused) {
                        searchItem.collapseActionView();
                    }
                }
            });

            ((SearchView) searchView).setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String s) {

                    // Returning true marks the submit as handled.
                    search(s);

                    AppUtils.hideKeyboard(getActivity(), searchView);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Typing alone never searches; only a submit does.
                    return true;
                }
            });

            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

        }else {

            searchView = new android.widget.SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());

            ((android.widget.SearchView) searchView).setIconifiedByDefault(false);
            ((android.widget.SearchView) searchView).setQueryHint(searchHint);

            ((android.widget.SearchView) searchView).setSubmitButtonEnabled(true);

            if (savedQuery != null)
                ((android.widget.SearchView) searchView).setQuery(savedQuery, false);

            ((android.widget.SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if (!focused) {
                        searchItem.collapseActionView();
                    }
                }
            });

            ((android.widget.SearchView) searchView).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {

                    search(s);

                    AppUtils.hideKeyboard(getActivity(), searchView);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return true;
                }
            });

            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The item is expanded and focused at once, so the search field is open as soon as the
        // screen appears.
        searchView.requestFocus();

        searchItem.setActionView(searchView);
        searchItem.expandActionView();
    }

    /**
     * When offline, the current results stay in place and only the connection dialog appears.
     * Otherwise the list is emptied before the task starts, so addPlaces later shows only this
     * query's places.
     */
    private void search(String query){

        query = query.trim();

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showConnectionDialog(getActivity());
        }
        else{
            clearPlaces();
            setListShown(false);

            new GeocodeTask(getActivity()).execute(new String[]{query});
        }
    }

    private void clearPlaces(){
        places.clear();
        // The adapter's selected positions refer to rows of the old list, so they are cleared
        // along with it.
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    private void showResults() {
        setListShown(true);
        adapter.notifyDataSetChanged();
        showEmptyState();
    }

    /**
     * This acts only when there are no places. It chooses a no-connection message or a no-results
     * message, and relies on the layout supplying the list's empty view.
     */
    private void showEmptyState(){
        //Show empty state label
        if(places.size() == 0){
            headerLoaded = true;

            View empty = getListView().getEmptyView();

            if (!AppUtils.isNetworkAvailable(getActivity())){
                ((TextView)empty.findViewById(R.id.tv_no_data)).setText(R.string.label_no_data_conn);
                ((ImageView)empty.findViewById(R.id.iv_no_data)).setBackgroundResource(R.drawable.ic_no_conn);
            }
            else{
                ((TextView)empty.findViewById(R.id.tv_no_data)).setText(R.string.label_no_data_search_destinations);
                ((ImageView)empty.findViewById(R.id.iv_no_data)).setBackgroundResource(R.drawable.ic_search_no_data);
            }
        }
    }

    private String savedQuery = null;

    /**
     * Reads the SearchView class chosen by the same API-level test used in onCreateOptionsMenu and
     * returns its trimmed text, or null if the view has not been created yet.
     */
    public String getQuery2(){
        String text = null;

        if(Build.VERSION.SDK_INT < 11) {
            if (((SearchView) searchView != null) && ((SearchView) searchView).getQuery() != null) {
                text = ((SearchView) searchView).getQuery().toString();
                if (text != null)
                    text = text.trim();
            }
        }else{
            if (((android.widget.SearchView) searchView != null) && ((android.widget.SearchView) searchView).getQuery() != null) {
                text = ((android.widget.SearchView) searchView).getQuery().toString();
                if (text != null)
                    text = text.trim();
            }
        }

        return text;
    }

    /**
     * Appends rather than replaces; the list is cleared earlier, in search.
     */
    public void addPlaces(ArrayList<Place> toAdd){
        places.addAll(toAdd);
        showResults();
    }

    /**
     * This does nothing when the state is unchanged. Hiding the list fades the progress view in
     * and makes the list INVISIBLE, so it keeps its layout space; showing it makes the progress
     * view GONE.
     */
    public void applyListShown(boolean shown, boolean animate) {
        if (listShown != shown) {
            listShown = shown;
            if (shown) {
                if (animate) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_out));
                    listContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_in));
                }
                progressContainer.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_in));
                    listContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_out));
                }
                progressContainer.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setListShown(boolean shown) {
        applyListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        applyListShown(shown, false);
    }
}

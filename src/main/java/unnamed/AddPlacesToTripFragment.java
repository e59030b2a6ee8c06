/*
 * Shows a paged grid of points of interest inside one city, lets the user tick places, and saves
 * the ticked ones into a trip. Every page comes from loader id 5 with a bundle of query options:
 * the first page is requested in onActivityCreated, searches and post-editor reloads restart from
 * offset 0, and scrolling near the end asks for the next page at offset totalCount. onPlacesLoaded
 * merges each page into the shared places list that backs the adapter, handling the marker rows
 * with ids -1 and -2 and dropping excluded ids. The save menu item runs addPlacesToTrip. That
 * either hands the city back to the calling activity or runs AddPlacesTask in the background,
 * which imports the city and then opens the trip screen.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.torvera.R;
import com.torvera.activities.AddPlacesToTripActivity;
import com.torvera.activities.TripActivity;
import com.torvera.entities.Category;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Receives the loader results for the places grid and watches scrolling so that it can request
 * further pages.
 */
public class AddPlacesToTripFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks<ArrayList<Place>>, AbsListView.OnScrollListener {

	/**
	 * Bundle key for the adapter's animated positions, written in onSaveInstanceState and read
	 * back in onCreate.
	 */
	private final String placesAnimatedKey = "placesAnimated";
	
	private final String placesKey = "places";
	
	/**
	 * Backed by the same places list object, so changes to that list show up after
	 * notifyDataSetChanged.
	 */
	protected PlaceGridAdapter adapter = null;
	protected GridView gridView;
	protected RelativeLayout header;
	protected ProgressBar progressBar;
	protected TextView emptyView;
	
	/**
	 * Holds an ActionBarSherlock SearchView below SDK 11 and the platform SearchView otherwise;
	 * getQueryText casts it using the same SDK test.
	 */
	private View searchView;
	/**
	 * Becomes true once a page has been processed. It stops onActivityCreated from starting the
	 * loader again and lets onCreateView restore the empty state.
	 */
	private boolean initialLoaded = false;
	private boolean suggested = false;
	/**
	 * When true, onScroll never asks for more pages, and a trailing -1 row is stripped from each
	 * incoming page.
	 */
	private boolean allLoaded = false;
	/**
	 * Rows with id -1 are the "loading more" row and the row with id -2 is the create-place
	 * placeholder. Every other row is a real place whose visited flag marks it as selected.
	 */
	private ArrayList<Place> places = new ArrayList<Place>();
	/**
	 * Place ids that are filtered out of every loaded page.
	 */
	private ArrayList<Integer> excludedIds = new ArrayList<Integer>();
	private Trip trip;
	private User user;
	private Place city;
	private String queryText = null;
	/**
	 * Kept in a field so a recreated activity can be attached to a task that is still running.
	 */
	private AddPlacesTask addTask;
	/**
	 * Set when the create-place editor is opened, so onResume reloads the list once the user comes
	 * back.
	 */
	private boolean reloadPending = false;
	private boolean placeholderEnabled = false;
	/**
	 * Blocks onScroll from issuing another page request while one is still in flight; it is
	 * cleared in onPlacesLoaded.
	 */
	private boolean loadingMore = false;
	/**
	 * Set when a page comes back empty, which stops further paging until resetList clears it.
	 */
	private boolean endOfList = false;
	/**
	 * Rows received from the loader so far, counted before exclusions and without a trailing -1
	 * row. It is the start offset for the next page.
	 */
	private int totalCount = 0;
	
	/**
	 * Framework recreation uses this constructor; the fields are then refilled from the bundle in
	 * onCreate.
	 */
	public AddPlacesToTripFragment() {
	}
	
	public AddPlacesToTripFragment(Trip trip, User user, Place city, ArrayList<Integer> excludedIds, boolean allLoaded, boolean placeholderEnabled, boolean suggested) {
		this.trip = trip;
		this.user = user;
		this.city = city;
		this.excludedIds = excludedIds;
		this.allLoaded = allLoaded;
		this.placeholderEnabled = placeholderEnabled;
		this.suggested = suggested;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Place>> loader, ArrayList<Place> data) {
		onPlacesLoaded(loader, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this object, including addTask and the places list, across configuration changes.
        setRetainInstance(true);
        
        // Reads back every value that onSaveInstanceState writes, under the same keys.
        if (savedInstanceState != null) {
        	// addAll keeps the same list object that the adapter wraps.
        	places.addAll((ArrayList<Place>) savedInstanceState.getSerializable(placesKey));
			// The adapter is built here so that onActivityCreated carries over the restored
			// animation positions.
			adapter = new PlaceGridAdapter(getActivity(), R.layout.places_check_grid_item, R.layout.loading_grid_item, R.layout.create_place_grid_item, places);
	        adapter.setAnimatedPositions((ArrayList<Integer>) savedInstanceState.getSerializable(placesAnimatedKey));
            trip = savedInstanceState.getParcelable("trip");
            user = savedInstanceState.getParcelable("user");
            city = savedInstanceState.getParcelable("city");
            totalCount = savedInstanceState.getInt("total_count");
            suggested = savedInstanceState.getBoolean("is_suggested");
            excludedIds = savedInstanceState.getIntegerArrayList("excluded_ids");
            allLoaded = savedInstanceState.getBoolean("all_loaded");
            placeholderEnabled = savedInstanceState.getBoolean("placeholder_enabled");
            initialLoaded = savedInstanceState.getBoolean("initial_loaded");
        }        
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys written here must stay in step with the ones read in onCreate.
		savedInstanceState.putSerializable(placesAnimatedKey, adapter.getAnimatedPositions());
		savedInstanceState.putSerializable(placesKey, places);
		savedInstanceState.putParcelable("trip", trip);
		savedInstanceState.putParcelable("user", user);
		savedInstanceState.putParcelable("city", city);
		savedInstanceState.putInt("total_count", totalCount);
		savedInstanceState.putBoolean("is_suggested", suggested);
		savedInstanceState.putIntegerArrayList("excluded_ids", excludedIds);
		savedInstanceState.putBoolean("all_loaded", allLoaded);
		savedInstanceState.putBoolean("placeholder_enabled", placeholderEnabled);
		savedInstanceState.putBoolean("initial_loaded", initialLoaded);
	}

    @Override
	public void onResume() {
		super.onResume();
		
		// Runs after a return from the place editor started by a -2 click, so the new place can
		// appear. The list restarts at offset 0 with the search view's current text.
		if (reloadPending) {
			reloadPending = false;
			resetList();
			progressBar.setVisibility(View.VISIBLE);
			
			Bundle bundle = new Bundle();
			bundle.putInt("parent_id", city.getPlaceId());
			bundle.putBoolean("has_loading_more", true);
			bundle.putBoolean("isSearching", true);
			bundle.putString("placelevel", "poi");
			bundle.putString("order", "top");
			bundle.putString("s", getQueryText());
			bundle.putInt("start", 0);
			bundle.putInt("num", 40);
			if (user != null)
				bundle.putParcelable("category", new Category(1));
			
			// restartLoader drops the previous results for id 5, so the new bundle's page is what
			// reaches onLoadFinished.
			getLoaderManager().restartLoader(5, bundle, this);
		}
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.fragment_add_places_to_trip, container, false);
    	
    	header = (RelativeLayout) view.findViewById(R.id.header);
    	progressBar = (ProgressBar) view.findViewById(R.id.progress);
    	emptyView = (TextView) view.findViewById(R.id.tv_no_data);
    	gridView = (GridView)view.findViewById(R.id.grid);
    	// A -1 row does nothing. A -2 row opens the place editor, seeded with the current search
    	// text, and marks a reload. Any other row toggles its visited flag, which addPlacesToTrip
    	// reads as the selection.
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        Place place = (Place)parent.getItemAtPosition(position);
		        if (place.getPlaceId() != -1) {
		        	if (place.getPlaceId() == -2) {
		        		reloadPending = true;
		        		PlaceActions.startPlaceEditor(getActivity(), getQueryText(), city, R.string.com_torvera_activities_AddPlacesToTripActivity, null, trip);
		        	} else {
		        		place.setVisited(place.isVisited() ? false : true);	
				        adapter.notifyDataSetChanged();
		        	}
		        }
		    }
		});
    	gridView.setOnScrollListener(this);
        
        // With a retained instance whose data has already loaded, the new view only needs its
        // empty and progress state reapplied, with no new load.
        if (initialLoaded)
			updateEmptyState();

    	return view;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Carries animation positions from the previous adapter, such as the one built in
		// onCreate, over to the replacement.
		ArrayList<Integer> animatedPositions = adapter != null ? adapter.getAnimatedPositions() : null;
		adapter = new PlaceGridAdapter(getActivity(), R.layout.places_check_grid_item, R.layout.loading_grid_item, R.layout.create_place_grid_item, places);
		if (animatedPositions != null)
			adapter.setAnimatedPositions(animatedPositions);
		
		gridView.setAdapter(adapter);
		// Points a running task at the new activity so its dialog and navigation use a live
		// activity.
		if (addTask != null)
			addTask.attachContext(getActivity());
		
		((BaseDrawerActivity) getActivity()).getSupportActionBar().setTitle(city.getName());
        ((BaseDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	((BaseDrawerActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        
		// Only the first creation starts loading; initLoader reuses an existing loader with id 5
		// if there is one.
		if (!initialLoaded) {
			Bundle bundle = new Bundle();
			bundle.putInt("parent_id", city.getPlaceId());
			bundle.putBoolean("has_loading_more", true);
			bundle.putBoolean("isSearching", true);
			bundle.putString("placelevel", "poi");
			bundle.putString("order", "top");
			bundle.putInt("start", 0);
			bundle.putInt("num", 40);
			if (user != null)
				bundle.putParcelable("category", new Category(1));
			
			getLoaderManager().initLoader(5, bundle, this);
		}
		
	}

	/**
	 * Resets paging so a new query starts from offset 0; clearing endOfList allows scrolling to
	 * page again.
	 */
	private void resetList() {
		totalCount = 0;
		endOfList = false;
		places.clear();
		adapter.clearAnimatedPositions();
		adapter.notifyDataSetChanged();
 	}
    
	/**
	 * Hides both indicators, then shows a message only when the list is empty, picking the
	 * no-connection text when the network is down.
	 */
	private void updateEmptyState() {
		progressBar.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		if (places.size() == 0) {
			if (!AppUtils.isNetworkAvailable(getActivity()))
				AppUtils.showLoadingError(progressBar,emptyView, R.string.no_data_conn);
			else
				AppUtils.showLoadingError(progressBar,emptyView, R.string.no_data_places);
		} 
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Place>> loader) {
	    if (loader.getId() == 5) {
			LogUtils.logDebug(this.getTag(), "LOADER PLACES FROM CITY RESETED");
	    }
	}

	@Override
	public Loader<ArrayList<Place>> onCreateLoader(int id, Bundle args) {
		// Only id 5 is served; the fragment asks for no other id.
		if (id == 5)
			return new PlacesLoader(getActivity(), args);
	    else
	    	return null;
	}

	/**
	 * Merges one page into places. An exception from throwIfError or any later step is shown as a
	 * toast.
	 */
	public void onPlacesLoaded(Loader<ArrayList<Place>> loader,ArrayList<Place> data) {    
		if (loader.getId() == 5) {
		    try {
		        throwIfError((ResultLoader) loader);
		        
				// Drops the previous page's trailing -1 row so the new rows follow the real items.
				if (places.size() > 0 && places.get(places.size()-1).getPlaceId() == -1)
					places.remove(places.size()-1);
				
				// When allLoaded is set, a page's trailing "loading more" row (id -1) is discarded
				// before counting.
				if (allLoaded && data.size() > 0 && data.get(data.size()-1).getPlaceId() == -1)
					data.remove(data.size()-1);
				
				// An empty page marks the end of the list, which stops onScroll from requesting
				// more.
				if (data.size() == 0)  
					endOfList = true;
				else 
					endOfList = false;
				
				// The offset counts only real rows. For example, a page of 41 rows ending in -1
				// adds 40, so the next loadMore starts at 40.
				if (data.size() > 0 && data.get(data.size()-1).getPlaceId() == -1)
					totalCount += data.size()-1;
				else
					totalCount += data.size();
				
				// Builds Place objects from the excluded ids so that removeAll can match them
				// against the page through list equality.
				ArrayList<Place> exludedPlaces = new ArrayList<Place>();
				for (int placeId: excludedIds)
					exludedPlaces.add(new Place(placeId));
				
				// Exclusion runs after counting so that totalCount stays in step with the loader's
				// offsets even when rows are hidden.
				data.removeAll(exludedPlaces);
				places.addAll(data);
				
				// The create-place placeholder is appended only after an empty page and only when
				// enabled; the contains check stops it being added twice.
				Place createCity = new Place(-2);
				if (data.size() == 0) {      
					if (placeholderEnabled && !places.contains(createCity))
						places.add(createCity);
				} 
				
				updateEmptyState();
				loadingMore = false;
				initialLoaded = true;
				
				// Hands the page, after exclusions, to PlacesLoader's cache task to run in the
				// background.
				PlacesLoader.PlacesCacheTask task = new PlacesLoader.PlacesCacheTask(getActivity());
				task.execute(data);    			    		
		    } catch (Exception ex) {
		    	AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(ex), Toast.LENGTH_LONG);
		    }
		}
     	
     }
	
	/**
	 * Collects the ticked places without duplicates, attaches them to the city and adds the city
	 * to the trip if it is not already there. With a user and a trip id of -1, the city goes back
	 * to the caller as a result; otherwise the import runs in AddPlacesTask.
	 */
	public void addPlacesToTrip () {
		// add check visited places to city
		ArrayList<Place> addedPlaces = new ArrayList<Place>();
		for (Place place: places) {
			if (place.isVisited() && !addedPlaces.contains(place))
				addedPlaces.add(place);	
		}
		
		city.setChildPlaces(addedPlaces);
		// Worked out before the add, so the city count below grows only for a city new to the
		// trip.
		boolean isNewCity = !trip.getPlaces().contains(city);
		if (isNewCity)
			trip.getPlaces().add(city);
		
		if (user != null && trip.getId() == -1) {
			AppUtils.logEventFromResource(getActivity(), "Add place", "Added", R.string.com_torvera_activities_EditTripActivity);
			// The caller gets the city, with its child places, under the "city" extra.
			Intent data = new Intent();
			data.putExtra("city", city);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		} else {
			AppUtils.logEventFromResource(getActivity(), "Add place", "Added", R.string.com_torvera_activities_TripActivity);
			
			if (isNewCity)
				trip.setCityCount(trip.getCityCount()+1);
			
			// Uses the current activity; attachContext replaces it if the activity is recreated
			// before the task finishes.
			addTask = new AddPlacesTask(getActivity(), trip, user, suggested);
			addTask.execute(new Place[] {city});
		} 
	}
	
    @SuppressLint("NewApi")
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        if (!((AddPlacesToTripActivity) getActivity()).isLimited) {
	        // The search item is only offered when the host activity's isLimited flag is false.
	        final MenuItem  searchItem = menu.add("Search");
	        searchItem.setIcon(R.drawable.ic_menu_search_selector);
	        
	        // Both branches set up the view in the same way; they differ only in the SearchView
	        // class, which depends on the SDK level.
	        if (Build.VERSION.SDK_INT < 11) {
	        	searchView = new SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
	        	((SearchView)searchView).setQueryHint(getString(R.string.hint_search_place));
	        	((SearchView)searchView).setSubmitButtonEnabled(true);
		        
	        	if (queryText != null)
		        	((SearchView)searchView).setQuery(queryText, false);	
		        
	            ((SearchView)searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			        @Override
			        public void onFocusChange(View v, boolean hasFocus) {
			            // Losing focus collapses the action view, closing the search field.
			            if (!hasFocus) {
			                searchItem.collapseActionView();
			            }
			        }
	            });
	            
	            ((SearchView)searchView).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		            @Override
	                public boolean onQueryTextSubmit(String query) {    
	                	// Only a submit starts a search; onQueryTextChange returns true without
	                	// acting, so typing alone loads nothing.
	                	search(query);
	                    
	                    AppUtils.hideKeyboard(getActivity(), searchView);
	                    return true;
	                }
	
	                @Override
	                public boolean onQueryTextChange(String s) {
	                    return true;
	                }
		        });
	            
	            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
	        } else {
	        	searchView = new android.widget.SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
	        	((android.widget.SearchView)searchView).setQueryHint(getString(R.string.hint_search_place));
	        	((android.widget.SearchView)searchView).setSubmitButtonEnabled(true);
		        
	        	if (queryText != null)
		        	((android.widget.SearchView)searchView).setQuery(queryText, false);	
		        
	            ((android.widget.SearchView)searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			        @Override
			        public void onFocusChange(View v, boolean hasFocus) {
			            if (!hasFocus) {
			                searchItem.collapseActionView();
			            }
			        }
	            });
	            
	            ((android.widget.SearchView)searchView).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
		            @Override
	                public boolean onQueryTextSubmit(String query) {    
	                	search(query);
	                    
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
	        
	        searchItem.setActionView(searchView);
        }
        
         // adding save menu
        menu.add(R.string.menu_save)
			.setIcon(R.drawable.ic_menu_done_selector)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					addPlacesToTrip();
					return false;
				}
			});
    }
    
    /**
     * Stores the trimmed text so a rebuilt options menu can refill the search view, then reloads
     * from offset 0 with that text.
     */
    private void search(String text) {
    	String trimmedText = text.trim();
    	queryText = trimmedText;
    	resetList();
    	AppUtils.showLoading(progressBar, emptyView);
        Bundle bundle = new Bundle();
		bundle.putInt("parent_id", city.getPlaceId());
		bundle.putBoolean("has_loading_more", true);
		bundle.putBoolean("isSearching", true);
		bundle.putString("placelevel", "poi");
		bundle.putString("order", "top");
		bundle.putString("s", trimmedText);
     	bundle.putInt("start", 0);
     	bundle.putInt("num", 40);
     	if (user != null)
			bundle.putParcelable("category", new Category(1));
     
     	getLoaderManager().restartLoader(5, bundle, this);
    }
   
	/**
	 * Asks for the 40 rows starting at start, keeping the current search text and category so the
	 * pages match the first page.
	 */
	private void loadMore(int start) {
		loadingMore = true;
		LogUtils.logDebug("", "LOAD MORE: " + start);
		Bundle bundle = new Bundle();
		bundle.putInt("parent_id", city.getPlaceId());
		bundle.putBoolean("has_loading_more", true);
		bundle.putBoolean("isSearching", true);
		bundle.putString("placelevel", "poi");
		bundle.putInt("start", start);
		bundle.putInt("num", 40);
		bundle.putString("order", "top");
		if (getQueryText() != null)
			bundle.putString("s", getQueryText());
		
		if (user != null)
			bundle.putParcelable("category", new Category(1));
		
		getLoaderManager().restartLoader(5, bundle, this);
	}
 
    @SuppressLint("NewApi")
	public String getQueryText() {
    	if (Build.VERSION.SDK_INT < 11) {
    		if (((SearchView)searchView) != null && ((SearchView)searchView).getQuery() != null) {
    			String text = ((SearchView)searchView).getQuery().toString();
    			if (text != null)
    				text = text.trim();
				
				return text;
    		} else 
				return null;
    		
    	} else {
    		if (((android.widget.SearchView)searchView) != null && ((android.widget.SearchView)searchView).getQuery() != null) {
    			String text = ((android.widget.SearchView)searchView).getQuery().toString();
    			if (text != null)
    				text = text.trim();
				
				return text;
    		} else 
				return null;
    	}
    }
    
    /**
     * Imports one city into the trip on a background thread, holding a modal dialog meanwhile,
     * then shows an error or moves on.
     */
    public static class AddPlacesTask extends AsyncTask<Place, Object, String>{
		
		/**
		 * Application context used for the database and preferences in the background.
		 */
		WeakReference<Context> contextRef;
		/**
		 * Activity used for the dialog, setResult, startActivity and finish.
		 */
		WeakReference<BaseDrawerActivity> activityRef;
		Place place;
		boolean suggestedCity;
		Trip trip;
		User user;
		DbAdapter tripService;
		/**
		 * Recorded before the import; it adds the hasToDownload extra to the trip screen intent.
		 */
		boolean hasToDownload = false;
		
		public AddPlacesTask(Context context, Trip trip, User user, boolean suggestedCity) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
			this.trip = trip;
			this.user = user;
			this.suggestedCity = suggestedCity;
		}
		
		@Override
		protected void onPreExecute() {
        	// Cannot be cancelled, so the user waits until showResult hides it.
        	DialogFragment f = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
            f.setCancelable(false);
            f.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
	    }

		@Override
		protected String doInBackground(Place... params) {
			return insertPlaces(params);
		}
		
		protected String insertPlaces(Place... params) {
			
			place = params[0];
			tripService = DbAdapter.getInstance(contextRef.get());
			// Reads trip.isComplete before the import runs.
			hasToDownload = trip.isComplete();
			
			HashMap<String, String> media = new HashMap<String, String>();
			HashMap<String, Object> metadata = new HashMap<String, Object>();
			HashMap<String, String> coords = new HashMap<String, String>();
			// The code below treats a null message as success; a non-null one is shown to the user
			// as a toast.
			String message =  CityImporter.importPlace(contextRef.get(), trip, place, media, metadata, coords);
			
			// After a successful import of a suggested city by a signed-in user, the trip's
			// suggestions are flagged as updated and this place's suggestion row is deleted.
			if (message == null &&  user != null && suggestedCity) {
				// flag that the suggestions of this trip were updated
				AppUtils.setBooleanPreference(contextRef.get(), "update_suggestions_trip_" + trip.getId(), true);
				// delete trip suggested place
				TripDB tripDb = new TripDB(tripService);
				tripDb.deleteTripSuggestion(trip.getId(), place.getPlaceId()); 
			}
			
			return message;
		}

		@Override
		protected void onPostExecute(String message) {
			showResult(message);
		}

		/**
		 * Hides the loading dialog first whatever the outcome. Without a user, the activity just
		 * reports RESULT_OK and closes; with one, the trip screen opens.
		 */
		protected void showResult(String message) {
			DialogUtils.hideLoadingDialog(activityRef.get());
			if (message != null) {
				AppUtils.showToast(contextRef.get(), message, Toast.LENGTH_LONG);
        	} else {
        		if (user == null) {
        			Intent data = new Intent();
	        		activityRef.get().setResult(Activity.RESULT_OK, data);
	    			activityRef.get().finish();
        		} else {
        			if (suggestedCity)
        				AppUtils.trackEvent(activityRef.get(), "Suggested Cities Trip: Item Added", (JSONObject)null);
        			
        			// Clears the per-trip setup_next flag for this trip.
        			AppUtils.setBooleanPreference(contextRef.get(), "setup_next_" + trip.getId(), false);
        			
        			Intent intent = new Intent(contextRef.get(), TripActivity.class);
        			// CLEAR_TOP brings back an existing trip screen in the task and clears the
        			// activities above it.
        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("canEdit", true);
        			intent.putExtra("user", user);
    				intent.putExtra("trip", trip);
    				if (hasToDownload)
    					intent.putExtra("hasToDownload", true);
	    			activityRef.get().startActivity(intent);
	    			activityRef.get().finish();
	        	}
			}
		}
		
		/**
		 * Replaces both references with ones for the new activity and its application context.
		 */
		public void attachContext(Context context) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Requests the next page when the last visible row is within five of the end. For example,
		// 41 items with 30 first and 8 visible gives 38 >= 36, so loadMore(totalCount) runs.
		if (!allLoaded && totalItemCount > 0 && !loadingMore && !endOfList && firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
			loadMore(totalCount);
		}
	}

}

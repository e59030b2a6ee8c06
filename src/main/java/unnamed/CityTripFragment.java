/*
 * Shows the places of one city within a trip as a list, loading the city through a loader with id
 * 3 and rebuilding the shared places list from the city's child places after each load or filter
 * change. onActivityCreated attaches the adapter, shows loading and starts the loader.
 * onLoadFinished checks the loader for an error, saves the city in the background and calls
 * refreshPlaces. reloadOnResume is set before other screens are opened so that onResume reloads
 * once on return. Deleting a place updates the in-memory lists at once and hands the server and
 * database work to DeletePlaceTask.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.torvera.R;
import com.torvera.activities.AddPlacesToTripActivity;
import com.torvera.activities.MapActivity;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.activities.SelectCategoryActivity;
import com.torvera.entities.Category;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CityTripFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks<Place> {
	/**
	 * Built over the same places list this fragment edits, so every change to places is followed
	 * by notifyDataSetChanged.
	 */
	protected PlaceGridAdapter2 adapter = null;
	protected ListView listView;
	private TextView emptyView;
	private ProgressBar progressBar;
	private final String placesAnimatedKey = "placesAnimated";
	private final String placesKey = "places";
	/**
	 * Backing list of the adapter, rebuilt by refreshPlaces; when canEdit is true its last entry
	 * is a Place with id -1 that stands for the add cell.
	 */
	private ArrayList<Place> places = new ArrayList<Place>();
	private Trip trip;
	private Place city;
	/**
	 * A category id of -1 lets every place through in refreshPlaces; the filter screen's result
	 * replaces it.
	 */
	private Category category = new Category();
	private boolean canEdit = false;
	/**
	 * Set before another activity is started so that onResume restarts the loader exactly once
	 * when the user comes back.
	 */
	private boolean reloadOnResume = false;
	/**
	 * Kept so that onActivityCreated can give a running delete the new activity's context after
	 * recreation.
	 */
	private DeletePlaceTask removeTask;
	
	/**
	 * The framework recreates fragments through this constructor, so trip, city and canEdit then
	 * come only from the bundle read in onCreate.
	 */
	public CityTripFragment() {
	}
	
	/**
	 * These values survive recreation only because onSaveInstanceState writes them to the bundle.
	 */
	public CityTripFragment(final Trip trip, final Place city, final boolean canEdit) {
		this.trip = trip;
		this.city = city;
		this.canEdit = canEdit;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// On restore the adapter is built here with the saved places and animated positions, and
		// onActivityCreated keeps it instead of creating a fresh one.
		if(savedInstanceState != null) {
			canEdit = savedInstanceState.getBoolean("canEdit");
			places.addAll((ArrayList<Place>)savedInstanceState.getSerializable(placesKey));
			adapter = new PlaceGridAdapter2(getActivity(), R.layout.places_grid_item, R.layout.grid_add_item, places, canEdit, true);
			adapter.setAnimatedPositions((ArrayList<Integer>)savedInstanceState.getSerializable(placesAnimatedKey));
			trip = savedInstanceState.getParcelable("trip");
			city = savedInstanceState.getParcelable("city");
			category = savedInstanceState.getParcelable("category");
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys that onCreate reads back on restore.
		outState.putSerializable(placesAnimatedKey, adapter.getAnimatedPositions());
		outState.putSerializable(placesKey, places);
		outState.putParcelable("trip", trip);
		outState.putParcelable("city", city);
		outState.putBoolean("canEdit", canEdit);
		outState.putParcelable("category", category);
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		// The flag is cleared before restarting, so one return from another screen causes one
		// reload.
		if(reloadOnResume) {
			reloadOnResume = false;
			final Bundle args = new Bundle();
			args.putInt("trip_id", trip.getId());
			args.putParcelable("city", city);
			// Because restartLoader replaces any existing loader with id 3, fresh data is loaded
			// instead of a cached result.
			getLoaderManager().restartLoader(3, args, this);
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.fragment_city_trip, container, false);
		listView = (ListView) result.findViewById(R.id.list);
		progressBar = (ProgressBar) result.findViewById(R.id.progress);
		emptyView = (TextView) result.findViewById(R.id.tv_no_data);
		listView.setDividerHeight(0);
		
		return result;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reuses the adapter built in onCreate on restore, so its saved animated positions are
		// kept.
		if (adapter == null) {
			adapter = new PlaceGridAdapter2(getActivity(), R.layout.places_grid_item, R.layout.grid_add_item, places, canEdit, true);
		}
		adapter.computeColumns();
		
		// A delete started before recreation is pointed at the new activity's context.
		if(removeTask != null) {
			removeTask.setContext(getActivity());
		}
		
		listView.setAdapter(adapter);
		
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlockActivity().getSupportActionBar().setTitle(city.getName());

		// The list stays hidden behind the loading indicator until refreshPlaces shows it again.
		listView.setVisibility(View.GONE);
		AppUtils.showLoading(progressBar, emptyView);
		
		final Bundle args = new Bundle();
		args.putInt("trip_id", trip.getId());
		args.putParcelable("city", city);
		// Runs on every activity creation, rotation included, so places restored from the bundle
		// are replaced by the loaded data.
		getLoaderManager().restartLoader(3, args, this);
	}
	
	@Override
	public Loader<Place> onCreateLoader(final int id, final Bundle args) {
		Loader<Place> result = null;
		if(id == 3) {
			result = new TripCityLoader(getActivity(), args);
		}
		return result;
	}

	@Override
	public void onLoadFinished(final Loader<Place> loader, final Place data) {
		onPlacesLoaded(loader, data);
	}
	

	/**
	 * throwIfError raises when the loader recorded an error, and then only a toast is shown and
	 * city and places keep their earlier contents. On success the loaded city is persisted by
	 * PlaceSaveTask in the background before the list is rebuilt from it.
	 */
	public void onPlacesLoaded(final Loader<Place> loader, final Place data) {
		if(loader.getId() == 3) {
			try {
				throwIfError((ResultLoader<Place>)loader);
				(new TripCityLoader.PlaceSaveTask(getActivity(), trip.getId())).execute(new Place[]{data});
				city = data;
				refreshPlaces();
			} catch (Exception e) {
				AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
			} 
		}
	}

	@Override
	public void onLoaderReset(final Loader<Place> loader) {
		if(loader.getId() == 3) {
			LogUtils.logDebug(getTag(), "LOADER CITY RESETED");
		}
	}

	/**
	 * Collects the ids of the listed places for the add screen. For example, with places A(5),
	 * B(8) and the add cell (-1), the ids 5, 8 and -1 become 5 and 8 after the trailing entry is
	 * dropped.
	 */
	private void openAddPlace() {
		AppUtils.logEventFromResource(getActivity(), "Add place", "Open", R.string.com_torvera_activities_CityTripActivity);
		// On return, onResume reloads the city so that places added on the other screen appear.
		reloadOnResume = true;
		final Intent intent = new Intent(getActivity(), AddPlacesToTripActivity.class);
		intent.putExtra("trip", trip);
		intent.putExtra("city", city);
		final ArrayList<Integer> placeIds = new ArrayList<Integer>();
		for(final Place place : places) {
			placeIds.add(place.getPlaceId());
		}
		// Drop the trailing entry (the "add place" cell)
		if(placeIds.size() > 0) {
			placeIds.remove(placeIds.size()-1);
		}
		intent.putExtra("places_ids", placeIds);
		intent.putExtra("canCreatePlace", true);
		startActivity(intent);
	}
	
	/**
	 * Keeps a child place when no filter is set (id -1), when its category id equals the filter,
	 * or when its category's parent id does. For example, with filter 4, a place of category 9
	 * whose parent is 4 is kept.
	 */
	private void refreshPlaces() {
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		
		places.clear();
		for(final Place place : city.getChildPlaces()) {
			if(category.getId() == -1 || place.getCategory().getId() == category.getId() || place.getCategory().getParentId() == category.getId()) {
				places.add(place);
			}
		}
		// Placeholder entry shown as the "add place" cell
		if(canEdit) {
			places.add(new Place(-1));
		}
		
		emptyView.setVisibility(View.GONE);
		// The list can only be empty when canEdit is false, since edit mode always adds the
		// placeholder; the message then depends on network availability.
		if(places.size() == 0) {
			if(!AppUtils.isNetworkAvailable(getActivity())) {
				AppUtils.showLoadingError(progressBar, emptyView, R.string.no_data_conn);
			} else {
				AppUtils.showLoadingError(progressBar, emptyView, R.string.no_data_places);
			}
		}
		// Animation state is reset because the list contents were replaced.
		adapter.clearAnimatedPositions();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Empties only the visible list; city's child places stay as they are until the reload
	 * replaces city.
	 */
	private void clearPlaces() {
		places.clear();
		adapter.clearAnimatedPositions();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
		
		// Both branches build the same search box, with the ActionBarSherlock SearchView below API
		// 11 and the platform one from API 11. Every text change filters the adapter, and losing
		// focus collapses the item.
		final MenuItem searchItem = menu.add("Search");
        searchItem.setIcon(R.drawable.ic_menu_search_selector);
        LinearLayout searchLayout;
        if(Build.VERSION.SDK_INT < 11) {
        	searchLayout = new com.actionbarsherlock.widget.SearchView(((BaseDrawerActivity)getActivity()).getSupportActionBar().getThemedContext());
        	((com.actionbarsherlock.widget.SearchView)searchLayout).setSubmitButtonEnabled(false);
	        ((com.actionbarsherlock.widget.SearchView)searchLayout).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus) {
						searchItem.collapseActionView();
					}
				}
			});
	        ((com.actionbarsherlock.widget.SearchView)searchLayout).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Returning false leaves submit handling to the SearchView itself.
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					if(adapter != null) {
						adapter.getFilter().filter(newText);
					}
					return true;
				}
			});
	        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
        	searchLayout = new android.widget.SearchView(((BaseDrawerActivity)getActivity()).getSupportActionBar().getThemedContext());
        	((android.widget.SearchView)searchLayout).setSubmitButtonEnabled(false);
	        ((android.widget.SearchView)searchLayout).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus) {
						searchItem.collapseActionView();
					}
				}
			});
	        ((android.widget.SearchView)searchLayout).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					if(adapter != null) {
						adapter.getFilter().filter(newText);
					}
					return true;
				}
			});
	        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        searchItem.setActionView(searchLayout);
        
		// Opens the map centred on the city at zoom 14, passing the city's place id as a string in
		// mbtiles_ids together with the current places list.
		menu.add(R.string.menu_mapmode).setIcon(R.drawable.ic_menu_mapmode_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				reloadOnResume = true;
				final Intent intent = new Intent(getActivity(), MapActivity.class);
				intent.putExtra("title", city.getName());
				final ArrayList<String> mbtilesId = new ArrayList<String>();
				mbtilesId.add("" + city.getPlaceId());
				intent.putExtra("mbtiles_ids", mbtilesId);
				intent.putExtra("places", places);
				intent.putExtra("zoom", 14);
				intent.putExtra("lat", city.getLatitude());
				intent.putExtra("lng", city.getLongitude());
				startActivity(intent);
				return false;
			}
		});
		
		// Adding places is offered only in edit mode, matching the add cell that refreshPlaces
		// inserts.
		if(canEdit) {
			menu.add(R.string.menu_add).setIcon(R.drawable.ic_menu_add_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					openAddPlace();
					return false;
				}
			});
		} 
		
		menu.add(R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Ignored while a load is already running; otherwise the list is emptied, loading
				// is shown and the loader restarts with isRefreshing set.
				if(!getLoaderManager().hasRunningLoaders()) {
					clearPlaces();
					listView.setVisibility(View.GONE);
					AppUtils.showLoading(progressBar, emptyView);
					final Bundle args = new Bundle();
					args.putInt("trip_id", trip.getId());
					args.putParcelable("city", city);
					args.putBoolean("isRefreshing", true);
					getLoaderManager().restartLoader(3, args, CityTripFragment.this);
				}
				return false;
			}
		});
		
		// Request code 7 is the one onActivityResult checks for the chosen category.
		menu.add(R.string.menu_filter).setIcon(R.drawable.ic_menu_filter_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(getActivity(), SelectCategoryActivity.class);
				intent.putExtra("is_filtering", true);
				startActivityForResult(intent, 7);
				return false;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than cancel for request 7 filters the already loaded city again without
		// a reload; the category changes only when the result carries one.
		if (resultCode != Activity.RESULT_CANCELED) { 
			if(requestCode == 7) {
				Bundle bundle = data.getExtras();
				if(bundle != null) {
					if(bundle.containsKey("category")) {
						category = (Category) bundle.getParcelable("category");
					}
				}
				refreshPlaces();
			}
		}
	}
	
	/**
	 * Removes the place from both the visible list and the city's child places, so a later
	 * refreshPlaces does not bring it back. When no id matches, place stays null, removing null
	 * changes nothing and the task returns at once; with duplicates the last match is the one
	 * passed to the task.
	 */
	private void removePlaceById(int placeId) {
		Place place = null;
		for(Place tmpPlace : places) {
			if(tmpPlace.getPlaceId() == placeId) {
				place = tmpPlace;
			}
		}
		places.remove(place);
		for(Iterator<Place> it = city.getChildPlaces().iterator(); it.hasNext();) {
			if(it.next().getPlaceId() == placeId) {
				it.remove();
			}
		}
		adapter.notifyDataSetChanged();
		
		// The task is kept in removeTask so that onActivityCreated can update its context.
		removeTask = new DeletePlaceTask(getActivity(), trip, place);
		removeTask.execute();
	}
	
	/**
	 * The add cell (id -1) opens the add screen; any other place opens its info screen, and the
	 * city is reloaded on return.
	 */
	public void onPlaceClicked(final BaseAdapter adapter, final int position, final long id) {
		final Place place = (Place) adapter.getItem(position);
		if(place.getPlaceId() == -1) {
			openAddPlace();
		} else {
			reloadOnResume = true;
			final Intent intent = new Intent(getActivity(), PlaceInfoActivity.class);
			intent.putExtra("place", place);
			startActivity(intent);
		}
	}
	
	/**
	 * Long clicks on the add cell are ignored. Below API 11 a dialog maps positions 0, 1 and 2 to
	 * save, rate and delete, with position 2 present only when canEdit is true; newer versions use
	 * a popup whose item ids 1, 2 and 3 map to the same actions.
	 */
	public void onPlaceLongClicked(final BaseAdapter adapter, final int position, final long id, final View v) {
		final Place place = (Place) adapter.getItem(position);
		if(place.getPlaceId() != -1) {
    		if(Build.VERSION.SDK_INT < 11) {
				CharSequence[] items = new CharSequence[]{getString(R.string.button_save), getString(R.string.button_rate)};
				if(canEdit) {
					items = new CharSequence[]{getString(R.string.button_save), getString(R.string.button_rate), getString(R.string.contextmenu_delete_from_trip)};
				}
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog))
					.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0) {
								((BaseDrawerActivity)getActivity()).onPlaceReady(place);
							}
							if(which == 1) {
								showRateDialog(place);
							}
							if(which == 2) {
								removePlaceById(place.getPlaceId());
							}
						}
					}).create().show();
			} else {
				PopupMenu popup = new PopupMenu(getActivity(), v);
				popup.getMenu().add(0, 1, 0, getString(R.string.button_save));
				popup.getMenu().add(0, 2, 0, getString(R.string.button_rate));
				if(canEdit) {
					popup.getMenu().add(0, 3, 0, getString(R.string.contextmenu_delete_from_trip));
				}
			    
			    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

		            @Override
		            public boolean onMenuItemClick(android.view.MenuItem item) {
		                switch (item.getItemId()) {
		                    case 1:
		                    	((BaseDrawerActivity)getActivity()).onPlaceReady(place);
		                        break;
		                    case 2:
			    				showRateDialog(place);
		                        break;
		                    case 3:
		                    	removePlaceById(place.getPlaceId());
		                        break;
		                }
		                return false;
		            }
		        });
			    popup.show();
			}
		}
	}
	
	/**
	 * A user id of -1 sends the user to login instead. Otherwise the current rate selects the
	 * checked row (love 0, like 1, ok 2, dislike 3, anything else -1 for none), and an empty rate
	 * uses the list without the delete entry.
	 */
	public void showRateDialog(final Place place) {
		if(AppUtils.getUserId(getActivity()) == -1) {
    		DialogUtils.startLoginActivity(getActivity(), PlaceActions.getPlaceInfoTitleRes(place));
    	} else {
    		AppUtils.logEventFromResource(getActivity(), "City info", "Open rate", PlaceActions.getPlaceInfoTitleRes(place));
			int checkedItem = -1;
			if(place.getRate().getValue().equals("love")) checkedItem = 0;
	        if(place.getRate().getValue().equals("like")) checkedItem = 1;
	        if(place.getRate().getValue().equals("ok")) checkedItem = 2;
	        if(place.getRate().getValue().equals("dislike")) checkedItem = 3;
	        int items = R.array.select_dialog_rate_with_delete;
	        if(place.getRate().getValue().equals("")) items = R.array.select_dialog_rate;
	    	new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog))
	        .setTitle(R.string.dialog_rate_title)
	        .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	// An index above 3 leaves code empty, the same value that marks an unrated
	            	// place above.
	            	String code = "";
	            	if(item == 0) code = "love";
	            	if(item == 1) code = "like";
	            	if(item == 2) code = "ok";
	            	if(item == 3) code = "dislike";
	            	setPlaceRate(code, place);
	            	AppUtils.logEventFromResource(getActivity(), "City info", "Save rate", PlaceActions.getPlaceInfoTitleRes(place));
	            	(new PlaceActions.RateTask(getActivity(), code)).execute(place);
	        		if(dialog != null) {
	        			dialog.dismiss();
	        		}
	            }
	        })
	        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
	        .create().show();
    	}
	}
	
	/**
	 * indexOf relies on Place.equals to find the list's own entry; its rate is changed in place so
	 * the redraw shows it at once.
	 */
	public void setPlaceRate(final String code, final Place place) {
		places.get(places.indexOf(place)).getRate().setValue(code);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Deletes a trip place in the background: first from the local database, then through a signed
	 * API call. On error code 3 the call is stored as a pending request; any other error's message
	 * is returned and shown as a toast. It holds no reference to the fragment.
	 */
	public static class DeletePlaceTask extends AsyncTask<Void, Void, String> {
		
		WeakReference<Context> contextRef;
		Trip trip;
		Place place;
		DbAdapter apiClient;
		
		public DeletePlaceTask(final Context context, final Trip trip, final Place place) {
			// Only the application context is held, and only weakly, so a running task does not
			// keep the activity alive.
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.trip = trip;
			this.place = place;
		}

		@Override
		protected void onPostExecute(String result) {
			showError(result);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			// A null place, which removePlaceById passes when no id matched, finishes with no
			// toast.
			if(place == null) {
				return result;
			} 
			// Also used by PendingDB in the error branch, so it must be set before the network
			// call.
			apiClient = DbAdapter.getInstance(contextRef.get());
			new TripDB(apiClient).deleteTripPlace(trip.getId(), place.getPlaceId());
			
			final ApiClient client = ApiClient.getInstance();
			final SharedPreferences preferences = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			HashMap<String, String> extras = new HashMap<String, String>();
			HashMap<String, String> meta = new HashMap<String, String>();
			try {
				meta.put("trip_id", String.valueOf(trip.getId()));
				meta.put("place_id", String.valueOf(place.getPlaceId()));
				extras.put("authtoken", preferences.getString("authtoken", ""));                
				extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));
				// The path, both maps and the value 3 passed here are what the pending record in
				// the catch branch stores for a later send.
				String response = client.executeSigned(contextRef.get(), String.format("trips/%d/places/%d.json", trip.getId(), place.getPlaceId()), extras, meta, 3, false);
				LogUtils.logDebug("", response);
			} catch(final ErrorException e) {
				// Queue the request to be sent later
				if(e.getErrorCode() == 3) {
					// A failed insert is swallowed and result stays null, so the user sees no
					// toast in that case.
					final String url = client.buildUrl(String.format("trips/%d/places/%d.json", trip.getId(), place.getPlaceId()), extras, meta);
					final ViewState state = new ViewState();
			        // The pending record keeps the place id in objectId, the full signed URL in url
			        // and the bare API path in path.
			        state.setMethod(3);
			        state.setObjectId(place.getPlaceId());
			        state.setUrl(url);
			        state.setPath(String.format("trips/%d/places/%d.json", trip.getId(), place.getPlaceId()));
			        state.setExtras(extras);
			        state.setMetadata(meta);
					final PendingDB pendingDB = new PendingDB(apiClient);
					try {
						pendingDB.insertRequest(state);
					} catch(final ErrorException e1) {
					}
				} else {
					// Any other error code returns its message, which onPostExecute shows as a
					// toast.
					result = e.getErrorMessage();
				}
			}
			
			return result;
		}
		
		/**
		 * A null result means success, a queued request or a skipped task, and nothing is shown.
		 */
		protected void showError(String result) {
			if(result != null) {
				AppUtils.showToast(contextRef.get(), result, Toast.LENGTH_LONG);
			}
		}

		/**
		 * Called from onActivityCreated after recreation and keeps the application context, as the
		 * constructor does.
		 */
		public void setContext(final Context context) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
		}
		
	}

	
}

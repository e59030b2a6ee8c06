/*
 * Shows suggested places one at a time on two alternating cards inside a ViewFlipper, and has a
 * search mode that swaps the cards for a paged ListView. Hunch pages arrive from a HunchLoader
 * with id 13 into the pendingPlaces queue. currentPlace is polled from that queue, and skipping or
 * rating moves to the next card, while showCurrentPlace refills the queue when it runs low. Search
 * pages come from FetchPlacesTask, which hands them to CompletePassportActivity.showPlaces, and
 * appendPlaces merges pages into places for the adapter. The fragment is retained across
 * configuration changes, so onActivityCreated re-attaches running tasks and rebinds the adapter to
 * the new activity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.torvera.R;
import com.torvera.activities.CompletePassportActivity;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.entities.Place;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;
import com.torvera.util.AnimationUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hunch fragment, used in CompletePassportActivity
 * 
 * @see com.torvera.activities.CompletePassportActivity
 */
public class PassportHunchFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks<ArrayList<Place>>, AbsListView.OnScrollListener 
{

	/**
	 * Bundle keys for the search result list and the rated-place list, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static String SEARCH_KEY = "search_places";
	private static String RETURN_KEY = "return_places";

	/**
	 * Loaded from UserDB in onActivityCreated when it was not restored. Each rating picked in
	 * showRateDialog increments its city or place count and saves it.
	 */
	public User user;

	private View rootView;
	private Place currentPlace;
	private RelativeLayout hunchLayout;
	private ViewFlipper photoFlipper;
	private Dialog rateDialog;
	/**
	 * -1 means no user id was given, and loadPlaces then requests nothing.
	 */
	private int userId = -1;
	/**
	 * Places fetched for the card stack but not yet shown. currentPlace is polled from the head of
	 * this queue, and its IDs plus currentPlace's are sent as exclusions on the next hunch
	 * request.
	 */
	private Queue<Place> pendingPlaces = new LinkedList<Place>();
	/**
	 * Backing list of the search adapter. It may end with a -1 fetch-control entry or a -2 entry
	 * that opens the place editor.
	 */
	private ArrayList<Place> places = new ArrayList<Place>();
	/**
	 * Collects places rated through the dialog, because advanceToNextPlace adds only when skipped
	 * is false. getResultIntent returns this list to the caller.
	 */
	private ArrayList<Place> skippedPlaces = new ArrayList<Place>();
	/**
	 * Set by appendPlaces when a page came back empty; while it is true, onScroll stops paging.
	 */
	private boolean complete = false;
	/**
	 * Count of real search results appended so far, not counting -1 control entries. It serves as
	 * the start offset for the next page.
	 */
	private int totalCount = 0;
	private FetchPlacesTask loadTask;
	private PlaceActions.RateTask rateTask;
	protected PassportPlaceAdapter adapter = null;
	private PlaceActions.AddToDialogTask wishlistTask;
	/**
	 * Chooses which card the next updateCardViews call binds: 0 binds the first card and sets slot
	 * to 1, and 1 binds the second card and sets it back to 0.
	 */
	private int slot = 0;

	// views
	private ListView listView;
	private ImageView photoView;
	private TextView authorView;
	private TextView belongsToView;
	private TextView placeNameView;
	private Button skipButton;
	private RelativeLayout wishlistButton;
	private RelativeLayout rateButton;
	private TextView rateTextView;
	private RelativeLayout progressLayout;
	private String searchQuery = null;
	/**
	 * Set before PlaceInfoActivity is opened, so that onResume reads back the rating the detail
	 * screen left behind.
	 */
	private boolean returnedFromPlace = false;
	/**
	 * Grows by the queue length each time a hunch page arrives, and is saved across restarts.
	 */
	private int offset = 0;
	/**
	 * True while a next-page fetch from loadMorePlaces is running, so onScroll cannot start a
	 * second one. It is cleared by appendPlaces or by a failed fetch.
	 */
	private boolean searching = false;

	private View searchView;

	/**
	 * Forwards to onPlacesLoaded, which checks the loader id and errors.
	 */
	@Override
	public void onLoadFinished(Loader<ArrayList<Place>> loader, ArrayList<Place> data) 
	{
		onPlacesLoaded(loader, data);
	}

	public PassportHunchFragment() 
	{
		// NOOP
	}

	/**
	 * Stores the user whose hunch cards are loaded; the no-argument constructor leaves the id at
	 * -1.
	 */
	public PassportHunchFragment(int id) 
	{
		userId = id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// Retaining the instance keeps the queue, currentPlace and running tasks through rotation.
		// The Bundle restore below matters only when the fragment is rebuilt from scratch.
		setRetainInstance(true);

		if (savedInstanceState != null) 
		{
			userId = savedInstanceState.getInt("user_id");
			user = savedInstanceState.getParcelable("user");
			offset = savedInstanceState.getInt("num");
			searchQuery = savedInstanceState.getString("s");
			searching = savedInstanceState.getBoolean("isSearching");
			totalCount = savedInstanceState.getInt("total_count");
			complete = savedInstanceState.getBoolean("is_complete");
			slot = savedInstanceState.getInt("type");

			// The casts match the ArrayList values that onSaveInstanceState puts under these keys.
			places.addAll((ArrayList<Place>) savedInstanceState.getSerializable(SEARCH_KEY));
			skippedPlaces.addAll((ArrayList<Place>) savedInstanceState.getSerializable(RETURN_KEY));

			// onActivityCreated replaces this adapter with a new one over the same list.
			adapter = new PassportPlaceAdapter(getActivity(), R.layout.passport_search_list_item, places);

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		outState.putInt("user_id", userId);
		outState.putParcelable("user", user);
		outState.putInt("num", offset);
		// Saves the text currently in the search box rather than the searchQuery field, so an
		// edited query that was never submitted is kept too.
		outState.putString("s", getSearchQuery());
		outState.putBoolean("isSearching", searching);
		outState.putInt("total_count", totalCount);
		outState.putBoolean("is_complete", complete);
		outState.putInt("type", slot);

		outState.putSerializable(SEARCH_KEY, places);
		outState.putSerializable(RETURN_KEY, skippedPlaces);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_complete_passport, container, false);

		photoFlipper = (ViewFlipper) rootView.findViewById(R.id.framephoto);
		// Resetting slot makes every new view start on the first card; updateCardViews then leaves
		// slot at 1.
		slot = 0;
		updateCardViews();

		progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress);
		listView = (ListView) rootView.findViewById(R.id.list);

		hunchLayout = (RelativeLayout) rootView.findViewById(R.id.rl_hunch);
		// Each card has its own skip, wishlist and rate buttons. Both sets act on currentPlace,
		// whichever card is visible.
		rootView.findViewById(R.id.button_skip1).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				skipPlace();
			}
		});

		rootView.findViewById(R.id.button_skip2).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				skipPlace();
			}
		});

		rootView.findViewById(R.id.bt_wishlist1).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				addToWishlist(currentPlace);
			}
		});

		rootView.findViewById(R.id.bt_wishlist2).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				addToWishlist(currentPlace);
			}
		});

		rootView.findViewById(R.id.bt_rate1).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showRateDialog(currentPlace);
			}
		});

		rootView.findViewById(R.id.bt_rate2).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showRateDialog(currentPlace);
			}
		});

		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> list, View convertView, int position, long id) 
			{
				Place place = (Place) list.getItemAtPosition(position);
				// -2 is the entry appendPlaces adds once search results run out. Tapping it opens
				// the place editor with the current query, or the login screen first when no user
				// id is stored.
				if (place.getPlaceId() == -2)
				{
					if(AppUtils.getUserId(getActivity()) == -1)
					{
						DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_CompletePassportActivity);
					}
					else
					{
						showPassportDialog();
					}
				} 
				else 
				{
					// Set before the detail screen starts, so onResume copies its rating back into
					// the list.
					returnedFromPlace = true;
					Intent intent = new Intent(getActivity(), PlaceInfoActivity.class);
					intent.putExtra("place", place);
					startActivity(intent);
				}
			}
		});

		return rootView;
	}

	public void skipPlace()
	{
		// Tracks the press and asks the server to drop the place from future hunches. It then
		// advances to the next card, which happens even when currentPlace is null.
		JSONObject properties = new JSONObject();
		try 
		{
			properties.put("Button", "Skip");
		} 
		catch (JSONException e) {}
		AppUtils.trackEvent(getActivity(), "Hunch: Pressed", properties);
		if(currentPlace != null)
		{
			new SkipPlaceTask(getActivity()).execute(new Place[]{currentPlace});
		}
		advanceToNextPlace(currentPlace, true);
	}

	public void showPassportDialog() 
	{
		// Opens the place editor prefilled with the search box text.
		PlaceActions.startPlaceEditor(getActivity(), getSearchQuery(), null, R.string.com_torvera_activities_CompletePassportActivity, null, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// A retained fragment outlives its activity, so tasks started earlier are pointed at the
		// new activity before their results come back.
		if (rateTask != null) 
		{
			rateTask.setContext(getActivity());
		}
		if (wishlistTask != null) 
		{
			wishlistTask.setContext(getActivity());
		}
		if (loadTask != null) 
		{
			loadTask.attach(getActivity());
		}

		// Builds a fresh adapter for the new activity over the same places list, so search results
		// survive rotation.
		adapter = new PassportPlaceAdapter(getActivity(), R.layout.passport_search_list_item, places);

		listView.setAdapter(adapter);

		if (user == null) 
		{
			user = new UserDB(DbAdapter.getInstance(getActivity())).getUserHidingPassword(userId);
		}

		// A retained currentPlace is simply shown again; otherwise the first hunch page is
		// requested.
		if (currentPlace != null) 
		{
			showCurrentPlace();
		} 
		else 
		{
			loadFirstPage();
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Runs only after returning from PlaceInfoActivity. It copies the Place the app object
		// holds as its result onto the matching entry's rating, then clears the result so it is
		// not applied twice.
		if (returnedFromPlace) 
		{
			returnedFromPlace = false;
			if (AppUtils.getApp(getActivity()).getResult() instanceof Place) 
			{
				Place place = (Place) AppUtils.getApp(getActivity()).getResult();
				places.get(places.indexOf(place)).getRate().setValue(place.getRate().getValue());
				adapter.notifyDataSetChanged();
			}
			AppUtils.getApp(getActivity()).clearResult();
		}
	}

	public void loadFirstPage() 
	{
		loadPlaces(0);
	}

	public void loadPlaces(int start) 
	{
		// With no user id nothing is requested, and with no network a connection dialog is shown
		// instead.
		if (userId == -1) 
		{
			// NOOP
		} 
		else if (!AppUtils.isNetworkAvailable(getActivity())) 
		{
			AppUtils.showConnectionDialog(getActivity());
		} 
		else 
		{
			// gather IDs of already loaded places
			String exclude = "";
			// Queued IDs come first and the current ID last. For example, queue 5,7 and current 9
			// build "5,7,9,", which is trimmed to "5,7,9"; with nothing to exclude, the argument
			// is left out.
			ArrayList<Place> exclusions = new ArrayList<Place>(pendingPlaces);
			if (currentPlace != null) 
			{
				exclusions.add(currentPlace);
			}
			for (Place place : exclusions) 
			{
				exclude += place.getPlaceId() + ",";
			}

			Bundle args = new Bundle();
			args.putInt("user_id", userId);
			if (!exclude.equals(""))
			{
				args.putString("exclude", exclude.substring(0, exclude.lastIndexOf(",")));
			}
			// restartLoader replaces any loader already running under id 13, so only the latest
			// request reaches onPlacesLoaded.
			getLoaderManager().restartLoader(13, args, this);
		}
	}


	public void updateCardViews() 
	{
		// Points the view fields at one of the two card layouts in the flipper and toggles slot,
		// so the next call binds the other card. showCurrentPlace fills whichever card is bound.
		if (slot == 0) 
		{
			photoView = (ImageView) rootView.findViewById(R.id.iv_photo_place1);
			authorView = (TextView) rootView.findViewById(R.id.photo_author1);
			belongsToView = (TextView) rootView.findViewById(R.id.belongs_to1);
			placeNameView = (TextView) rootView.findViewById(R.id.place_name1);
			skipButton = (Button) rootView.findViewById(R.id.button_skip1);
			wishlistButton = (RelativeLayout) rootView.findViewById(R.id.bt_wishlist1);
			rateButton = (RelativeLayout) rootView.findViewById(R.id.bt_rate1);
			rateTextView = (TextView) rootView.findViewById(R.id.tv_rate1);
			slot = 1;
		} 
		else 
		{
			photoView = (ImageView) rootView.findViewById(R.id.iv_photo_place2);
			authorView = (TextView) rootView.findViewById(R.id.photo_author2);
			belongsToView = (TextView) rootView.findViewById(R.id.belongs_to2);
			placeNameView = (TextView) rootView.findViewById(R.id.place_name2);
			skipButton = (Button) rootView.findViewById(R.id.button_skip2);
			wishlistButton = (RelativeLayout) rootView.findViewById(R.id.bt_wishlist2);
			rateButton = (RelativeLayout) rootView.findViewById(R.id.bt_rate2);
			rateTextView = (TextView) rootView.findViewById(R.id.tv_rate2);
			slot = 0;
		}
	}

	public Loader<ArrayList<Place>> onCreateLoader(final int id, final Bundle args) 
	{
		// Only id 13 gets a loader, and that is the id loadPlaces uses.
		if (id == 13) 
		{
			return new HunchLoader(getActivity(), args);
		}
		return null;
	}

	public void onPlacesLoaded(Loader<ArrayList<Place>> loader, ArrayList<Place> data) 
	{
		if (loader.getId() == 13) 
		{
			try 
			{
				// A stored loader failure is rethrown here and shown as a toast by the catch, so
				// nothing is queued.
				throwIfError((ResultLoader) loader);

				// Saves the fetched page in the background before queuing it.
				new HunchLoader.HunchSaveTask(getActivity()).execute(new ArrayList[]{data});

				pendingPlaces.addAll(data);
				// Adds the whole queue length after the append; for example, 3 already queued plus
				// 10 new adds 13.
				offset += pendingPlaces.size();

				// A new page is shown at once only when no card is displayed; otherwise its places
				// wait in the queue.
				if (currentPlace == null) 
				{
					currentPlace = pendingPlaces.poll();
					showCurrentPlace();
				}
			} 
			catch (Exception e) 
			{
				AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
			}
		}
	}

	public void onLoaderReset(Loader<ArrayList<Place>> loader) 
	{
		if (loader.getId() == 13) 
		{
			LogUtils.logDebug(getTag(), "LOADER PASSPORT RESETED");
		}
	}

	private void showCurrentPlace() 
	{

		// The queue ran dry, so the spinner is shown and another page is requested; onPlacesLoaded
		// polls and displays a place when it arrives.
		if (currentPlace == null) 
		{
			progressLayout.setVisibility(View.VISIBLE);
			loadPlaces(offset);
		} 
		else 
		{
			// City-level places get a different empty-image placeholder.
			int placeholderId = currentPlace.getLevel().equals("city") ? R.drawable.img_city_empty : R.drawable.img_item_empty;

			placeNameView.setText(currentPlace.getName());

			ImageUtils.displayPhotoScaled(getActivity(), null, currentPlace.findMainPhoto(), photoView, 2, R.drawable.loading_place_image, placeholderId, false,
					ImageView.ScaleType.CENTER_CROP);

			belongsToView.setText(currentPlace.getBelongsTo());

			progressLayout.setVisibility(View.GONE);

			PlaceActions.setRateButton(getActivity(), currentPlace.getRate(), rateButton, rateTextView, true);

			// Prefetches once fewer than 5 places remain queued. Because each call restarts loader
			// 13, repeated calls replace the request rather than stacking more.
			if (pendingPlaces.size() < 5) 
			{
				loadPlaces(offset);
			}
		}

	}

	public void advanceToNextPlace(Place place, boolean skipped) 
	{
		if(!skipped)
		{
			// Records places that were rated, not skipped, for getResultIntent.
			skippedPlaces.add(place);
		}
		// While the search list is showing, the card is left alone. Otherwise the flipper
		// animates, the other card is bound, and the next queued place is shown; a null place
		// triggers a reload.
		if (listView.getVisibility() != View.VISIBLE) 
		{
			currentPlace = pendingPlaces.poll();
			AnimationUtil.flip(photoFlipper, AnimationUtil.FlipDirection.LEFT_RIGHT, true);
			updateCardViews();
			showCurrentPlace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// NOOP
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// Fires when the last visible row is within 5 of the end; for example, rows 20–29 of 33
		// give 30 >= 28. It requires at least one page already, no fetch running, and results not
		// exhausted.
		if (totalCount > 0 && !searching && !complete && firstVisibleItem + visibleItemCount >= totalItemCount - 5) 
		{
			// The next page starts at the count of real results already listed.
			loadMorePlaces(totalCount);
		}
	}

	/**
	 * Loads additional places into a list.
	 * 
	 * @param start
	 */
	private void loadMorePlaces(int start) 
	{
		// Set before the task starts. The override below clears it only on error, and on success
		// appendPlaces clears it.
		searching = true;
		loadTask = new FetchPlacesTask(getActivity(), start) 
		{
			@Override
			protected void handleFetchResult(String result) 
			{
				if (result != null) 
				{
					searching = false;
				}
				super.handleFetchResult(result);
			}
		};
		// Fetches using the search box text as it is now.
		loadTask.execute(new String[]{getSearchQuery()});
	}

	public void addToWishlist(Place place) 
	{
		// Kept in a field so onActivityCreated can point it at a new activity after rotation.
		wishlistTask = new PlaceActions.AddToDialogTask(getActivity(), place);
		wishlistTask.execute(new Void[0]);
	}

	/**
	 * Show rate dialog
	 * 
	 * @param place
	 *            Place to be rated.
	 */
	public void showRateDialog(final Place place) 
	{
		// Does nothing for a missing or inactive place.
		if (place == null || !place.isActive())
		{
			return;
		}
		// start with login if user hasn't logged in
		if(AppUtils.getUserId(getActivity()) == -1)
		{
			DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_PassportActivity);
		}
		else
		{
			AppUtils.logEventFromResource(getActivity(), "Block place", "Open rate", R.string.com_torvera_activities_PassportActivity);
			// Preselects the row matching the current rating: love 0, like 1, ok 2, dislike 3. Any
			// other value leaves -1, which checks no row.
			int checkedItem = -1;
			if (place.getRate() != null && place.getRate().getValue() != null && place.getRate().getValue().equals("love")) 
			{
				checkedItem = 0;
			}
			if (place.getRate() != null && place.getRate().getValue() != null && place.getRate().getValue().equals("like")) 
			{
				checkedItem = 1;
			}
			if (place.getRate() != null && place.getRate().getValue() != null && place.getRate().getValue().equals("ok")) 
			{
				checkedItem = 2;
			}
			if (place.getRate() != null && place.getRate().getValue() != null && place.getRate().getValue().equals("dislike")) 
			{
				checkedItem = 3;
			}

			// A place with a non-empty rating gets the list variant that has a delete row.
			int arrayResource = (place.getRate() == null || place.getRate().getValue() == null || "".equals(place.getRate().getValue())) ? R.array.select_dialog_rate : R.array.select_dialog_rate_with_delete;

			rateDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog)).setTitle(R.string.dialog_rate_title)
					.setSingleChoiceItems(arrayResource, checkedItem, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Maps the tapped row back to a rating value. Any other row index
							// leaves type empty, and that empty value is what the task sends and
							// what the list entry gets.
							String type = "";
							if (which == 0) 
							{
								type = "love";
							} 
							else if (which == 1) 
							{
								type = "like";
							} 
							else if (which == 2) 
							{
								type = "ok";
							} 
							else if (which == 3) 
							{
								type = "dislike";
							} 
							AppUtils.logEventFromResource(getActivity(), "Block place", "Save rate", R.string.com_torvera_activities_PassportActivity);
							rateTask = new PlaceActions.RateTask(getActivity(), type);
							rateTask.execute(new Place[]{place});

							UserDB userDb = new UserDB(DbAdapter.getInstance(getActivity()));
							// Bumps the user's city or place counter locally; a failure to save it
							// is ignored.
							if(place.getLevel().equals("city"))
							{
								user.setCityCount(user.getCityCount() + 1);
							}
							else
							{
								user.setPlaceCount(user.getPlaceCount() + 1);
							}
							try 
							{
								userDb.saveUser(user);
							} 
							catch (ErrorException e) {}
							
							JSONObject properties = new JSONObject();
							try 
							{
								properties.put("Button", "Rate");
							} 
							catch (JSONException e) {}
							AppUtils.trackEvent(getActivity(), "Hunch: Pressed", properties);
							
							if (dialog != null) 
							{
								dialog.dismiss();
							}
							// Rating the shown card advances to the next one; rating some other
							// place only records it for the result.
							if (place.equals(currentPlace)) 
							{
								advanceToNextPlace(currentPlace, false);
							} 
							else
							{
								skippedPlaces.add(place);
							}
							// Keeps the search list's copy of the place in step with the new
							// rating.
							if (places.contains(place)) 
							{
								places.get(places.indexOf(place)).getRate().setValue(type);
								adapter.notifyDataSetChanged();
							}
						}
					}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					}).create();
			rateDialog.show();
		}
	}

	@SuppressLint("NewApi") @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem search = menu.add("Search");
		search.setIcon(R.drawable.ic_menu_search_selector);

		// Below Honeycomb the ActionBarSherlock SearchView is used, otherwise the platform one
		// with identical setup. getSearchQuery must branch on the same test to cast searchView
		// correctly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
		{
			searchView = new SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
			((SearchView) searchView).setQueryHint(getString(R.string.hint_search_place));
			((SearchView) searchView).setSubmitButtonEnabled(true);
			// Refills the box with a query restored in onCreate.
			if (searchQuery != null) 
			{
				((SearchView) searchView).setQuery(searchQuery, false);
			}

			((SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() 
			{

				@Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
				}
			});

			((SearchView) searchView).setOnQueryTextListener(new SearchView.OnQueryTextListener() 
			{
				@Override
				public boolean onQueryTextSubmit(String query) 
				{
					// Runs the search and hides the keyboard; returning true marks the submit as
					// handled.
					search(query);
					AppUtils.hideKeyboard(getActivity(), searchView);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) 
				{
					return true;
				}
			});

			search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() 
			{

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) 
				{
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) 
				{
					// Collapsing the search box clears results and returns to the hunch cards.
					resetSearch();
					showResults(false);
					showProgress(false);
					return true;
				}
			});

			search.setActionView(searchView);
		} 
		else 
		{
			searchView = new android.widget.SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
			((android.widget.SearchView) searchView).setQueryHint(getString(R.string.hint_search_place));
			((android.widget.SearchView) searchView).setSubmitButtonEnabled(true);
			if (searchQuery != null) 
			{
				((android.widget.SearchView) searchView).setQuery(searchQuery, false);
			}

			((android.widget.SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() 
			{

				@Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
				}
			});

			((android.widget.SearchView) searchView).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() 
			{
				@Override
				public boolean onQueryTextSubmit(String query) 
				{
					search(query);
					AppUtils.hideKeyboard(getActivity(), searchView);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) 
				{
					return true;
				}
			});

			search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() 
			{

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) 
				{
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) 
				{
					resetSearch();
					showResults(false);
					showProgress(false);
					return true;
				}
			});

			search.setActionView((android.widget.SearchView) searchView);
		}
	}
	
	private void resetSearch()
	{
		// Resetting totalCount to 0 also stops onScroll paging until a new page has been appended.
		totalCount = 0;
		complete = false;
		places.clear();
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Searches places.
	 * 
	 * @param query
	 *            Keyword string.
	 */
	private void search(String query) 
	{
		// Trims surrounding spaces before sending the query.
		query = query.trim();
		if (!AppUtils.isNetworkAvailable(getActivity())) 
		{
			AppUtils.showConnectionDialog(getActivity());
		} 
		else 
		{
			// Switches to the list, clears earlier results, shows the spinner and fetches the
			// first page from offset 0.
			showResults(true);
			resetSearch();
			showResults(true);
			showProgress(true);
			loadTask = new FetchPlacesTask(getActivity(), 0);
			loadTask.execute(new String[]{query});
		}
	}

	public String getSearchQuery() 
	{
		// Returns the trimmed box text, or null before onCreateOptionsMenu has built the search
		// box.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
		{
			if ((SearchView) searchView == null || ((SearchView) searchView).getQuery() == null) 
			{
				return null;
			}
			String query = ((SearchView) searchView).getQuery().toString();
			if (query != null) 
			{
				query = query.trim();
			}
			return query;
		} 
		else 
		{
			if ((android.widget.SearchView) searchView == null || ((android.widget.SearchView) searchView).getQuery() == null) 
			{
				return null;
			}
			String query = ((android.widget.SearchView) searchView).getQuery().toString();
			if (query != null) 
			{
				query = query.trim();
			}
			return query;
		}
	}

	public void showResults(boolean results) 
	{
		// Always hides the spinner first. true shows the result list in place of the hunch cards,
		// and false does the reverse.
		progressLayout.setVisibility(View.GONE);
		if (results) 
		{
			hunchLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} 
		else 
		{
			hunchLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	public void showProgress(boolean isRunning) 
	{
		if (isRunning) 
		{
			progressLayout.setVisibility(View.VISIBLE);
		} 
		else 
		{
			progressLayout.setVisibility(View.GONE);
		}
	}

	public void appendPlaces(ArrayList<Place> newPlaces) 
	{
		// Drops the -1 control entry left at the end of the previous page before appending.
		if (places.size() > 0 && places.get(places.size() - 1).getPlaceId() == -1) 
		{
			places.remove(places.size() - 1);
		}

		// An empty page marks the search exhausted, and any non-empty page reopens it.
		if (newPlaces.size() == 0) 
		{
			complete = true;
		}
		else 
		{
			complete = false;
		}
		
		/* -1 indicates fetch control place */
		if (newPlaces.size() > 0 && newPlaces.get(newPlaces.size() - 1).getPlaceId() == -1) 
		{
			// Counts only real places: a page of 30 plus the -1 marker adds 30, so the next page
			// starts right after them.
			totalCount += newPlaces.size() - 1;
		} 
		else 
		{
			totalCount += newPlaces.size();
		}

		places.addAll(newPlaces);

		// The -2 entry is compared through equals, so at most one is added.
		Place completePlace = new Place(-2);

		if (complete && !places.contains(completePlace)) 
		{
			places.add(completePlace);
		}

		adapter.notifyDataSetChanged();
		searching = false;
		showProgress(false);
	}
	
	public Intent getResultIntent()
	{
		Intent intent = new Intent();
		// The "places" extra holds the places rated through the dialog.
		intent.putExtra("places", skippedPlaces);
		return intent;
	}
	

	/**
	 * Send request to exclude place from hunch
	 */
	public static class SkipPlaceTask extends AsyncTask 
	{
		WeakReference<Context> activityRef;
		WeakReference<Context> appContext;

		public SkipPlaceTask(Context context) 
		{
			// Keeps only weak references, so the task does not hold the activity after it is
			// destroyed.
			this.appContext = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<Context>(context);
		}

		@Override
		protected Object doInBackground(Object[] params) 
		{
			return sendExclude((Place[]) params);
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			handleExcludeResult((String) result);
		}

		/**
		 * Posts the place id to the hunch exclude endpoint with the stored auth token and locale.
		 * It returns the server's error message on ErrorException and null on success.
		 */
		protected String sendExclude(Place... params) 
		{
			Place currentPlace = params[0];
			try 
			{
				SharedPreferences settings = appContext.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

				HashMap<String, String> parameters = new HashMap<String, String>();
				HashMap<String, String> postModeParameters = new HashMap<String, String>();
				ApiClient apiClient = ApiClient.getInstance();

				postModeParameters.put("place_id", "" + currentPlace.getPlaceId());

				/* user authentication procedure */
				parameters.put("authtoken", settings.getString("authtoken", ""));
				parameters.put("locale", AppUtils.getStringPreference(appContext.get(), "language", "en"));

				String url = String.format("places/hunch/%d/exclude.json", Integer.valueOf(currentPlace.getPlaceId()));
				String response = apiClient.executeSigned(appContext.get(), url, parameters, postModeParameters, 2, false);
				LogUtils.logDebug("", response);
			} 
			catch (ErrorException e) 
			{
				return e.getErrorMessage();
			}
			return null;
		}

		protected void handleExcludeResult(String result) 
		{
			// Only errors produce a toast; success is silent.
			if (result != null) 
			{
				AppUtils.showToast(appContext.get(), result, Toast.LENGTH_LONG);
			}
		}

	}

	/**
	 * Fetch places based on search query.
	 */
	public static class FetchPlacesTask extends AsyncTask 
	{

		WeakReference<Context> appContext;
		WeakReference<BaseDrawerActivity> activityRef;
		String query = "";
		ArrayList<Place> fetchedPlaces = new ArrayList<Place>();
		int start = 0;

		public FetchPlacesTask(Context context, int start) 
		{
			this.appContext = new WeakReference<Context>(context.getApplicationContext());
			// Casts the context to BaseDrawerActivity, so callers must pass one; handleFetchResult
			// further casts it to CompletePassportActivity.
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
			this.start = start;
		}

		@Override
		protected Object doInBackground(Object[] params) 
		{
			return fetchPlaces((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			handleFetchResult((String) result);
		}

		/**
		 * Requests 30 places from start and adds "s" only for a non-empty query. It returns an
		 * error message, or null once fetchedPlaces has been filled.
		 */
		protected String fetchPlaces(String... params) 
		{
			query = params[0];
			ApiClient apiClient = ApiClient.getInstance();
			String response;
			SharedPreferences settings = appContext.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			HashMap<String, String> parameters = new HashMap<String, String>();
			HashMap<String, String> postModeParameters = new HashMap<String, String>();
			try 
			{
				parameters.put("num", "30");
				parameters.put("start", "" + start);

				if (query != null && !query.equals("")) 
				{
					parameters.put("s", query);
				}

				parameters.put("authtoken", settings.getString("authtoken", ""));
				parameters.put("locale", AppUtils.getStringPreference(appContext.get(), "language", "en"));
				response = apiClient.executeSigned(appContext.get(), "places.json", parameters, postModeParameters, 0, false);
				LogUtils.logDebug("", response);
				fetchedPlaces.addAll(ApiResponseParser.parsePlaceList(response));

				// When AppUtils.isRangeValid accepts the response, a -1 entry is appended;
				// appendPlaces strips it and leaves it out of totalCount.
				if (AppUtils.isRangeValid(response)) 
				{
					fetchedPlaces.add(new Place(-1)); // indicates fetch control place
				}
			} 
			catch (ErrorException e) 
			{
				return e.getErrorMessage();
			}
			return null;
		}

		protected void handleFetchResult(String result) 
		{
			if (result != null) 
			{
				AppUtils.showToast(appContext.get(), result, Toast.LENGTH_LONG);
			} 
			else 
			{
				// Results are dropped if the activity is already gone.
				if (activityRef.get() != null) 
				{
					((CompletePassportActivity) activityRef.get()).showPlaces(fetchedPlaces);
				}
			}
		}

		/**
		 * Called from onActivityCreated so a running task reports to the new activity after
		 * recreation.
		 */
		public void attach(Context context) 
		{
			appContext = new WeakReference<Context>(context.getApplicationContext());
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
		}

	}
}

/*
 * Shows a trip's travelers in a list and lets editors add or remove them. Loader 11 gets the trip
 * in a bundle, and its result is appended to the shared travelers list that the adapter wraps;
 * that list is then stored on the trip. Adding either opens AddTravelersListActivity and reloads
 * on the next resume, or sends an email invite and appends the invitee at once. Removing updates
 * the list first, then a background task deletes the traveler on the server and in the local
 * database. The list, load flag, trip and edit right survive recreation through the saved-state
 * bundle and a retained instance.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.AddTravelersListActivity;
import com.torvera.activities.ProfileActivity;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TravelersListFragment extends ErrorCheckingListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Traveler>> {

	/* Saved state keys */
	private final String travelersAnimatedKey = "travelersAnimated";
	private final String travelersKey = "travelers";
	private final String dataLoadedKey = "dataLoaded";
	
	/**
	 * Set to true when the first load starts, not when it finishes, so a recreated view does not
	 * start a second load.
	 */
	private boolean dataLoaded = false;
	/**
	 * Set when the add activity is launched; onResume consumes it once to reload the list on
	 * return.
	 */
	private boolean needsReload = false;
	
	/**
	 * Same row layout as a traveler, relabelled as the add row; it is attached to the list only
	 * when canEdit is true.
	 */
	private View footerView;
	
	/* Travelers adapter */
	protected TravelerAdapter adapter = null;
	/**
	 * The adapter is built over this same list instance, so every change must be made in place and
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<Traveler> travelers = new ArrayList<Traveler>();
	private Trip trip;
	
	private boolean canEdit = false;
	/**
	 * Passed to the loader as "isRefreshing"; it is reset to false only after a load succeeds.
	 */
	private boolean refreshing = false;
	
	/**
	 * Held so that after the activity is recreated, onActivityCreated can point a running task at
	 * the new activity.
	 */
	private RemoveTravelerTask removeTask;
	private InviteTravelersFragment.SendInviteTask inviteTask;
	
	/**
	 * Used when the system recreates the fragment; trip and canEdit then come from the saved
	 * bundle in onCreate.
	 */
	public TravelersListFragment() {

	}
	
	public TravelersListFragment(Trip trip, boolean canEdit) {
		this.trip = trip;
		this.canEdit = canEdit;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// With a retained instance, onCreate runs only when the fragment object itself is created,
		// so the bundle branch below restores state after the fragment was fully destroyed.
		setRetainInstance(true);
		
		if (savedInstanceState != null) {
			dataLoaded = savedInstanceState.getBoolean(dataLoadedKey);
			// Filled in place rather than reassigned, so the adapter built next and later ones
			// share this list.
			travelers.addAll((ArrayList<Traveler>) savedInstanceState.getSerializable(travelersKey));
			
			// The adapter is built here so its animated positions can be restored;
			// onActivityCreated carries them over to the adapter it builds.
			adapter = new TravelerAdapter(getActivity(), R.layout.traveler_list_item,
					travelers);
			adapter.setAnimatedPositions((ArrayList) savedInstanceState.getSerializable(travelersAnimatedKey));
			trip = (Trip) savedInstanceState.getParcelable("trip");
			canEdit = savedInstanceState.getBoolean("canEdit");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// True only once no load is running, so a restored fragment shows the saved list and does
		// not start the loader again in onActivityCreated.
		outState.putBoolean(dataLoadedKey, dataLoaded && !getLoaderManager().hasRunningLoaders());
		outState.putSerializable(travelersAnimatedKey, adapter.getAnimatedPositions());
		outState.putSerializable(travelersKey, travelers);
		outState.putParcelable("trip", trip);
		outState.putBoolean("canEdit", canEdit);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (needsReload) {
			needsReload = false;

			setListShown(false);
			// Cleared first because onLoadFinished appends rather than replaces; without this, the
			// reloaded travelers would follow the old ones.
			travelers.clear();
			adapter.notifyDataSetChanged();

			Bundle bundle = new Bundle();
			bundle.putParcelable("trip", trip);

			// restartLoader drops any cached result of loader 11, so travelers added in the other
			// activity are fetched.
			getLoaderManager().restartLoader(
					11, bundle,
					this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets long-pressed rows open the delete menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		
		// Both tasks may outlive the previous activity because the fragment instance is retained;
		// rebinding keeps their toasts and dialogs on a live context.
		if(removeTask != null) {
			removeTask.updateContext(getActivity());
		}
		
		if(inviteTask != null) {
			inviteTask.attach(getActivity());
		}
		
		footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.traveler_list_item, null);
		footerView.findViewById(R.id.iv_user_photo).setVisibility(View.GONE);
		((TextView)footerView.findViewById(R.id.tv_user_name)).setText(R.string.label_add_traveler);
		AppUtils.setTextColorFromXml(getActivity(), (TextView)footerView.findViewById(R.id.tv_user_name), R.drawable.text_green_cell_selector);
		footerView.setMinimumHeight(AppUtils.dipToPixels((Context) getActivity(), 60));
		footerView.setTag(true);
		
		// Footers are attached before setListAdapter because some platform versions reject footers
		// added after an adapter is set.
		updateFooter();

		// Keeps the positions that were already animated, whether restored in onCreate or taken
		// from the previous view's adapter, so rows are not animated again.
		ArrayList<Integer> animatedPositions = adapter != null ? adapter.getAnimatedPositions() : null;
		adapter = new TravelerAdapter(getActivity(), R.layout.traveler_list_item,
				travelers);
		if (animatedPositions != null) {
			adapter.setAnimatedPositions(animatedPositions);
		}
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The footer row comes after the last traveler
				if (position == adapter.getCount()) {
					showAddDialog();
				} else {
					Traveler item = adapter.getItem(position);

					// A user id of -1 gets a toast with the traveler's name instead of opening
					// ProfileActivity.
					if (item.getUser().getId() != -1) {
						Intent intent = new Intent(getActivity(), ProfileActivity.class);
						intent.putExtra("user_id", item.getUser().getId());
						getActivity().startActivity(intent);
					} else {
						AppUtils.showToast(
								getActivity(),
								String.format(
										getString(R.string.toast_join_friend_torvera),
										item.getFullName()), Toast.LENGTH_LONG);
					}
				}
			}
		});

		
		// The action bar is set up and the first load started only once per fragment instance.
		if (!dataLoaded) {

			dataLoaded = true;
			// Set up the action bar
			((BaseDrawerActivity) getActivity()).getSupportActionBar()
					.setTitle(R.string.title_travelers);
			((BaseDrawerActivity) getActivity()).getSupportActionBar()
					.setDisplayHomeAsUpEnabled(true);
			((BaseDrawerActivity) getActivity()).getSupportActionBar()
					.setHomeButtonEnabled(true);

			setListShown(false);

			Bundle bundle = new Bundle();
			bundle.putParcelable("trip", trip);

			// initLoader reuses an existing loader 11 and its result if one exists, unlike the
			// refresh and resume paths.
			getLoaderManager().initLoader(
					11, bundle,
					this);

		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(R.string.menu_refresh)
				.setIcon(R.drawable.ic_menu_refresh_selector)
				.setShowAsActionFlags(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM)
				.setOnMenuItemClickListener(
						new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

							public boolean onMenuItemClick(
									com.actionbarsherlock.view.MenuItem item) {

								// Refresh is ignored while a load runs; otherwise two results
								// would be appended to the same list.
								if (!getLoaderManager().hasRunningLoaders()) {
									setListShown(false);

									clearTravelers();

									Bundle bundle = new Bundle();
									refreshing = true;
									bundle.putParcelable("trip", trip);
									bundle.putBoolean(
											"isRefreshing",
											refreshing);

									getLoaderManager().restartLoader(
											11,
											bundle, TravelersListFragment.this);
								}

								// Returning false leaves the menu's normal item handling in place.
								return false;
							}
						});

		if (canEdit) {
			menu.add(R.string.menu_add)
					.setIcon(R.drawable.ic_menu_add_selector)
					.setShowAsActionFlags(
							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
					.setOnMenuItemClickListener(
							new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

								public boolean onMenuItemClick(
										com.actionbarsherlock.view.MenuItem item) {
									showAddDialog();
									return false;
								}
							});
		}

	}

	@Override
	public Loader<ArrayList<Traveler>> onCreateLoader(int loaderId, Bundle bundle) {
		// The fragment serves only loader 11; any other id gets no loader.
		if (loaderId == 11) {
			return new TravelersLoader(getActivity(), bundle);
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Traveler>> loader,
			ArrayList<Traveler> data) {

		if (loader.getId() == 11) {

			try {
				// On an error result nothing is appended; a toast is shown and the list revealed.
				throwIfError((ResultLoader) loader);

				// The fetched travelers are cached in the background while the same data is
				// appended here.
				TravelersLoader.TravelersCacheTask task = new TravelersLoader.TravelersCacheTask(getActivity());
				task.execute(data);

				travelers.addAll(data);
				showTravelers();
				// The trip is handed the full list, so a later removeTraveler can take the same
				// traveler out of the trip.
				trip.setTravelers(travelers);
				refreshing = false;
			} catch (Exception ex) {
				setListShown(true);
				AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(ex), Toast.LENGTH_LONG);
			}

		}

	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Traveler>> loader) {
		if(loader.getId() == 11) {
			LogUtils.logDebug(getTag(), "LOADER TRAVELERS RESETED");
		}
	}

	/**
	 * Also clears the animated positions, so a manual refresh animates all rows again; the resume
	 * reload keeps them.
	 */
	private void clearTravelers() {
		travelers.clear();
		adapter.clearAnimatedPositions();
		adapter.notifyDataSetChanged();
	}

	private void showTravelers() {
		
		
		
		setListShown(true);
		adapter.notifyDataSetChanged();
	}

	private void updateFooter() {
		// Removing first makes repeated calls safe: the footer is attached at most once and is
		// detached when canEdit is false.
		getListView().removeFooterView(footerView);
		
		if(canEdit) {
			getListView().addFooterView(footerView);
		}
	}
	
	/**
	 * The choices at indexes 0 to 3 map to phone, facebook, email and torvera, and each choice is
	 * logged as an event before acting.
	 */
	public void showAddDialog() {

		AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(
				getActivity(), R.style.Theme_TorveRa_Light_Dialog));

		adb.setTitle(R.string.dialog_add_traveler_title).setSingleChoiceItems(
				R.array.select_dialog_search_friends, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						String method = null;

						if (which == 0) {
							AppUtils.logEventFromResource(
									getActivity(),
									"Travelers",
									"Show contacts",
									R.string.com_torvera_activities_TravelersListActivity);
							method = "phone";
						} else if (which == 1) {
							AppUtils.logEventFromResource(
									getActivity(),
									"Travelers",
									"Show facebook",
									R.string.com_torvera_activities_TravelersListActivity);
							method = "facebook";
						} else if (which == 2) {
							AppUtils.logEventFromResource(
									getActivity(),
									"Travelers",
									"Show email",
									R.string.com_torvera_activities_TravelersListActivity);
							method = "email";
						} else if (which == 3) {
							AppUtils.logEventFromResource(
									getActivity(),
									"Travelers",
									"Show torvera",
									R.string.com_torvera_activities_TravelersListActivity);
							method = "torvera";
						}

						// Email invites stay in this screen; the other methods open
						// AddTravelersListActivity and set needsReload so onResume refetches
						// afterwards.
						if ("email".equals(method)) {
							showInviteEmailDialog();
						} else {
							needsReload = true;
							Intent intent = new Intent(getActivity(),
									AddTravelersListActivity.class);
							intent.putExtra("trip", trip);
							intent.putExtra("method", method);
							startActivity(intent);
						}

						// A choice closes the dialog at once, without waiting for the cancel
						// button.
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				}).setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		adb.create().show();
	}

	public void showInviteEmailDialog() {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View dialogView = inflater.inflate(R.layout.dialog_invite_email, null);
		AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(
				getActivity(), R.style.Theme_TorveRa_Light_Dialog));

		adb.setTitle(R.string.dialog_title_invite_email)
				.setView(dialogView)
				.setPositiveButton(R.string.dialog_accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								EditText emailEditor = (EditText) dialogView
										.findViewById(R.id.email);
								String email = emailEditor.getText().toString().trim();

								// An invalid address only shows a toast; the dialog still closes,
								// since an AlertDialog button dismisses it.
								if (!AppUtils.isValidEmail(email)) {
									AppUtils.showToastResource(getActivity(), R.string.toast_email_validation,
											Toast.LENGTH_LONG);
								} else {

									inviteByEmail(email);
								}
							}
						})
				.setNegativeButton(R.string.dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});

		adb.create().show();
	}

	/**
	 * Builds a local traveler whose name and user data are the address, sends the invite in the
	 * background and shows the row at once without waiting for the server.
	 */
	public void inviteByEmail(String email) {
		AppUtils.logEventFromResource(
				getActivity(),
				"Travelers",
				"Invite email",
				R.string.com_torvera_activities_TravelersListActivity);

		Traveler traveler = new Traveler();
		traveler.setService("email");
		traveler.setUserData(email);
		traveler.setFullName(email);

		inviteTask = new InviteTravelersFragment.SendInviteTask(getActivity(), trip);
		inviteTask.execute(traveler);
		
		travelers.add(traveler);
		
		showTravelers();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (canEdit) {
			// Positions at or past the adapter count are the footer, which gets no delete entry.
			if (((AdapterView.AdapterContextMenuInfo) menuInfo).position < getListAdapter()
					.getCount())
				menu.add(0, 1, 0, R.string.contextmenu_delete_from_trip);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean result = true;

		switch (item.getItemId()) {
		case 1:
			// The row id is passed as the traveler id that removeTraveler looks for in the list.
			removeTraveler((int) menuInfo.id);
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Looks up the traveler by id in a linear scan; an id with no match does nothing. Without a
	 * network it only shows the connection dialog.
	 */
	public void removeTraveler(int travelerId) {
		if (AppUtils.isNetworkAvailable(getActivity())) {

			Traveler traveler = null;
			for (Traveler s : travelers) {
				if (s.getId() == travelerId) {
					traveler = s;
		
					break;
				}
			}

			if (traveler != null) {

				// The trip owner can't be removed
				if (traveler.getUser().getId() != -1
						&& traveler.getUser().getId() == trip.getUser().getId()) {
					AppUtils.showToastResource(getActivity(), R.string.toast_cant_delete_owner,
							Toast.LENGTH_LONG);
				} else {
					// Removed from the trip and the list before the server call; if the server
					// reports an error, only a toast is shown and the row stays gone.
					trip.getTravelers().remove(traveler);
					travelers.remove(traveler);
					adapter.notifyDataSetChanged();

					removeTask = new RemoveTravelerTask(getActivity(), trip);
					removeTask.execute(traveler);
				}

			}

		} else {
			AppUtils.showConnectionDialog(getActivity());
		}
	}

	/**
	 * Static and holding only weak context references, so a running task does not keep the
	 * fragment or a destroyed activity alive.
	 */
	public static class RemoveTravelerTask extends
			AsyncTask<Traveler, Void, String> {
		
		WeakReference<Context> appContext;
		WeakReference<Context> activityContext;
		Trip trip;
		
		public RemoveTravelerTask(Context activityContext, Trip trip) {
			super();
			
			this.appContext = new WeakReference<Context>(activityContext.getApplicationContext());
			this.activityContext = new WeakReference<Context>(activityContext);
			this.trip = trip;
		}

		protected String doInBackground(Traveler... travelers) {
			
			return removeFromServer(travelers);
		}

		protected void onPostExecute(String data) {
			showError(data);
		}

		protected String removeFromServer(Traveler... travelers) {
			String error = null;
			
			// Only the first traveler passed to execute is removed.
			Traveler traveler = travelers[0];

			try {
			
				SharedPreferences prefs = appContext.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
				HashMap<String, String> params = new HashMap<String, String>();
				HashMap<String, String> urlParams = new HashMap<String, String>();
				ApiClient api = ApiClient.getInstance();

				// The trip and traveler ids appear both as URL parameters and in the formatted
				// path, e.g. trip 5 and traveler 9 give "trips/5/travelers/9.json".
				urlParams.put("trip_id",
						trip.getId() + "");
				urlParams.put("traveler_id",
						traveler.getId() + "");

				// The stored auth token and the language preference, defaulting to "en", go with
				// the signed request.
				params.put("authtoken",
						prefs.getString("authtoken",
								""));
				params.put("locale",
						AppUtils.getStringPreference(appContext.get(),
								"language",
								"en"));

				String response = api.executeSigned(
						appContext.get(),
						String.format("trips/%d/travelers/%d.json",
								Integer.valueOf(trip.getId()),
								Integer.valueOf(traveler.getId())),
						params, urlParams, 3, false);

				LogUtils.logDebug("", response);

				// The local row is deleted only when the server call returned without an
				// ErrorException.
				TravelerDb travelerDb = new TravelerDb(DbAdapter.getInstance(appContext
						.get()));
				travelerDb.delete(traveler.getId());
				
			} catch(ErrorException ex) {
				// Returns the server's message so onPostExecute can toast it on the main thread;
				// null means success and shows nothing.
				error = ex.getErrorMessage();
			}
			
			return error;
		}
		
		protected void showError(String error) {
			if(error != null) {
				AppUtils.showToast(appContext.get(), error, Toast.LENGTH_LONG);
			}
		}

		/**
		 * Replaces both weak references, so a later toast uses the new activity's application
		 * context.
		 */
		public void updateContext(Context context) { 
			this.appContext = new WeakReference<Context>(context.getApplicationContext());
			this.activityContext = new WeakReference<Context>(context);
		}
		
	}
	
	
}

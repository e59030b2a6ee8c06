/*
 * Shows one trip as a list of its places with a header of dates, travelers and an offline download
 * button, plus footers for suggested cities or an empty notice. A loader (id 2) reloads the trip
 * and, once it finishes, refreshes the header, rebuilds the place list and starts the suggestions
 * load. Three static AsyncTasks delete a place, fetch travelers and fetch suggested cities; each
 * reads the local database first, may call the server, and reports back through the hosting
 * TripActivity. The fragment is retained, so running tasks outlive the activity and get the new
 * context in onActivityCreated. The preference "update_suggestions_trip_<id>" is set by a place
 * deletion and cleared by a successful suggestions fetch, which makes the next suggestions load go
 * to the server.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.AddPlacesToTripActivity;
import com.torvera.activities.EditTripActivity;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.activities.SearchPlaceActivity;
import com.torvera.activities.TravelersListActivity;
import com.torvera.activities.TripActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;
import com.torvera.services.DownloadTripService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Must be hosted by a TripActivity, because several methods and tasks cast the activity to it. The
 * hosting activity relays download progress, travelers and suggestions back through the public
 * methods below.
 */
public class TripFragment extends ErrorCheckingListFragment implements
		LoaderManager.LoaderCallbacks {

	/**
	 * Task fields are kept so that onActivityCreated can point a still running task at the new
	 * activity after the fragment is retained across recreation.
	 */
	private PlaceDeleteTask placeDeleteTask;
	private TravelersTask travelersTask;
	private SuggestedCitiesTask suggestionsTask;
	private ProfileFragment.TripLeaveTask tripDeleteTask;
	protected PlaceAdapter2 placesAdapter = null;
	private Trip trip;
	private User user;
	private final String placesAnimatedKey = "placesAnimated";
	private final String placesKey = "places";
	private final String suggestedCitiesKey = "suggestedCities";
	private final String loadingSuggestionsKey = "isLoadingSuggestions";
	/**
	 * True when the viewer may change the trip. It gates the edit menu items, the context menu
	 * delete, the suggestions footer, the suggestions load and the download progress frame.
	 * onTripJoined sets it to true.
	 */
	private boolean canEdit = false;
	private LayoutInflater inflater;

	/**
	 * While non-null, the download button becomes a join button that starts login with this id,
	 * and updateDownloadButton leaves the button alone.
	 */
	private String facebookRequestId = null;

	/**
	 * Set when the travelers screen is opened, so onResume refetches travelers after the user
	 * returns from it.
	 */
	private boolean travelersReloadPending = false;
	/**
	 * True while a user-started refresh is in flight. It is passed to the loader and to
	 * TravelersTask to force a server fetch, and handleTripLoaded clears it.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set by loadSuggestions and cleared only in showSuggestedCities. While it is set, no second
	 * suggestions task starts and the footer spinner is not hidden.
	 */
	private boolean isLoadingSuggestions = false;
	/**
	 * Consumed once in handleTripLoaded, where it asks the user whether to download the trip again
	 * from zero.
	 */
	private boolean redownloadPending = false;
	/**
	 * Backing list of the places adapter. It is mutated in place (clear and addAll) instead of
	 * replaced, so the adapter keeps seeing the same list.
	 */
	private ArrayList<Place> places = new ArrayList<Place>();
	// views
	private View noDataFooter;
	private View suggestionsFooter;
	private FrameLayout downloadFrame;
	private ProgressBar downloadProgress;
	private TextView downloadText;
	private TextView downloadTripText;
	private RelativeLayout downloadTripButton;
	private ImageView userPhoto1;
	private ImageView userPhoto2;
	private ImageView userPhoto3;
	private TextView tripDatesText;

	/**
	 * Last suggestions shown. It is passed on to the destination search, and while it is empty
	 * each trip load triggers a new suggestions load.
	 */
	private ArrayList<Place> suggestedCities = new ArrayList<Place>();

	/**
	 * Needed because the framework recreates fragments through the no-argument constructor. The
	 * state then comes back from the saved Bundle, not from the other constructor.
	 */
	public TripFragment() {
	}

	/**
	 * Assigns the owner to the passed trip, so trip must not be null. These arguments are not kept
	 * by the framework on recreation; onSaveInstanceState persists them instead.
	 */
	public TripFragment(Trip trip, User u, boolean canEdit,
			String facebookRequestId, boolean redownload) {
		if (this.trip == null) {
			this.trip = trip;
		}
		this.user = u;
		this.canEdit = canEdit;
		this.trip.setOwner(user);
		this.facebookRequestId = facebookRequestId;
		redownloadPending = redownload;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps the fields and task references across configuration
		// changes. onCreate is then not called again, so the Bundle branch below runs only when
		// the fragment is rebuilt from saved state.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			places.addAll((ArrayList<Place>) savedInstanceState
					.getSerializable(placesKey));
			// An adapter is built here only to carry the animated positions. onActivityCreated
			// replaces it and copies those positions over.
			placesAdapter = new PlaceAdapter2(getActivity(),
					R.layout.trip_list_item, places);
			placesAdapter
					.setAnimatedPositions((ArrayList<Integer>) savedInstanceState
							.getSerializable(placesAnimatedKey));
			trip = savedInstanceState.getParcelable("trip");
			user = savedInstanceState.getParcelable("user");
			canEdit = savedInstanceState.getBoolean("canEdit");
			isRefreshing = savedInstanceState.getBoolean("isRefreshing");
			isLoadingSuggestions = savedInstanceState
					.getBoolean(loadingSuggestionsKey);
			facebookRequestId = savedInstanceState
					.getString("facebook_request_id");
			suggestedCities.addAll((ArrayList<Place>) savedInstanceState
					.getSerializable(suggestedCitiesKey));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(placesAnimatedKey,
				placesAdapter.getAnimatedPositions());
		outState.putSerializable(placesKey, places);
		outState.putParcelable("trip", trip);
		outState.putParcelable("user", user);
		outState.putBoolean("canEdit", canEdit);
		outState.putBoolean("isRefreshing", isRefreshing);
		outState.putBoolean(loadingSuggestionsKey, isLoadingSuggestions);
		outState.putString("facebook_request_id", facebookRequestId);
		outState.putSerializable(suggestedCitiesKey, suggestedCities);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each surviving task drops its reference to the destroyed activity and takes the new one,
		// so its results reach the current screen.
		if (placeDeleteTask != null) {
			placeDeleteTask.setContext(getActivity());
		}
		if (tripDeleteTask != null) {
			tripDeleteTask.attachContext(getActivity());
		}
		if (travelersTask != null) {
			travelersTask.setContext(getActivity());
		}
		if (this.suggestionsTask != null) {
			suggestionsTask.setContext(getActivity());
		}
		// The adapter is rebuilt for the new activity context, while the positions already
		// animated are carried over so rows do not animate again.
		ArrayList<Integer> animatedPositions = placesAdapter != null ? placesAdapter
				.getAnimatedPositions() : null;
		placesAdapter = new PlaceAdapter2(getActivity(),
				R.layout.trip_list_item, places);
		if (animatedPositions != null) {
			placesAdapter.setAnimatedPositions(animatedPositions);
		}
		registerForContextMenu(getListView());
		// init inflater
		inflater = getLayoutInflater(savedInstanceState);
		// init static views
		View headerLayout = getLayoutInflater(savedInstanceState).inflate(
				R.layout.trip_list_header, null);
		noDataFooter = getLayoutInflater(savedInstanceState).inflate(
				R.layout.footer_no_data, null);
		suggestionsFooter = getLayoutInflater(savedInstanceState).inflate(
				R.layout.footer_trip_suggestions, null);

		downloadFrame = (FrameLayout) headerLayout
				.findViewById(R.id.frame_pb_download);
		downloadProgress = (ProgressBar) headerLayout
				.findViewById(R.id.pb_download);
		downloadText = (TextView) headerLayout.findViewById(R.id.tv_download);
		downloadTripText = (TextView) headerLayout
				.findViewById(R.id.tv_download_trip);
		downloadTripButton = (RelativeLayout) headerLayout
				.findViewById(R.id.bt_download_trip);

		userPhoto1 = (ImageView) headerLayout
				.findViewById(R.id.iv_user_photo1);
		userPhoto2 = (ImageView) headerLayout
				.findViewById(R.id.iv_user_photo2);
		userPhoto3 = (ImageView) headerLayout
				.findViewById(R.id.iv_user_photo3);

		tripDatesText = (TextView) headerLayout.findViewById(R.id.tv_trip_dates);

		// Clearing the adapter before addHeaderView allows a header to be added to a list that may
		// already have had an adapter set. The real adapter is set again at the end of this
		// method.
		setListAdapter(null);
		getListView().addHeaderView(headerLayout);
		getListView().setDividerHeight(0);
		getListView().setBackgroundColor(
				getResources().getColor(R.color.background_app));
		getListView().setSelector(android.R.color.transparent);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows added as headers or footers report id -1, so only place rows open the place
				// details.
				if (id != -1) {
					AppUtils.logEventFromResource(getActivity(),
							"Trip", "City info",
							R.string.com_torvera_activities_TripActivity);
					Intent intent = new Intent(getActivity(),
							PlaceInfoActivity.class);
					intent.putExtra("place",
							(Place) parent.getItemAtPosition(position));
					intent.putExtra("trip", trip);
					intent.putExtra("is_city_trip", true);
					startActivity(intent);
				}
			}
		});

		// init static actions
		FrameLayout friendsLayout = (FrameLayout) headerLayout
				.findViewById(R.id.fl_invite_friends);

		friendsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				travelersReloadPending = true;
				AppUtils.logEventFromResource(getActivity(),
						"Travelers", "Open",
						R.string.com_torvera_activities_TripActivity);
				Intent intent = new Intent(getActivity(),
						TravelersListActivity.class);
				intent.putExtra("trip", trip);
				intent.putExtra("canEdit", canEdit);
				startActivity(intent);
			}
		});

		suggestionsFooter.findViewById(R.id.tv_other_city).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openDestinationSearch();
					}
				});

		// Editors see the download button. Viewers holding a join request id see it relabelled as
		// a join button with no icon. Anyone else does not see it.
		if (canEdit) {
			downloadTripButton.setVisibility(View.VISIBLE);
		} else if (facebookRequestId != null) {
			downloadTripText.setText(R.string.label_join_trip);
			downloadTripText.setCompoundDrawables(null, null, null, null);
			downloadTripButton.setVisibility(View.VISIBLE);
		} else {
			downloadTripButton.setVisibility(View.GONE);
		}

		downloadTripButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The branches run in priority order: a pending join goes to login, a trip without
				// places shows a toast, and a label reading the stop text pauses the download.
				// Otherwise the download starts, which needs a network. The button's current text
				// is the only record of whether a download is running.
				if (facebookRequestId != null) {
					DialogUtils.startLoginActivityWithExtras(getActivity(),
							R.string.com_torvera_activities_TripActivity, "", "",
							facebookRequestId);
				} else if (trip.getPlaces().size() == 0) {
					AppUtils.showToastResource(getActivity(),
							R.string.toast_download_trip_without_cities,
							Toast.LENGTH_LONG);
				} else if (downloadTripText.getText().equals(
						getString(R.string.bt_stop_download))) {
					AppUtils.logEventFromResource(getActivity(),
							"Trip", "Pause Download",
							R.string.com_torvera_activities_TripActivity);

					// After a pause the label returns to update for a complete trip. For an
					// incomplete trip it becomes resume if some progress was made (progress above
					// 0) and download if none was.
					if (trip.isComplete()) {
						downloadTripText
								.setText(R.string.bt_update_trip_offline);
						downloadTripText
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_download_trip, 0, 0, 0);
						downloadTripButton
								.setBackgroundResource(R.drawable.grey_button_selector);
					} else {
						if (trip.getProgress() > 0)
							downloadTripText
									.setText(R.string.bt_resume_trip_offline);
						else
							downloadTripText
									.setText(R.string.bt_download_trip_offline);
						downloadTripText
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_download_trip, 0, 0, 0);
						downloadTripButton
								.setBackgroundResource(R.drawable.green_button_selector);
					}

					stopDownload();

				} else if (!AppUtils.isNetworkAvailable(getActivity())) {
					AppUtils.showConnectionDialog(getActivity());
				} else {
					if (downloadTripText.getText().equals(
							getString(R.string.bt_resume_trip_offline))) {
						AppUtils.logEventFromResource(
								getActivity(), "Trip",
								"Restart Download",
								R.string.com_torvera_activities_TripActivity);
					} else {
						AppUtils.logEventFromResource(
								getActivity(), "Trip",
								"Start Download",
								R.string.com_torvera_activities_TripActivity);
					}

					// A complete trip asks for confirmation before downloading again. An
					// incomplete one shows the rate dialog and starts at once.
					if (trip.isComplete()) {
						DialogUtils
								.createTitledDialog(
										getActivity(),
										R.string.dialog_title_atention,
										R.string.download_trip_again,
										R.string.label_afirmative,
										R.string.label_negative,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												startDownloadUi();
											}
										},
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					} else {
						DialogUtils.showRateDialog(getActivity());
						startDownloadUi();
					}
				}
			}

		});

		setListAdapter(placesAdapter);
		reloadTrip();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before the task starts, so each visit to the travelers screen causes
		// only one refetch.
		if (travelersReloadPending) {
			travelersReloadPending = false;
			travelersTask = new TravelersTask(getActivity(), trip, isRefreshing);
			travelersTask.execute(new Void[0]);
		}
	}

	private void startDownloadUi() {
		downloadTripText.setText(R.string.bt_stop_download);
		downloadTripText.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_download_trip_stop, 0, 0, 0);
		downloadTripButton.setBackgroundResource(R.drawable.red_button_selector);
		startDownloadService();
	}

	@Override
	public Loader<Trip> onCreateLoader(int id, Bundle args) {
		// Only loader id 2 is served. It is the same id that reloadTrip and the refresh menu item
		// restart.
		if (id == 2) {
			return new TripLoader(getActivity(), args);
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleTripLoaded(loader, (Trip) data);
	}

	public void handleTripLoaded(Loader<Trip> loader, Trip trip) {
		// Any error carried by the loader is thrown here and ends in the catch below as a long
		// toast, so no view is refreshed for a failed load.
		if (loader.getId() == 2) {
			try {
				throwIfError((ResultLoader) loader);
				// The loaded trip is first written back through SaveTripTask. The field is
				// replaced only after that, so later UI code reads the new trip.
				new TripLoader.SaveTripTask(getActivity(), isRefreshing)
						.execute(new Trip[] { trip });

				this.trip = trip;
				((TripActivity) getActivity()).showProgress(true);
				setListShown(true);
				refreshTripViews();
				reloadPlaces();

				isRefreshing = false;

				// Suggestions are requested again only if none are cached, which avoids a second
				// fetch after reloadTrip has already started one.
				if (suggestedCities.size() == 0) {
					loadSuggestions();
				}

				if (redownloadPending) {
					redownloadPending = false;
					DialogUtils
							.createTitledDialog(
									getActivity(),
									R.string.dialog_title_atention,
									R.string.dialog_msg_redownload_trip,
									R.string.label_afirmative,
									R.string.label_negative,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (!AppUtils
													.isNetworkAvailable(getActivity())) {
												AppUtils.showConnectionDialog(getActivity());
											} else {
												// set trip progress to 0
												TripFragment.this.trip.setProgress(0.0f);
												new TripDB(DbAdapter
														.getInstance(getActivity()))
														.updateOffline(
																TripFragment.this.trip.getId(),
																0.0f);
												startDownloadUi();
											}
										}
									},
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			} catch (Exception e) {
				AppUtils.showToast(getActivity(),
						AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
			}

		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Only logs. The fragment keeps the last trip it received, and the views stay as they are.
		if (loader.getId() == 2) {
			LogUtils.logDebug(getTag(), "LOADER TRIP RESETED");
		}
	}

	/**
	 * Starts a travelers fetch on every call, including each progress update from
	 * updateTripProgress.
	 */
	private void refreshTripViews() {
		travelersTask = new TravelersTask(getActivity(), trip, isRefreshing);
		travelersTask.execute(new Void[0]);

		if (trip.getDateInit() != null && trip.getDateEnd() != null) {
			Calendar calInit = Calendar.getInstance();
			Calendar calEnd = Calendar.getInstance();
			calInit.setTime(trip.getDateInit());
			calEnd.setTime(trip.getDateEnd());

			String dates;
			// Within one year the year is printed once, after the end date (pattern "MMM dd - MMM
			// dd, yyyy"). Across years both dates carry it. The result is upper-cased.
			if (calInit.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)) {
				dates = DateUtils.formatDate(trip.getDateInit(), "MMM dd")
						+ " - "
						+ DateUtils.formatDate(trip.getDateEnd(),
								"MMM dd, yyyy");
			} else {
				dates = DateUtils.formatDate(trip.getDateInit(),
						"MMM dd, yyyy")
						+ " - "
						+ DateUtils.formatDate(trip.getDateEnd(),
								"MMM dd, yyyy");
			}

			dates = dates.toUpperCase();
			tripDatesText.setText(dates);
		} else {
			// Without both dates the day count is shown instead, for example 5 days gives "5 "
			// followed by the localized word for days.
			tripDatesText.setText(trip.getDays() + " " + getString(R.string.days));
		}
		
		updateDownloadButton();
		// The progress frame is shown only when a download is running and this trip is queued in
		// the service or is the trip being downloaded.
		updateDownloadProgress(isDownloading()
				&& (getDownloadService().pendingTripIds.contains(trip.getId()) || AppUtils
						.getApp(getActivity()).getDownloadingTripId() == trip.getId()));
	}

	public void reloadTrip() {
		// Hides the list until handleTripLoaded calls setListShown(true). The suggestions load
		// started here is skipped by loadSuggestions when the trip has no cities or one is already
		// loading.
		setListShown(false);
		Bundle args = new Bundle();
		args.putParcelable("trip", trip);
		getLoaderManager().restartLoader(2, args, this);
		loadSuggestions();
	}

	private void reloadPlaces() {
		// Copies the trip's places into the shared list and resets the animation record, so every
		// row animates once after a reload.
		places.clear();
		places.addAll(trip.getPlaces());
		placesAdapter.clearAnimatedPositions();
		placesAdapter.notifyDataSetChanged();
		updateFooters();
	}

	private boolean isTripOver() {
		if (trip.getDateEnd() != null) {
			// The end date is copied first so that adding a day does not change the trip's own
			// date.
			Date tripEnd = new Date(trip.getDateEnd().getTime());
			// 24 * 3600 * 1000 = 86,400,000 ms. A trip whose end time has passed counts as over
			// only after this extra day has also passed.
			tripEnd.setTime(tripEnd.getTime() + 24 * 3600 * 1000); // add one
																	// day
			Date now = new Date();

			if (tripEnd.getTime() < now.getTime()) {
				return true;
			}
		}
		return false;
	}

	private void updateFooters() {
		// Both footers are removed first so that repeated calls never add a footer twice.
		getListView().removeFooterView(noDataFooter);
		getListView().removeFooterView(suggestionsFooter);
		if (canEdit) {
			if (AppUtils.isNetworkAvailable(getActivity())
					&& places.size() >= 0 && !isTripOver()) {
				getListView().addFooterView(suggestionsFooter, null, false);
			}
		} else {
			// Viewers get a notice only when the trip has no places. Its text depends on whether a
			// network is available.
			if (places.size() == 0) {
				if (!AppUtils.isNetworkAvailable(getActivity())) {
					((TextView) noDataFooter.findViewById(R.id.tv_no_data))
							.setText(R.string.no_data_conn);
				} else {
					((TextView) noDataFooter.findViewById(R.id.tv_no_data))
							.setText(R.string.no_data_cities);
				}
				getListView().addFooterView(noDataFooter, null, false);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// 0 and 1 are the action bar flags never and if room. Refresh appears in the action bar
		// only for viewers who cannot edit.
		int showAsAction = (canEdit ? 0 : 1);
		menu.add(R.string.menu_share)
				.setIcon(R.drawable.ic_menu_share_selector)
				.setShowAsActionFlags(1)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Private trips only show a toast. Public trips share text built from the
						// title and the trip URL through a chooser.
						if (trip != null) {
							if (trip.isPrivate()) {
								AppUtils.showToastResource(getActivity(),
										R.string.toast_share_trip_private,
										Toast.LENGTH_LONG);
							} else {
								AppUtils.logEventFromResource(getActivity(),
										"Share", "Trip",
										R.string.com_torvera_activities_TripActivity);

								int shareString = canEdit ? R.string.share_my_trip
										: R.string.share_other_trip;
								Intent shareIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										String.format(getActivity()
												.getString(shareString),
												trip.getTitle(), trip.getUrl()));
								startActivity(Intent
										.createChooser(
												shareIntent,
												getString(R.string.dialog_title_share_chooser)));
							}
						}
						return false;
					}
				});
		if (canEdit) {
			menu.add(R.string.menu_edit)
					.setIcon(R.drawable.ic_menu_edit_selector)
					.setShowAsActionFlags(0)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							AppUtils.logEventFromResource(getActivity(),
									"Edit trip", "Open",
									R.string.com_torvera_activities_TripActivity);

							Intent intent = new Intent(getActivity(),
									EditTripActivity.class);
							intent.putExtra("trip", trip);
							intent.putExtra("user", user);
							startActivity(intent);
							return false;
						}
					});
			menu.add(R.string.menu_add_destination)
					.setIcon(R.drawable.ic_menu_add_selector)
					.setShowAsActionFlags(0)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							openDestinationSearch();
							return false;
						}
					});
			// The title is delete for the trip owner and leave for anyone else, judged by
			// comparing the owner id with the stored user id.
			menu.add((trip.getUser().getId() == (AppUtils.getUserId(getActivity())) ? R.string.contextmenu_delete_trip
					: R.string.contextmenu_leave_trip))
					.setShowAsActionFlags(0)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							confirmDeleteTrip();
							return false;
						}
					});
		}

		menu.add(R.string.menu_refresh)
				.setIcon(R.drawable.ic_menu_refresh_selector)
				.setShowAsActionFlags(showAsAction)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// A refresh is ignored while a load is running. Otherwise it forces server
						// fetches by setting isRefreshing and passing it to the loader.
						if (!getLoaderManager().hasRunningLoaders()) {
							setListShown(false);
							Bundle args = new Bundle();
							args.putParcelable("trip", trip);
							isRefreshing = true;
							args.putBoolean("isRefreshing", isRefreshing);
							getLoaderManager().restartLoader(2,
									args, TripFragment.this);
							loadSuggestions();
						}
						return false;
					}
				});
	}

	public Trip getTrip() {
		return trip;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Deletion is offered only on place rows (id not -1) and only to editors. Item id 1 here
		// matches case 1 in onContextItemSelected.
		if (info.id != -1 && canEdit) {
			menu.add(0, 1, 0, R.string.contextmenu_delete_from_trip);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 1:
			// The row id is treated as the place id.
			removePlace((int) info.id);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private void removePlace(int place_id) {
		Place place = null;
		// Picks the last place whose id matches. With no match, place stays null and the delete
		// task does nothing.
		for (Place p : places) {
			if (p.getPlaceId() == place_id) {
				place = p;
			}
		}
		places.remove(place);
		trip.getPlaces().remove(place);
		placesAdapter.notifyDataSetChanged();
		// The count is lowered in memory here, so PlaceDeleteTask writes the already reduced value
		// to the database.
		trip.setCityCount(trip.getCityCount() - 1);
		placeDeleteTask = new PlaceDeleteTask(getActivity(), trip, place);
		placeDeleteTask.execute(new Void[0]);
	}

	public static class PlaceDeleteTask extends AsyncTask {

		/**
		 * Only the application context is kept, weakly, so the task neither holds the activity nor
		 * breaks when it is recreated.
		 */
		WeakReference<Context> contextRef;
		Trip trip;
		Place place;
		DbAdapter db;

		public PlaceDeleteTask(Context context, Trip trip, Place place) {
			super();
			contextRef = new WeakReference<Context>(
					context.getApplicationContext());
			this.trip = trip;
			this.place = place;
		}

		@Override
		protected Object doInBackground(Object[] ps) {
			return deletePlace((Void[]) ps);
		}

		@Override
		protected void onPostExecute(Object o) {
			onPlaceDeleted((String) o);
		}

		/**
		 * Runs in the background. The local row and count are updated before the server call, so
		 * the list stays consistent offline. The trips timestamp is reset to 0 and the suggestions
		 * flag for this trip is set, so the next SuggestedCitiesTask goes to the server. Returns
		 * an error text or null.
		 */
		protected String deletePlace(Void... args) {
			String compoundErrorMessage = null;

			if (place != null) {
				db = DbAdapter.getInstance(contextRef.get());

				// local db
				TripDB tripdb = new TripDB(db);
				tripdb.deleteTripPlace(trip.getId(), place.getPlaceId());
				tripdb.updateCityCount(trip.getId(), trip.getCityCount());
				AppUtils.setLastTripsUpdate(contextRef.get(), 0L);
				String updateSuggestionsKey = "update_suggestions_trip_"
						+ trip.getId();
				AppUtils.setBooleanPreference(contextRef.get(),
						updateSuggestionsKey, true);

				// server
				SharedPreferences settings = contextRef.get()
						.getSharedPreferences("Settings",
								Context.MODE_PRIVATE);
				ApiClient api = ApiClient.getInstance();
				HashMap<String, String> params = new HashMap<String, String>();
				HashMap<String, String> metadata = new HashMap<String, String>();
				try {
					metadata.put("trip_id", String.valueOf(trip.getId()));
					metadata.put("place_id", String.valueOf(place.getPlaceId()));
					params.put("authtoken", settings.getString("authtoken", ""));
					String lang = AppUtils
							.getStringPreference(contextRef.get(),
									"language", "en");
					params.put("locale", lang);
					String jsonResponse = api.executeSigned(contextRef.get(),
							String.format("trips/%d/places/%d.json",
									trip.getId(), place.getPlaceId()), params,
							metadata, 3, false);
					LogUtils.logDebug("", jsonResponse);
				} catch (ErrorException e) {
					int errorType = e.getErrorCode();
					// For error code 3 the request is stored through PendingDB as a ViewState with
					// its method, path, URL, params and metadata, and no error is returned. A
					// failure to store it is ignored.
					if (errorType == 3) {
						// keep the request pending so it can be sent later
						String name = api.buildUrl(String.format(
								"trips/%d/places/%d.json", trip.getId(),
								place.getPlaceId()), params, metadata);
						ViewState vs = new ViewState();
						vs.setMethod(3);
						vs.setObjectId(place.getPlaceId());
						vs.setUrl(name);
						vs.setPath(String.format("trips/%d/places/%d.json",
								trip.getId(), place.getPlaceId()));
						vs.setExtras(params);
						vs.setMetadata(metadata);

						PendingDB pendingDb = new PendingDB(db);
						try {
							pendingDb.insertRequest(vs);
						} catch (ErrorException ee) {
						}
					} else {
						compoundErrorMessage = e.getErrorMessage();
					}
				}
			}
			return compoundErrorMessage;
		}

		protected void onPlaceDeleted(String error) {
			if (error != null) {
				AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
			}
		}

		public void setContext(Context context) {
			contextRef = new WeakReference<Context>(
					context.getApplicationContext());
		}

	}

	public static class TravelersTask extends AsyncTask {

		WeakReference<Context> contextRef;
		/**
		 * contextRef serves database, preference and toast calls. activityRef is the TripActivity
		 * that receives the travelers list.
		 */
		WeakReference<Context> activityRef;
		Trip trip;
		DbAdapter db;
		boolean forceRefresh = false;

		public TravelersTask(Context context, Trip trip, boolean forceRefresh) {
			super();
			contextRef = new WeakReference<Context>(
					context.getApplicationContext());
			activityRef = new WeakReference<Context>(context);
			this.trip = trip;
			this.forceRefresh = forceRefresh;
		}

		@Override
		protected void onPreExecute() {
			// load placeholder just with owner
			ArrayList<Traveler> defaultTravelers = new ArrayList<Traveler>();
			defaultTravelers.add(new Traveler(trip.getUser()));
			if (activityRef.get() != null) {
				((TripActivity) activityRef.get()).updateTravelers(
						defaultTravelers, trip.getUser().getId());
			}
		}

		@Override
		protected Object doInBackground(Object[] ps) {
			return fetchTravelers((Void[]) ps);
		}

		@Override
		protected void onPostExecute(Object o) {
			onTravelersLoaded((String) o);
		}

		/**
		 * Without forceRefresh it reads the cached travelers first. The server is called only when
		 * a network is available and either a refresh is forced or the cache is empty. The parsed
		 * result replaces the trip's travelers and is saved locally.
		 */
		protected String fetchTravelers(Void... params) {
			String compoundErrorMessage = null;
			db = DbAdapter.getInstance(contextRef.get());
			TravelerDb travelerDb = new TravelerDb(db);

			if (!forceRefresh) {
				trip.setTravelers(travelerDb.getByTrip(trip.getId()));
			}

			// fetch from server when refreshing or no local data was found
			if (AppUtils.isNetworkAvailable(contextRef.get())
					&& (forceRefresh || trip.getTravelers().size() == 0)) {
				SharedPreferences settings = contextRef.get()
						.getSharedPreferences("Settings",
								Context.MODE_PRIVATE);
				ApiClient api = ApiClient.getInstance();
				HashMap<String, String> p = new HashMap<String, String>();
				HashMap<String, String> metadata = new HashMap<String, String>();
				try {
					metadata.put("trip_id", String.valueOf(trip.getId()));
					p.put("num", "100");
					p.put("authtoken", settings.getString("authtoken", ""));
					String lang = AppUtils
							.getStringPreference(contextRef.get(),
									"language", "en");
					p.put("locale", lang);
					String jsonResponse = api.executeSigned(contextRef.get(),
							String.format("trips/%d/travelers.json",
									trip.getId()), p, metadata,
							0, false);
					LogUtils.logDebug("", jsonResponse);

					// parse response
					trip.setTravelers(ApiResponseParser
							.parseTravelers(jsonResponse));

					travelerDb.insertAll(trip.getTravelers());
				} catch (ErrorException e) {
					compoundErrorMessage = e.getErrorMessage();
				}
			}
			return compoundErrorMessage;
		}

		protected void onTravelersLoaded(String error) {
			// On error only a toast is shown and the owner placeholder from onPreExecute stays.
			if (error != null) {
				AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
			} else if (activityRef.get() != null) {
				((TripActivity) activityRef.get()).updateTravelers(
						trip.getTravelers(), trip.getUser().getId());
			}
		}

		public void setContext(Context context) {
			contextRef = new WeakReference<Context>(
					context.getApplicationContext());
			activityRef = new WeakReference<Context>(context);
		}
	}

	/**
	 * Fills the three header photos from the travelers list. The trip's user id and canEdit are
	 * passed along with it.
	 */
	public void showTravelers(ArrayList<Traveler> travelers, int tripUserId) {
		AppUtils.showTravelerFriends(getActivity(), tripUserId, travelers,
				userPhoto1, userPhoto2, userPhoto3, canEdit);
	}

	private void openDestinationSearch() {
		AppUtils.logEventFromResource(getActivity(), "Add place",
				"Open destination",
				R.string.com_torvera_activities_TripActivity);
		Intent intent = new Intent(getActivity(), SearchPlaceActivity.class);
		intent.putExtra("trip", trip);
		intent.putExtra("user", user);
		intent.putExtra("placelevel", "city");
		// pass the suggested cities already loaded here
		intent.putExtra("suggested_places", suggestedCities);
		startActivity(intent);
	}

	private void loadSuggestions() {
		// No load runs for viewers, finished trips, offline use, trips with no cities, or while a
		// load is already in flight. The spinner is hidden in those cases, except when a load is
		// running.
		if (!canEdit || isTripOver() || isLoadingSuggestions
				|| !AppUtils.isNetworkAvailable(getActivity())
				|| (trip.getCityCount() == 0 && places.size() == 0)) {
			// if we cannot load suggestions we need remove loader
			if (suggestionsFooter != null && !isLoadingSuggestions) {
				suggestionsFooter.findViewById(R.id.progress).setVisibility(
						View.GONE);
			}
		} else {
			isLoadingSuggestions = true;
			LinearLayout suggestionsContainer = (LinearLayout) suggestionsFooter
					.findViewById(R.id.ll_trip_suggestions);
			RelativeLayout progressLayout = (RelativeLayout) suggestionsFooter
					.findViewById(R.id.progress);
			suggestionsContainer.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			suggestionsTask = new SuggestedCitiesTask(getActivity());
			suggestionsTask.execute(new Trip[] { trip });
		}
	}

	public static class SuggestedCitiesTask extends AsyncTask {

		WeakReference<Context> contextRef;
		WeakReference<Context> activityRef;
		Trip trip;
		DbAdapter db;
		ArrayList<Place> suggestions = new ArrayList<Place>();
		TripDB tripDb;

		public SuggestedCitiesTask(Context context) {
			super();
			contextRef = new WeakReference<Context>(
					context.getApplicationContext());
			activityRef = new WeakReference<Context>(context);
		}

		@Override
		protected Object doInBackground(Object[] ps) {
			return loadSuggestedCities((Trip[]) ps);
		}

		@Override
		protected void onPostExecute(Object o) {
			onSuggestionsLoaded((String) o);
		}

		/**
		 * Starts from the locally stored suggestions. The flag defaults to true, so the first load
		 * of a trip fetches from the server. A successful fetch replaces the list, stores it and
		 * clears the flag. Returns an error text or null.
		 */
		protected String loadSuggestedCities(Trip... params) {
			String compoundErrorMessage = null;
			trip = params[0];
			db = DbAdapter.getInstance(contextRef.get());
			tripDb = new TripDB(db);
			suggestions.addAll(tripDb.getTripSuggestionCities(trip.getId(),
					AppUtils.getUserId(contextRef.get())));

			String updateSuggestionsKey = "update_suggestions_trip_"
					+ trip.getId();
			boolean canUpdateSuggestions = AppUtils.getBooleanPreference(
					contextRef.get(), updateSuggestionsKey, Boolean.valueOf(true));
			if ((canUpdateSuggestions || suggestions.size() == 0)
					&& AppUtils.isNetworkAvailable(contextRef.get())) {
				// fetch from server when an update is flagged or no local data was found
				SharedPreferences settings = contextRef.get()
						.getSharedPreferences("Settings",
								Context.MODE_PRIVATE);
				ApiClient api = ApiClient.getInstance();
				HashMap<String, String> p = new HashMap<String, String>();
				HashMap<String, String> metadata = new HashMap<String, String>();
				try {
					metadata.put("trip_id", String.valueOf(trip.getId()));
					p.put("authtoken", settings.getString("authtoken", ""));
					String lang = AppUtils
							.getStringPreference(contextRef.get(),
									"language", "en");
					p.put("locale", lang);
					String jsonResponse = api.executeSigned(contextRef.get(),
							String.format("trips/%d/places/suggestions.json",
									trip.getId()), p, metadata,
							0, false);
					LogUtils.logDebug("", jsonResponse);

					// parse response
					suggestions.clear();
					suggestions.addAll(ApiResponseParser
							.parsePlaceList(jsonResponse));

					tripDb.setTripSuggestions(trip.getId(), suggestions);
					AppUtils.setBooleanPreference(contextRef.get(),
							updateSuggestionsKey, false);
				} catch (ErrorException e) {
					compoundErrorMessage = e.getErrorMessage();
				}
			}
			return compoundErrorMessage;
		}

		/**
		 * The suggestions are handed to the activity even after an error, so any local ones are
		 * still shown.
		 */
		protected void onSuggestionsLoaded(String error) {
			if (error != null) {
				AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
			}
			if (activityRef.get() != null) {
				((TripActivity) activityRef.get()).updatePlaces(suggestions);
			}
		}

		public void setContext(Context context) {
			contextRef = new WeakReference<Context>(
					context.getApplicationContext());
			activityRef = new WeakReference<Context>(context);
		}
	}

	/**
	 * Does nothing until the footer exists. Otherwise it copies the list, shows at most three
	 * cells and clears the loading flag, which lets the next loadSuggestions run. For example,
	 * five suggestions give three cells.
	 */
	public void showSuggestedCities(ArrayList<Place> suggestedCities) {

		if (suggestionsFooter != null) {
			this.suggestedCities.clear();
			this.suggestedCities.addAll(suggestedCities);

			LinearLayout suggestionsContainer = (LinearLayout) suggestionsFooter
					.findViewById(R.id.ll_trip_suggestions);
			RelativeLayout progressLayout = (RelativeLayout) suggestionsFooter
					.findViewById(R.id.progress);
			suggestionsContainer.removeAllViews();
			int cellCount = 3;
			for (Place suggestedCity : this.suggestedCities) {
				if (cellCount == 0)
					break;
				RelativeLayout suggestionLayout = (RelativeLayout) inflater
						.inflate(R.layout.city_suggested_cell, null);

				((TextView) suggestionLayout.findViewById(R.id.tv_city_name))
						.setText(suggestedCity.getName());
				suggestionLayout.setTag(suggestedCity);
				suggestionLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Place city = (Place) v.getTag();
						Intent intent = new Intent(getActivity(),
								PlaceInfoActivity.class);
						intent.putExtra("place", city);
						startActivity(intent);
					}
				});

				suggestionLayout.findViewById(R.id.bt_add).setTag(
						suggestedCity);
				suggestionLayout.findViewById(R.id.bt_add).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								AppUtils.trackEvent((Context) getActivity(),
										"Suggested Cities Trip: Adding Item",
										(JSONObject) null);

								Place city = (Place) v.getTag();
								Intent intent = new Intent(getActivity(),
										AddPlacesToTripActivity.class);
								intent.putExtra("trip", trip);
								intent.putExtra("user", user);
								intent.putExtra("city", city);
								intent.putExtra("is_limited", true);
								intent.putExtra("is_suggested", true);
								startActivity(intent);
							}
						});

				suggestionsContainer.addView(suggestionLayout);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) suggestionLayout
						.getLayoutParams();
				// Each cell gets a bottom margin of minus one dip converted to pixels.
				params.setMargins(
						0,
						0,
						0,
						AppUtils.dipToPixels(
								(Context) getActivity(),
								-1));
				suggestionLayout.setLayoutParams(params);
				cellCount--;
			}

			// The container fades in only when there are suggestions. The spinner is hidden in
			// both cases.
			if (this.suggestedCities.size() > 0) {
				AppUtils.trackEvent((Context) getActivity(),
						"Suggested Cities Trip: View", (JSONObject) null);
				suggestionsContainer.setVisibility(View.VISIBLE);
				suggestionsContainer.startAnimation(AnimationUtils
						.loadAnimation(getActivity(), android.R.anim.fade_in));
			} else {
				suggestionsContainer.setVisibility(View.GONE);
			}
			progressLayout.setVisibility(View.GONE);
			isLoadingSuggestions = false;
		}
	}

	private void stopDownload() {
		// The service may not be bound. In that case only the progress frame is hidden.
		if (getDownloadService() != null) {
			getDownloadService().cancelTrip(trip.getId());
		}
		updateDownloadProgress(false);
	}

	private void startDownloadService() {
		// With no download running, the service is started with this trip and the activity binds
		// to it. With one running, the trip is added to the bound service's queue.
		if (!isDownloading()) {
			Intent i = new Intent(getActivity(), DownloadTripService.class);
			i.putExtra("trip_id", trip.getId());
			getActivity().startService(i);
			((TripActivity) getActivity()).bindDownloadService();
		} else {
			getDownloadService().addTrip(trip.getId());
		}
		updateDownloadProgress(true);
	}

	private void updateDownloadProgress(boolean isDownloading) {
		if (isDownloading && canEdit) {
			downloadFrame.setVisibility(View.VISIBLE);
			updateProgressText();
		} else {
			downloadFrame.setVisibility(View.GONE);
		}
	}

	public void updateProgressText() {

		// No trips being downloaded
		if (AppUtils.getApp(getActivity()).getDownloadingTripId() == -1) {
			downloadProgress.setProgress(0);
			downloadText.setText("0%");
		} else if (AppUtils.getApp(getActivity()).getDownloadingTripId() == trip.getId()) {

			// If the stored trip progress is below 100 and ahead of the live value, the download
			// is catching up and the resuming label is shown. For example, a stored 40 against a
			// live 12.5 shows 40 on the bar. Otherwise the live value is shown, so 55.123 gives a
			// bar at 55 and the text "55.12%".
			if (trip.getProgress() < 100
					&& trip.getProgress() > AppUtils.getApp(getActivity())
							.getDownloadProgress()) {
				downloadProgress.setProgress((int) trip.getProgress());
				downloadText.setText(R.string.label_resuming_trip_downloading);
			} else {
				downloadProgress.setProgress((int) AppUtils.getApp(
						getActivity()).getDownloadProgress());
				downloadText.setText(String.format(
						"%.2f",
						AppUtils.getApp(getActivity()).getDownloadProgress())
						+ "%");
			}
		} else {
			downloadProgress.setProgress(0);
			downloadText.setText(R.string.label_other_trip_downloading);
		}

	}

	public void updateDownloadButton() {

		if (facebookRequestId == null) {
			// Queued or active downloads of this trip show the stop label. Its background is grey
			// for a complete trip and red otherwise. Idle trips get the same update, resume or
			// download labels as the pause branch of the click handler.
			if (isDownloading()
					&& (getDownloadService().pendingTripIds
							.contains(trip.getId()) || AppUtils
							.getApp(getActivity())
							.getDownloadingTripId() == trip.getId())) {
				downloadTripText.setText(R.string.bt_stop_download);
				downloadTripText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_download_trip_stop, 0, 0, 0);
				if (trip.isComplete()) {
					downloadTripButton
							.setBackgroundResource(R.drawable.grey_button_selector);
				} else {
					downloadTripButton
							.setBackgroundResource(R.drawable.red_button_selector);
				}

			} else {

				if (trip.isComplete()) {
					downloadTripText.setText(R.string.bt_update_trip_offline);
					downloadTripText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_download_trip, 0, 0, 0);
					downloadTripButton
							.setBackgroundResource(R.drawable.grey_button_selector);
				} else {
					if (trip.getProgress() > 0) {
						downloadTripText.setText(R.string.bt_resume_trip_offline);
					} else {
						downloadTripText.setText(R.string.bt_download_trip_offline);
					}

					downloadTripText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_download_trip, 0, 0, 0);
					downloadTripButton
							.setBackgroundResource(R.drawable.green_button_selector);
				}
			}
		}
	}

	/**
	 * Updates both the fragment's trip and the matching entry in the user's trip list, stopping at
	 * the first id match, then redraws the header.
	 */
	public void updateTripProgress(int tripId, float progress) {

		if (trip.getId() == tripId)
			trip.setProgress(progress);

		for (Trip trip : user.getTrips()) {
			if (trip.getId() == tripId) {
				trip.setProgress(progress);
				break;
			}
		}

		refreshTripViews();
	}

	/**
	 * Returns whatever service TripActivity currently holds, which may be unbound.
	 */
	public DownloadTripService getDownloadService() {
		return ((TripActivity) getActivity()).getTripService();
	}

	private boolean isDownloading() {

		if (AppUtils.getApp(getActivity()).isDownloading()) {
			return true;
		}
		return false;
	}

	private void confirmDeleteTrip() {
		// Unlike the menu title, this compares the owner with the user passed to the fragment, not
		// with the stored user id.
		int alertMessage = (trip.getUser().getId() == user.getId() ? R.string.dialog_msg_delete_trip
				: R.string.dialog_msg_leave_trip);
		DialogUtils
				.createTitledDialog(
						getActivity(),
						R.string.dialog_title_atention,
						alertMessage,
						R.string.label_afirmative,
						R.string.label_negative,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteTrip();
							}

						},
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						}).show();
	}

	private void deleteTrip() {
		if (!AppUtils.isNetworkAvailable(getActivity())) {
			AppUtils.showConnectionDialog(getActivity());
		} else {
			// The trip leaves the user's list before the server task runs. The task itself is
			// ProfileFragment's TripLeaveTask.
			user.getTrips().remove(trip);
			tripDeleteTask = new ProfileFragment.TripLeaveTask(getActivity(), trip, true);
			tripDeleteTask.execute(new Void[0]);
		}
	}

	/**
	 * After the user joins, the trip is added to the user's list and the request id is cleared.
	 * The user becomes an editor, so the header, footers and menu are rebuilt to show the editing
	 * controls.
	 */
	public void onTripJoined(User user) {
		this.user = user;
		this.user.getTrips().add(trip);
		AppUtils.deleteFacebookObject(getActivity(), facebookRequestId);
		canEdit = true;
		facebookRequestId = null;
		refreshTripViews();
		updateFooters();
		getActivity().supportInvalidateOptionsMenu();
	}

}

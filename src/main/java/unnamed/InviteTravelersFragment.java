/*
 * Lists people a trip owner can invite and sends an invitation to the one picked. The people come
 * from Facebook friends, Twitter friends, phone contacts with an email address, or users on the
 * app's server. The method string picks the source: loadTravelers opens a Facebook session, checks
 * the stored Twitter credentials, or starts LoadTravelersTask, and each path fills Traveler
 * objects into the shared travelers list that the adapter shows. The static AsyncTask classes hold
 * only weak references to the activity, are re-attached in onActivityCreated after the retained
 * fragment gets a new activity, and hand results back through AddTravelersListActivity. People
 * already on the trip are marked enabled by matching their id or email against
 * trip.getTravelers().
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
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
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.torvera.R;
import com.torvera.activities.AddTravelersListActivity;
import com.torvera.activities.ProfileActivity;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Keeps one travelers list for its whole life that backs the adapter; the list is only appended to
 * or cleared, never reassigned, so an adapter built on it stays valid.
 */
public class InviteTravelersFragment extends ErrorCheckingListFragment {

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; trip and
	 * method use the literal keys "trip" and "method" instead.
	 */
	private final String animatedKey = "travelersAnimated";
	private final String travelersKey = "travelers";
	private final String connectFacebookKey = "hasToConnectFB";
	private final String dataLoadedKey = "dataLoaded";
	/**
	 * False until the first load starts, so onActivityCreated loads only once and later
	 * recreations only show the list again.
	 */
	private boolean dataLoaded = false;
	protected TravelerAdapter adapter = null;
	private View searchView;
	/**
	 * When non-null, this text is put back into a newly built search box without being submitted.
	 */
	private String searchQuery = null;
	private ArrayList<Traveler> travelers = new ArrayList<Traveler>();
	/**
	 * One of "facebook", "twitter", "phone" or "torvera"; it picks the source of travelers, the
	 * invite path, the title, and whether search filters locally or asks the server.
	 */
	private String method;
	private Trip trip;
	/**
	 * Set when the Facebook session passes through OPENING, which means a login is in progress; on
	 * OPENED it decides between exchanging the new token and loading friends directly, and is then
	 * cleared. It is saved with the state, so a login that finishes in a recreated instance is
	 * still handled.
	 */
	private boolean awaitingFacebookConnect = false;
	// Facebook stuff
	private UiLifecycleHelper facebookHelper;

	/**
	 * Running tasks are kept so that onActivityCreated can point them at the new activity after
	 * recreation; starting a new task of the same kind replaces its field.
	 */
	private LoadTravelersTask loadTravelersTask;
	private SocialConnectTasks.FacebookConnectTask facebookTokenTask;
	private SocialConnectTasks.TwitterConnectTask twitterRefreshTask;
	private TwitterFriendsTask twitterFriendsTask;
	private SearchUsersTask searchTask;
	private SendInviteTask sendInviteTask;

	public ListView listView;

	/**
	 * listShown records whether the list (true) or the progress container (false) is visible;
	 * animateListShown returns early when asked for the state it already has.
	 */
	boolean listShown;
	View progressContainer;

	View listContainer;

	/**
	 * Used when the framework recreates the fragment; in that case trip and method come from the
	 * saved state in onCreate.
	 */
	public InviteTravelersFragment() { super();};

	/**
	 * trip supplies the people already invited and the target of new invites; method selects the
	 * source.
	 */
	public InviteTravelersFragment(Trip trip, String method) {
		super();
		this.trip = trip;
		this.method = method;
	}

	// needed for Facebook
	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Every Facebook session change, whether reported by the helper or by
			// openActiveSession, ends up in onSessionStateChanged.
			onSessionStateChanged(session, state, exception);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes onCreateOptionsMenu run, which adds the search item.
		setHasOptionsMenu(true);
		// needed for Facebook
		facebookHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
		// The helper must see onCreate before the other lifecycle calls so it can restore and
		// track the session.
		facebookHelper.onCreate(savedInstanceState);
		// end facebook
		setRetainInstance(true);

		// On restore, the saved travelers are added to the existing list, and a new adapter is
		// built on that list with the saved animated positions so rows already shown do not
		// animate again.
		if(savedInstanceState != null){
			dataLoaded = savedInstanceState.getBoolean(dataLoadedKey);
			travelers.addAll((ArrayList<Traveler>) savedInstanceState.getSerializable(travelersKey));
			adapter = new TravelerAdapter(getActivity(), R.layout.add_traveler_list_item, travelers);
			adapter.setAnimatedPositions((ArrayList) savedInstanceState.getSerializable(animatedKey));
			trip = savedInstanceState.getParcelable("trip");
			method = savedInstanceState.getString("method");
			awaitingFacebookConnect = savedInstanceState.getBoolean(connectFacebookKey);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookHelper.onSaveInstanceState(outState);

		// Stored as true once travelers are listed, so a recreated fragment shows the saved list
		// instead of loading it again.
		outState.putBoolean(dataLoadedKey, !travelers.isEmpty());
		// Relies on the adapter that onActivityCreated or onCreate set up earlier.
		outState.putSerializable(animatedKey, adapter.getAnimatedPositions());
		outState.putSerializable(travelersKey, travelers);
		outState.putParcelable("trip", trip);
		outState.putString("method", method);
		outState.putBoolean(connectFacebookKey, awaitingFacebookConnect);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This layout has its own list and progress containers, so setListShown can swap them
		// directly instead of relying on the default ListFragment views.
		View root = inflater.inflate(R.layout.fragment_list, container, false);

		listView = (ListView) root.findViewById(android.R.id.list);
		listContainer = root.findViewById(R.id.listContainer);
		progressContainer = root.findViewById(R.id.progressContainer);
		// Starting at true means the first setListShown(false) from onActivityCreated is not
		// skipped by the early return in animateListShown.
		listShown = true;
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setRetainInstance keeps this fragment and its task fields across rotation, so every
		// running task is given the new activity here.
		if(loadTravelersTask != null){
			loadTravelersTask.attach(getActivity());
		}

		if(facebookTokenTask != null){
			facebookTokenTask.updateContext(getActivity());
		}

		if(twitterRefreshTask != null){
			twitterRefreshTask.updateContext(getActivity());
		}

		if(twitterFriendsTask != null){
			twitterFriendsTask.attach(getActivity());
		}

		if(searchTask != null){
			searchTask.attach(getActivity());
		}

		if(sendInviteTask != null){
			sendInviteTask.attach(getActivity());
		}

		// Built only when onCreate did not already restore one from saved state.
		if(adapter == null)
			adapter = new TravelerAdapter(getActivity(), R.layout.add_traveler_list_item, travelers);
		setListAdapter(adapter);

		// Only server users have a profile, so only the "torvera" list opens ProfileActivity on a
		// tap, passing the user's id as user_id.
		if("torvera".equals(method)){
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Traveler traveler = adapter.getItem(position);
					Intent intent = new Intent(getActivity(), ProfileActivity.class);
					intent.putExtra("user_id", traveler.getUser().getId());
					startActivity(intent);
				}

			});
		}

		((BaseDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((BaseDrawerActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		// The title is set only when a trip is present; getTitleForMethod returns an empty string
		// for a null or unknown method.
		if(trip != null)
			((BaseDrawerActivity) getActivity()).getSupportActionBar().setTitle(getTitleForMethod(method));

		// dataLoaded is set before loading starts, so a recreation during the load shows the list
		// instead of starting a second load, and the re-attached task still delivers the results.
		if(!dataLoaded){
			dataLoaded = true;
			setListShown(false);
			// load travelers from source
			loadTravelers();
		} else {
			// data has been loaded before
			showTravelers();
		}
	}

	/**
	 * Clears the fragment list and removes all data from it
	 */
	public void clearTravelers(){
		travelers.clear();
		// Clearing the animated positions lets newly added rows animate in again.
		adapter.clearAnimatedPositions();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Switches from the spinner to the list, redraws the rows and, when the list is empty, sets
	 * the empty-view message.
	 */
	private void showTravelers(){

		setListShown(true);
		adapter.notifyDataSetChanged();
		updateEmptyView();

	}
	
	private void updateEmptyView(){
		
		// When the list is empty, the empty view shows why: no network connection, or no users
		// found.
		if(travelers.size() == 0){
			
			View emptyView = getListView().getEmptyView();
			
			if(!AppUtils.isNetworkAvailable(getActivity())){
				
				((TextView)emptyView.findViewById(R.id.tv_no_data)).setText(R.string.label_no_data_conn);
				((ImageView)emptyView.findViewById(R.id.iv_no_data)).setBackgroundResource(R.drawable.ic_no_conn);
				
			} else {
				
				((TextView)emptyView.findViewById(R.id.tv_no_data)).setText(R.string.label_no_data_users);
				((ImageView)emptyView.findViewById(R.id.iv_no_data)).setBackgroundResource(R.drawable.ic_search_no_data);
			}
		}
	}

	/**
	 * OPENING only marks that a login is under way. OPENED sends the new access token through
	 * exchangeFacebookToken after a fresh login, or loads friends at once when the session opened
	 * without one. CLOSED_LOGIN_FAILED closes the screen. Other states are ignored.
	 */
	private void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {
		if (SessionState.OPENING.equals(state)) {
			LogUtils.logDebug("", "OPENING: ");
			awaitingFacebookConnect = true;
		} else if (SessionState.OPENED.equals(state)) {			
			LogUtils.logDebug("", "OPENED: ");
			if(awaitingFacebookConnect){
				exchangeFacebookToken(session.getAccessToken());
			} else {
				loadFacebookFriends();
			}
			// Cleared so that a later OPENED state loads friends instead of exchanging the token
			// again.
			awaitingFacebookConnect = false;
		} else if (SessionState.CLOSED_LOGIN_FAILED.equals(state)) {
			LogUtils.logDebug("", "CLOSED_LOGIN_FAILED: " +exception.getMessage());
			// A failed login leaves nothing to list, so the activity is finished.
			getActivity().finish();
		}
	}

	/**
	 * method must be non-null here. "facebook" and "twitter" are handled directly, and every other
	 * value goes to LoadTravelersTask, which fills travelers only for "phone" and "torvera".
	 */
	public void loadTravelers() {
		// travelers come from different sources based on the method
		if(method.equals("facebook")){
			// check if session is active
			AppUtils.getFacebookSession(getActivity().getApplicationContext());
			// Allows the login UI to appear; state changes arrive in sessionCallback, and
			// onActivityResult forwards the login result to facebookHelper.
			Session.openActiveSession(getActivity(), this, true, sessionCallback);

		} else if(method.equals("twitter")){
			// check if session is active
			String user_id = AppUtils.getStringPreference(getActivity(), "tw_user_id", null);
			String token = AppUtils.getStringPreference(getActivity(), "tw_token", null);
			String token_secret = AppUtils.getStringPreference(getActivity(), "tw_token_secret", null);
			// log in again if credentials are missing
			if(user_id == null || token == null || token_secret == null || token.equals("") || token_secret.equals("")){
				((AddTravelersListActivity) getActivity()).startTwitterLogin();
			} else {
				// Reached only when the user id, token and secret are all present and the token
				// and secret are non-empty.
				loadTwitterFriends();
			}		
		} else {
			// not facebook or twitter, load contacts or TorveRa followers
			loadTravelersTask = new LoadTravelersTask(getActivity(), trip);
			// method is passed as the task parameter, and the task itself chooses between phone
			// contacts and the server list.
			loadTravelersTask.execute(method);
		}
	}

	public void exchangeFacebookToken(String fbToken) {
		// Runs with the current activity; onActivityCreated calls updateContext on it if the
		// activity is recreated.
		facebookTokenTask = new SocialConnectTasks.FacebookConnectTask(getActivity(), fbToken);
		facebookTokenTask.execute();
	}
	
	public void refreshTwitterSession() {	
		String user_id = AppUtils.getStringPreference(getActivity(), "tw_user_id", null);
		String token = AppUtils.getStringPreference(getActivity(), "tw_token", null);
		String token_secret = AppUtils.getStringPreference(getActivity(), "tw_token_secret", null);
		
		// Needs stored Twitter credentials: Long.parseLong throws NumberFormatException when
		// user_id is null or not numeric.
		twitterRefreshTask = new SocialConnectTasks.TwitterConnectTask(getActivity(), token, token_secret, Long.parseLong(user_id));
		twitterRefreshTask.execute();
	}

	public void addTravelers(ArrayList<Traveler> _travelers){
		// Appends rather than replaces, so a caller that wants only the new travelers must call
		// clearTravelers first.
		travelers.addAll(_travelers);
		showTravelers();
	}

	/**
	 * Handles inviting of travelers based on method
	 * @param traveler Traveler
	 */
	public void inviteTraveler(final Traveler traveler){
		// Facebook invites first go through the Facebook requests dialog, and the request id it
		// returns travels with the server invite; every other method posts to the server straight
		// away.
		if(method.equals("facebook")){
			// open Facebook dialog
			Bundle params = new Bundle();
			params.putString("to",  traveler.getFacebookId());
			params.putString("message", String.format(getString(R.string.msg_fb_request), trip.getTitle()));
			new WebDialog.RequestsDialogBuilder(getActivity(), Session.getActiveSession(), params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) {

					// On error or cancel, the traveler is set disabled and the row is redrawn; the
					// toast tells a cancel apart from any other failure.
					if (error != null) {
						traveler.setEnabled(false);
						adapter.notifyDataSetChanged();
						if (error instanceof FacebookOperationCanceledException) {
							Toast.makeText(getActivity().getApplicationContext(), 
									R.string.msg_fb_request_cancelled, 
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity().getApplicationContext(), 
									R.string.msg_fb_network_error,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// A completed dialog with no "request" value means no request went out, so
						// it is handled like a failure and no server invite is sent.
						final String requestId = values.getString("request");
						if (requestId != null) {
							Toast.makeText(getActivity().getApplicationContext(), 
									R.string.msg_fb_request_sent,
									Toast.LENGTH_SHORT).show();
							// The request id becomes the task's facebookId and is sent as
							// facebook_id.
							sendInviteTask = new SendInviteTask(getActivity(), trip, requestId);
							sendInviteTask.execute(traveler);
						} else {
							traveler.setEnabled(false);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}).build().show();
		} 
		else {
			sendInviteTask = new SendInviteTask(getActivity(), trip);
			sendInviteTask.execute(traveler);
		}
	}

	public void retryFacebook(){

		// Retries only the friends request; the session is not opened again.
		loadFacebookFriends();
	}

	public void retryTwitter(){

		loadTwitterFriends();
	}

	/**
	 * Requests the user's friends with only the name and id fields. The callback appends them to
	 * travelers, enables those already on the trip, sorts by name and shows the list on the UI
	 * thread.
	 */
	private void loadFacebookFriends(){

		if(!AppUtils.isNetworkAvailable(getActivity())){
			AppUtils.showConnectionDialog(getActivity());
		} else { 
			Session session = Session.getActiveSession();
			// Does nothing when the session is not open; once it opens, the OPENED branch of
			// onSessionStateChanged calls this method again.
			if (session.getState().isOpened()) {
				Request request = Request.newMyFriendsRequest(session,
						new Request.GraphUserListCallback() {

					@Override
					public void onCompleted(List<GraphUser> users,
							Response response) {

						// list of already invited facebook friends
						ArrayList<String> invitedFacebookFriends = new ArrayList<String>();
						// Facebook ids of travelers already on the trip, used to enable the
						// matching friends.
						if(trip != null){
							for(Traveler t : trip.getTravelers()){
								if(t.getFacebookId() != null && !t.getFacebookId().equals(""))
									invitedFacebookFriends.add(t.getFacebookId());
							}
						}

						String toastMessage = null;
						// A null user list or a response error becomes an empty list, so the list
						// is still shown; a toast appears only when the response carried an error
						// message.
						if(users == null || response.getError() != null){
							toastMessage = response.getError() != null ? response.getError().getErrorMessage() : null;
							users = new ArrayList<GraphUser>();
						}
						try {	
							int i = 0;
							while(i < users.size()){
								
								GraphUser user = users.get(i);
								Traveler traveler = new Traveler();
								traveler.setService("facebook");
								traveler.setUserData(user.getId());
								traveler.setFacebookId(user.getId());
								traveler.setFullName(user.getName());
								// The picture URL is built from the friend's Facebook id through
								// the public Graph picture path.
								traveler.setPhotoUrl("http://graph.facebook.com/" + traveler.getUserData() + "/picture");
								if(invitedFacebookFriends.contains(traveler.getFacebookId()))
									traveler.setEnabled(true);
								else traveler.setEnabled(false);
								travelers.add(traveler);	
								
								i++;
							}
							// Sorts the whole travelers list, including any entries that were
							// already in it.
							EntitySorter.sortTravelersByName(travelers);
							// The request callback is not assumed to run on the UI thread, so view
							// updates are posted to it.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showTravelers();
								}
							});

						} catch (FacebookError e) {
							toastMessage = "Facebook Error: " + e.getMessage();
						}

						if (toastMessage != null) {
							// Copied into a final local so the Runnable below can capture it.
							final String message = toastMessage;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppUtils.showToast(getActivity(), "Error occurred:  " + message, Toast.LENGTH_LONG);
								}
							});				
						}
					}
				});

				Bundle params = new Bundle();
				params.putString("fields", "name,id");
				request.setParameters(params);
				request.executeAsync();
			}
		}
	}

	private void loadTwitterFriends(){

		if(!AppUtils.isNetworkAvailable(getActivity())){
			AppUtils.showConnectionDialog(getActivity());
		} else { 	
			// Assumes the credentials were checked first, as loadTravelers does before calling
			// this.
			String user_id = AppUtils.getStringPreference(getActivity(), "tw_user_id", null);
			String token = AppUtils.getStringPreference(getActivity(), "tw_token", null);
			String token_secret = AppUtils.getStringPreference(getActivity(), "tw_token_secret", null);
			twitterFriendsTask = new TwitterFriendsTask(getActivity(), token, token_secret, user_id, trip);
			twitterFriendsTask.execute();
		}
	}

	/**
	 * Builds the search action view: the ActionBarSherlock SearchView before Honeycomb, and the
	 * platform SearchView from Honeycomb on, which is why NewApi is suppressed. Both branches
	 * apply the same settings and listeners.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		final MenuItem searchItem = menu.add("Search");
		searchItem.setIcon(R.drawable.ic_menu_search_selector);

		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){

			searchView = new com.actionbarsherlock.widget.SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
			((com.actionbarsherlock.widget.SearchView) searchView).setIconifiedByDefault(false);
			((com.actionbarsherlock.widget.SearchView) searchView).setQueryHint(getString(R.string.hint_search_user));
			// Only the "torvera" method searches the server, so only it shows a submit button.
			// The other methods filter the loaded list locally as the user types.
			if("torvera".equals(method)){
				((com.actionbarsherlock.widget.SearchView) searchView).setSubmitButtonEnabled(true);
			} else {
				((com.actionbarsherlock.widget.SearchView) searchView).setSubmitButtonEnabled(false);
			}
			// Puts a remembered query back into the box without submitting it.
			if(searchQuery != null)
				((com.actionbarsherlock.widget.SearchView) searchView).setQuery(searchQuery, false);

			((com.actionbarsherlock.widget.SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				// When the search box loses focus, the item collapses back to its icon.
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(!hasFocus){
						searchItem.collapseActionView();
					}
				}
			});

			((com.actionbarsherlock.widget.SearchView) searchView).setOnQueryTextListener(new com.actionbarsherlock.widget.SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting runs a server search through searchUsers and then hides the
					// keyboard.
					searchUsers(query);
					AppUtils.hideKeyboard(getActivity(), searchView);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {

					// Methods other than "torvera" filter the loaded rows through the adapter's
					// filter on each keystroke; returning true marks the event as handled.
					if(!"torvera".equals(method) && adapter != null){
						adapter.getFilter().filter(newText);
					}
					return true;
				}

			});

			// COLLAPSE_ACTION_VIEW lets the item show only its icon until it is expanded into the
			// search box.
			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		} else {

			searchView = new android.widget.SearchView(((BaseDrawerActivity) getActivity()).getSupportActionBar().getThemedContext());
			((android.widget.SearchView) searchView).setIconifiedByDefault(false);
			((android.widget.SearchView) searchView).setQueryHint(getString(R.string.hint_search_user));
			if("torvera".equals(method)){
				((android.widget.SearchView) searchView).setSubmitButtonEnabled(true);
			} else {
				((android.widget.SearchView) searchView).setSubmitButtonEnabled(false);
			}
			if(searchQuery != null)
				((android.widget.SearchView) searchView).setQuery(searchQuery, false);

			((android.widget.SearchView) searchView).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(!hasFocus){
						searchItem.collapseActionView();
					}
				}
			});

			((android.widget.SearchView) searchView).setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					searchUsers(query);
					AppUtils.hideKeyboard(getActivity(), searchView);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {

					// Same local filtering as the pre-Honeycomb branch.
					if(!"torvera".equals(method) && adapter != null){
						adapter.getFilter().filter(newText);
					}
					return true;
				}

			});

			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}	

		// Asks for focus so the box is ready for typing once it becomes the item's action view.
		searchView.requestFocus();
		searchItem.setActionView(searchView);
		
		// For the "torvera" method the search box opens at once, since its list is reached
		// through search.
		if("torvera".equals(method)){
			// Expanding right away puts the box on screen with focus, since the "torvera" list is
			// filled through search.
			searchItem.expandActionView();
		}

	}

	/**
	 * Trims the query, shows the spinner and starts SearchUsersTask. When there is no network,
	 * only the connection dialog appears and the list stays as it was.
	 */
	private void searchUsers(String query){

		query = query.trim();

		if(!AppUtils.isNetworkAvailable(getActivity())){
			AppUtils.showConnectionDialog(getActivity());
		} else { 	

			setListShown(false);
			searchTask = new SearchUsersTask(getActivity(), trip);
			searchTask.execute(query);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the result of the Facebook login activity reaches the session.
		facebookHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * UiLifecycleHelper needs each of onResume, onPause and onDestroy to keep the session in step
	 * with this fragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// for Facebook
		facebookHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// for Facebook
		facebookHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// for Facebook
		facebookHelper.onDestroy();
	}

	/**
	 * Maps the method to a title string resource; a null or unknown method gives an empty title.
	 */
	public String getTitleForMethod(String method){
		String result = "";
		if(method == null){ 
			result = "";
		} else if(method.equals("facebook")){
			result = getString(R.string.title_invite_facebook);
		} else if(method.equals("twitter")){
			result = getString(R.string.title_invite_twitter);
		} else if(method.equals("torvera")){
			result = getString(R.string.title_invite_torvera);
		} else if(method.equals("phone")){
			result = getString(R.string.title_invite_friends);
		}
		return result;
	}
	
	/**
	 * Swaps the visibility of the progress and list containers, cross-fading them when animate is
	 * true. While loading, the list is INVISIBLE rather than GONE, so it keeps its layout space.
	 */
	public void animateListShown(boolean shown, boolean animate) {
		// A call asking for the current state does nothing, so no animation plays twice.
		if (listShown == shown) {
			return;
		}
		listShown = shown;

		if (shown) {
			if(animate) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			progressContainer.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
		} else {
			if(animate) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			progressContainer.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Overrides the ListFragment versions so they act on this layout's containers.
	 */
	@Override	
	public void setListShown(boolean shown) {
		animateListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		animateListShown(shown, false);
	}
	
	/**
	 * Loads phone contacts with email addresses, or the current user's list from the server, off
	 * the UI thread. It collects the results in foundTravelers and hands them to
	 * AddTravelersListActivity on the UI thread. The returned string is an error message, or null
	 * on success.
	 */
	public static class LoadTravelersTask extends AsyncTask<String, Void, String> {

		/**
		 * Weak references let a finished activity be collected while the task runs; attach
		 * replaces them with the new activity.
		 */
		WeakReference<Context> appContext;
		WeakReference<Context> activityRef;
		Trip trip;
		ArrayList<Traveler> foundTravelers = new ArrayList<Traveler>();

		public LoadTravelersTask(Context context, Trip _trip) {
			appContext = new WeakReference<Context>(context.getApplicationContext());
			activityRef = new WeakReference<Context>(context);
			trip = _trip;
		}

		@Override
		protected String doInBackground(String... params) {
			return loadTravelersInBackground(params);
		}

		/**
		 * Loads travelers from the phone contacts or from TorveRa
		 * @param params String[]
		 */
		protected String loadTravelersInBackground(String... params) {

			String result = null;

			// Only the first parameter is read; a null method returns null with no travelers
			// found.
			String method = params[0];

			if(method != null){

				if(method.equals("phone")){
					
					// Emails of travelers already on the trip, used to enable matching contacts.
					ArrayList<String> invitedEmails = new ArrayList<String>();
					for(Traveler t : trip.getTravelers()){
						if(t.getEmail() != null && !t.getEmail().equals(""))
							invitedEmails.add(t.getEmail());
					}

					ArrayList<String> addedEmails = new ArrayList<String>();
					// Queries email rows from contacts in visible groups, sorted by display name
					// using the device locale.
					Cursor contacts = appContext.get().getContentResolver().query(Email.CONTENT_URI, 
							null, 
							Email.IN_VISIBLE_GROUP + " = '1'", 
							null, 
							Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
					for (contacts.moveToFirst(); !contacts.isAfterLast(); contacts.moveToNext()) {
						String name = contacts.getString(contacts.getColumnIndex(Phone.DISPLAY_NAME));
						String email = contacts.getString(contacts.getColumnIndex(Email.DATA));
						String photo_id = contacts.getString(contacts.getColumnIndex("photo_id"));
						// Skips empty emails, the literal text "null", and emails already added.
						// For example, two contact rows with the same address give one traveler,
						// while one contact with two different addresses gives two.
						if(email != null && !email.equals("") && !email.equals("null") && !addedEmails.contains(email)){
							Traveler traveler = new Traveler();
							traveler.setFullName(name);
							traveler.setService("email");
							traveler.setUserData(email);
							traveler.setEmail(email);
							// Contact photos are stored as "contact:" plus the photo id;
							// SendInviteTask does not send such URLs and restores them on the
							// saved traveler.
							if(photo_id != null)
								traveler.setPhotoUrl("contact:" + photo_id);
							if(invitedEmails.contains(traveler.getEmail()))
								traveler.setEnabled(true);
							else traveler.setEnabled(false);
							addedEmails.add(email);
							foundTravelers.add(traveler);
						}
					}
					contacts.close();
					EntitySorter.sortTravelersByName(foundTravelers);
				}

				if(method.equals("torvera")){
					// load the followers of the current user
					result = loadTorveRaFollowers();
				}
			}
			return result;
		}

		/**
		 * Asks the server for up to 1000 users, starting at 0, with follower_id set to the current
		 * user. It caches them in the local user table and turns each into a traveler, enabled
		 * when already on the trip.
		 */
		private String loadTorveRaFollowers(){
			
			String result = null;
			
			UserDB uDB = new UserDB(DbAdapter.getInstance(appContext.get()), AppUtils.getUserId(appContext.get()));

			SharedPreferences prefs = appContext.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

			ApiClient apiClient = null;

			HashMap<String, String> get_params = new HashMap<String, String>();
			HashMap<String, String> post_params = new HashMap<String, String>();

			ArrayList<Integer> invitedTorveRaFriends = new ArrayList<Integer>();
			// Travelers whose user id is -1 are left out of the comparison list.
			for(Traveler t : trip.getTravelers()){
				if(t.getUser().getId() != -1)
					invitedTorveRaFriends.add(t.getUser().getId());
			}

			try {

				apiClient = ApiClient.getInstance();
				get_params.put("follower_id", "" + AppUtils.getUserId(appContext.get()));
				get_params.put("start", "" + 0);
				get_params.put("num", "" + 1000);
				get_params.put("authtoken", prefs.getString("authtoken", ""));
				get_params.put("locale", AppUtils.getStringPreference(appContext.get(), "language", "en"));

				String response = apiClient.executeSigned(appContext.get(), "users.json", get_params, post_params, 0, false);

				LogUtils.logDebug("", response);

				ArrayList<User> users = ApiResponseParser.parseUsers(response);

				// save the response into database
				uDB.insertUsers(users);

				for(User u : users){
					Traveler traveler = new Traveler();
					traveler.setUser(u);
					if(invitedTorveRaFriends.contains(u.getId()))
						traveler.setEnabled(true);
					else traveler.setEnabled(false);
					foundTravelers.add(traveler);
				}

			} catch(ErrorException e){
				result = e.getErrorMessage();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			showLoadResult(result);
		}

		/**
		 * Shows the error message or hands the found travelers to the activity
		 * @param result String
		 */
		protected void showLoadResult(String result) {

			// A non-null result is an error message. The found travelers are handed to the
			// activity either way.
			if(result != null){
				AppUtils.showToast(appContext.get(), result, Toast.LENGTH_LONG);
				// Every activity call first checks that the weak reference still holds an
				// activity; only the success path calls clearTravelers before showTravelers.
				if(activityRef.get() != null)
					((AddTravelersListActivity) activityRef.get()).showTravelers(foundTravelers);
			} else if(activityRef.get() != null) {
				// if travelers were successfully loaded show them
				((AddTravelersListActivity) activityRef.get()).clearTravelers();
				((AddTravelersListActivity) activityRef.get()).showTravelers(foundTravelers);
			}
		}

		/**
		 * 
		 * @param c Context
		 */
		public void attach(Context c) {
			// Called from onActivityCreated with the recreated activity.
			appContext = new WeakReference<Context>(c.getApplicationContext());
			activityRef = new WeakReference<Context>(c);
		}
	}

	/**
	 * Pages through the Twitter ids of the people the user follows, then looks up their details in
	 * batches of at most 100, building a traveler for each and sorting the result by name. The
	 * returned string is an error message, or null on success.
	 */
	public static class TwitterFriendsTask  extends AsyncTask<Void, Void, String> {

		WeakReference<Context> appContext;
		WeakReference<BaseDrawerActivity> activityRef;
		Trip trip;
		/**
		 * consumerToken and consumerSecret are set below as the OAuth access token and the access
		 * token secret.
		 */
		String consumerToken;
		String consumerSecret;
		String userId;
		ArrayList<Traveler> foundTravelers = new ArrayList<Traveler>();

		public TwitterFriendsTask(Context _context, String _token, String _token_secret, String _user_id, Trip _trip) {
			appContext = new WeakReference<Context>(_context.getApplicationContext());
			activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) _context);
			consumerToken = _token;
			consumerSecret = _token_secret;
			userId = _user_id;
			trip = _trip;
		}

		@Override
		protected String doInBackground(Void... params) {
			return fetchTwitterFriends(params);
		}

		protected String fetchTwitterFriends(Void... params) {

			String toastMessage = null;

			ConfigurationBuilder cb = new ConfigurationBuilder();
			// Builds a twitter4j client from the app's consumer credentials and the user's stored
			// access token.
			cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
			.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
			.setOAuthAccessToken(consumerToken)
			.setOAuthAccessTokenSecret(consumerSecret);
			TwitterFactory tf = new TwitterFactory(cb.build());
			Twitter twitter = tf.getInstance();

			List<Long> followers = new ArrayList<Long>();

			// list of already invited twitter friends
			ArrayList<String> invitedTwitterFriends = new ArrayList<String>();
			// Twitter ids of travelers already on the trip, used to enable the matching friends.
			if(trip != null){
				for(Traveler t : trip.getTravelers()){
					if(t.getTwitterId() != null && !t.getTwitterId().equals(""))
						invitedTwitterFriends.add(t.getTwitterId());
				}
			}

			// friend ids come in pages; a next cursor of 0 ends the list
			long cursor = -1;
			try {

				// A cursor of -1 asks for the first page, and each page's getNextCursor names the
				// next one.
				while (cursor != 0) {
					IDs friendsIds = twitter.getFriendsIDs(Long.valueOf(userId), cursor);
					long friendsId[] = friendsIds.getIDs();
					for (int k = 0; k < friendsId.length; k++) {
						followers.add(Long.valueOf(friendsId[k]));
					}
					cursor = friendsIds.getNextCursor();
				}

				// from these ids we can now get screen names and other info
				while (followers.size() > 0) {
					// Now fetch user details for this package of at most 100 ids
					int count = followers.size() > 100 ? 100 : followers.size();
					List<Long> subset;
					// subList is a view over followers, so its ids are copied into toRemoveList
					// before removeAll changes the list underneath.
					subset = followers.subList(0, count);
					long[] idsToLookup = new long[subset.size()];
					int v = 0;
					for (long k : subset) {
						idsToLookup[v] = k;
						v++;
					}
					ResponseList<twitter4j.User> twitterFriends = twitter.lookupUsers(idsToLookup);
					Iterator<twitter4j.User> userIt = twitterFriends.iterator();
					while (userIt.hasNext()) {
						twitter4j.User twitterUser = (twitter4j.User) userIt.next();
						Traveler traveler = new Traveler();
						traveler.setService("twitter");
						traveler.setUserData(twitterUser.getId() + "");
						traveler.setTwitterId(twitterUser.getId() + "");
						traveler.setFullName(twitterUser.getName());
						traveler.setPhotoUrl(twitterUser.getProfileImageURL().toString());
						if(invitedTwitterFriends.contains(traveler.getTwitterId()))
							traveler.setEnabled(true);
						else traveler.setEnabled(false);
						foundTravelers.add(traveler);
					}
					// and remove them from the current friends list
					ArrayList<Long> toRemoveList = new ArrayList<Long>();
					toRemoveList.addAll(subset);
					// removeAll drops every copy of these ids, so each pass shortens the list by
					// at least count and the loop ends.
					followers.removeAll(toRemoveList);
				}

				EntitySorter.sortTravelersByName(foundTravelers);

			} catch (final TwitterException e) {
				// Any Twitter failure, during paging or lookup, gives one generic message, and the
				// travelers collected so far are not shown.
				toastMessage = appContext.get().getString(R.string.dialog_msg_twitter_error);
			}
			return toastMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			showTwitterResult(result);
		}

		protected void showTwitterResult(String result) {

			// On error an empty list is handed over instead of the partial results.
			if (result != null) {
				AppUtils.showToast(appContext.get(), result, Toast.LENGTH_LONG);
				if(activityRef.get() != null)
					((AddTravelersListActivity) activityRef.get()).showTravelers(new ArrayList<Traveler>());
			} else {
				if(activityRef.get() != null)
					((AddTravelersListActivity) activityRef.get()).showTravelers(foundTravelers);
			}
		}

		/**
		 * 
		 * @param c Context
		 */
		public void attach(Context c) {
			appContext = new WeakReference<Context>(c.getApplicationContext());
			activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) c);
		}
	}

	/**
	 * Shows a loading dialog the user cannot dismiss, posts one traveler to the trip on the
	 * server, saves the traveler returned by the server in the local database, then hides the
	 * dialog and toasts any error.
	 */
	public static class SendInviteTask extends AsyncTask<Traveler, Void, String> {

		WeakReference<Context> activityRef;
		WeakReference<Context> appContext;

		Trip trip;
		/**
		 * Holds the Facebook request id when the invite follows the requests dialog, and null
		 * otherwise.
		 */
		String facebookId = null;

		public SendInviteTask(Context context, Trip _trip) {
			appContext = new WeakReference<Context>(context.getApplicationContext());
			activityRef = new WeakReference<Context>(context);
			trip = _trip;
		}

		public SendInviteTask(Context context, Trip _trip, String fbId) {
			appContext = new WeakReference<Context>(context.getApplicationContext());
			activityRef = new WeakReference<Context>(context);
			trip = _trip;
			facebookId = fbId;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user waits until onInviteSent hides it.
			DialogFragment dialog = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
			dialog.setCancelable(false);
			dialog.show(((BaseDrawerActivity)activityRef.get()).getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
		}

		@Override
		protected String doInBackground(Traveler... params) {
			return sendInvite(params);
		}

		/**
		 * Adds the first traveler to the trip and saves it locally
		 * @param invites
		 */
		protected String sendInvite(Traveler... invites){

			String result = null;
			ApiClient apiClient = null;

			// Only the first traveler is sent, even if more are passed to execute.
			Traveler traveler = invites[0];
			// Kept so that a local contact photo, which is not sent, can be put back on the saved
			// traveler.
			String contactPhotoUrl = traveler.getPhotoUrl();

			try {

				SharedPreferences prefs = appContext.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

				HashMap<String, String> get_params = new HashMap<String, String>();
				HashMap<String, String> post_params = new HashMap<String, String>(); 
				HashMap<String, Object> data_params = new HashMap<String, Object>();

				apiClient = ApiClient.getInstance();
				post_params.put("trip_id", "" + trip.getId());
				get_params.put("authtoken", prefs.getString("authtoken", ""));
				get_params.put("locale", AppUtils.getStringPreference(appContext.get(), "language", "en"));

				// A traveler with a server user id is sent by id alone; any other is described by
				// service, user data and full name, plus photo_url when a non-contact photo
				// exists.
				if(traveler.getUser().getId() != -1){
					data_params.put("user_id", String.valueOf(traveler.getUser().getId()));
				} else {
					if(facebookId != null)
						data_params.put("facebook_id", facebookId);
					data_params.put("service", traveler.getService());
					data_params.put("user_data", traveler.getUserData());
					data_params.put("fullname", traveler.getFullName());
					if(traveler.getPhotoUrl() != null && !traveler.getPhotoUrl().equals("") && !traveler.getPhotoUrl().contains("contact:"))
						data_params.put("photo_url", traveler.getPhotoUrl());
				}

				// The path embeds the trip id, so trip 42 gives "trips/42/travelers.json"; trip_id
				// is also posted.
				String response = apiClient.requestSigned(appContext.get(), 
						String.format("trips/%d/travelers.json", trip.getId()), 
						get_params, 
						post_params, 
						2,
						false,
						data_params);

				LogUtils.logDebug("", response);

				// create a traveler
				Traveler t = ApiResponseParser.parseTraveler(response);
				// The server knows nothing of contact photos, so the local one is restored before
				// the traveler is saved.
				if(contactPhotoUrl != null && contactPhotoUrl.contains("contact:"))
					t.setPhotoUrl(contactPhotoUrl);
				
				TravelerDb travelerDb = new TravelerDb(DbAdapter.getInstance(appContext.get()));
				travelerDb.save(t);

			} catch(ErrorException e){
				result = e.getErrorMessage();
			}
			
			return result;	
		}

		@Override
		protected void onPostExecute(String result) {
			onInviteSent(result);
		}

		protected void onInviteSent(String result) {		

			// The dialog is hidden whether the invite succeeded or failed, before any error toast.
			DialogUtils.hideLoadingDialog((BaseDrawerActivity) activityRef.get());
			if (result != null) {
				AppUtils.showToast(appContext.get(), result, Toast.LENGTH_LONG);			
			}
		}

		/**
		 * 
		 * @param c Context
		 */
		public void attach(Context c) {
			appContext = new WeakReference<Context>(c.getApplicationContext());
			activityRef = new WeakReference<Context>(c);
		}
	}
	
	/**
	 * Follows the same steps as the server branch of LoadTravelersTask, but asks for at most 40
	 * users matching the search text, starting at 0.
	 */
	public static class SearchUsersTask extends AsyncTask<String, Void, String> {

		WeakReference<Context> appContext;
		WeakReference<Context> activityRef;
		Trip trip;
		ArrayList<Traveler> foundTravelers = new ArrayList<Traveler>();

		public SearchUsersTask(Context context, Trip _trip) {
			appContext = new WeakReference<Context>(context.getApplicationContext());
			activityRef = new WeakReference<Context>(context);
			trip = _trip;
		}

		@Override
		protected String doInBackground(String... params) {
			return searchUsersInBackground(params);
		}

		/**
		 * Searches TorveRa users matching the query
		 * @param params String[]
		 */
		protected String searchUsersInBackground(String... params) {

			String result = null;

			// Only the first parameter is read; searchUsers has already trimmed it.
			String query = params[0];

			UserDB uDB = new UserDB(DbAdapter.getInstance(appContext.get()), AppUtils.getUserId(appContext.get()));

			SharedPreferences prefs = appContext.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

			ApiClient apiClient = null;

			HashMap<String, String> get_params = new HashMap<String, String>();
			HashMap<String, String> post_params = new HashMap<String, String>();

			ArrayList<Integer> invitedTorveRaFriends = new ArrayList<Integer>();
			// Travelers whose user id is -1 are left out of the comparison list.
			for(Traveler t : trip.getTravelers()){
				if(t.getUser().getId() != -1)
					invitedTorveRaFriends.add(t.getUser().getId());
			}

			try {

				apiClient = ApiClient.getInstance();
				get_params.put("start", "" + 0);
				get_params.put("num", "" + 40);
				get_params.put("s", query);
				get_params.put("authtoken", prefs.getString("authtoken", ""));
				get_params.put("locale", AppUtils.getStringPreference(appContext.get(), "language", "en"));

				String response = apiClient.executeSigned(appContext.get(), "users.json", get_params, post_params, 0, false);

				LogUtils.logDebug("", response);

				ArrayList<User> users = ApiResponseParser.parseUsers(response);

				// Results are cached in the local user table before being turned into travelers.
				uDB.insertUsers(users);

				for(User u : users){
					Traveler traveler = new Traveler();
					traveler.setUser(u);
					if(invitedTorveRaFriends.contains(u.getId()))
						traveler.setEnabled(true);
					else traveler.setEnabled(false);
					foundTravelers.add(traveler);
				}

			} catch(ErrorException e){
				result = e.getErrorMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			showSearchResult(result);
		}

		/**
		 * Shows the error message or hands the found travelers to the activity
		 * @param result String
		 */
		protected void showSearchResult(String result) {

			// On error, any travelers found are handed over without clearing; on success,
			// clearTravelers runs first, so the results take the place of the earlier list.
			if(result != null){
				AppUtils.showToast(appContext.get(), result, Toast.LENGTH_LONG);
				if(activityRef.get() != null)
					((AddTravelersListActivity) activityRef.get()).showTravelers(foundTravelers);
			} else if(activityRef.get() != null) {
				// if travelers were successfully loaded show them
				((AddTravelersListActivity) activityRef.get()).clearTravelers();
				((AddTravelersListActivity) activityRef.get()).showTravelers(foundTravelers);
			}
		}

		/**
		 * 
		 * @param c Context
		 */
		public void attach(Context c) {
			// Called from onActivityCreated with the recreated activity.
			appContext = new WeakReference<Context>(c.getApplicationContext());
			activityRef = new WeakReference<Context>(c);
		}
	}


}

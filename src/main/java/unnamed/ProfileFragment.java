/*
 * Shows a user's profile: a header with photo, name, city and an edit or follow button, above one
 * list that switches between the user's own wishlists, loved wishlists and trips. A loader with id
 * USER_LOADER fetches the User, and onUserLoaded caches it, copies its three collections into the
 * lists the adapters wrap, and redraws the header and footer. Taps open trips or wishlists, a long
 * press on the viewer's own profile offers removal, and the header button edits the profile or
 * follows and unfollows. Three static AsyncTasks make those network calls and are pointed at the
 * current activity through attachContext.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.EditProfileActivity;
import com.torvera.activities.ProfileActivity;
import com.torvera.activities.TripActivity;
import com.torvera.activities.WishlistActivity;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Keeps its instance across configuration changes, so the lists, user, flags and running tasks
 * outlive the activity, while views and adapters are rebuilt in onActivityCreated.
 */
public class ProfileFragment extends ErrorCheckingListFragment implements
        LoaderManager.LoaderCallbacks<User> {

  // KEYS
  private final String tabSelectedKey = "tabSelected";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; the user id uses the
   * literal "user_id" instead, the same key the loader arguments carry.
   */
  private final String wishlistAnimatedKey = "wishlistItemsAnimated";
  private final String likesAnimatedKey = "likesItemsAnimated";
  private final String tripAnimatedKey = "tripItemsAnimated";
  private final String wishlistItemsKey = "wishlistItems";
  private final String likesItemsKey = "likesItems";
  private final String tripItemsKey = "tripItems";
  private final String isMyProfileKey = "isMyProfile";
  private final String followSentKey = "followSent";
  private final String filledSuggestionsKey = "hasFilledColaborativeSuggestions";

  // TABS STATES
  private final int tabWishlists = 0;
  /**
   * Values held in currentTab. selectTab and countForTab treat any value other than tabTrips and
   * tabWishlists as tabLikes, and the default int 0 makes the wishlist tab the first one shown.
   */
  private final int tabTrips = 1;
  private final int tabLikes = 2;

  // LOADERS
  private static final int USER_LOADER = 0;

  // FIELDS
  private boolean suggestionsFilled = false;
  /**
   * The last User delivered by the loader or set through setUser. It is null until then, and the
   * header, footer and share code each test for null.
   */
  private User user;
  /**
   * -1 means no user, and refreshUser returns without loading while it holds -1. It is also
   * compared with the logged-in user's id to decide which rows can be removed and which trips are
   * deleted rather than left.
   */
  private int userId;
  /**
   * Chooses refreshUser or loadUser at start, edit or follow for the header button, where the menu
   * items appear and the canEdit extra sent with a trip.
   */
  private boolean isMyProfile;
  /**
   * Set just before another screen is opened from here. The next onResume clears it and restarts
   * the loader, so changes made on that screen appear on return.
   */
  private boolean reloadOnResume;
  /**
   * True after a follow request to another user's private profile. updateFollowButton then greys
   * and disables the button. Each load replaces it with the server value.
   */
  private boolean followSent;
  private int currentTab;
  /**
   * The adapters are built over these same list objects, so bindUser refills them in place with
   * clear and addAll and then notifies. Assigning new lists to these fields would leave the
   * adapters showing the old ones.
   */
  private ArrayList<Wishlist> wishlists = new ArrayList<Wishlist>();
  private ArrayList<Wishlist> likes = new ArrayList<Wishlist>();
  private ArrayList<Trip> trips = new ArrayList<Trip>();

  // VIEW
  private View header, noDataFooter, profileFooter;
  /**
   * Label inside editButton. On another user's profile its tag holds a Boolean for the next
   * action, true to follow and false to unfollow, which toggleFollow reads.
   */
  private TextView editText;
  private RelativeLayout editButton;

  private LayoutInflater inflater;

  protected Button wishlistsButton;
  protected Button likesButton;
  protected Button tripsButton;

  protected WishlistAdapter wishlistAdapter = null;
  protected WishlistAdapter likesAdapter = null;
  protected TripAdapter tripAdapter = null;

  /**
   * The last task of each kind started here, kept so onActivityCreated can hand it the new
   * activity after a configuration change.
   */
  private WishlistLoveTask wishlistTask;
  private TripLeaveTask tripTask;
  private FollowTask followTask;

  /**
   * Starts as the viewer's own profile with no user id. refreshUser does nothing while userId is
   * -1, so an id must come later, for example from saved state.
   */
  public ProfileFragment() {
    userId = -1;
    isMyProfile = true;
    reloadOnResume = false;
    followSent = false;
  }

  /**
   * Sets the same defaults as the no-argument constructor, then overrides the id and the ownership
   * flag.
   */
  public ProfileFragment(int userId, boolean isMyProfile) {
    super();
    this.userId = -1;
    this.isMyProfile = true;
    this.reloadOnResume = false;
    this.followSent = false;

    this.userId = userId;
    this.isMyProfile = isMyProfile;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // With a retained instance onCreate is not called again on a configuration change and the
    // fields keep their contents. The bundle branch below runs when the fragment is created afresh
    // with saved state.
    setRetainInstance(true);
    if (savedInstanceState != null) {
      currentTab = savedInstanceState.getInt(tabSelectedKey);
      // Restored items are appended to the existing field lists, so the adapters and later refills
      // keep sharing the same list objects.
      wishlists.addAll((ArrayList<Wishlist>) savedInstanceState
              .getSerializable(wishlistItemsKey));
      wishlistAdapter = new WishlistAdapter(getActivity(),
              R.layout.wishlist_list_item, R.layout.loading_item, wishlists);
      wishlistAdapter
              .setAnimatedPositions((ArrayList<Integer>) savedInstanceState
                      .getSerializable(wishlistAnimatedKey));

      likes.addAll((ArrayList<Wishlist>) savedInstanceState
              .getSerializable(likesItemsKey));
      likesAdapter = new WishlistAdapter(getActivity(),
              R.layout.wishlist_list_item, R.layout.loading_item, likes);
      likesAdapter
              .setAnimatedPositions((ArrayList<Integer>) savedInstanceState
                      .getSerializable(likesAnimatedKey));

      trips.addAll((ArrayList<Trip>) savedInstanceState
              .getSerializable(tripItemsKey));
      tripAdapter = new TripAdapter(getActivity(),
              R.layout.trip_profile_list_item, R.layout.loading_item, trips);
      tripAdapter.setAnimatedPositions((ArrayList<Integer>) savedInstanceState
              .getSerializable(tripAnimatedKey));

      // Read with the literal key, matching onSaveInstanceState.
      userId = savedInstanceState.getInt("user_id");
      isMyProfile = savedInstanceState.getBoolean(isMyProfileKey);
      followSent = savedInstanceState.getBoolean(followSentKey);

      suggestionsFilled = savedInstanceState.getBoolean(filledSuggestionsKey);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The restart carries only user_id, without isRefreshing, so the loader's normal path is used
    // after returning from another screen.
    if (reloadOnResume) {
      reloadOnResume = false;
      Bundle args = new Bundle();
      args.putInt("user_id", userId);
      getLoaderManager().restartLoader(USER_LOADER, args, this);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(tabSelectedKey, currentTab);
    // Reads animated positions from all three adapters, which onActivityCreated creates. Every key
    // here must match what onCreate reads.
    outState.putSerializable(wishlistAnimatedKey,
            wishlistAdapter.getAnimatedPositions());
    outState.putSerializable(wishlistItemsKey, wishlists);

    outState.putSerializable(likesAnimatedKey, likesAdapter.getAnimatedPositions());
    outState.putSerializable(likesItemsKey, likes);

    outState.putSerializable(tripAnimatedKey, tripAdapter.getAnimatedPositions());
    outState.putSerializable(tripItemsKey, trips);

    outState.putInt("user_id", userId);
    outState.putBoolean(isMyProfileKey, isMyProfile);
    outState.putBoolean(followSentKey, followSent);

    outState.putBoolean(filledSuggestionsKey, suggestionsFilled);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    getListView().setBackgroundColor(
            getResources().getColor(R.color.background_app));
    // A task started before a configuration change still points at the old activity; attaching the
    // new one lets its dialog and result reach the live screen.
    if (wishlistTask != null) {
      wishlistTask.attachContext(getActivity());
    }
    if (tripTask != null) {
      tripTask.attachContext(getActivity());
    }
    if (followTask != null) {
      followTask.attachContext(getActivity());
    }

    // Long presses on list rows go to onCreateContextMenu and onContextItemSelected.
    this.registerForContextMenu(getListView());

    // The list stays hidden until onUserLoaded has bound a user.
    setListShown(false);
    inflater = getLayoutInflater(savedInstanceState);

    // Inflated once per activity; updateFooter removes and adds these same view objects.
    profileFooter = getLayoutInflater(savedInstanceState).inflate(
            R.layout.fragment_profile_footer, null);

    // ERROR
    noDataFooter = getLayoutInflater(savedInstanceState).inflate(
            R.layout.footer_no_data, null);

    // Adapters are built again for the current activity; ones restored in onCreate or kept by the
    // retained instance only hand over their animated positions.
    ArrayList<Integer> wishlistAnimated = wishlistAdapter == null ? null
            : wishlistAdapter.getAnimatedPositions();
    wishlistAdapter = new WishlistAdapter(getActivity(),
            R.layout.wishlist_list_item, R.layout.loading_item, wishlists);
    if (wishlistAnimated != null)
      wishlistAdapter.setAnimatedPositions(wishlistAnimated);

    ArrayList<Integer> likesAnimated = likesAdapter == null ? null
            : likesAdapter.getAnimatedPositions();
    likesAdapter = new WishlistAdapter(getActivity(),
            R.layout.wishlist_list_item, R.layout.loading_item, likes);
    if (likesAnimated != null)
      likesAdapter.setAnimatedPositions(likesAnimated);

    ArrayList<Integer> tripAnimated = tripAdapter == null ? null
            : tripAdapter.getAnimatedPositions();
    tripAdapter = new TripAdapter(getActivity(),
            R.layout.trip_profile_list_item, R.layout.loading_item, trips);
    if (tripAnimated != null)
      tripAdapter.setAnimatedPositions(tripAnimated);

    // The own profile goes through refreshUser, which restarts the loader and may ask for a
    // refresh. Another profile uses initLoader, which keeps an existing loader and its data.
    if (isMyProfile) {
      refreshUser();
    } else {
      loadUser();
    }
  }

  /**
   * Starts USER_LOADER, or reconnects to it if it already exists, in which case initLoader keeps
   * the earlier arguments and the new bundle is not used. isRefreshing is added only when a
   * network is available.
   */
  public void loadUser() {
    Bundle args = new Bundle();
    args.putInt("user_id", userId);
    if (AppUtils.isNetworkAvailable(getActivity())) {
      args.putBoolean("isRefreshing", true);
    }
    getLoaderManager().initLoader(USER_LOADER, args, this);
  }

  /**
   * Restarts USER_LOADER for userId, asking for a refresh when more than a day has passed since
   * the stored user_last_update or when the has_to_update_user setting is on. It returns early
   * with no id or no activity.
   */
  public void refreshUser() {
    if (userId == -1 || getActivity() == null)
      return;

    // Verifica si han pasado mas de 24hs desde la ultima actualizacion
    boolean canRefresh = false;
    // Seconds since the epoch, the unit stored in user_last_update. Example: stored 1000 and now
    // 90000 gives 89000, above 86400, so with a network the stamp becomes 90000 and a refresh is
    // asked. A missing stamp reads as 0, so the first call refreshes whenever a network is up.
    long newTimestamp = new Date().getTime() / 1000;
    if (newTimestamp
            - AppUtils.getLongPreference(getActivity(), "user_last_update", 0) > 24 * 3600
            && AppUtils.isNetworkAvailable(getActivity())) {
      // The stamp is written before the load runs, so the next timed refresh waits a day from now
      // whatever this load returns.
      AppUtils.setLongPreference(getActivity(), "user_last_update",
              newTimestamp);
      canRefresh = true;
    }

    Bundle args = new Bundle();
    args.putInt("user_id", userId);
    SharedPreferences prefs = getActivity().getSharedPreferences("Settings",
            Context.MODE_PRIVATE);
    boolean mustRefresh = prefs.getBoolean(
            "has_to_update_user", false);
    if (canRefresh || mustRefresh) {
      // The forced-update flag is cleared when it is used, so one setting of it causes one
      // refresh. commit writes it synchronously.
      prefs.edit().putBoolean("has_to_update_user", false)
              .commit();
      args.putBoolean("isRefreshing", true);
    }

    // Cargo loader
    getLoaderManager().restartLoader(USER_LOADER, args, this);
  }

  @Override
  public Loader<User> onCreateLoader(int tabId, Bundle args) {
    // Only USER_LOADER is served; any other id gets null.
    if (tabId == USER_LOADER) {
      return new UserLoader2(getActivity(), args);
    }

    return null;
  }

  @Override
  public void onLoadFinished(Loader<User> loader, User data) {
    // All loader results go through onUserLoaded.
    onUserLoaded(loader, data);
  }

  public void onUserLoaded(Loader<User> loader, User data) {
    // Results from other loaders are ignored.
    if (loader.getId() == USER_LOADER) {
      try {
        // throwIfError raises the loader's stored error. On success the data is handed to
        // UserLoader2.UserCacheTask before binding, so it is cached even if binding fails. Any
        // exception, including one from bindUser, ends in a toast and skips setListShown(true).
        throwIfError((ResultLoader) loader);

        // Una vez que termina, guardo el usuario en cache
        new UserLoader2.UserCacheTask(getActivity()).execute(data);

        user = data;
        // followSent comes from the server on each load and replaces any value saved or set by
        // toggleFollow.
        followSent = user.isFollowRequested();

        bindUser();

        setListShown(true);

      } catch (Exception e) {
        AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e),
                Toast.LENGTH_LONG);
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<User> loader) {
    // Nothing is released on reset; the event is only logged.
    if (loader.getId() == USER_LOADER) {
      LogUtils.logDebug(getTag(), "LOADER PROFILE RESETED");
    }
  }

  /**
   * Redraws the follow button from followSent and isFollowing. A sent request wins: the button is
   * grey and disabled with tag true. Otherwise it is green and enabled, and the tag is what a tap
   * will do, false to unfollow when following and true to follow when not. editText and editButton
   * must already exist from setupHeader.
   */
  public void updateFollowButton(boolean isFollowing) {
    if (followSent) {
      editButton.setEnabled(false);
      editButton.setBackgroundResource(R.drawable.grey_button_selector);
      editText.setText(R.string.button_follow_sent);
      editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow, 0,
              0, 0);
      editText.setTag(true);
    } else {
      editButton.setEnabled(true);
      editButton.setBackgroundResource(R.drawable.green_button_selector);
      if (isFollowing) {
        editText.setText(R.string.button_unfollow_profile);
        editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfollow,
                0, 0, 0);
        editText.setTag(false);
      } else {
        editText.setText(R.string.button_follow_profile);
        editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow,
                0, 0, 0);
        editText.setTag(true);
      }
    }
  }

  /**
   * Fills the header and the three lists from user. setupHeader runs first because header,
   * editText and editButton come from it. Each list is refilled, its animated positions cleared
   * and its adapter notified, and updateFooter then recomputes the empty footer for the tab shown.
   */
  private void bindUser() {

    setupHeader();
    // On the own profile the button stays the edit button, so the follow state is drawn only for
    // other users.
    if (!isMyProfile) {
      updateFollowButton(user.isFollowing());
    }

    ImageView image = (ImageView) header.findViewById(R.id.iv_user_photo);
    ImageUtils.displayPhoto(getActivity(), null, user.getPhoto(), image, 4,
            R.drawable.loading_user_image, R.drawable.img_user_empty, true);

    // The pro badge is shown or hidden on every bind, so a reused header never keeps the previous
    // state.
    if (user.isPro()) {
      header.findViewById(R.id.iv_user_pro).setVisibility(View.VISIBLE);
    } else {
      header.findViewById(R.id.iv_user_pro).setVisibility(View.GONE);
    }

    ((TextView) header.findViewById(R.id.tv_user_name)).setText(user
            .getFullName());
    ((TextView) header.findViewById(R.id.tv_user_address)).setText(""
            + user.getCityTitle());

    // WISHLIST
    wishlists.clear();
    wishlists.addAll(user.getOwnWishlists());
    wishlistAdapter.clearAnimatedPositions();
    wishlistAdapter.notifyDataSetChanged();

    // LIKES
    likes.clear();
    likes.addAll(user.getLovedWishlists());
    likesAdapter.clearAnimatedPositions();
    likesAdapter.notifyDataSetChanged();

    // TRIPS
    trips.clear();
    trips.addAll(user.getTrips());
    tripAdapter.clearAnimatedPositions();
    tripAdapter.notifyDataSetChanged();

    updateFooter();
  }

  /**
   * Builds the header only when the list has no adapter. After the first call selectTab or the
   * private branch sets one, so later loads return early and reuse header. A retained fragment
   * gets a new list view after a configuration change, with no adapter, so the header is built
   * again there.
   */
  public void setupHeader() {
    if (getListView().getAdapter() != null)
      return;

    // Tabs are shown when no user is known yet, the profile is public, or it is the viewer's own;
    // another user's private profile gets the private header over the wishlist adapter and no tab
    // buttons.
    if (user == null
            || !user.isPrivate()
            || user.getId() == AppUtils.getUserId(getActivity())) {

      header = inflater.inflate(R.layout.fragment_profile_header, null);

      // The header takes list position 0, so every adapter row sits one place lower, which is why
      // the click handler reads position - 1.
      getListView().addHeaderView(header);

      getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position,
                long id) {
          // Example: a tap on list position 3 in the trip tab opens adapter trip 2. The user's two
          // wishlist lists are replaced by empty ones on this same object before it is put in the
          // intent, and reloadOnResume reloads the user on return.
          if (currentTab == tabTrips) {
            reloadOnResume = true;
            Intent intent = new Intent(getActivity(), TripActivity.class);
            user.setLovedWishlists(new ArrayList<Wishlist>());
            user.setOwnWishlists(new ArrayList<Wishlist>());
            intent.putExtra("user", user);
            intent.putExtra("canEdit", isMyProfile);
            intent.putExtra("trip",
                    tripAdapter.getItem(position - 1));
            startActivity(intent);
          } else {
            // Both wishlist tabs open the tapped wishlist as a full object, with onlyId false.
            Wishlist wishlist = null;
            if (currentTab == tabWishlists) {
              wishlist = wishlistAdapter.getItem(position - 1);
            } else {
              wishlist = likesAdapter.getItem(position - 1);
            }
            openWishlist(wishlist, false);
          }
        }
      });

      tripsButton = (Button) header.findViewById(R.id.bt_trips);
      tripsButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          AppUtils.logEventFromResource(getActivity(),
                  "Profile",
                  "Trips",
                  getAnalyticsLabel());
          selectTab(tabTrips);
        }
      });

      likesButton = (Button) header.findViewById(R.id.bt_likes);
      likesButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          AppUtils.logEventFromResource(getActivity(),
                  "Profile",
                  "Loved",
                  getAnalyticsLabel());
          selectTab(tabLikes);
        }
      });

      wishlistsButton = (Button) header.findViewById(R.id.bt_wishlists);
      wishlistsButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          selectTab(tabWishlists);
        }
      });

      // Applies the tab kept in currentTab, which sets the adapter and footer; this also restores
      // the tab after saved state or a rebuilt list view.
      selectTab(currentTab);

    } else {
      header = inflater.inflate(R.layout.fragment_profile_private_header, null);
      getListView().addHeaderView(header);
      getListView().setAdapter(wishlistAdapter);
    }

    getListView().setDividerHeight(0);

    // On another user's profile the label starts as a follow button until updateFollowButton runs
    // from bindUser; on the own profile the layout's text is kept.
    editText = (TextView) header.findViewById(R.id.tv_user_edit);
    if (!isMyProfile) {
      editText.setText(R.string.button_follow_profile);
      editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow, 0,
              0, 0);
    }

    editButton = (RelativeLayout) header.findViewById(R.id.bt_user_edit);
    // The same button edits the own profile or follows and unfollows any other.
    editButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (isMyProfile) {
          openEditProfile();
        } else {
          toggleFollow();
        }
      }
    });

  }

  /**
   * Both footers are removed first so neither is ever added twice. noDataFooter is then added only
   * for a profile whose lists may be shown and whose current tab is empty, with a no-connection
   * text when offline and the tab's empty text otherwise. It is added as not selectable.
   */
  private void updateFooter() {
    // Elimino el footer para reubicarlo
    getListView().removeFooterView(profileFooter);
    getListView().removeFooterView(noDataFooter);
    if ((user == null || !user.isPrivate() || user.getId() == AppUtils.getUserId(getActivity()))
            && countForTab(currentTab) == 0) {
      if (!AppUtils.isNetworkAvailable(getActivity())) {
        ((TextView) noDataFooter.findViewById(R.id.tv_no_data))
                .setText(R.string.label_no_data_conn);
        ((TextView) noDataFooter.findViewById(R.id.tv_no_data))
                .setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_no_conn, 0, 0);
      } else {
        ((TextView) noDataFooter.findViewById(R.id.tv_no_data))
                .setText(emptyMessageForTab(currentTab));
        ((TextView) noDataFooter.findViewById(R.id.tv_no_data))
                .setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_search_no_data, 0, 0);
      }
      getListView().addFooterView(noDataFooter, null, false);
    }
  }

  /**
   * Example: tabTrips with 2 trips gives 2; tabWishlists counts wishlists, and every other value
   * counts likes.
   */
  private int countForTab(int tab) {
    return tab == tabTrips ? trips.size()
            : (tab == tabWishlists ? wishlists.size() : likes.size());
  }

  /**
   * The wishlist and liked tabs share one empty text.
   */
  private int emptyMessageForTab(int tab) {
    return tab == tabTrips ? R.string.no_data_trips
            : R.string.no_data_wishlists;
  }

  /**
   * Marks one tab button selected and the other two not, gives the list that tab's adapter and
   * refreshes the footer for its count. The three buttons exist only after the tabbed branch of
   * setupHeader.
   */
  private void selectTab(int tab) {
    if (tab == tabTrips) {
      currentTab = tabTrips;
      tripsButton.setSelected(true);
      wishlistsButton.setSelected(false);
      likesButton.setSelected(false);
      tripsButton.setTypeface(null, Typeface.NORMAL);
      getListView().setAdapter(tripAdapter);
    } else if (tab == tabWishlists) {
      currentTab = tabWishlists;
      wishlistsButton.setSelected(true);
      likesButton.setSelected(false);
      tripsButton.setSelected(false);
      wishlistsButton.setTypeface(null, Typeface.NORMAL);
      getListView().setAdapter(wishlistAdapter);
    } else {
      currentTab = tabLikes;
      likesButton.setSelected(true);
      wishlistsButton.setSelected(false);
      tripsButton.setSelected(false);
      likesButton.setTypeface(null, Typeface.NORMAL);
      getListView().setAdapter(likesAdapter);
    }

    updateFooter();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // The own profile keeps both items in the overflow; another profile shows them on the action
    // bar when there is room.
    int showAsAction = isMyProfile ? MenuItem.SHOW_AS_ACTION_NEVER
            : MenuItem.SHOW_AS_ACTION_IF_ROOM;

    MenuItem item = menu.add(R.string.menu_share);
    item.setIcon(R.drawable.ic_menu_share_selector);
    item.setShowAsActionFlags(showAsAction);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Nothing happens until a user is loaded. The own profile uses a template with only the
        // URL, another profile one with the full name and then the URL.
        if (user != null) {
          // Analytics
          AppUtils.logEventFromResource(getActivity(),
                  "Share",
                  "Profile", getAnalyticsLabel());

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          if (isMyProfile) {
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    String.format(getActivity()
                            .getString(R.string.share_my_user), user.getUrl()));
          } else {
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    String.format(getActivity().getString(
                            R.string.share_other_user), user.getFullName(),
                            user.getUrl()));
          }

          startActivity(Intent.createChooser(intent,
                  getString(R.string.dialog_title_share_chooser)));
        }

        // Returning false leaves the click to the normal menu handling.
        return false;
      }
    });

    item = menu.add(R.string.menu_refresh);
    item.setIcon(R.drawable.ic_menu_refresh_selector);
    item.setShowAsActionFlags(showAsAction);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Skipped while any loader is running, so repeated taps do not restart a load in progress.
        // This path always sets isRefreshing and hides the list until the result arrives.
        if (!getLoaderManager().hasRunningLoaders()) {
          setListShown(false);
          Bundle args = new Bundle();
          args.putInt("user_id", userId);
          args.putBoolean("isRefreshing", true);
          getLoaderManager().restartLoader(USER_LOADER, args,
                  ProfileFragment.this);
        }
        return false;
      }
    });
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Items are offered only when the logged-in user is the profile's user. The menu info id is
    // the adapter id of the pressed row, and -1 gets no item. Item id 1 is the one
    // onContextItemSelected acts on.
    if (AppUtils.getUserId(getActivity()) == userId) {
      long wishlistId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;

      if (wishlistId != -1) {
        if (currentTab == tabTrips) {

          // Looks up the pressed trip by id; a trip owned by userId offers delete and any other
          // offers leave.
          Trip trip = new Trip();
          for (Trip item : trips) {
            if (item.getId() == wishlistId) {
              trip = item;
              break;
            }
          }

          menu.add(0, 1, 0,
                  trip.getUser().getId() == userId ? R.string.contextmenu_delete_trip
                          : R.string.contextmenu_leave_trip);
        } else if (currentTab == tabWishlists) {
          // In the own-wishlists tab only wishlists owned by the logged-in user get an item.
          Wishlist wishlist = new Wishlist();
          for (Wishlist item : wishlists) {
            if (item.getId() == wishlistId) {
              wishlist = item;
              break;
            }
          }
          if (wishlist.getOwner().getId() == AppUtils
                  .getUserId(getActivity())) {
            menu.add(0, 1, 0, R.string.contextmenu_delete_wishlist);
          }
        } else {
          // Loved wishlists always get the delete label, though removeRow unloves them.
          menu.add(0, 1, 0, R.string.contextmenu_delete_wishlist);
        }
      }
    }
  }

  /**
   * The row is read before the confirmation, while the list still shows it. The message is the
   * one the trip and wishlist screens ask.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // Only item 1 is handled here. getItemAtPosition counts the header, so the menu position is
    // used unshifted. Example: a trip whose owner id equals userId asks the delete-trip message, a
    // trip owned by someone else the leave message, and any other row the delete-wishlist message.
    if (item.getItemId() != 1) {
      return super.onContextItemSelected(item);
    }
    final Object row = getListView().getItemAtPosition(
            ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
    int message = !(row instanceof Trip) ? R.string.dialog_msg_delete_wishlist
            : ((Trip) row).getUser().getId() == userId ? R.string.dialog_msg_delete_trip
            : R.string.dialog_msg_leave_trip;
    DialogUtils.createTitledDialog(getActivity(), R.string.dialog_title_atention, message,
            R.string.label_afirmative, R.string.label_negative,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Removal runs only on the affirmative button; the negative one just closes the
                // dialog.
                removeRow(row);
              }
            }, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).show();
    return true;
  }

  /**
   * Requires a connection. The row leaves the current tab before the task runs: a trip is deleted
   * or left, an own wishlist deleted, and a loved one unloved, as in the loved tab of my wishlists.
   */
  private void removeRow(Object row) {
    // Offline, nothing is removed and only the connection dialog appears.
    if (!AppUtils.isNetworkAvailable(getActivity())) {
      AppUtils.showConnectionDialog(getActivity());
    } else if (row instanceof Trip) {
      // TripLeaveTask itself decides between deleting and leaving by comparing the trip owner with
      // the logged-in user.
      tripAdapter.remove((Trip) row);
      tripTask = new TripLeaveTask(getActivity(), (Trip) row);
      tripTask.execute();
    } else {
      (currentTab == tabWishlists ? wishlistAdapter : likesAdapter).remove((Wishlist) row);
      // The last argument is true only in the own-wishlists tab, which makes the task a delete;
      // from the liked tab it unloves. userId goes into the task's position field, which
      // loveWishlist passes to removeLove.
      wishlistTask = new WishlistLoveTask(getActivity(), (Wishlist) row, userId,
              currentTab == tabWishlists);
      wishlistTask.execute();
    }
    // Shows the empty footer when the last row of the tab was removed.
    updateFooter();
  }

  private void openEditProfile() {
    // Makes onResume reload the user after the edit screen closes.
    reloadOnResume = true;
    Intent intent = new Intent(getActivity(), EditProfileActivity.class);
    intent.putExtra("user", user);
    startActivityForResult(intent, 13);
  }

  /**
   * Logged-out viewers, id -1, are sent to login. Otherwise the tag picks follow or unfollow for
   * FollowTask and the button is redrawn at once, before the result: passing the old tag as
   * isFollowing flips it, so a follow tap with tag true leaves it showing unfollow with tag false.
   */
  private void toggleFollow() {
    if (AppUtils.getUserId(getActivity()) == -1) {
      DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_ProfileActivity);
    } else {
      if (!AppUtils.isNetworkAvailable(getActivity())) {
        AppUtils.showConnectionDialog(getActivity());
      } else {
        followTask = new FollowTask(getActivity(), user);
        followTask.execute((Boolean) editText.getTag());

        // Analytics
        String label = (Boolean) editText.getTag() ? "Follow" : "Unfollow";
        AppUtils.logEventFromResource(getActivity(),
                "Profile", label,
                getAnalyticsLabel());

        // A follow on someone else's private profile marks followSent instead, which disables the
        // button and shows a request-sent toast; any other tap clears it.
        if (user != null && user.isPrivate() &&
                user.getId() != AppUtils.getUserId(getActivity()) && (Boolean) editText.getTag()) {
          followSent = true;
          AppUtils.showToast(getActivity(), String.format(getActivity()
                          .getString(R.string.toast_follow_private_sent),
                  user.getFullName()), Toast.LENGTH_LONG);
        } else {
          followSent = false;
        }
        updateFollowButton((Boolean) editText.getTag());
      }
    }
  }

  /**
   * Devuelve el tag para analytics
   */
  public int getAnalyticsLabel() {
    return R.string.com_torvera_activities_ProfileActivity;
  }

  /**
   * Only sets the field; nothing is redrawn until bindUser runs after the next load.
   */
  public void setUser(User user) {
    this.user = user;
  }

  /**
   * Returns two suggested wishlists, each a fixed id with a title from resources, for the first
   * box holding the user's city position, or an empty list when no box matches. Boxes are tried in
   * a fixed order and the first match ends the search.
   */
  public static ArrayList<Wishlist> suggestedWishlistsFor(Context context, User user) {
    ArrayList<Wishlist> list = new ArrayList<Wishlist>();
    // Each box is two rows of latitude then longitude, and in every box here the first row has the
    // larger latitude and the larger longitude. Example: 40.4, -3.7 lies between the two rows of
    // this first box on both axes.
    double[][] cv = new double[][]{{40.559721, -3.493652},
            {40.302571, -3.900146}};

    double lat = user.getCityLat();
    double lng = user.getCityLng();

    // Only a position of exactly 0 and 0 skips the search; a zero on one axis alone is still
    // tested.
    if (lat != 0 || lng != 0) {
      cv[0][0] = 40.559721;
      cv[0][1] = -3.493652;
      cv[1][0] = 40.302571;
      cv[1][1] = -3.900146;
      if (MapHelper.isPointInBoxD(cv, lat, lng)) {
        list.add(new Wishlist(122099, context
                .getString(R.string.wishlist_burger_madrid)));
        list.add(new Wishlist(122103, context
                .getString(R.string.wishlist_places_madrid)));
      } else {
        cv[0][0] = 41.443756;
        cv[0][1] = 2.232971;
        cv[1][0] = 41.315981;
        cv[1][1] = 2.108002;
        if (MapHelper.isPointInBoxD(cv, lat, lng)) {
          list.add(new Wishlist(122105, context
                  .getString(R.string.wishlist_burger_barcelona)));
          list.add(new Wishlist(122107, context
                  .getString(R.string.wishlist_places_barcelona)));
        } else {
          cv[0][0] = 40.971604;
          cv[0][1] = -73.635864;
          cv[1][0] = 40.467845;
          cv[1][1] = -74.476318;
          if (MapHelper.isPointInBoxD(cv, lat, lng)) {
            list.add(new Wishlist(122109, context
                    .getString(R.string.wishlist_burger_new_york)));
            list.add(new Wishlist(122111, context
                    .getString(R.string.wishlist_places_new_york)));
          } else {
            cv[0][0] = 37.900865;
            cv[0][1] = -122.365723;
            cv[1][0] = 37.679473;
            cv[1][1] = -122.618408;
            if (MapHelper.isPointInBoxD(cv, lat, lng)) {
              list.add(new Wishlist(122113, context
                      .getString(R.string.wishlist_burger_san_francisco)));
              list.add(new Wishlist(122115, context
                      .getString(R.string.wishlist_places_san_francisco)));
            } else {
              cv[0][0] = -34.434098;
              cv[0][1] = -58.084717;
              cv[1][0] = -34.908458;
              cv[1][1] = -58.886719;
              if (MapHelper.isPointInBoxD(cv, lat, lng)) {
                list.add(new Wishlist(122112, context
                        .getString(R.string.wishlist_burger_buenos_aires)));
                list.add(new Wishlist(122121, context
                        .getString(R.string.wishlist_places_buenos_aires)));
              } else {
                cv[0][0] = -23.488439;
                cv[0][1] = -46.516113;
                cv[1][0] = -23.684774;
                cv[1][1] = -46.801758;
                if (MapHelper.isPointInBoxD(cv, lat, lng)) {
                  list.add(new Wishlist(122110, context
                          .getString(R.string.wishlist_burger_sao_paulo)));
                  list.add(new Wishlist(122120, context
                          .getString(R.string.wishlist_places_sao_paulo)));
                } else {
                  cv[0][0] = 39.491324;
                  cv[0][1] = -0.334396;
                  cv[1][0] = 39.444678;
                  cv[1][1] = -0.405121;
                  if (MapHelper.isPointInBoxD(cv, lat, lng)) {
                    list.add(new Wishlist(122108, context
                            .getString(R.string.wishlist_burger_valencia)));
                    list.add(new Wishlist(122119, context
                            .getString(R.string.wishlist_places_valencia)));
                  } else {
                    cv[0][0] = 37.431796;
                    cv[0][1] = -5.936737;
                    cv[1][0] = 37.345051;
                    cv[1][1] = -6.014328;
                    if (MapHelper.isPointInBoxD(cv, lat, lng)) {
                      list.add(new Wishlist(122106, context
                              .getString(R.string.wishlist_burger_sevilla)));
                      list.add(new Wishlist(122118, context
                              .getString(R.string.wishlist_places_sevilla)));
                    } else {
                      cv[0][0] = 51.606077;
                      cv[0][1] = 0.123596;
                      cv[1][0] = 51.385495;
                      cv[1][1] = -0.340576;
                      if (MapHelper.isPointInBoxD(cv, lat, lng)) {
                        list.add(new Wishlist(122104, context
                                .getString(R.string.wishlist_burger_londres)));
                        list.add(new Wishlist(122116, context
                                .getString(R.string.wishlist_places_londres)));
                      } else {
                        cv[0][0] = 34.248136;
                        cv[0][1] = -117.971191;
                        cv[1][0] = 33.770015;
                        cv[1][1] = -118.569946;
                        if (MapHelper.isPointInBoxD(cv, lat, lng)) {
                          list.add(new Wishlist(122102, context
                                  .getString(R.string.wishlist_burger_los_angeles)));
                          list.add(new Wishlist(
                                  122114,
                                  context.getString(R.string.wishlist_places_los_angeles)));
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }

      }
    }

    return list;
  }

  /**
   * A null wishlist is ignored. Only with onlyId true is a network needed, and the flag is passed
   * on as only_wishlist_id; this class always passes false.
   */
  private void openWishlist(Wishlist wishlist, boolean onlyId) {
    if (wishlist != null) {
      if (onlyId && !AppUtils.isNetworkAvailable(getActivity())) {
        AppUtils.showConnectionDialog(getActivity());
      } else {
        reloadOnResume = true;
        Intent intent = new Intent(getActivity(), WishlistActivity.class);
        intent.putExtra("wishlist",
                wishlist);
        intent.putExtra("only_wishlist_id", onlyId);
        startActivity(intent);
      }
    }
  }


  /**
   * Deletes a trip the logged-in user owns or leaves someone else's, then drops it from the local
   * TripDB. It is static and holds weak references, so it keeps neither the fragment nor a
   * destroyed activity alive. The context must be a BaseDrawerActivity because of the cast. The
   * result is null on success or a message to show.
   */
  public static class TripLeaveTask extends AsyncTask<Void, Void, String> {

    // True si hay que hacer finish cuando se completo
    boolean finishOnSuccess = false;

    // Referencia al contexto
    WeakReference<Context> contextRef;
    WeakReference<BaseDrawerActivity> activityRef;

    // Datos de la peticion
    DbAdapter api;
    Trip trip;

    int currentUserId;

    /**
     * finishOnSuccess adds a blocking loading dialog while running and closes the activity on
     * success; the two-argument form, used by the profile, leaves it off.
     */
    public TripLeaveTask(Context context, Trip trip, boolean finishOnSuccess) {
      contextRef = new WeakReference<Context>(context.getApplicationContext());
      activityRef = new WeakReference<BaseDrawerActivity>(
              (BaseDrawerActivity) context);
      this.trip = trip;
      this.finishOnSuccess = finishOnSuccess;
    }

    public TripLeaveTask(Context context, Trip trip) {
      this(context, trip, false);
    }

    @Override
    protected void onPreExecute() {
      // Muestro dialogo modal para bloquear la app
      if (finishOnSuccess) {
        // The dialog cannot be cancelled, and onResult hides it whatever the outcome.
        DialogFragment dialog = LoadingDialogFragment
                .newInstance(R.string.label_sending_wait);
        dialog.setCancelable(false);
        dialog.show(activityRef.get().getSupportFragmentManager(),
                LoadingDialogFragment.dialogTag);
      }
    }

    @Override
    protected String doInBackground(Void... params) {
      return executeInBackground(params);
    }

    @Override
    protected void onPostExecute(String result) {
      onResult(result);
    }

    protected String executeInBackground(Void... params) {
      // Runs on the background thread; the owner check uses the logged-in user's id, not the
      // profile's.
      api = DbAdapter.getInstance(contextRef.get());
      currentUserId = AppUtils.getUserId(contextRef.get());
      return trip.getUser().getId() == currentUserId ? deleteTrip() : leaveTrip();
    }

    /**
     * Sends a signed request to trips/<id>.json with method code 3 and the trip id as metadata,
     * then removes the local trip. The locale falls back to en and a missing authtoken to an empty
     * string. Errors other than code 3 return their own message.
     */
    private String deleteTrip() {
      ApiClient apiClient = ApiClient.getInstance();
      SharedPreferences sp = contextRef.get().getSharedPreferences(
              "Settings", Context.MODE_PRIVATE);
      HashMap<String, String> urlParams = new HashMap<String, String>();
      HashMap<String, String> metaParams = new HashMap<String, String>();
      try {
        metaParams.put("trip_id",
                String.valueOf(trip.getId()));
        // Agrego el authtoken del usuario
        urlParams.put("authtoken",
                sp.getString("authtoken", ""));

        // Informo el locale para que me permita usar de mensajes el idioma del
        // usuario
        urlParams.put("locale", AppUtils
                .getStringPreference(contextRef.get(),
                        "language", "en"));

        String result = null;
        result = apiClient.executeSigned(contextRef.get(), String.format(
                "trips/%d.json", trip.getId()), urlParams,
                metaParams, 3, false);

        LogUtils.logDebug("", result);

        // The local row goes only after executeSigned returns without throwing.
        new TripDB(api).deleteTrip(trip.getId());

        return null;
      } catch (ErrorException e) {
        // Sin conexion
        if (e.getErrorCode() == 3) {
          return contextRef.get().getString(R.string.dialog_need_conn);
        }
        return e.getErrorMessage();
      }
    }

    /**
     * Same request, parameters and local delete as deleteTrip, but against the trip's travelers
     * path, trips/<id>/travelers.json.
     */
    private String leaveTrip() {
      ApiClient apiClient = ApiClient.getInstance();
      SharedPreferences sp = contextRef.get().getSharedPreferences(
              "Settings", Context.MODE_PRIVATE);
      HashMap<String, String> urlParams = new HashMap<String, String>();
      HashMap<String, String> metaParams = new HashMap<String, String>();
      try {
        metaParams.put("trip_id",
                String.valueOf(trip.getId()));

        // Agrego el authtoken del usuario
        urlParams.put("authtoken",
                sp.getString("authtoken", ""));

        // Informo el locale para que me permita usar de mensajes el idioma del
        // usuario
        urlParams.put("locale", AppUtils
                .getStringPreference(contextRef.get(),
                        "language", "en"));

        String result = null;
        result = apiClient.executeSigned(contextRef.get(), String.format(
                "trips/%d/travelers.json", trip.getId()), urlParams,
                metaParams, 3, false);

        LogUtils.logDebug("", result);

        new TripDB(api).deleteTrip(trip.getId());

        return null;
      } catch (ErrorException e) {
        // Sin conexion
        if (e.getErrorCode() == 3) {
          return contextRef.get().getString(R.string.dialog_need_conn);
        }
        return e.getErrorMessage();
      }
    }

    /**
     * Runs on the UI thread. The dialog is hidden first whenever it was shown; then a message is
     * toasted, or on success AlarmScheduler.scheduleAlarms runs and, with finishOnSuccess, the
     * activity finishes.
     */
    protected void onResult(String result) {
      if (finishOnSuccess) {
        DialogUtils.hideLoadingDialog(activityRef.get());
      }

      if (result != null) {
        AppUtils.showToast(contextRef.get(), result, Toast.LENGTH_LONG);
      } else {
        AlarmScheduler.scheduleAlarms(contextRef.get());
        if (finishOnSuccess) {
          activityRef.get().finish();
        }
      }
    }


    /**
     * Keeps the application context for strings and settings and the activity for dialogs and
     * finishing. onActivityCreated calls it so a task that outlives a configuration change reports
     * to the new activity.
     */
    public void attachContext(Context context) {
      contextRef = new WeakReference<Context>(context.getApplicationContext());
      activityRef = new WeakReference<BaseDrawerActivity>(
              (BaseDrawerActivity) context);
    }
  }

  /**
   * With isDelete it deletes the wishlist on the server and locally; otherwise it removes the
   * viewer's love. An offline unlove is stored in PendingDB and counts as success, while an
   * offline delete returns the need-connection text.
   */
  public static class WishlistLoveTask extends AsyncTask<Void, Void, String> {

    boolean isDelete = false;
    boolean finishOnSuccess = false;

    // Referencia al contexto
    WeakReference<Context> contextRef;
    WeakReference<BaseDrawerActivity> activityRef;

    // Datos de la peticion
    DbAdapter api;
    Wishlist wishlist;
    WishlistDb wishlistDb;
    int position;

    /**
     * currentTab is stored in position and later given to WishlistDb.removeLove.
     */
    public WishlistLoveTask(Context context, Wishlist wishlist,
                            int currentTab, boolean isDelete, boolean finishOnSuccess) {
      contextRef = new WeakReference<Context>(context.getApplicationContext());
      activityRef = new WeakReference<BaseDrawerActivity>(
              (BaseDrawerActivity) context);
      this.wishlist = wishlist;
      this.isDelete = isDelete;
      this.position = currentTab;
      this.finishOnSuccess = finishOnSuccess;
    }

    public WishlistLoveTask(Context context, Wishlist wishlist,
                            int currentTab, boolean isDelete) {
      this(context, wishlist, currentTab, isDelete, false);
    }

    @Override
    protected void onPreExecute() {
      // Muestro dialogo modal para bloquear la app
      if (finishOnSuccess) {
        // The same blocking dialog as in TripLeaveTask, shown only when the activity will finish
        // on success.
        DialogFragment dialog = LoadingDialogFragment
                .newInstance(R.string.label_sending_wait);
        dialog.setCancelable(false);
        dialog.show(activityRef.get().getSupportFragmentManager(),
                LoadingDialogFragment.dialogTag);
      }
    }

    @Override
    protected String doInBackground(Void... params) {
      return executeInBackground(params);
    }

    @Override
    protected void onPostExecute(String result) {
      onResult(result);
    }

    protected String executeInBackground(Void... params) {
      api = DbAdapter.getInstance(contextRef.get());
      wishlistDb = new WishlistDb(api);
      // Runs on the background thread; the database helper is created here, before either request.
      return isDelete ? deleteWishlist() : loveWishlist();
    }

    /**
     * Signed request to wishlists/<id>.json with method code 3 and the wishlist id as metadata;
     * the local wishlist is deleted only after the call returns without error.
     */
    private String deleteWishlist() {
      ApiClient apiClient = ApiClient.getInstance();
      SharedPreferences sp = contextRef.get().getSharedPreferences(
              "Settings", Context.MODE_PRIVATE);
      HashMap<String, String> urlParams = new HashMap<String, String>();
      HashMap<String, String> metaParams = new HashMap<String, String>();
      try {
        metaParams.put("wishlist_id",
                String.valueOf(wishlist.getId()));

        // Agrego el authtoken del usuario
        urlParams.put("authtoken",
                sp.getString("authtoken", ""));

        // Informo el locale para que me permita usar de mensajes el idioma del
        // usuario
        urlParams.put("locale", AppUtils
                .getStringPreference(contextRef.get(),
                        "language", "en"));

        String result = null;
        result = apiClient.executeSigned(contextRef.get(), String.format(
                "wishlists/%d.json", wishlist.getId()), urlParams,
                metaParams, 3, false);

        LogUtils.logDebug("", result);

        wishlistDb.deleteWishlist(wishlist.getId());

        return null;
      } catch (ErrorException e) {
        // Sin conexion
        if (e.getErrorCode() == 3) {
          return contextRef.get().getString(R.string.dialog_need_conn);
        }
        return e.getErrorMessage();
      }
    }

    /**
     * The local love is removed before the request, so that change stands whatever the server
     * returns. The request goes to wishlists/<id>/love.json with method code 3.
     */
    private String loveWishlist() {
      String result = null;
      wishlistDb.removeLove(wishlist.getId(), position);

      ApiClient apiClient = ApiClient.getInstance();
      SharedPreferences sp = contextRef.get().getSharedPreferences(
              "Settings", Context.MODE_PRIVATE);
      HashMap<String, String> urlParams = new HashMap<String, String>();
      HashMap<String, String> metaParams = new HashMap<String, String>();
      try {
        metaParams.put("wishlist_id",
                String.valueOf(wishlist.getId()));

        // Agrego el authtoken del usuario
        urlParams.put("authtoken",
                sp.getString("authtoken", ""));

        // Informo el locale para que me permita usar de mensajes el idioma del
        // usuario
        urlParams.put("locale", AppUtils
                .getStringPreference(contextRef.get(),
                        "language", "en"));

        result = apiClient.executeSigned(contextRef.get(), String.format(
                "wishlists/%d/love.json", wishlist.getId()), urlParams,
                metaParams, 3, false);

        LogUtils.logDebug("", result);

        return null;
      } catch (ErrorException e) {
        if (e.getErrorCode() == 3) {
          // Sin conexion: guardo la peticion como pendiente
          PendingDB pdb = new PendingDB(api);
          try {
            ViewState vs = new ViewState();

            // The stored entry keeps the full built URL, the API path as path, the wishlist id as
            // objectId, the same method code given to executeSigned, and both parameter maps.
            vs.setUrl(apiClient.buildUrl(String.format(
                    "wishlists/%d/love.json", wishlist.getId()),
                    urlParams, metaParams));
            vs.setPath(String.format("wishlists/%d/love.json",
                    wishlist.getId()));
            vs.setObjectId(wishlist.getId());
            vs.setMethod(3);
            vs.setExtras(urlParams);
            vs.setMetadata(metaParams);
            pdb.insertRequest(vs);
          } catch (ErrorException e1) {
            // Si no se puede guardar la peticion se ignora
          }
          // Both the stored and the unstored case return null, so onResult shows no toast.
          return null;
        }
        // Other errors return the server's message.
        return e.getErrorMessage();
      }
    }

    /**
     * Hides the dialog first when it was shown, then toasts any message; a success with
     * finishOnSuccess records the wishlist id and closes the activity.
     */
    protected void onResult(String result) {
      if (finishOnSuccess) {
        DialogUtils.hideLoadingDialog(activityRef.get());
      }

      if (result != null) {
        AppUtils.showToast(contextRef.get(), result, Toast.LENGTH_LONG);
      } else {
        if (finishOnSuccess) {
          // The list the wishlist was opened from takes its row off on return.
          AppUtils.getApp(contextRef.get()).setPendingItem(wishlist.getId());
          activityRef.get().finish();
        }
      }
    }

    public void attachContext(Context context) {
      contextRef = new WeakReference<Context>(context.getApplicationContext());
      activityRef = new WeakReference<BaseDrawerActivity>(
              (BaseDrawerActivity) context);
    }
  }

  /**
   * The Boolean parameter picks follow, true, or unfollow, false. Both calls use
   * users/<id>/follow.json, follow with method code 2 and unfollow with 3. A reply that
   * ApiResponseParser accepts updates UserDB and the User's following flag; any other reply
   * returns the server message.
   */
  public static class FollowTask extends AsyncTask<Boolean, Void, String> {

    // Referencia al contexto
    WeakReference<Context> contextRef;
    WeakReference<BaseDrawerActivity> activityRef;

    // Datos de la peticion
    DbAdapter api;
    User user;
    boolean follow;

    int currentUserId;

    public FollowTask(Context context, User user) {
      contextRef = new WeakReference<Context>(context.getApplicationContext());
      activityRef = new WeakReference<BaseDrawerActivity>(
              (BaseDrawerActivity) context);
      this.user = user;
    }

    @Override
    protected String doInBackground(Boolean... params) {
      return executeFollow(params);
    }

    @Override
    protected void onPostExecute(String result) {
      onResult(result);
    }

    /**
     * execute must receive one Boolean; params[0] is unboxed, so a null there throws.
     */
    protected String executeFollow(Boolean... params) {
      follow = params[0];
      api = DbAdapter.getInstance(contextRef.get());
      currentUserId = AppUtils.getUserId(contextRef.get());
      return follow ? followUser() : unfollow();
    }

    /**
     * The local following row is removed and the flag cleared on the passed User only when the
     * server reports success.
     */
    private String unfollow() {
      LogUtils.logDebug("", "UNFOLLOW...");
      ApiClient apiClient = ApiClient.getInstance();
      SharedPreferences sp = contextRef.get().getSharedPreferences(
              "Settings",
              Context.MODE_PRIVATE);
      HashMap<String, String> urlParams = new HashMap<String, String>();
      HashMap<String, String> metaParams = new HashMap<String, String>();
      try {
        metaParams.put("user_id",
                String.valueOf(user.getId()));

        // Agrego el authtoken del usuario
        urlParams.put("authtoken",
                sp.getString("authtoken", ""));

        // Informo el locale para que me permita usar de mensajes el idioma del
        // usuario
        urlParams.put("locale", AppUtils
                .getStringPreference(contextRef.get(),
                        "language", "en"));

        String result = null;
        result = apiClient.executeSigned(contextRef.get(), String.format(
                "users/%d/follow.json", user.getId()), urlParams,
                metaParams, 3, false);

        LogUtils.logDebug("", result);

        // A reply that is not a success is not an exception, so its own message is returned
        // instead.
        if (ApiResponseParser.isSuccess(result)) {
          new UserDB(api).deleteFollowing(currentUserId, user.getId());
          user.setFollowing(false);
        } else {
          return ApiResponseParser.getMessage(result);
        }

        return null;
      } catch (ErrorException e) {
        // Sin conexion
        if (e.getErrorCode() == 3) {
          return contextRef.get().getString(R.string.dialog_need_conn);
        }
        return e.getErrorMessage();
      }
    }

    /**
     * The local following row is added and the flag set on the passed User only when the server
     * reports success.
     */
    private String followUser() {
      LogUtils.logDebug("", "FOLLOW...");
      ApiClient apiClient = ApiClient.getInstance();
      SharedPreferences sp = contextRef.get().getSharedPreferences(
              "Settings",
              Context.MODE_PRIVATE);
      HashMap<String, String> urlParams = new HashMap<String, String>();
      HashMap<String, String> metaParams = new HashMap<String, String>();
      try {
        metaParams.put("user_id",
                String.valueOf(user.getId()));

        // Agrego el authtoken del usuario
        urlParams.put("authtoken",
                sp.getString("authtoken", ""));

        // Informo el locale para que me permita usar de mensajes el idioma del
        // usuario
        urlParams.put("locale", AppUtils
                .getStringPreference(contextRef.get(),
                        "language", "en"));

        String result = null;
        result = apiClient.executeSigned(contextRef.get(), String.format(
                "users/%d/follow.json", user.getId()), urlParams,
                metaParams, 2, false);

        LogUtils.logDebug("", result);

        if (ApiResponseParser.isSuccess(result)) {
          new UserDB(api).insertFollowing(currentUserId, user.getId());
          user.setFollowing(true);
        } else {
          return ApiResponseParser.getMessage(result);
        }

        return null;
      } catch (ErrorException e) {
        // Sin conexion
        if (e.getErrorCode() == 3) {
          return contextRef.get().getString(R.string.dialog_need_conn);
        }
        return e.getErrorMessage();
      }
    }

    /**
     * On failure it toasts the message and gives the activity, cast to ProfileActivity, the value
     * opposite to follow; on success it hands the updated user to onUserUpdated. Both steps are
     * skipped when the activity is gone.
     */
    protected void onResult(String result) {
      if (result != null) {
        AppUtils.showToast(contextRef.get(), result, Toast.LENGTH_LONG);
        if (activityRef.get() != null) {
          ((ProfileActivity) activityRef.get()).updateFragmentFlag(follow ? false
                  : true);
        }
      } else {
        if (activityRef.get() != null) {
          activityRef.get().onUserUpdated(user);
        }
      }
    }

    /**
     * Same as in the other tasks: the application context for strings and settings, the activity
     * for the result callbacks.
     */
    public void attachContext(Context context) {
      contextRef = new WeakReference<Context>(context.getApplicationContext());
      activityRef = new WeakReference<BaseDrawerActivity>(
              (BaseDrawerActivity) context);
    }
  }
}

/*
 * Shows one user's wishlists, paging them in through loader 16 (UserWishlistsLoader): the user's
 * own lists when wishlistType is 0, and favourites otherwise. loadWishlists and the refresh menu
 * start at offset 0. onScroll asks for the next page with totalCount as the offset, and
 * onLoadFinished appends each page, updates totalCount and endReached, and caches the page in the
 * background. Screens opened from the list set reloadOnResume, and onResume then applies the
 * edited or deleted wishlist the app left pending. When the own list has no more pages, a footer
 * suggests shared and starter wishlists the user lacks.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.AddPlacesToFirstWishlistActivity;
import com.torvera.activities.EditWishlistActivity;
import com.torvera.activities.WishlistActivity;
import com.torvera.activities.WishlistsUserActivity;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;

import java.util.ArrayList;

public class WishlistListFragment extends ErrorCheckingListFragment implements
		LoaderManager.LoaderCallbacks<ArrayList<Wishlist>>, AbsListView.OnScrollListener {

	private final String animatedKey = "wishlistAnimated";
	private final String wishlistsKey = "wishlists";
	private final String dataLoadedKey = "dataLoaded";
	private final String colaborativeFilledKey = "hasFilledColaborativeSuggestions";

	private boolean dataLoaded = false;
	/**
	 * Set before opening another screen, so that onResume applies the pending item that screen may
	 * leave behind.
	 */
	private boolean reloadOnResume = false;

	private View progressContainer;
	private View listContainer;
	public ListView listView;
	protected WishlistAdapter adapter = null;
	private ArrayList<Wishlist> wishlists = new ArrayList<Wishlist>();
	/**
	 * Number of wishlists loaded so far, not counting a trailing -1 item; used as the start offset
	 * of the next page.
	 */
	private int totalCount = 0;
	/**
	 * True while a next-page load runs, so onScroll does not start another one.
	 */
	private boolean loadingMore = false;
	/**
	 * Set when a page comes back empty; stops onScroll from requesting more until a later
	 * non-empty page or clearWishlists resets it.
	 */
	private boolean endReached = false;
	private boolean refreshing = false;
	private User user;
	private int wishlistType;
	private ProfileFragment.WishlistLoveTask wishlistTask;
	private View footerView;
	/**
	 * Whether the list container, rather than the progress view, is showing; animateListShown
	 * compares against it.
	 */
	boolean listShown;

	/**
	 * Limits the suggestion view event to once per fragment, and is carried across saved state.
	 */
	private boolean colaborativeFilled = false;

	public WishlistListFragment() {
		super();
	}

	/**
	 * These values are not put into the fragment arguments; after recreation, onCreate restores
	 * them from the saved bundle instead.
	 */
	public WishlistListFragment(User user, int wishlistType) {
		super();
		this.user = user;
		this.wishlistType = wishlistType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			dataLoaded = savedInstanceState.getBoolean(dataLoadedKey);
			user = (User) savedInstanceState.getParcelable("user");
			totalCount = savedInstanceState.getInt("total_count");
			wishlistType = savedInstanceState.getInt("num");

			// The adapter is built here on the restored list, so onActivityCreated reuses it
			// instead of creating an empty one.
			wishlists.addAll((ArrayList<Wishlist>) savedInstanceState
					.getSerializable(wishlistsKey));
			adapter = new WishlistAdapter(getActivity(),
					R.layout.wishlist_list_item, R.layout.loading_item,
					wishlists);

			adapter.setAnimatedPositions((ArrayList<Integer>) savedInstanceState
					.getSerializable(animatedKey));
			colaborativeFilled = savedInstanceState
					.getBoolean(colaborativeFilledKey);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(dataLoadedKey, dataLoaded);
		outState.putParcelable("user", user);
		outState.putInt("total_count", totalCount);
		// The wishlist type is saved under "num", the same key onCreate reads.
		outState.putInt("num", wishlistType);
		outState.putSerializable(animatedKey, adapter.getAnimatedPositions());
		outState.putSerializable(wishlistsKey, wishlists);
		outState.putBoolean(colaborativeFilledKey, colaborativeFilled);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_list, container, false);
		listView = (ListView) root.findViewById(android.R.id.list);
		listContainer = root.findViewById(R.id.listContainer);
		progressContainer = root.findViewById(R.id.progressContainer);
		// Starts true so the first setListShown(false) in onActivityCreated switches to the
		// progress view instead of returning early.
		listShown = true;

		((TextView) root.findViewById(R.id.tv_create))
				.setText(getString(R.string.label_create_wishlist)
						.toUpperCase());
		root.findViewById(R.id.bt_create).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						createWishlist();
					}
				});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs only after this fragment opened another screen; the pending item is read from the
		// application object.
		if (reloadOnResume) {
			reloadOnResume = false;

			if (AppUtils.getApp(getActivity()).getPendingItem() instanceof Wishlist) {
				Wishlist wishlist = (Wishlist) AppUtils.getApp(getActivity())
						.getPendingItem();
				if (getActivity() instanceof WishlistsUserActivity) {
					((WishlistsUserActivity) getActivity())
							.updateWishlist(wishlist);
				}
			} else if (AppUtils.getApp(getActivity()).getPendingItem() instanceof Integer) {
				// A wishlist deleted on its own screen comes back as its id.
				removeWishlist(new Wishlist((Integer) AppUtils.getApp(getActivity()).getPendingItem()));
			}
			// Cleared in every case, so the same item is not applied again on a later resume.
			AppUtils.getApp(getActivity()).clearPendingItem();
		}
	}

	public void updateWishlist(Wishlist wishlist) {
		// The lookup relies on Wishlist.equals; an unknown wishlist is ignored here, whereas
		// addOrUpdateWishlist inserts it.
		int index = wishlists.indexOf(wishlist);

		if (index != -1) {
			wishlists.set(index, wishlist);
			adapter.notifyDataSetChanged();
		}
	}

	public void addOrUpdateWishlist(Wishlist wishlist) {
		int index = wishlists.indexOf(wishlist);

		if (index == -1) {
			// New wishlists go to the top of the list.
			wishlists.add(0, wishlist);
		} else {
			wishlists.set(index, wishlist);
		}

		adapter.notifyDataSetChanged();
	}

	public void removeWishlist(Wishlist wishlist) {
		int index = wishlists.indexOf(wishlist);

		if (index != -1) {
			wishlists.remove(index);
			// Uses refreshList rather than a plain notify, so the empty view is updated when the
			// last wishlist goes.
			refreshList();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (adapter == null) {
			adapter = new WishlistAdapter(getActivity(),
					R.layout.wishlist_list_item, R.layout.loading_item,
					wishlists);
		}

		setListAdapter(adapter);

		if (wishlistTask != null) {
			// Gives a task started by deleteWishlist the current activity.
			wishlistTask.attachContext(getActivity());
		}

		// The suggestions footer is inflated here but is only added to the list by
		// showSuggestions.
		footerView = getLayoutInflater(savedInstanceState).inflate(
				R.layout.footer_wishlist_suggestions, null);
		registerForContextMenu(getListView());
		// Scroll events drive paging through onScroll.
		getListView().setOnScrollListener(this);
		getListView().setDividerHeight(0);
		getListView().setBackgroundResource(R.color.background_app);

		// The first creation loads page one behind the progress view. A restored fragment whose
		// first page had arrived only redraws.
		if (!dataLoaded) {
			setListShown(false);
			loadWishlists();
		} else {
			refreshList();
		}
	}

	public void onWishlistItemClick(BaseAdapter adapter, int position) {
		Wishlist wishlist = (Wishlist) adapter.getItem(position);

		// Items with id -2 or -1 are not opened; showWishlistMenu likewise gives them no menu.
		if (wishlist.getId() != -2
				&& wishlist.getId() != -1) {
			reloadOnResume = true;
			Intent intent = new Intent(getActivity(), WishlistActivity.class);
			intent.putExtra("wishlist", wishlist);
			startActivity(intent);
		}
	}

	public void showWishlistMenu(BaseAdapter adapter, int position, View anchor) {
		final Wishlist wishlist = (Wishlist) adapter.getItem(position);

		if (wishlist.getId() == -2
				|| wishlist.getId() == -1) {
			return;
		}

		int option;

		// For own lists only the owner may delete, and a list owned by someone else gets no menu
		// (option -1); favourites can always be removed.
		if (wishlistType == 0) {
			if (wishlist.getOwner().getId() == AppUtils.getUserId(getActivity())) {
				option = R.string.contextmenu_delete_wishlist;
			} else {
				option = -1;
			}
		} else {
			option = R.string.contextmenu_delete_favorite_wishlist;
		}

		if (option != -1) {
			CharSequence[] items = new String[] { getString(option) };

			new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
					R.style.Theme_TorveRa_Light_Dialog)).setItems(items,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The dialog has a single entry, so 0 is its only index; the deletion
							// itself goes through the activity.
							if (which == 0) {
								((WishlistsUserActivity) getActivity())
										.deleteItem(wishlist.getId());
							}
						}
					}).create().show();
		}
	}

	public void loadWishlists() {
		Bundle args = new Bundle();
		args.putParcelable("user", user);
		args.putInt("type", wishlistType);
		args.putInt("start", 0);
		// restartLoader discards any running loader 16, so this always starts again from offset 0.
		getLoaderManager().restartLoader(16, args,
				WishlistListFragment.this);
	}

	@Override
	public void onCreateOptionsMenu(
			Menu menu,
			MenuInflater menuInflater) {
		if (wishlistType == 0) {
			menu.add(R.string.menu_add)
					.setIcon(R.drawable.ic_menu_add_selector)
					.setShowAsActionFlags(
							MenuItem.SHOW_AS_ACTION_IF_ROOM)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(
										MenuItem item) {
									createWishlist();
									return false;
								}
							});
		}

		menu.add(R.string.menu_refresh)
				.setIcon(R.drawable.ic_menu_refresh_selector)
				.setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_IF_ROOM)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(
									MenuItem item) {
								// Ignored while any loader runs, so a refresh cannot overlap a
								// page load.
								if (getLoaderManager().hasRunningLoaders()) {
									return false;
								}
								setListShown(false);
								// Empties the list and resets the paging counters before the
								// reload.
								clearWishlists();
								Bundle args = new Bundle();
								refreshing = true;
								args.putParcelable("user", user);
								args.putInt("type", wishlistType);
								args.putInt("start", 0);
								// The refresh flag is passed to the loader only from this path;
								// page loads and the first load omit it.
								args.putBoolean("isRefreshing", refreshing);
								getLoaderManager().restartLoader(
										16, args,
										WishlistListFragment.this);
								return false;
							}
						});

	}

	@Override
	public Loader<ArrayList<Wishlist>> onCreateLoader(int id, Bundle args) {
		Loader<ArrayList<Wishlist>> loader = null;

		// Only id 16 is handled; any other id yields a null loader.
		switch (id) {
		case 16:
			loader = new UserWishlistsLoader(getActivity(), args);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Wishlist>> loader,
			ArrayList<Wishlist> data) {
		int id = loader.getId();
		try {
			switch (id) {
			case 16:
				// On a loader error this throws before anything is cached or appended, and the
				// catch below takes over.
				throwIfError((ResultLoader<?>) loader);
				new UserWishlistsLoader.SaveUserWishlistsTask(getActivity(),
						user.getId(), wishlistType).execute(new ArrayList[] { data });
				// A trailing item with id -1 left by the previous page is dropped before the new
				// page is appended.
				if (wishlists.size() > 0
						&& wishlists.get(wishlists.size() - 1).getId() == -1) {
					wishlists.remove(wishlists.size() - 1);
				}

				// An empty page means there are no more pages; any non-empty page enables paging
				// again.
				if (data.size() == 0) {
					endReached = true;
				} else {
					endReached = false;
				}

				// A trailing item with id -1 is not counted as a loaded wishlist
				if (data.size() > 0
						&& data.get(data.size() - 1).getId() == -1) {
					// Example: a page of 10 items ending in a -1 item adds 9, so the next page
					// starts 9 items further on.
					totalCount += data.size() - 1;
				} else {
					totalCount += data.size();
				}

				wishlists.addAll(data);

				// Suggestions appear only on the own list once paging has ended; in every other
				// case the footer is removed.
				if (endReached && wishlistType == 0) {
					showSuggestions();
				} else {
					removeFooter();
				}

				refreshList();
				refreshing = false;
				loadingMore = false;
				// Marks that a page has arrived, so a restored fragment only redraws instead of
				// loading again.
				dataLoaded = true;
				break;
			}
		} catch (Exception e) {
			refreshing = false;
			loadingMore = false;
			// With nothing loaded, refreshList swaps the progress view for the empty view;
			// otherwise the rows already shown stay.
			if (wishlists.isEmpty())
				refreshList();
			AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e),
					Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Wishlist>> loader) {
		int id = loader.getId();
		switch (id) {
		case 16:
			LogUtils.logDebug(getTag(), "LOADER WISHLISTS RESETED");
			break;
		}
	}

	private void clearWishlists() {
		// The counters are reset together with the list, so the next loaded page starts at offset
		// 0.
		dataLoaded = false;
		totalCount = 0;
		endReached = false;
		wishlists.clear();
		// Animated positions are cleared as well, so they do not carry over to the new rows.
		adapter.clearAnimatedPositions();
		adapter.notifyDataSetChanged();
	}

	private void refreshList() {
		setListShown(true);
		adapter.notifyDataSetChanged();
		updateEmptyView();
	}

	private void updateEmptyView() {
		// Only the empty view's contents change here; the list shows that view itself while the
		// adapter is empty. There are three variants: no connection, own lists with a create
		// button, and favourites without one.
		if (wishlists.size() == 0) {
			View viewToShow = getListView().getEmptyView();

			if (!AppUtils.isNetworkAvailable(getActivity())) {
				((TextView) viewToShow.findViewById(R.id.tv_no_data))
						.setText(R.string.label_no_data_conn);
				((ImageView) viewToShow.findViewById(R.id.iv_no_data))
						.setBackgroundResource(R.drawable.ic_no_conn);
				viewToShow.findViewById(R.id.bt_create).setVisibility(View.GONE);
			} else if (wishlistType == 0) {
				((TextView) viewToShow.findViewById(R.id.tv_no_data))
						.setText(R.string.label_no_data_wishlist);
				((ImageView) viewToShow.findViewById(R.id.iv_no_data))
						.setBackgroundResource(R.drawable.ic_wishlist_no_data);
				viewToShow.findViewById(R.id.bt_create).setVisibility(View.VISIBLE);
			} else {
				((TextView) viewToShow.findViewById(R.id.tv_no_data))
						.setText(R.string.label_no_data_fav_wishlist);
				((ImageView) viewToShow.findViewById(R.id.iv_no_data))
						.setBackgroundResource(R.drawable.ic_fav_wishlist_no_data);
				viewToShow.findViewById(R.id.bt_create).setVisibility(View.GONE);
			}
		}
	}

	private void loadMore(int count) {
		// A count of 0 requests nothing, so paging can only continue after a first page has added
		// wishlists.
		if (count != 0) {
			loadingMore = true;
			LogUtils.logDebug("", "LOAD MORE: " + count);
			Bundle args = new Bundle();
			args.putParcelable("user", user);
			args.putInt("type", wishlistType);
			args.putInt("start", count);
			getLoaderManager().restartLoader(16, args,
					this);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0) {
			if (!loadingMore && !endReached) {
				// Loads the next page once the last visible row is within five rows of the end,
				// e.g. 12 first visible + 4 visible = 16 >= 20 - 5.
				if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
					loadMore(totalCount);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void confirmDeleteWishlist(final int wishlistId) {
		DialogUtils
				.createTitledDialog(getActivity(),
						R.string.dialog_title_atention,
						R.string.dialog_msg_delete_wishlist,
						R.string.label_afirmative, R.string.label_negative,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteWishlist(wishlistId);
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	private void deleteWishlist(int wishlistId) {
		Wishlist wishlistDeleted = null;

		// Own lists require a connection before deleting; favourites are removed without that
		// check.
		if (wishlistType == 0) {
			if (!AppUtils.isNetworkAvailable(getActivity())) {
				AppUtils.showConnectionDialog(getActivity());
				return;
			}

			// If several entries share the id, the last one found is used.
			for (Wishlist wishlist : wishlists) {
				if (wishlist.getId() == wishlistId) {
					wishlistDeleted = wishlist;
				}
			}

			((WishlistsUserActivity) getActivity())
					.addFavorite(wishlistDeleted);
			wishlists.remove(wishlistDeleted);
			// Removed from the local lists before the task runs, so the row disappears at once.
			user.getOwnWishlists().remove(wishlistDeleted);
			refreshList();
			// The flag is true for own lists and false for favourites.
			wishlistTask = new ProfileFragment.WishlistLoveTask(getActivity(), wishlistDeleted,
					user.getId(), true);
		} else {
			for (Wishlist wishlist : wishlists) {
				if (wishlist.getId() == wishlistId) {
					wishlistDeleted = wishlist;
				}
			}

			wishlists.remove(wishlistDeleted);
			user.getLovedWishlists().remove(wishlistDeleted);
			refreshList();
			wishlistTask = new ProfileFragment.WishlistLoveTask(getActivity(), wishlistDeleted,
					user.getId(), false);
		}

		// Kept in wishlistTask, so onActivityCreated can hand it a new activity.
		wishlistTask.execute();
	}

	/**
	 * Removes the wishlist from the list and the user's favourites locally only; no task is
	 * started.
	 */
	public void removeWishlistFromUser(Wishlist wishlistDeleted) {
		wishlists.remove(wishlistDeleted);
		user.getLovedWishlists().remove(wishlistDeleted);
		refreshList();
	}

	public void removeFooter() {
		getListView().removeFooterView(footerView);
	}

	public void setupFooterListeners() {
		footerView.findViewById(R.id.tv_initial_flow).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((WishlistsUserActivity) getActivity())
								.openAddPlacesFirst();
					}
				});

		footerView.findViewById(R.id.tv_my_vacations).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((WishlistsUserActivity) getActivity())
								.openCreateWishlist("my_vacations");
					}
				});

		footerView.findViewById(R.id.tv_my_events).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((WishlistsUserActivity) getActivity())
								.openCreateWishlist("my_events");
					}
				});

		footerView.findViewById(R.id.tv_my_food).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((WishlistsUserActivity) getActivity())
								.openCreateWishlist("my_food");
					}
				});
	}

	public void showSuggestions() {
		// Removed first, so repeated calls never add the footer twice.
		getListView().removeFooterView(footerView);
		getListView().addFooterView(footerView);
		setupFooterListeners();

		ArrayList<Wishlist> colaborativeWishlists = ProfileFragment
				.suggestedWishlistsFor(getActivity(), user);
		ArrayList<Wishlist> used = new ArrayList<Wishlist>();
		// Suggestions the user already has (matched by Wishlist.equals) are left out.
		for (Wishlist suggested : colaborativeWishlists) {
			if (wishlists.contains(suggested)) {
				used.add(suggested);
			}
		}
		colaborativeWishlists.removeAll(used);

		LinearLayout exampleWishlistsLL = (LinearLayout) footerView
				.findViewById(R.id.ll_wishlists_colaborative);

		if (colaborativeWishlists.size() == 0) {
			footerView.findViewById(R.id.tv_title_wishlists_colaborative)
					.setVisibility(View.GONE);
			exampleWishlistsLL.setVisibility(View.GONE);
		} else {
			// The view event is tracked once per fragment, not each time the end of the list is
			// reached.
			if (!colaborativeFilled) {
				colaborativeFilled = true;
				AppUtils.trackEvent(getActivity(),
						"Suggested Wishlist: View", null);
			}
			footerView.findViewById(R.id.tv_title_wishlists_colaborative)
					.setVisibility(View.VISIBLE);
			exampleWishlistsLL.setVisibility(View.VISIBLE);
		}

		exampleWishlistsLL.removeAllViews();
		boolean isFirst = true;
		for (Wishlist wishlist : colaborativeWishlists) {
			TextView textView = new TextView(getActivity());

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dipToPixels(
							getActivity(), 48));
			// Every row after the first gets a -1dp top margin, so adjacent 48dp rows overlap by
			// 1dp.
			if (!isFirst) {
				params.setMargins(0, AppUtils.dipToPixels(getActivity(), -1),
						0, 0);
			} else {
				isFirst = false;
			}

			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textView.setText(wishlist.getTitle());
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setBackgroundResource(R.drawable.cell_selector);
			AppUtils.setTextColorFromXml(getActivity(), textView,
					R.drawable.text_cell_selector);
			textView.setClickable(true);
			// The tag carries the wishlist to the click handler, which opens it by id only and
			// therefore needs a connection.
			textView.setTag(wishlist);
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openWishlistDetails((Wishlist) v.getTag(), true);
				}
			});

			exampleWishlistsLL.addView(textView, params);
			textView.setPadding(AppUtils.dipToPixels(getActivity(), 10), 0,
					AppUtils.dipToPixels(getActivity(), 10), 0);
		}

		boolean myFood = false;
		boolean myEvents = false;
		boolean myVacations = false;
		boolean myGetaways = false;

		// Each starter type found among the loaded lists hides its matching starter button below.
		for (Wishlist wishlist : wishlists) {
			if (wishlist.getType() != null
					&& wishlist.getType().equals("getaways")) {
				myGetaways = true;
			}
			if (wishlist.getType() != null
					&& wishlist.getType().equals("my_vacations")) {
				myVacations = true;
			}
			if (wishlist.getType() != null
					&& wishlist.getType().equals("my_events")) {
				myEvents = true;
			}
			if (wishlist.getType() != null
					&& wishlist.getType().equals("my_food")) {
				myFood = true;
			}
		}

		if (!myGetaways) {
			TextView tvInitialFlow = (TextView) footerView
					.findViewById(R.id.tv_initial_flow);
			// Only the text before the first comma is shown, e.g. "Lisbon, Portugal" gives
			// "Lisbon".
			String cityName = user.getCityTitle().indexOf(",") != -1 ? user.getCityTitle()
					.substring(0, user.getCityTitle().indexOf(",")) : user.getCityTitle();
			tvInitialFlow.setText(String.format(
					getString(R.string.first_wishlist_title), cityName));
			tvInitialFlow.setVisibility(View.VISIBLE);
		} else {
			footerView.findViewById(R.id.tv_initial_flow).setVisibility(
					View.GONE);
		}

		if (!myVacations) {
			footerView.findViewById(R.id.tv_my_vacations).setVisibility(
					View.VISIBLE);
		} else {
			footerView.findViewById(R.id.tv_my_vacations).setVisibility(
					View.GONE);
		}

		if (!myEvents) {
			footerView.findViewById(R.id.tv_my_events).setVisibility(
					View.VISIBLE);
		} else {
			footerView.findViewById(R.id.tv_my_events).setVisibility(View.GONE);
		}

		if (!myFood) {
			footerView.findViewById(R.id.tv_my_food).setVisibility(View.VISIBLE);
		} else {
			footerView.findViewById(R.id.tv_my_food).setVisibility(View.GONE);
		}
	}

	public void openCreateWishlist(String type) {
		AppUtils.logEventFromResource(getActivity(), "Create wishlist", "Open",
				R.string.com_torvera_activities_WishlistsUserActivity);
		reloadOnResume = true;
		Intent intent = new Intent(getActivity(), EditWishlistActivity.class);
		// The type extra is sent only for starter lists; createWishlist passes null to open a
		// blank one.
		if (type != null) {
			intent.putExtra("type", type);
		}
		startActivity(intent);
	}

	public void createWishlist() {
		openCreateWishlist(null);
	}

	public void openAddPlacesFirst() {
		SharedPreferences sp = getActivity().getSharedPreferences(
				"Settings", Context.MODE_PRIVATE);
		// The stored token is copied onto the user before the user is passed to the next screen.
		user.setAuthToken(sp.getString("authtoken", ""));

		reloadOnResume = true;
		Intent intent = new Intent(getActivity(),
				AddPlacesToFirstWishlistActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	private void openWishlistDetails(Wishlist wishlist, boolean onlyWishlistId) {
		if (wishlist != null) {
			// Opening a wishlist by id alone needs the network; without it, a connection dialog is
			// shown instead of navigating.
			if (onlyWishlistId && !AppUtils.isNetworkAvailable(getActivity())) {
				AppUtils.showConnectionDialog(getActivity());
			} else {
				reloadOnResume = true;
				Intent intent = new Intent(getActivity(), WishlistActivity.class);
				intent.putExtra("wishlist", wishlist);
				intent.putExtra("only_wishlist_id", onlyWishlistId);
				startActivity(intent);
			}
		}
	}

	public void animateListShown(boolean shown, boolean animate) {
		// Returns early when the view is already in the requested state, so the fade is not
		// replayed.
		if (listShown == shown) {
			return;
		}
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
			// INVISIBLE rather than GONE keeps the list's layout space while the progress view
			// shows.
			listContainer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setListShown(boolean shown) {
		// These overrides route the standard list-shown calls to this fragment's own containers.
		animateListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		animateListShown(shown, false);
	}
}

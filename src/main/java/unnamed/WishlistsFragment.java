/*
 * Lists a city's wishlists page by page through loader 8. With no saved data the first page is
 * requested from offset 0. Scrolling near the bottom then asks for the next page at offset
 * totalCount. Each result is appended after a trailing id -1 entry from the previous page is
 * dropped, and totalCount grows by the new real entries. Refresh clears the list and these
 * counters and starts again from 0. Returning from a wishlist puts the app's edited Wishlist back
 * in its slot.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.WishlistActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Wishlist;

import java.util.ArrayList;

public class WishlistsFragment extends ErrorCheckingListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Wishlist>>, AbsListView.OnScrollListener {

	private final String KEY_WISHLISTS = "wishlists";
	private final String KEY_WISHLIST_ANIMATED = "wishlistAnimated";
	private final String KEY_DATA_LOADED = "dataLoaded";
	
	private boolean dataLoaded = false;

	private boolean reloadOnResume = false;

	protected WishlistAdapter wishlistsAdapter = null;
	private ArrayList<Wishlist> wishlists = new ArrayList<Wishlist>();

	private View footerView;

	/**
	 * Count of real wishlists received so far, excluding a trailing id -1 entry; it is the start
	 * offset of the next page.
	 */
	private int totalCount = 0;

	/**
	 * Set while a next-page request runs, so scrolling does not start another.
	 */
	private boolean loadingMore = false;
	/**
	 * Set when a page comes back empty, which stops scroll-triggered loads.
	 */
	private boolean reachedEnd = false;
	private boolean isRefreshing = false;
	private Place city;

	public WishlistsFragment() {}

	/**
	 * city is required: onActivityCreated reads its name, and every request carries it.
	 */
	public WishlistsFragment(Place city) {
		this.city = city;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			dataLoaded = savedInstanceState.getBoolean(KEY_DATA_LOADED);
			wishlists.addAll((ArrayList<Wishlist>) savedInstanceState.getSerializable(KEY_WISHLISTS));
			wishlistsAdapter = new WishlistAdapter(getActivity(), R.layout.wishlist_list_item, R.layout.loading_item, wishlists);
			// Restores the adapter's record of animated positions along with the saved list.
			wishlistsAdapter.setAnimatedPositions((ArrayList<Integer>) savedInstanceState.getSerializable(KEY_WISHLIST_ANIMATED));

			city = savedInstanceState.getParcelable("city");
			totalCount = savedInstanceState.getInt("total_count");
		}
    }

    @Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// True once a page has arrived, so a restored fragment shows the saved list without reloading it.
		state.putBoolean(KEY_DATA_LOADED, dataLoaded);
		state.putSerializable(KEY_WISHLIST_ANIMATED, wishlistsAdapter.getAnimatedPositions());
		state.putSerializable(KEY_WISHLISTS, wishlists);
		state.putParcelable("city", city);
		state.putInt("total_count", totalCount);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (reloadOnResume) {
			reloadOnResume = false;
			if (AppUtils.getApp(getActivity()).getEditedObject() instanceof Wishlist) {
				Wishlist wishlist = (Wishlist)AppUtils.getApp(getActivity()).getEditedObject(); 
				// The edited wishlist replaces the entry at the position indexOf finds, which
				// depends on Wishlist.equals.
				int idx = wishlists.indexOf(wishlist);
				wishlists.set(idx, wishlist);
				wishlistsAdapter.notifyDataSetChanged();
			}
			AppUtils.getApp(getActivity()).clearEditedObject();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    		
		// Keeps the adapter built from the saved state in onCreate.
		if (wishlistsAdapter == null) {
			wishlistsAdapter = new WishlistAdapter(getActivity(), R.layout.wishlist_list_item, R.layout.loading_item, wishlists);
		}
		
		setListAdapter(wishlistsAdapter);

		// Inflated on each call and used as a list header when there is nothing to show.
		footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.footer_no_data, null);
		
		getListView().setOnScrollListener(this);
		getListView().setDividerHeight(0);
		getListView().setBackgroundResource(R.color.background_app);

		((BaseDrawerActivity)getActivity()).getSupportActionBar().setTitle(city.getName());
	    ((BaseDrawerActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    ((BaseDrawerActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);


		if (!dataLoaded) {
			setListShown(false);
			loadWishlists();
		} else {
			showWishlists();
		}
	}

	public void openWishlist(BaseAdapter adapter, int i) {
		Wishlist wishlist = (Wishlist)adapter.getItem(i);
		
		// Entries with id -1 or -2 are not opened.
		if (wishlist.getId() != -2 && wishlist.getId() != -1) {
			reloadOnResume = true;
			Intent intent = new Intent(getActivity(), WishlistActivity.class);
			intent.putExtra("wishlist", wishlist);
			startActivity(intent);
		}
	}
	
	public void loadWishlists() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("city", city);
		bundle.putBoolean("has_loading_more", true);
		bundle.putInt("start", 0);
		// restartLoader drops any earlier loader 8, so this always fetches from offset 0.
		getLoaderManager().restartLoader(8, bundle, this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item_refresh = menu.add(R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item_refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (!getLoaderManager().hasRunningLoaders()) {
					setListShown(false);
					// Resets the count and the end flag as well as the list, so paging starts
					// again from offset 0.
					clearWishlists();
					
					Bundle bundle = new Bundle();
					isRefreshing = true;
					
					bundle.putParcelable("city", city);
					bundle.putBoolean("has_loading_more", true);
					bundle.putInt("start", 0);
					bundle.putBoolean("isRefreshing", isRefreshing);
					
					getLoaderManager().restartLoader(8, bundle, WishlistsFragment.this);
				}
				return false;
			}
		});
	}
	
	@Override
	public Loader<ArrayList<Wishlist>> onCreateLoader(int id, Bundle bundle) {
	    if (id == 8) {
	        return new CityWishlistsLoader(getActivity(), bundle);
	    }
		return null;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Wishlist>> loader, ArrayList<Wishlist> data) {
		onWishlistsLoaded(loader, data);
	}

	public void onWishlistsLoaded(Loader<ArrayList<Wishlist>> loader, ArrayList<Wishlist> wishlists) {
		int loaderId = loader.getId();
		
		try {
			if (loaderId == 8) {
				throwIfError((ResultLoader) loader);
				new CityWishlistsLoader.SaveCityWishlistsTask(getActivity()).execute(wishlists);
				
				// Drops the previous page's trailing id -1 entry before appending, so only the
				// newest page's one remains at the end.
				if (this.wishlists.size() > 0 && this.wishlists.get(this.wishlists.size()-1).getId() == -1) {
					this.wishlists.remove(this.wishlists.size()-1);
				}
				
				if (wishlists.size() == 0) {
					reachedEnd = true;
				} else {
					reachedEnd = false;
				}
				
				// Example: 20 real entries plus -1 are shown and a page of 10 real plus -1
				// arrives. The old -1 is removed, totalCount goes from 20 to 30, the list becomes
				// 30 real plus -1, and the next request starts at 30.
				if (wishlists.size() > 0 && wishlists.get(wishlists.size()-1).getId() == -1) {
					totalCount += wishlists.size() - 1;
				} else {
					totalCount += wishlists.size();
				}
				
				this.wishlists.addAll(wishlists);
				showWishlists();
				dataLoaded = true;
				isRefreshing = false;
				// Also cleared on an error, which lets scrolling request the next page.
				loadingMore = false;
			}
		} catch (Exception e) {
			// Flags are reset so a refresh or scroll can retry; the empty view is shown only when
			// nothing is listed.
			isRefreshing = false;
			loadingMore = false;
			if (this.wishlists.isEmpty())
				showWishlists();
			AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Wishlist>> loader) {
		if (loader.getId() == 8) {
			LogUtils.logDebug(getTag(), "LOADER WISHLISTS RESETED");
		}
	}

	private void clearWishlists() {
		dataLoaded = false;
		totalCount = 0;
		reachedEnd = false;
		wishlists.clear();
		wishlistsAdapter.clearAnimatedPositions();
		wishlistsAdapter.notifyDataSetChanged();
	}

	private void showWishlists() {
		setListShown(true);
		wishlistsAdapter.notifyDataSetChanged();
		updateEmptyView();
	}

	private void updateEmptyView() {
		// Removed first so the header is never added twice.
		getListView().removeHeaderView(footerView);
		if (wishlists.size() == 0) {
			// The adapter is detached and set again around addHeaderView, as older ListView
			// versions accept header views only before an adapter is set.
			setListAdapter(null);
			
			if (!AppUtils.isNetworkAvailable(getActivity())) {
				((TextView) footerView.findViewById(R.id.tv_no_data)).setText(R.string.no_data_conn);
			} else {
				((TextView) footerView.findViewById(R.id.tv_no_data)).setText(R.string.no_data_wishlists);
			}
			
			getListView().addHeaderView(footerView, null, false);
			setListAdapter(wishlistsAdapter);
		}
	}

	private void loadMore(int start) {
		// A start of 0 is ignored, so scrolling never repeats the first page.
		if (start != 0) {
			loadingMore = true;
			LogUtils.logDebug("", "LOAD MORE: "+start);
			Bundle bundle = new Bundle();
			bundle.putParcelable("city", city);
			bundle.putBoolean("has_loading_more", true);
			bundle.putInt("start", start);
	
			getLoaderManager().restartLoader(8, bundle, this);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0) {
			// Fires when the last visible row is within 5 of the end. For example, with 30 rows,
			// first visible 20 and 6 visible, 26 is at least 25, so the next page loads at
			// totalCount.
			if (!loadingMore && !reachedEnd && firstVisibleItem+visibleItemCount >= totalItemCount-5 ) {
				loadMore(totalCount);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}

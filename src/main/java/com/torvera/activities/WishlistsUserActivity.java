/*
 * Shows a user's wishlists in two action-bar tabs backed by two WishlistListFragment instances
 * that share one container and are switched by show and hide, not replaced. The selected tab index
 * is saved in onSaveInstanceState and wins over the "tab" extra on recreation. Calls from list
 * taps and from callbacks are routed either to a fixed tab or to the currently selected one, and
 * an edited wishlist is passed to both tabs.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.BaseAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.torvera.R;
import com.torvera.entities.User;
import com.torvera.entities.Wishlist;

import unnamed.BaseDrawerActivity;
import unnamed.WishlistListFragment;

/**
 * Drawer row 2: the user's own wishlists (tab 0) and the wishlists they love (tab 1). The "tab"
 * extra picks the first tab shown; only the shown tab's fragment, and so its menu, is visible.
 */
public class WishlistsUserActivity extends BaseDrawerActivity implements ActionBar.TabListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);

        Bundle extras = getIntent().getExtras();
        User user = extras.getParcelable("user");
        // A saved state takes precedence: opened with tab 0, switched to tab 1 and rotated, the
        // saved 1 is used instead of the extra's 0.
        int tab = savedInstanceState != null ? savedInstanceState.getInt("tab") : extras.getInt("tab", 0);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both fragments are added in one transaction, so testing "tab0" covers both; after
        // recreation they already exist and are reused.
        if (fragmentManager.findFragmentByTag("tab0") == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame, new WishlistListFragment(user, 0), "tab0")
                    .add(R.id.content_frame, new WishlistListFragment(user, 1), "tab1")
                    .commit();
            // Runs the add now so both fragments can be found by tag when addTab below selects a
            // tab and onTabSelected looks them up.
            fragmentManager.executePendingTransactions();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The second argument selects the tab; for a tab value of 0 or 1 exactly one of the two
        // calls selects.
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_my_wishlists).setTabListener(this), tab == 0);
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_loved_wishlists).setTabListener(this), tab == 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // Relies on there being exactly two tabs: 1 minus the position gives the other one (0
        // gives 1, 1 gives 0), which is hidden so only the shown fragment's list and menu are
        // visible.
        transaction.show(getTab(tab.getPosition())).hide(getTab(1 - tab.getPosition()));
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    private WishlistListFragment getTab(int index) {
        return (WishlistListFragment) getSupportFragmentManager().findFragmentByTag("tab" + index);
    }

    private WishlistListFragment getCurrentTab() {
        return getTab(getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * Tab 0 receives addOrUpdateWishlist while tab 1 receives updateWishlist, so both lists
     * reflect the same edit.
     */
    public void updateWishlist(Wishlist wishlist) {
        getTab(0).addOrUpdateWishlist(wishlist);
        getTab(1).updateWishlist(wishlist);
    }

    /**
     * The confirmation is asked by whichever tab is selected at the moment.
     */
    public void deleteItem(int wishlistId) {
        getCurrentTab().confirmDeleteWishlist(wishlistId);
    }

    /**
     * An own wishlist was deleted, so it leaves the loved tab too.
     */
    public void addFavorite(Wishlist wishlist) {
        getTab(1).removeWishlistFromUser(wishlist);
    }

    /**
     * Footer "initial flow": picks the places of the first wishlist.
     */
    public void openAddPlacesFirst() {
        getTab(0).openAddPlacesFirst();
    }

    /**
     * Footer shortcuts: creates a wishlist of the given type.
     */
    public void openCreateWishlist(String type) {
        getTab(0).openCreateWishlist(type);
    }

    @Override
    public void onItemSelected(BaseAdapter adapter, int position, long id) {
        // Both lists report taps through this one activity, so the selected tab is the one that
        // was tapped.
        getCurrentTab().onWishlistItemClick(adapter, position);
    }

    @Override
    public void onItemSelectedView(BaseAdapter adapter, int position, long id, View view) {
        // The tapped row's view is passed on with the position for the selected tab's wishlist
        // menu.
        getCurrentTab().showWishlistMenu(adapter, position, view);
    }
}

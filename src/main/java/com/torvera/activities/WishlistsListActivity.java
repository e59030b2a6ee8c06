/*
 * Shows the public wishlists of one city: onCreate adds a WishlistsFragment built from the "city"
 * extra under the tag "fragment", and item taps that reach the activity are handed to that
 * fragment's openWishlist.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.BaseAdapter;

import com.torvera.R;
import com.torvera.entities.Place;

import unnamed.BaseDrawerActivity;
import unnamed.WishlistsFragment;

/**
 * Hosts WishlistsFragment with the public wishlists of the "city" extra.
 */
public class WishlistsListActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);

        Place city = getIntent().getParcelableExtra("city");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Checked so a recreated activity keeps its restored fragment instead of adding a second
        // one on top.
        if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
            fragmentTransaction.add(R.id.content_frame, new WishlistsFragment(city), "fragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * The lookup is cast and used directly, so this assumes the fragment is attached; a null
     * result would throw.
     */
    @Override
    public void onItemSelected(BaseAdapter adapter, int position, long id) {
        ((WishlistsFragment) getSupportFragmentManager().findFragmentByTag("fragment")).openWishlist(adapter, position);
    }
}

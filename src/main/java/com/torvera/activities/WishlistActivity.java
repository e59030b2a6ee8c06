/*
 * Shows one wishlist in a single fragment found by the tag "fragment", and forwards the list taps
 * and long taps that reach the activity to that fragment. onCreate adds the fragment only when the
 * fragment manager has none under that tag, so a recreated activity reuses the restored fragment
 * instead of adding a second one. On the back key the fragment's current wishlist is stored in the
 * application object as both the pending item and the edited object, where the screen underneath
 * can read it.
 */
package com.torvera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;

import com.torvera.R;
import com.torvera.entities.Wishlist;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.WishlistFragment;

/**
 * Hosts WishlistFragment for the "wishlist" extra; "only_wishlist_id" marks a wishlist opened by
 * id or as a suggestion. On back the wishlist is left for the list it came from.
 */
public class WishlistActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);

        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so callers must always put the
        // "wishlist" extra.
        Wishlist wishlist = extras.getParcelable("wishlist");
        boolean onlyWishlistId = extras.getBoolean("only_wishlist_id", false);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The transaction is begun either way but committed only when no fragment exists yet, so
        // nothing is added twice after recreation.
        if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
            fragmentTransaction.add(R.id.content_frame, new WishlistFragment(wishlist, onlyWishlistId), "fragment");
            fragmentTransaction.commit();
        }
    }

    private WishlistFragment getFragment() {
        return (WishlistFragment) getSupportFragmentManager().findFragmentByTag("fragment");
    }

    @Override
    public void onItemSelected(BaseAdapter adapter, int position, long id) {
        getFragment().onPlaceClick(adapter, position, id);
    }

    @Override
    public void onItemSelectedView(BaseAdapter adapter, int position, long id, View view) {
        getFragment().onPlaceLongClick(adapter, position, id, view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The wishlist is recorded only when the fragment is present, and the key still goes on to
        // super, so the normal back handling runs in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK && getFragment() != null) {
            Wishlist wishlist = getFragment().getWishlist();
            AppUtils.getApp(this).setPendingItem(wishlist);
            AppUtils.getApp(this).setEditedObject(wishlist);
        }
        return super.onKeyDown(keyCode, event);
    }
}

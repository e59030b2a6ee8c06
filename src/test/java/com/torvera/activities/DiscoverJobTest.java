/*
 * Robolectric tests for the Discover screen, each starting activities through AppTest's start
 * helper and polling the decor view's texts with await until the expected names or the
 * no-connection label appear. Setting the "downloadmode" preference to "0" is how the last two
 * tests take the app offline for every screen started afterwards, comparing a cached load with an
 * empty one.
 */
package com.torvera.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.torvera.AppTest;
import com.torvera.R;

import org.junit.Test;

import unnamed.AppUtils;

public class DiscoverJobTest extends AppTest {

    /** Job 11: the launcher opens Discover, which shows the server's places and featured wishlists. */
    @Test
    public void discoverShowsTheSeedPlacesAndWishlists() throws Exception {
        // The launcher is started only to learn which intent it launches, so Discover is opened
        // along the launcher's own route rather than with a hand-built intent.
        Dispatcher launcher = start(Dispatcher.class, new Intent());
        Intent next = org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity();
        final View screen = start(DiscoverActivity.class, next).getWindow().getDecorView();
        // Both names come from the server's seed data; await retries the check because the loads
        // finish in the background.
        assertTrue(await(() -> texts(screen).contains("Colosseum") && texts(screen).contains("Iberian classics")));
    }

    /** Job 11: the featured wishlists an online load fetched are cached, so Discover shows them offline. */
    @Test
    public void discoverShowsTheCachedWishlistsOffline() throws Exception {
        final DiscoverActivity online = start(DiscoverActivity.class, new Intent());
        assertTrue(await(() -> texts(online.getWindow().getDecorView()).contains("Iberian classics")));
        // Switched only after the online wait, so the wishlists are already cached when the second
        // screen loads offline.
        AppUtils.setStringPreference(online, "downloadmode", "0");
        final DiscoverActivity offline = start(DiscoverActivity.class, new Intent());
        assertTrue(await(() -> texts(offline.getWindow().getDecorView()).contains("Colosseum")
                && texts(offline.getWindow().getDecorView()).contains("Iberian classics")));
    }

    /** Job 11: with no connection and nothing cached, Discover says so. */
    @Test
    public void discoverWithoutConnectionShowsTheNoConnectionState() throws Exception {
        // Set before any screen starts, so no online load can fill the cache first.
        AppUtils.setStringPreference(org.robolectric.RuntimeEnvironment.getApplication(), "downloadmode", "0");
        final DiscoverActivity discover = start(DiscoverActivity.class, new Intent());
        assertTrue(await(() -> texts(discover.getWindow().getDecorView())
                .contains(discover.getString(R.string.label_no_data_conn))));
    }
}

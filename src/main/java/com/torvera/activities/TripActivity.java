/*
 * Displays one trip in a ViewPager with an itinerary page (TripFragment) and, for editable trips,
 * a second page (NextFragment) reached through two buttons whose highlight follows the page.
 * Intent extras supply the trip, user, edit flag and startup options, while the current tab, the
 * first-screen flag and whether the second page has been opened are restored from saved state.
 * onCreate registers receivers for download progress and login, and onDestroy unregisters them.
 * The activity binds to DownloadTripService when the app enables it. Other code reaches the pages
 * through the update and refresh methods, which look up the fragments through the pager adapter.
 */
package com.torvera.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.torvera.R;
import com.torvera.entities.Place;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.torvera.services.DownloadTripService;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.NextFragment;
import unnamed.StoragePaths;
import unnamed.TripFragment;
import unnamed.TripProgressReceiver;

public class TripActivity extends BaseDrawerActivity {

    /**
     * Set when the bind connects; until then it is null, and getTripService returns that null.
     */
    DownloadTripService tripService;

    /**
     * On a LOGIN broadcast carrying a "user" extra, tells the itinerary page the user joined the
     * trip and refreshes the drawer header for that user's id. It acts only when the receiving
     * context is a TripActivity.
     */
    public class LoginReceiver extends BroadcastReceiver implements StoragePaths {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.torvera.intent.action.LOGIN") && context instanceof TripActivity) {
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null && bundle.containsKey("user")) {
                        User user = bundle.getParcelable("user");
                        TripFragment tripFragment =
                            (TripFragment) getSupportFragmentManager().findFragmentByTag("itinerary");
                        if (tripFragment != null) {
                            tripFragment.onTripJoined(user);
                        }

                        BaseDrawerActivity activity = (BaseDrawerActivity) context;
                        activity.updateHeader(user.getId());
                    }
                }
            }
        }

    }

    private ViewPager pager;
    private TripPagerAdapter pagerAdapter;
    private Button itineraryButton;
    private Button nextButton;
    private RelativeLayout progressLayout;

    /**
     * Set in onCreate to 1 or 2 depending on canEdit, and passed to the adapter as its page count.
     */
    private int pageCount = 2;

    /**
     * Index of the selected page: 0 for the itinerary, 1 for the second page. selectTab keeps it
     * in step with the pager, and it is saved across recreation.
     */
    public int currentTab = 0;

    TripProgressReceiver progressReceiver;

    LoginReceiver loginReceiver;

    boolean serviceBound = false;

    /**
     * Kept apart from serviceBound because a requested bind may not have connected yet.
     */
    private boolean bindRequested = false;

    boolean isFirstActivity = false;
    boolean hasToDownload = false;

    /**
     * Makes selectTab call checkSetup on the second page only the first time that page is shown;
     * being saved, it also holds across recreation.
     */
    boolean openedNext = false;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected; onDestroy
     * unbinds whenever a bind was requested.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the service running in this process and returning its
            // LocalBinder.
            DownloadTripService.LocalBinder binder = (DownloadTripService.LocalBinder) service;
            tripService = binder.getService();
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binds this activity to the trip download service
     */
    public void bindDownloadService() {
        Intent intent = new Intent(this, DownloadTripService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered in onCreate, so both are unregistered here before the
        // optional unbind.
        unregisterReceiver(progressReceiver);
        unregisterReceiver(loginReceiver);
        if (bindRequested) {
            unbindService(serviceConnection);
            bindRequested = false;
            serviceBound = false;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_fragment);
        

        User user = null;
        Trip trip = null;
        boolean canEdit = false;
        String facebookRequestId = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("user")) {
                user = bundle.getParcelable("user");
            }

            if (bundle.containsKey("trip")) {
                trip = bundle.getParcelable("trip");
            }

            if (bundle.containsKey("canEdit")) {
                canEdit = bundle.getBoolean("canEdit");
            }

            if (bundle.containsKey("facebook_request_id")) {
                facebookRequestId = bundle.getString("facebook_request_id");
            }

            if (bundle.containsKey("is_first_activity")) {
                isFirstActivity = bundle.getBoolean("is_first_activity");
            }

            if (bundle.containsKey("hasToDownload")) {
                hasToDownload = bundle.getBoolean("hasToDownload");
            }
            
            if(bundle.containsKey("tab")){
                currentTab = bundle.getInt("tab");
            }
        }

        // Stays true only on a fresh start, and only then is the progress layout shown at the end
        // of onCreate.
        boolean retrieve = true;
        
        // Saved values override the intent's is_first_activity and tab.
        if (savedInstanceState != null) {
            retrieve = false;
            isFirstActivity = savedInstanceState.getBoolean("is_first_activity");
            openedNext = savedInstanceState.getBoolean("opened_next");
            currentTab = savedInstanceState.getInt("tab");
        }

        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction("com.torvera.intent.action.PROGRESS");
        progressFilter.addAction("com.torvera.intent.action.END");
        progressReceiver = new TripProgressReceiver();
        this.registerReceiver(progressReceiver, progressFilter);

        IntentFilter loginFilter = new IntentFilter();
        loginFilter.addAction("com.torvera.intent.action.LOGIN");
        loginReceiver = new LoginReceiver();
        this.registerReceiver(loginReceiver, loginFilter);

        // serviceBound is still false on a new instance, so whether to bind depends on the app
        // setting.
        if (AppUtils.getApp(this).isDownloadServiceEnabled() && !serviceBound) {
            bindDownloadService();
        }

        LayoutInflater inflater =
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The trip layout is inflated on its own and added to the content frame set up by
        // initLayout, filling it.
        FrameLayout container = (FrameLayout) inflater.inflate(R.layout.activity_trip, null, false);
        FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);
        frame.addView(container,new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Read-only trips get a single page and no pager buttons, and editable ones get both.
        if (canEdit) {
            pageCount = 2;

            View llPagerButtons = container.findViewById(R.id.ll_pager_buttons);
            llPagerButtons.setVisibility(View.VISIBLE);

        } else {
            pageCount = 1;

            View llPagerButtons = container.findViewById(R.id.ll_pager_buttons);
            llPagerButtons.setVisibility(View.GONE);
        }
        pager = (ViewPager) container.findViewById(R.id.pager);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                selectTab(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // The adapter keeps the fragment manager and the pager so it can find or build the page
        // fragments by tag.
        pagerAdapter =
            new TripPagerAdapter(getSupportFragmentManager(), user, pageCount, pager, trip,
                canEdit, facebookRequestId, hasToDownload);
        pager.setAdapter(pagerAdapter);

        progressLayout = (RelativeLayout) container.findViewById(R.id.progress);

        itineraryButton = (Button) container.findViewById(R.id.bt_itinerary);
        // Each button moves the pager with a smooth scroll; the page listener then calls
        // selectTab, so the highlight follows the page change.
        itineraryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0, true);
            }
        });

        nextButton = (Button) container.findViewById(R.id.bt_next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, true);
            }
        });
        
        // Moves the pager to the tab (read-only trips have only the itinerary) and highlights its
        // button; tab 1 also triggers checkSetup the first time.
        if (pageCount == 1) currentTab = 0;
        pager.setCurrentItem(currentTab, false);
        selectTab(currentTab);
        // Enable Up button
        getSupportActionBar().setTitle(trip.getTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // After recreation this is skipped, leaving the progress layout's visibility as inflated.
        if(retrieve) showProgress(false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Only the tab and the two flags are saved; the trip, user and edit flag come back from
        // the intent extras.
        super.onSaveInstanceState(savedState);
        savedState.putBoolean("is_first_activity", isFirstActivity);
        savedState.putBoolean("opened_next", openedNext);
        savedState.putInt("tab", this.currentTab);
    }

    /**
     * Show or hide the progress layout
     * 
     * @param progressFinished
     *            if the progress must be hidden
     */
    public void showProgress(boolean progressFinished) {
        if (progressFinished) {
            progressLayout.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Select and highlight one tab
     * 
     * @param tab
     *            to select
     */
    private void selectTab(int tab) {
        // Any tab other than 0 counts as the second page. The first time it opens, openedNext is
        // set and the NextFragment is asked to check its setup; getNextFragment finds it by the
        // "next" tag or builds a new one.
        if (tab == 0) {
            currentTab = 0;
            itineraryButton.setSelected(true);
            nextButton.setSelected(false);
        } else {
            currentTab = 1;
            nextButton.setSelected(true);
            itineraryButton.setSelected(false);
            if(!openedNext){
                openedNext = true;
                pagerAdapter.getNextFragment().checkSetup();
            }
        }
    }

    /**
     * Show traverlers from Itinerary Fragment
     * 
     * @param travelers
     *            list of travelers
     */
    public void updateTravelers(ArrayList<Traveler> travelers, int adapterPos) {
        pagerAdapter.getItineraryFragment().showTravelers(travelers, adapterPos);
    }

    /**
     * Update the suggested places shown in the itinerary
     * 
     * @param places
     *            places to show
     */
    public void updatePlaces(ArrayList<Place> places) {
        pagerAdapter.getItineraryFragment().showSuggestedCities(places);
    }

    /**
     * Refresh the itinerary progress
     */
    public void refreshItinerary() {
        pagerAdapter.getItineraryFragment().updateProgressText();
    }

    public void setItineraryProgress(int progress, float completed) {
        // Forwards a progress value and a completed fraction to the itinerary page.
        pagerAdapter.getItineraryFragment().updateTripProgress(progress, completed);
    }

    public DownloadTripService getTripService() {
        return tripService;
    }

    /**
     * Supplies the pages from the trip data: position 0 is the itinerary and any other position is
     * the second page. Each getter first looks for an existing fragment under its tag, "itinerary"
     * or "next", and builds a new one only when none is found, so the activity and LoginReceiver
     * reach the same pages by tag.
     */
    static class TripPagerAdapter extends FragmentStatePagerAdapter {

        private FragmentManager fragmentManager;
        private User user;
        private int count;
        private ViewGroup container;
        private Trip trip;
        private boolean canEdit;
        private String facebookRequestId;
        private boolean hasToDownload;

        public TripPagerAdapter(FragmentManager fm, User user, int count, ViewGroup container,
            Trip trip, boolean canEdit, String facebookRequestId, boolean hasToDownload) {
            super(fm);
            fragmentManager = fm;
            this.user = user;
            this.count = count;
            this.container = container;
            this.trip = trip;
            this.canEdit = canEdit;
            this.facebookRequestId = facebookRequestId;
            this.hasToDownload = hasToDownload;
        }

        @Override
        public Fragment getItem(int pos) {
            if (pos == 0) {
                return getItineraryFragment();
            } else {
                return getNextFragment();
            }
        }

        public TripFragment getItineraryFragment() {
            TripFragment fragment;
            if (fragmentManager.findFragmentByTag("itinerary") != null) {
                fragment =
                    (TripFragment) fragmentManager.findFragmentByTag("itinerary");
            } else {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragment =
                    new TripFragment(trip, user, canEdit, facebookRequestId, hasToDownload);
                fragmentTransaction.add(container.getId(), fragment, "itinerary");
            }

            return fragment;
        }

        public NextFragment getNextFragment() {
            NextFragment fragment;
            if (fragmentManager.findFragmentByTag("next") != null) {
                fragment = (NextFragment) fragmentManager.findFragmentByTag("next");
            } else {

                // The second page receives the trip's place ids as strings, in the trip's order.
                ArrayList<String> placesIds = new ArrayList<String>();
                for (Place p : trip.getPlaces()) {
                    placesIds.add("" + p.getPlaceId());
                }

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new NextFragment(trip, user, placesIds);
                fragmentTransaction.add(container.getId(), fragment, "next");
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    public void refreshNext() {
        // Asks the second page to load again, looking it up or building it through the adapter.
        pagerAdapter.getNextFragment().retryLoad();
    }

    public void setNextPosition(int day, int progress) {
        // Passes a day's download progress to the second page.
        pagerAdapter.getNextFragment().setDownloadProgress(day, progress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
            && event.getRepeatCount() == 0) {
            // When the trip was the first screen, back closes an open drawer. Otherwise
            // Dispatcher is brought up with CLEAR_TOP and an "exit" extra, and this activity
            // finishes.
            if (isFirstActivity && drawerLayout != null) {
                if (drawerLayout.isDrawerOpen(drawerList)) {
                    drawerLayout.closeDrawer(drawerList);
                } else {
                    Intent exit = new Intent(this, Dispatcher.class);
                    exit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    exit.putExtra("exit", true);
                    startActivity(exit);
                    finish();
                }

                return true;
            } else {
                // Otherwise the itinerary page's current trip is saved through the app before the
                // default back handling runs.
                TripFragment fragment = pagerAdapter.getItineraryFragment();
                if (fragment != null) {
                    AppUtils.getApp(this).saveTrip(fragment.getTrip());
                }
            }
        }
        // Other keys and repeated back presses go straight to default handling.
        return super.onKeyDown(keyCode, event);
    }
}

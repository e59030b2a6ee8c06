/*
 * Shows one user's trips as pages in a ViewPager, with a blurred map picture behind the current
 * page that a background task fetches and caches. The first load goes through loader 15. Each
 * successful result replaces the list, appends a Trip with id -1 whose page opens trip creation,
 * and rebuilds the adapter. Opening, creating or editing a trip sets reloadOnResume. On return,
 * onResume either merges the app's edited Trip into the list or restarts the loader. The instance
 * is retained, and its list, user and flags are also saved in the Bundle.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.EditTripActivity;
import com.torvera.activities.TripActivity;
import com.torvera.activities.TripsActivity;
import com.torvera.entities.Photo;
import com.torvera.entities.Trip;
import com.torvera.entities.User;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TripsFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks<ArrayList<Trip>> {

	private final String KEY_DATA_LOADED = "dataLoaded";
	private final String KEY_HAS_TO_GO_TO_TRIP = "hasToGoToTrip";
	private final String KEY_SUFFIX_MAP_BG_URL = "sufixMapBgUrl";
	
	/**
	 * Only set from the saved state; when true, onActivityCreated shows the restored list instead
	 * of starting the loader.
	 */
	private boolean dataLoaded = false;

	/**
	 * Set before starting a trip or edit screen so that the next onResume picks up the edited
	 * object exactly once.
	 */
	private boolean reloadOnResume = false;
	
	protected TripPagerAdapter tripsAdapter = null;
	private ViewPager viewPager;

	/**
	 * After a successful load the last entry is the creation entry with id -1, so the pager always
	 * has at least that page.
	 */
	private ArrayList<Trip> trips = new ArrayList<>();
	private boolean hasToGoToTrip = false;
	private Trip initialTrip = null;

	private View noDataView;

	private boolean isRefreshing = false;
	private RelativeLayout progressLayout;
	private CirclePageIndicator pageIndicator;
	
	private ImageSwitcher imageSwitcher;
	/**
	 * Appended to each trip's map background URL; computed from the screen size on first creation
	 * and restored from the Bundle afterwards.
	 */
	private String mapBgSuffix = "";
	/**
	 * At most one current task; a page change cancels it before starting another, so a late result
	 * for an old page is dropped in showBitmap.
	 */
	private TripBackgroundTask backgroundTask;

	private User user;
	private ProfileFragment.TripLeaveTask deleteTripTask;

	public TripsFragment() {
	}

	/**
	 * A non-null trip makes onActivityCreated open that trip once, right after the first load
	 * starts.
	 */
	public TripsFragment(User user, Trip trip) {
		this.user = user;
		this.initialTrip = trip;
		this.hasToGoToTrip = trip != null;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		setHasOptionsMenu(true);
		// Fields, including running tasks, outlive activity recreation; onActivityCreated rebinds
		// views and tasks to the new activity.
		setRetainInstance(true);

		// The saved state has dataLoaded true once trips are in the list, so a restored fragment
		// shows the saved list and does not reload it.
		if (savedInstanceState != null) {
			dataLoaded = savedInstanceState.getBoolean(KEY_DATA_LOADED);
			// Reads the list that onSaveInstanceState stored under the same key.
			trips.addAll((ArrayList<Trip>) savedInstanceState.getSerializable("trips"));
			tripsAdapter = new TripPagerAdapter(getActivity(), trips);
			user = savedInstanceState.getParcelable("user");
			hasToGoToTrip = savedInstanceState.getBoolean(KEY_HAS_TO_GO_TO_TRIP);
			mapBgSuffix = savedInstanceState.getString(KEY_SUFFIX_MAP_BG_URL);
		} else {
			mapBgSuffix = AppUtils.getScreenSizeName(getActivity());
		}
    }

    @Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		state.putBoolean(KEY_DATA_LOADED, !trips.isEmpty());
		state.putSerializable("trips", trips);
		state.putParcelable("user", user);
		state.putBoolean(KEY_HAS_TO_GO_TO_TRIP, hasToGoToTrip);
		state.putString(KEY_SUFFIX_MAP_BG_URL, mapBgSuffix);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (reloadOnResume) {
			reloadOnResume = false;
			if (AppUtils.getApp(getActivity()).getEditedObject() instanceof Trip) {
				// A value of 0 for this preference triggers a full reload with the same arguments
				// as the first load instead of merging locally.
				if (AppUtils.getLongPreference(getActivity(), "last_trips_update", -1L) == 0L) {
					Bundle bundle = new Bundle();
					bundle.putInt("start", 0);
					bundle.putInt("user_id", user.getId());
					getLoaderManager().restartLoader(15, bundle, this);
				} else {
					Trip lastTrip = (Trip)AppUtils.getApp(getActivity()).getEditedObject(); 
					// Found with indexOf, so the match depends on Trip.equals.
					int position = trips.indexOf(lastTrip);
					boolean stateChanged = true;

					// A trip not yet in the list, such as a newly created one, goes in front and
					// becomes page 0.
					if (position == -1) {
						trips.add(0, lastTrip);
						position = 0;
					} else {
						Trip currentState = trips.get(position); 
						// If title, map thumbnail and both dates are unchanged, the entry is still
						// replaced but the pager is left alone, which keeps the current page.
						if (currentState.getMapboxThumbUrl().equals(lastTrip.getMapboxThumbUrl()) && 
							currentState.getTitle().equals(lastTrip.getTitle()) &&
							currentState.getDateInit().getTime() == lastTrip.getDateInit().getTime() &&
							currentState.getDateEnd().getTime() == lastTrip.getDateEnd().getTime()) 
						{
							stateChanged = false;
						}
						trips.set(position, lastTrip);
					}
					// Rebuilding the adapter is how the pager shows changed pages; setCurrentItem
					// then moves to the edited trip.
					if (stateChanged) {
						tripsAdapter = new TripPagerAdapter(getActivity(), trips);
						viewPager.setAdapter(tripsAdapter);
						viewPager.setCurrentItem(position);
					}
				}
			}
			// Cleared even when the object was not a Trip, so a later resume never reuses a stale
			// edit.
			AppUtils.getApp(getActivity()).clearEditedObject();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trips, container, false);
        
        imageSwitcher = (ImageSwitcher) view.findViewById(R.id.image_switcher);
        // The switcher asks this factory for the two ImageViews it alternates; both fill the frame
        // and are center-cropped.
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });

		viewPager = (ViewPager) view.findViewById(R.id.wishlists_pager);

        noDataView = (LinearLayout) view.findViewById(R.id.v_no_data);
        noDataView.setVisibility(View.GONE);
        
        progressLayout = (RelativeLayout) view.findViewById(R.id.rl_progress);
        
        //CIRCLE PAGE INDICATOR
        pageIndicator = (CirclePageIndicator)view.findViewById(R.id.pager_indicator);
        // Dots are 4 dp; unselected pages are white at alpha 102 of 255 (about 40 percent), the
        // selected dot is opaque white, and the outline is black at alpha 38 (about 15 percent).
        pageIndicator.setRadius(AppUtils.dipToPixels(getActivity(), 4));
        pageIndicator.setPageColor(Color.argb(102, 255, 255, 255));
        pageIndicator.setFillColor(Color.rgb(255, 255, 255));
        pageIndicator.setStrokeColor(Color.argb(38, 0, 0, 0));
        
        return view;
    }	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    		
		tripsAdapter = new TripPagerAdapter(getActivity(), trips);

		// A task that survived recreation gets the new activity's application context.
		if (backgroundTask != null) { backgroundTask.setContext(getActivity()); }
		
		viewPager.setAdapter(tripsAdapter);
		
		pageIndicator.setViewPager(viewPager);
		
		// Set on the indicator, which forwards the pager's page changes once it is attached with
		// setViewPager.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (backgroundTask != null) backgroundTask.cancel(true);
				backgroundTask = new TripBackgroundTask(getActivity(), imageSwitcher, mapBgSuffix);
				// The position indexes the same list the adapter shows.
				backgroundTask.execute(trips.get(position));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// A removal still running from before recreation is given the new activity.
		if (deleteTripTask != null) deleteTripTask.attachContext(getActivity());

		((BaseDrawerActivity)getActivity()).getSupportActionBar().setTitle(R.string.label_my_trips);
	    ((BaseDrawerActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    ((BaseDrawerActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

		if (!dataLoaded) {
			progressLayout.setVisibility(View.VISIBLE);
			Bundle bundle = new Bundle();
			bundle.putInt("start", 0);
			bundle.putInt("user_id", user.getId());
			// initLoader reuses an existing loader 15 if one already exists, so a recreated
			// fragment does not fetch again.
			getLoaderManager().initLoader(15, bundle, this);
			
			// Cleared before starting the activity so the initial trip is opened only once;
			// reloadOnResume makes the return merge any edit.
			if (hasToGoToTrip) {
				hasToGoToTrip = false;
				reloadOnResume = true;
				Intent intent = new Intent(getActivity(), TripActivity.class);
				intent.putExtra("user", user);
				intent.putExtra("canEdit", true);
				intent.putExtra("trip", initialTrip);
				startActivity(intent);
			}
		} else {
			showTrips();
		}
	}

	public void openTrip(Trip trip) {
		// The creation entry with id -1 opens trip creation instead of a trip.
		if (trip.getId() != -1) {
			reloadOnResume = true;
			user.setTrips(trips);
			// The creation entry is matched through a Trip built with id -1 and removed from the
			// user's trip list before the user is sent to TripActivity.
			user.getTrips().remove(new Trip(-1));
			Intent intent = new Intent(getActivity(), TripActivity.class);
			intent.putExtra("user", user);
			intent.putExtra("canEdit", true);
			intent.putExtra("trip", trip);
			startActivity(intent);
		} else {
			openCreateTrip();
		}		
	}

	public void showTripOptions(final Trip trip) {
		// The creation entry gets no menu; others get one item, delete when the user owns the trip
		// and leave otherwise.
		if (trip.getId() != -1) {
			CharSequence[] items = new CharSequence[1];
			items[0] = getString(trip.getUser().getId() == user.getId() ? R.string.contextmenu_delete_trip : R.string.contextmenu_leave_trip);
	
			new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog))
			.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					confirmTripRemoval(trip);
				}
			}}).create().show();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item_add = menu.add(R.string.menu_add).setIcon(R.drawable.ic_menu_add_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item_add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				openCreateTrip();
	    		return false;
			}
		});

		MenuItem item_refresh = menu.add(R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh_selector).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item_refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				refreshTrips();
				return false;
			}
		});
	}
	
	public void openCreateTrip() {
		AppUtils.logEventFromResource(getActivity(), "Create trip", "Open", R.string.com_torvera_activities_TripsActivity);
		reloadOnResume = true;
		Intent intent = new Intent(getActivity(), EditTripActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}
	
	public void refreshTrips() {
		// Ignored while any loader is running, so repeated taps do not restart the request.
		if (!getLoaderManager().hasRunningLoaders()) {
			progressLayout.setVisibility(View.VISIBLE);
			// Empties the list and the pager first, so old pages disappear while the progress view
			// is up.
			resetAdapter();
			
			Bundle bundle = new Bundle();
			isRefreshing = true;
			
			bundle.putInt("start", 0);
			bundle.putInt("user_id", user.getId());
			bundle.putBoolean("isRefreshing", isRefreshing);
			
			getLoaderManager().restartLoader(15, bundle, this);
		}
	}
	
	@Override
	public Loader<ArrayList<Trip>> onCreateLoader(int id, Bundle bundle) {
	    // Only id 15 is handled; any other id yields null.
	    if (id == 15) {
	        return new UserTripsLoader(getActivity(), bundle);
	    }
		return null;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Trip>> loader, ArrayList<Trip> data) {
		onTripsLoaded(loader, data);
	}

	public void onTripsLoaded(Loader<ArrayList<Trip>> loader, ArrayList<Trip> trips) {
		int loaderId = loader.getId();
		
		try {
			if (loaderId == 15) {
				// On a loader error nothing below runs: the list stays as it was, a toast is
				// shown, the progress view is hidden, and isRefreshing stays set.
				throwIfError((ResultLoader) loader);
				// The result is persisted for this user id by a separate task before the in-memory
				// list is replaced.
				new UserTripsLoader.SaveUserTripsTask(getActivity(), user.getId()).execute(trips);
				
				this.trips.clear();
				this.trips.addAll(trips);
				// Appending the creation entry means a successful load never leaves the list
				// empty, so the no-data view only shows when a failure follows a cleared list.
				this.trips.add(new Trip(-1));
				
				showTrips();
				isRefreshing = false;
			}
		} catch (Exception e) {
			AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
			progressLayout.setVisibility(View.GONE);
			updateEmptyView();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Trip>> loader) {
		if (loader.getId() == 15) {
			LogUtils.logDebug(getTag(), "LOADER TRIPS RESETED");
		}
	}

	private void resetAdapter() {
		this.trips.clear();
		tripsAdapter = new TripPagerAdapter(getActivity(), trips);
		viewPager.setAdapter(tripsAdapter);
	}
	
	private void showTrips() {
		progressLayout.setVisibility(View.GONE);
		tripsAdapter = new TripPagerAdapter(getActivity(), trips);
		viewPager.setAdapter(tripsAdapter);

		backgroundTask = new TripBackgroundTask(getActivity(), imageSwitcher, mapBgSuffix);
		// Starts the background fetch for whatever page the pager is on after the new adapter is
		// set.
		backgroundTask.execute(trips.get(viewPager.getCurrentItem()));
		
		updateEmptyView();
	}

	private void updateEmptyView() {
        if (trips.size() == 0) {
            // With an empty list, the message tells apart no connection from no trips.
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                ((TextView) noDataView.findViewById(R.id.tv_no_data)).setText(R.string.no_data_conn);
            } else {
                ((TextView) noDataView.findViewById(R.id.tv_no_data)).setText(R.string.no_data_trips);
            }
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
	}
	
	private void confirmTripRemoval(final Trip trip) {
		// Picks the delete or leave wording by the same ownership test as the option menu.
		int msgId = trip.getUser().getId() == user.getId() ? R.string.dialog_msg_delete_trip : R.string.dialog_msg_leave_trip;
		DialogUtils.createTitledDialog(
			getActivity(),
			R.string.dialog_title_atention,
			msgId,
			R.string.label_afirmative,
			R.string.label_negative,
			new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
					removeTrip(trip.getId());
				}
			  },
			new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			  }).show();
	}

	private void removeTrip(final int tripId) {
        // Offline, only the connection dialog appears and the list is left untouched.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showConnectionDialog(getActivity());
        } else {
			Trip deleteTrip = null;

			// Keeps the last entry with a matching id.
			for (Trip trip : trips) {
				if (trip.getId() == tripId) {
					deleteTrip = trip;
				}
			}

			// The trip is dropped from the local list and the user's list and the pager is rebuilt
			// before the network task starts, so the page vanishes at once.
			trips.remove(deleteTrip);
			user.getTrips().remove(deleteTrip);
			tripsAdapter = new TripPagerAdapter(getActivity(), trips);
            viewPager.setAdapter(tripsAdapter);

			// Kept in a field so onActivityCreated can reattach it after recreation.
			deleteTripTask = new ProfileFragment.TripLeaveTask(getActivity(), deleteTrip);
			deleteTripTask.execute();
        }
	}


	/**
	 * Loads the blurred map background for one trip off the main thread. It holds only weak
	 * references to the context, activity and switcher, and hands the result to
	 * TripsActivity.updateTripImage.
	 */
	public static class TripBackgroundTask extends AsyncTask<Trip, String, Bitmap> {

        WeakReference<Context> contextRef;
        WeakReference<TripsActivity> activityRef;
        private final WeakReference<ImageSwitcher> switcherRef;
        String mapBgSuffix = "";
        DbAdapter imageCache;
        Trip trip;

        public TripBackgroundTask(Context c, ImageSwitcher switcher, String suffix) {
            this.contextRef = new WeakReference<>(c.getApplicationContext());
            // The context passed in must be a TripsActivity, or this cast throws.
            this.activityRef = new WeakReference<>((TripsActivity) c);
            this.switcherRef = new WeakReference<>(switcher);
            this.mapBgSuffix = suffix;
        }

        @Override
        protected Bitmap doInBackground(Trip... trips) {
            imageCache = DbAdapter.getInstance(contextRef.get());
            this.trip = trips[0];

            Bitmap bitmap = null;
            Photo fakePhoto;
            // The creation entry never loads a picture; its null result leads to the creation
            // background.
            if (trip.getId() == -1) {
                bitmap = null;
            } else {
                fakePhoto = new Photo();
                // The URL carries the screen-size suffix, and the file name combines the trip id
                // with an MD5 of that URL, so each size gets its own cache name.
                fakePhoto.setWebUrl(trip.getMapboxBgUrl() + mapBgSuffix);
                fakePhoto.setFileName(trip.getId() + "_" + ApiClient.md5(fakePhoto.getWebUrl()) + ".png");

                // Up to three attempts, retried only on OutOfMemoryError; success sets count to
                // Integer.MAX_VALUE to leave the loop. For example, two failures then a success
                // take three passes, and cancellation stops it early.
                int count = 0;
                while (count < 3 && !isCancelled()) {
                    try {
                        bitmap = loadPhotoBitmap(fakePhoto);
                        count = Integer.MAX_VALUE;
                    } catch (java.lang.OutOfMemoryError e){
                        bitmap = null;
                        count++;
                    }
                }
            }

            return bitmap;
        }

        private Bitmap loadPhotoBitmap(Photo p) {
            Bitmap b = null;

            // A collected switcher means there is nothing to draw into, so the task cancels itself
            // and returns null.
            if (switcherRef.get() == null) {
                cancel(true);
            } else {
                int desiredWidth = switcherRef.get().getLayoutParams().width;
                int desiredHeight = switcherRef.get().getLayoutParams().height;

                if (contextRef.get() == null || p == null) {
                    return null;
                }

                String storagePath = AppUtils.getStoragePath(contextRef.get());

                // The cached file is tried first; a hit is already blurred because the miss path
                // saves the blurred version.
                b = ImageUtils.decodeSampledFile(storagePath + p.fileNameForType(6), desiredWidth, desiredHeight);

                if (b == null) {
                    // On a miss, the picture is downloaded, saved, re-read at the sampled size,
                    // blurred with radius 10, and saved again over the same file.
                    b = ImageUtils.downloadBitmap(contextRef.get(), p.urlForType(6));
                    AppUtils.saveBitmapAsJpeg(b, storagePath + p.fileNameForType(6));
                    b = ImageUtils.decodeSampledFile(storagePath + p.fileNameForType(6), desiredWidth, desiredHeight);
                    if (b != null) {
                        try {
                            b = PhotoLoadTask.blurBitmap(b, 10, 0, 0, b.getWidth(), b.getHeight());
                            AppUtils.saveBitmapAsJpeg(b, storagePath + p.fileNameForType(6));
                        } catch (ArrayIndexOutOfBoundsException e) {
                            File blurred = new File(storagePath + p.fileNameForType(6));
                            blurred.delete();
                        }

                    }
                }
            }

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected void showBitmap(Bitmap bitmap) {
            // Nothing is shown if the activity is gone or the task was cancelled by a page change.
            if (activityRef.get() == null || this.isCancelled()) {
                return;
            }

            activityRef.get().updateTripImage(trip, bitmap);
        }

        /**
         * Replaces only the context reference; the activity and switcher references stay as given
         * to the constructor.
         */
        public void setContext(Context context) {
            contextRef = new WeakReference<>(context.getApplicationContext());
        }
    }

    /**
     * Fades between pictures; a null bitmap or the creation entry shows the fixed creation
     * background.
     */
    public void showTripBackground(Trip trip, Bitmap b){
        Animation inAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        imageSwitcher.setInAnimation(inAnimation);
        imageSwitcher.setOutAnimation(outAnimation);

        //set the new photo
        if (b == null || trip.getId() == -1){
            imageSwitcher.setImageResource(R.drawable.bg_create_trip);
        }else {
            imageSwitcher.setImageDrawable(new BitmapDrawable(getActivity().getResources(), b));
        }
    }
}

/*
 * Lists the tips of one place in a paged list, lets the signed-in user post, edit and delete tips,
 * and lets the user pick which tip languages are shown. Pages come from loader id 4:
 * handleLoadResult appends each page to the shared tips list that the adapter displays, and
 * onScroll asks for the next page, starting at totalCount, when the user nears the end. Every full
 * reload first calls clearTips and then restarts the loader, so tips, totalCount and allLoaded
 * start over together. Posting and deleting run in static AsyncTasks that update the local
 * database, call the API, and queue the request in PendingDB when the call fails with error code
 * 3.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.torvera.R;
import com.torvera.activities.AddTipActivity;
import com.torvera.entities.Place;
import com.torvera.entities.Tip;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class TipsFragment extends ErrorCheckingFragment implements LoaderManager.LoaderCallbacks<ArrayList<Tip>>, AbsListView.OnScrollListener {

	// Key holding the tip objects
    private final String tipsKey = "tips";
    // Key holding the positions of the tip objects already animated
    private final String animatedKey = "tipsAnimated";

	// Adapter that populates and manages list view elements
	protected TipsAdapter adapter = null;

	/**
	 * Read once in onCreate and handed to the adapter; the menu and send paths read the user id
	 * afresh instead.
	 */
	private int userId;
	private Place place;

	private EditText tipInput;
    private Button sendButton;

    /**
     * Holds the most recent task started by deleteTip; each delete replaces it.
     */
    public DeleteTipTask deleteTask;
    /**
     * Set before AddTipActivity is opened to add or edit a tip; onResume sees it on return, clears
     * it, and reloads from the first page.
     */
    public boolean needsReload;

    private RelativeLayout progressLayout;
    private ListView listView;
	
	
	/**
	 * The same list instance is shared with the adapter, so it is only cleared and appended, never
	 * reassigned. It may end with a marker tip of id -1 from the loader, or id -2, which opens the
	 * language dialog.
	 */
	private ArrayList<Tip> tips = new ArrayList<Tip>();
	
	/**
	 * True from loadMore until the page is handled, so onScroll does not request the same page
	 * again while one is pending.
	 */
	private boolean loadingMore = false;
	/**
	 * Set when a page comes back empty; it stops paging until clearTips resets it.
	 */
	private boolean allLoaded = false;
	private boolean refreshing = false;
	private View footerView;
	
	/**
	 * Number of real tips received since the last clear, not counting a trailing -1 marker. It is
	 * the start offset of the next page and drops by one on each delete.
	 */
	private int totalCount = 0;
	
	public TipsFragment() {
		super();
	}
	
	public TipsFragment(Place place) {
		super();
		this.place = place;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		userId = AppUtils.getUserId(getActivity());
                
		// On recreation the saved tips and animated positions are restored and the adapter is
		// built here, so onActivityCreated keeps this adapter and shows the tips without starting
		// a load.
		if(savedInstanceState != null){
			place = savedInstanceState.getParcelable("place");
			tips.addAll((ArrayList<Tip>) savedInstanceState.getSerializable("tips"));
			adapter = new TipsAdapter(getActivity(), R.layout.tip_list_item, R.layout.loading_tip, tips, place, userId, this);
			adapter.setAnimatedPositions((ArrayList<Integer>) savedInstanceState.getSerializable("tipsAnimated"));
			totalCount = savedInstanceState.getInt("total_count");
		}
	}
    
    @Override
    public void onResume() {
    	super.onResume();        	   	
		if(needsReload){
			needsReload = false;
			// The list is cleared before restartLoader so the new first page is not appended to
			// the old tips.
			clearTips();
			setLoading(false);
			Bundle extras = new Bundle();
			extras.putParcelable("place", place);
			getLoaderManager().restartLoader(4, extras, this);				
		}
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("place", place);
		// These keys equal the literal keys read back in onCreate.
		outState.putSerializable(animatedKey, adapter.getAnimatedPositions());
		outState.putSerializable(tipsKey, tips);
		outState.putInt("total_count", totalCount);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tips, container, false);
		
		listView = (ListView) view.findViewById(R.id.list);
		progressLayout = (RelativeLayout) view.findViewById(R.id.rl_progress);

		tipInput = (EditText) view.findViewById(R.id.et_write_tip);
		sendButton = (Button) view.findViewById(R.id.bt_send_tip);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTip(view);
			}
		});
        
        return view;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);		
		
		if (adapter == null) {
			// Reached on first creation only; after recreation onCreate has already built the
			// adapter.
			adapter = new TipsAdapter(getActivity(), R.layout.tip_list_item, R.layout.loading_tip, tips, place, userId, this);
		}
		
		// The adapter is detached so the grade header is added before it is attached again below,
		// which older ListView versions require.
		listView.setAdapter(null);
		listView.setOnScrollListener(this);

		// If grade is zero add no header view
		if (place.getGrade() > 0) {
			View headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.tip_list_header, null);		 		
			addGradeHeader(headerView);
		}
		
		// Inflated once and reused; updateFooter attaches it only while the list is empty.
		footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.footer_no_data, null);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Tip tip = (Tip) parent.getItemAtPosition(position);
				// -2 is the marker tip appended after the last page when the place has more tips
				// in total than in its tip count.
				if(tip != null && tip.getId() == -2){
					showLanguageDialog();
				}
			}
        });
		
		listView.setAdapter(adapter);

		((BaseDrawerActivity) getActivity()).getSupportActionBar().setTitle(String.format(getString(R.string.title_tips), place.getName()));
		((BaseDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((BaseDrawerActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
						
		// false shows the progress layout until tips are on screen.
		setLoading(false);
		
		Bundle extras = new Bundle();
		extras.putParcelable("place", place);
		// initLoader reuses a loader that is already running or finished, while restartLoader
		// elsewhere discards it and loads again. Restored tips are shown as they are.
		if (tips.isEmpty()) {
			getLoaderManager().initLoader(4, extras, this);
		} else {
			// Restored tips are already in the list, so the progress layout is hidden and only the
			// adapter and footer are refreshed.
			setLoading(true);
			refreshViews();
		}
    }

    /**
     * Reloads from the first page and empties the input field; restartLoader drops any finished
     * result so it is not delivered again.
     */
    public void reloadTips(){
    	clearTips();
        Bundle extras = new Bundle();
		extras.putParcelable("place", place);
		getLoaderManager().restartLoader(4, extras, this);
		tipInput.setText("");
    }

	@Override
	public Loader<ArrayList<Tip>> onCreateLoader(int loaderID, Bundle args) {
		Loader<ArrayList<Tip>> loader = null;
		switch (loaderID) {
		// Only id 4 creates a loader; any other id returns null.
		case 4:
			loader = new TipsLoader(getActivity(), args);
			break;
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<ArrayList<Tip>> loader, ArrayList<Tip> data) {
        handleLoadResult(loader, data);
    }

	/**
	 * Only loader id 4 is handled. If throwIfError or any later step throws, the exception
	 * message is shown as a toast and the remaining steps are skipped.
	 */
	public void handleLoadResult(Loader<ArrayList<Tip>> loader,
			ArrayList<Tip> data) {
		int loaderID = loader.getId();
		try {
			switch (loaderID) {
			case 4:

				// Throws when the loader recorded an error, which skips to the toast in the catch
				// block.
				throwIfError((ResultLoader) loader);
				
				// The received page is cached in the background before it is merged into the list.
				new TipsLoader.TipsCacheTask(getActivity()).execute(data);
				
				// Drops the previous page's trailing -1 marker so the list holds at most one,
				// always at the end.
				if(tips.size() > 0 && tips.get(tips.size() - 1).getId() == -1){
					tips.remove(tips.size() -1);
				}
				
				// An empty page means there is nothing past the current offset.
				if(data.size() == 0){
					allLoaded = true;
				} else {
					allLoaded = false;
				}

				// Example: a page of 20 tips plus a -1 marker raises totalCount from 40 to 60, so
				// the next loadMore starts at 60.
				if (data.size() > 0 && data.get(data.size() - 1).getId() == -1) {
					// Si la lista tiene al menos un item, y este item tiene
					// Id = -1, agrego la cantidad de items menos uno.
					totalCount += data.size() - 1;
				} else {
					// Si el item tiene un Id distinto. Incremento la cantidad
					// total con el tamano de la lista completo.
					totalCount += data.size();
				}

				tips.addAll(data);
											
				// After the last page, one -2 marker is appended when the place's total tip count
				// exceeds its tip count and the list does not already end with one.
				if(allLoaded && place.getTipTotalCount() > place.getTipCount() && (tips.isEmpty() || tips.get(tips.size() - 1).getId() != -2)){
					tips.add(new Tip(-2));
				}
												
				// true hides the progress layout before the adapter is notified.
				setLoading(true);
				refreshViews();

				// If pending tip, set focus to it
				Tip pendingTip = AppUtils.getApp(getActivity()).getPendingTip();
				if (pendingTip != null) {
					// The pending tip is set by SendTipTask after a post; it is cleared here so
					// later loads do not jump to it again.
					listView.setSelection(tips.indexOf(pendingTip));
					AppUtils.getApp(getActivity()).clearPendingTip();
				}
				// Reached only when no step above threw.
				refreshing = false;
				loadingMore = false;
				break;
			}
		} catch (Exception e) {
			AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<ArrayList<Tip>> loader) {
		int loaderID = loader.getId();
		switch (loaderID) {
		case 4:
			LogUtils.logDebug(getTag(), "LOADER TIPS RESETED");
		}
	}
	
	private void showLanguageDialog(){
       	HashSet<String> languages = AppUtils.getStringSetPreference(getActivity(), "languages_tips", null);
       	// Index 0 stands for en and index 1 for es, the same positions the OK handler reads back.
       	boolean[] checkedItems = new boolean[2];	   	    
        if(languages != null && !languages.equals("")){
        	checkedItems[0] = false;
    	    checkedItems[1] = false;
        	for(String lang : languages){
        		if(lang.equals("en")){
        			checkedItems[0] = true;
        		}
        		
        		if(lang.equals("es")){
        			checkedItems[1] = true;
        		}
        	}
        } else {
        	// With no saved set, the app language (default en) preselects its own entry and is
        	// stored as the tips language set; any other value leaves both unchecked and stores an
        	// empty set.
        	String defaultLanguage = AppUtils.getStringPreference(getActivity(), "language", "en");
        	HashSet<String> defaultLanguages = new HashSet<String>();
        	
        	if(defaultLanguage.equals("en")){
        		checkedItems[0] = true;
        		defaultLanguages.add(defaultLanguage);
        	} else {
        		checkedItems[0] = false;
        	}
    	    
        	if(defaultLanguage.equals("es")){
        		checkedItems[1] = true;
        		defaultLanguages.add(defaultLanguage);
        	} else {
        		checkedItems[1] = false;
        	}
        	
        	AppUtils.setStringSetPreference(getActivity(), "languages_tips", defaultLanguages);
        }
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_TorveRa_Light_Dialog))
        .setTitle(R.string.preferences_title_tips_language)
        .setMultiChoiceItems(R.array.array_change_language_keys, checkedItems, 
                new DialogInterface.OnMultiChoiceClickListener() {
                    // Nothing is tracked per click; OK reads the checked positions from the
                    // dialog's list view.
                    @Override
					public void onClick(DialogInterface dialog, int which,
					        boolean isChecked) {
					}
        	}).setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog alert = (AlertDialog) dialog;
							ListView list = alert.getListView();
							// get returns false for a position that was never checked.
							SparseBooleanArray checked = list.getCheckedItemPositions();
							
							HashSet<String> languages = new HashSet<String>();
							if(checked.get(0)){
								languages.add("en");
							}
							
							if(checked.get(1)){
								languages.add("es");
							}
							
							// If user said "Okay" and ensured one or more languages
							// are checked. Save preferences And reload list.
							if (languages.size() > 0) {							
								// Sets language preferences
								AppUtils.setStringSetPreference(getActivity(), "languages_tips", languages);
								
								reloadFromServer();
							} else{
								// With nothing checked, no preference is saved and the list is
								// left as it is.
								AppUtils.showToastResource(getActivity(), R.string.prefs_err_tips_lang, Toast.LENGTH_SHORT);
							}
						};
					})
		.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					};
		})
        .create()
        .show();
	}
	
	/**
	 * Like the refresh menu item, this sends isRefreshing so the loader treats it as a forced
	 * refresh, and it scrolls back to the first row below the header.
	 */
	private void reloadFromServer() {
        setLoading(false);
		clearTips();
		listView.setSelectionAfterHeaderView();		
		refreshing = true;
		Bundle extras = new Bundle();
		extras.putParcelable("place", place);
		extras.putBoolean("isRefreshing", true);
		getLoaderManager().restartLoader(4, extras, this);
	}
	
	/**
	 * Adds a header to the list view containing information about the places
	 * average grade and the votes of each tag
	 * 
	 * @param view
	 *            The header view
	 */
	private void addGradeHeader(View view) {
		// The header is added only when at least one of the four vote counts is non-zero; a
		// positive grade with all counts at zero adds nothing.
		if (place.getLoveCount() != 0 || place.getLikeCount() != 0
				|| place.getOkCount() != 0 || place.getDislikeCount() != 0) {
			view.findViewById(R.id.ll_grade)
					.setBackgroundColor(AppUtils.getRatingColor(place.getGrade()));

			((TextView) view.findViewById(R.id.tv_grade)).setText("" + place.getGrade());

			int love = place.getLoveCount();
			int like = place.getLikeCount();
			int ok = place.getOkCount();
			int dislike = place.getDislikeCount();

			((TextView) view.findViewById(R.id.tv_num_love)).setText("" + love);
			((TextView) view.findViewById(R.id.tv_num_like)).setText("" + like);
			((TextView) view.findViewById(R.id.tv_num_ok)).setText("" + ok);
			((TextView) view.findViewById(R.id.tv_num_dislike)).setText("" + dislike);

			// Bars are scaled to the largest count: love 10, like 5, ok 0 and dislike 2 give max
			// 10 and bars of 100, 50, 0 and 20.
			int max = Math.max(love, Math.max(like, Math.max(ok, dislike)));

			// Guards the divisions below against a zero divisor.
			if (max > 0) {
				((ProgressBar) view.findViewById(R.id.pb_love)).setProgress(love * 100 / max);

				((ProgressBar) view.findViewById(R.id.pb_like))
						.setProgress(like * 100 / max);

				((ProgressBar) view.findViewById(R.id.pb_ok)).setProgress(ok * 100 / max);

				((ProgressBar) view.findViewById(R.id.pb_dislike))
						.setProgress(dislike * 100 / max);
			}

			listView.addHeaderView(view);
		}
	}
	
	private void refreshViews(){
		adapter.notifyDataSetChanged();
		updateFooter();
	}
	
	private void updateFooter(){
		// Removed first so it is never added twice; it is added back as a non-selectable footer
		// only for an empty list, with its text chosen by network state.
		listView.removeFooterView(footerView);
		if(tips.size() == 0){
			if(!AppUtils.isNetworkAvailable(getActivity())){
				((TextView)footerView.findViewById(R.id.tv_no_data)).setText(R.string.no_data_conn);
			} else {
				((TextView)footerView.findViewById(R.id.tv_no_data)).setText(R.string.no_data_tips);
			}
			listView.addFooterView(footerView, null, false);
		}
	}
	
	/**
	 * Resets the paging state together with the list and makes the adapter forget which positions
	 * were animated.
	 */
	private void clearTips(){
		totalCount = 0;
		allLoaded = false;
		tips.clear();
		adapter.clearAnimatedPositions();
		adapter.notifyDataSetChanged();
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	menu.add(R.string.menu_refresh)
    		.setIcon(R.drawable.ic_menu_refresh_selector)
    		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Ignored while any loader is running, so a refresh never overlaps a page
					// load; returning false leaves the click unconsumed.
					if(!getLoaderManager().hasRunningLoaders()){
						setLoading(false);
						clearTips();
						refreshing = true;
						Bundle extras = new Bundle();
						extras.putParcelable("place", place);
						extras.putBoolean("isRefreshing", true);
						getLoaderManager().restartLoader(4, extras, TipsFragment.this);
					}
					return false;
				};
        	});

		menu.add(R.string.menu_add).setIcon(R.drawable.ic_menu_add_selector)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// A user id of -1 sends the user to login instead of opening the add
						// screen.
						if (AppUtils.getUserId(getActivity()) == -1) {
							DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_TipsActivity);
						} else {
							AppUtils.logEventFromResource(getActivity(), "Tip", "Open", R.string.com_torvera_activities_TipsActivity);
                            needsReload = true;
							Intent intent = new Intent(getActivity(), AddTipActivity.class);
							intent.putExtra("place", place);
							startActivity(intent);
						}
						return true;
					};
        	});
    }
    
	/**
	 * start is the offset of the first tip to fetch; leaving out isRefreshing asks for a normal
	 * page.
	 */
	private void loadMore(int last) {
		loadingMore = true;		
		LogUtils.logDebug("", "LOAD MORE: " + last);
		Bundle extras = new Bundle();
		extras.putParcelable("place", place);
		extras.putInt("start", last);
		getLoaderManager().restartLoader(4, extras, this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0 && !loadingMore && !allLoaded) {
			// If list is close to end, load more tips
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
				// totalCount is passed rather than the row count, so header rows and marker tips
				// do not shift the offset.
				loadMore(totalCount);
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * Deletes a tip
	 */
	public void deleteTip(Tip tip) {

		// The list updates at once; totalCount only drops when the tip was actually in the list.
		if (tips.remove(tip)) {
			totalCount--;
		}
		adapter.notifyDataSetChanged();
		deleteTask = new DeleteTipTask(getActivity(), place);
		deleteTask.execute(tip);
	}
	
	/**
	 * Edits a tip
	 */
	public void editTip(Tip tip) {
        needsReload = true;
		Intent intent = new Intent(getActivity(), AddTipActivity.class);
		// Passes the place id rather than the Place object that the add path in the menu passes.
		intent.putExtra("place", tip.getPlaceId());
		intent.putExtra("tip", (Parcelable) tip);				
		startActivity(intent);				
	}
	
	/**
	 * true means loading has finished and hides the progress layout; false shows it.
	 */
	public void setLoading(boolean loading) {
		if (loading) {
			progressLayout.setVisibility(View.GONE);
		} else {
			progressLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isTipValid() {
		boolean isValid = false;
		
		// The text is trimmed before both checks. A blank tip gets one toast; a shorter one gets a
		// countdown, so 28 characters shows 2 left and 29 uses the single-character message.
		if ("".equals(tipInput.getText().toString().trim())) {
			AppUtils.showToastResource(getActivity(), R.string.toast_tip_validation,
					Toast.LENGTH_LONG);
		} else if (tipInput.getText().toString().trim().length() < 30) {
			// If tip is too short, show a message indicating the minimum tip length and
			// current character count
			int chars = 30 - tipInput.getText().toString().trim().length();

			if (chars == 1) { // Special treatment for single characters
				AppUtils.showToastResource(getActivity(), R.string.toast_one_character_left,
						Toast.LENGTH_SHORT);
			} else {
				AppUtils.showToast(
						getActivity(),
						String.format(
								getString(R.string.toast_x_characters_left), chars),
						Toast.LENGTH_SHORT);
			}
		} else {			
			isValid = true;
		}
		
		return isValid;
	}

	public void sendTip(View view) {
		
		if(AppUtils.getUserId(getActivity()) == -1) {
			DialogUtils.startLoginActivity(getActivity(), R.string.com_torvera_activities_TipsActivity);
		} else if (isTipValid()) {
			AppUtils.logEventFromResource(getActivity(), "Tip", "Save", R.string.com_torvera_activities_AddTipActivity);
			
            Date date = new Date();
			
            Tip tip = new Tip();
            // One Date serves as both the created and updated time, and the locale is the app
            // language, empty when unset.
            tip.setUser(new UserDB(DbAdapter.getInstance(getActivity())).getUserHidingPassword(AppUtils.getUserId(getActivity())));
            tip.setPlaceId(place.getPlaceId());
            tip.setCreated(date);
            tip.setText(tipInput.getText().toString().trim());
            tip.setUpdated(date);
            tip.setLocale(AppUtils.getStringPreference(getActivity(), "language", ""));
            
            // Hide keyboard if was shown
			AppUtils.hideKeyboard(getActivity(), view);
        	
			// The tip is not added to the list here; SendTipTask stores it as the pending tip,
			// which the next load focuses.
			new SendTipTask(getActivity(), place).execute(tip);
        }
	}
	
	/**
	 * Saves the tip locally under a pending id, raises the place's tip count, and posts the tip;
	 * on success the pending row is replaced by the server's version.
	 */
	public static class SendTipTask extends AsyncTask<Tip, Void, String>{
		
		/**
		 * The application context is used for background work, while activityRef is used only on
		 * the UI thread for the dialog and callbacks.
		 */
		WeakReference<Context> contextRef;
		WeakReference<BaseDrawerActivity> activityRef;
		Place place;
		
		Tip tip;
		Tip savedTip;
		
		DbAdapter db;
		SharedPreferences prefs;
		TipDb tipDao;

		public SendTipTask(Context context, Place place) {
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			// The context passed in must be a BaseDrawerActivity, or this cast fails.
			this.activityRef = new WeakReference<BaseDrawerActivity>((BaseDrawerActivity) context);
			this.place = place;
		}

		@Override
		protected void onPreExecute() {
			// The non-cancelable dialog stays up until onSendResult hides it.
			DialogFragment newFragment = LoadingDialogFragment.newInstance(R.string.label_sending_wait);
			newFragment.setCancelable(false);
			newFragment.show(activityRef.get().getSupportFragmentManager(), LoadingDialogFragment.dialogTag);
			
			// Paired with onLoadingChanged(true) in onSendResult.
			activityRef.get().onLoadingChanged(false);
		}

		@Override
		protected String doInBackground(Tip... params) {
			return sendTipRequest(params);
		}

		@Override
		protected void onPostExecute(String error) {
			onSendResult(error);
		}

		protected String sendTipRequest(Tip... params){
			String error = null;

			tip = params[0];

			db = DbAdapter.getInstance(contextRef.get());
			prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			tipDao = new TipDb(db);
			PlaceDB placeDao = new PlaceDB(db);

			// PendingSync supplies the local id, so the tip can be stored and queued before the
			// server assigns one.
			tip.setId(PendingSync.nextTipId(contextRef.get()));
			// The place's tip count is raised and saved before the request is sent.
			place.setTipCount(place.getTipCount() + 1);

			try {
				// Failures of the local saves are swallowed, and the post still goes ahead.
				placeDao.savePlace(place);
			} catch (ErrorException e) {
			}

			try {
				tipDao.save(tip);
			} catch (ErrorException e) {
			}

			HashMap<String, String> extras = new HashMap<String, String>();
			HashMap<String, String> meta = new HashMap<String, String>();
			HashMap<String, Object> object = new HashMap<String, Object>();

			error = postTip(extras, meta, object);
			
			return error;
		}
		
		private String postTip(HashMap<String, String> extras, HashMap<String, String> meta, HashMap<String, Object> object){
			String error = null;
			try {
				ApiClient client = ApiClient.getInstance();

				extras.put("authtoken", prefs.getString("authtoken", ""));
				extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));

				object.put("text", tip.getText());
				object.put("place_id", "" + tip.getPlaceId());

				// Method code 2 here matches the setMethod(2) on the queued record below.
				String tipResult = client.requestSigned(contextRef.get(), "tips.json", extras, meta, 2, false, object);
				LogUtils.logDebug("", tipResult);

				savedTip = ApiResponseParser.parseTip(tipResult);
				// The pending row is swapped for the parsed server tip, which carries the server's
				// id.
				tipDao.delete(tip.getId()); // Delete saved pending tip
				tipDao.save(savedTip); // Save parsed tip
			} catch (ErrorException e) {
				// Error code 3 queues the request with its URL, form body and the pending tip id,
				// and leaves error null; onSendResult then finds savedTip null and marks the local
				// tip as pending.
				if (e.getErrorCode() == 3) { 
					ApiClient client = ApiClient.getInstance();
					String url = client.buildUrl("tips.json", extras, meta, object);
					
					ViewState record = new ViewState();
					record.setMethod(2);
					record.setObjectId(tip.getId());
					record.setUrl(url);
					record.setObjectType(3);
					record.setNeedsLocalUpdate(true);
					record.setForm(new JSONObject(object).toString());
					record.setPath("tips.json");
					record.setExtras(extras);
					record.setMetadata(meta);
					
					PendingDB pendingDb = new PendingDB(db);
					try {
						pendingDb.insertRequest(record);
					} catch (ErrorException e2) {
					}
				} else {
					// Any other error's message goes back to onSendResult for a toast.
					error = e.getErrorMessage();
				}
			}
			return error;
		}

		/**
		 * Runs on the UI thread; the dialog is hidden whenever the activity still exists, whatever
		 * the outcome.
		 */
		protected void onSendResult(String error) {
			BaseDrawerActivity activity = activityRef.get();
			if (activity != null) {
				DialogUtils.hideLoadingDialog(activity);
				activity.onLoadingChanged(true);
			}
			
			if (error != null) {
				AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
			} else {
				if(activityRef.get() != null){
					if(savedTip != null) {
						AppUtils.getApp(contextRef.get()).setPendingTip(savedTip); // Store the parsed tip
					} else {
						AppUtils.getApp(contextRef.get()).setPendingTip(tip); // In case saved tip was null, save pending tip.
					}
					
					// Called only when there was no error and the activity still exists.
					activityRef.get().onClear();
				}
			}
		}
	}
	
	/**
	 * Deletes the tip locally, lowers the place's tip count and sends the delete; on error code 3
	 * the request is queued like SendTipTask's, and any other error is shown as a toast.
	 */
	public static class DeleteTipTask extends AsyncTask<Tip, Void, String> {
		DbAdapter db;
		WeakReference<Context> contextRef;
		Place place;
		
		public DeleteTipTask(Context context, Place place){
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.place = place;
		}

		@Override
		protected String doInBackground(Tip... params) {
			return deleteInBackground(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onDeleteResult(result);
		}

		protected String deleteInBackground(Tip... params) {
			String error = null;
			
			Tip tip = params[0];

            db = DbAdapter.getInstance(contextRef.get());
            TipDb tipDao = new TipDb(db);
            PlaceDB placeDao = new PlaceDB(db);
            		
			// The local row is removed before the server call, so it is already gone whatever the
			// server replies.
			tipDao.delete(tip.getId());
			place.setTipCount(place.getTipCount() - 1);
			
			try {
                placeDao.savePlace(place);
            } catch (ErrorException e) {
            }
			
			ApiClient client = ApiClient.getInstance();
			SharedPreferences prefs = contextRef.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);

			HashMap<String, String> extras = new HashMap<String, String>();
			HashMap<String, String> meta = new HashMap<String, String>();

			try {
				meta.put("tip_id", String.valueOf(tip.getId()));

                extras.put("authtoken", prefs.getString("authtoken", ""));
                extras.put("locale", AppUtils.getStringPreference(contextRef.get(), "language", "en"));

                // Method code 3 here matches the setMethod(3) on the queued record below.
                String tipResult = client.executeSigned(contextRef.get(), String.format("tips/%d.json", tip.getId()), extras, meta, 3, false);
                LogUtils.logDebug("", tipResult);
			} catch (ErrorException e) {
				if(e.getErrorCode() == 3){
					String url = client.buildUrl(String.format("tips/%d.json", tip.getId()), extras, meta);
					ViewState record = new ViewState();
                    record.setMethod(3);
                    record.setObjectId(tip.getId());
                    record.setUrl(url);
                    record.setPath(String.format("tips/%d.json", tip.getId()));
                    record.setExtras(extras);
                    record.setMetadata(meta);		
					PendingDB pendingDb = new PendingDB(db);
					try {
						pendingDb.insertRequest(record);
					} catch (ErrorException e2) {
					}
				} else {
					error = e.getErrorMessage();
				}
			}
			
			return error;
		}

		/**
		 * Only errors are reported; a successful delete shows nothing.
		 */
		protected void onDeleteResult(String error) {
			if(error != null){
				AppUtils.showToast(contextRef.get(), error, Toast.LENGTH_LONG);
			}
		}
	}
}

/*
 * Loads the child categories of one parent id for a loader. It reads the local store first and
 * asks the server only when a refresh is requested or the store returns nothing. loadCategories
 * resets the shared result list, fills it through loadCachedCategories or fetchCategories, then
 * sorts it by name. Server errors are recorded with setException instead of being thrown. The
 * nested task writes a given list into the local store on a background thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torvera.entities.Category;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CategoryLoader extends ResultLoader<ArrayList<Category>> {

	@Override
	public ArrayList<Category> loadInBackground() {
		return loadCategories();
	}

	/**
	 * Stays -1 when the extras carry no "parent_id".
	 */
	private int parentId = -1;
	private boolean isRefreshing = false;
	private Context context;

	public CategoryLoader(Context context, Bundle extras) {
		super(context);
		this.context = context;

		if (extras != null) {
			if (extras.containsKey("parent_id")) {
				parentId = extras.getInt("parent_id");
			}

			if (extras.containsKey("isRefreshing")) {
				isRefreshing = extras.getBoolean("isRefreshing");
			} else {
				isRefreshing = false;
			}
		}
	}

	public ArrayList<Category> loadCategories() {
		// A fresh list on each call, so a repeated load never appends to the previous result.
		result = new ArrayList<Category>();
		if (isRefreshing) {
			fetchCategories();
		} else {
			loadCachedCategories();
			// An empty cache falls through to the server; when offline the result simply stays
			// empty.
			if (result == null || result.size() <= 0) {
				fetchCategories();
			}
		}
		saveCategories();

		return result;
	}
	
	/**
	 * Loads the child categories of the parent from the local store.
	 */
	public void loadCachedCategories() {
		CategoryDao categoryDao = new CategoryDao(DbAdapter.getInstance(context));
		result.addAll(categoryDao.getChildCategories(parentId));
	}

	/**
	 * Fetches categories from server.
	 */
	public void fetchCategories() {
		if (!AppUtils.isNetworkAvailable(context)) {
			// Offline, the result is left untouched and no exception is set.
			return;
		}
		ApiClient client = ApiClient.getInstance();
		SharedPreferences sp = context.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);

		ErrorException exception = null;
		String response = null;
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, String> files = new HashMap<String, String>();
		String method = "categories.json";
		try {
			params.put("authtoken", sp.getString("authtoken", ""));
			params.put("locale",
					AppUtils.getStringPreference(context, "language", "en"));
			response = client.executeSigned(context, method, params, files, 0,
					false);
			LogUtils.logDebug("", response);
			ArrayList<Category> categories = ApiResponseParser
					.parseCategories(response);

			// The server response is filtered here: only categories whose parent id equals
			// parentId are kept, e.g. with parentId -1 only categories whose parent id is -1
			// survive.
			for (Category category : categories) {
				if (category.getParentId() == parentId) {
					result.add(category);
				}
			}
		} catch (ErrorException e) {
			exception = e;
			// Recorded on the loader rather than thrown, so the caller still receives the current
			// result list and must check the stored exception.
			setException(exception);
		}
	}

	/**
	 * Sorts the loaded categories.
	 */
	private void saveCategories() {
		if (result != null) {
			EntitySorter.sortCategoriesByName(result);
		}
	}

	public static class CategorySaveTask extends
			AsyncTask<ArrayList<Category>, Void, Void> {

		DbAdapter cacheHelper;
		/**
		 * Holds the application context weakly, so the task does not keep it alive.
		 */
		WeakReference<Context> contextRef;

		public CategorySaveTask(Context context) {
			contextRef = new WeakReference<Context>(
					context.getApplicationContext());
		}

		@Override
		protected Void doInBackground(ArrayList<Category>... params) {
			return storeCategories(params);
		}

		protected Void storeCategories(ArrayList<Category>... params) {
			cacheHelper = DbAdapter.getInstance(contextRef.get());
			ArrayList<Category> categories = new ArrayList<Category>();
			// Only the first argument list is stored, and it is copied before the insert.
			categories.addAll(params[0]);

			CategoryDao categoryDao = new CategoryDao(cacheHelper);
			try {
				// Insert errors are swallowed, so a failed write reports nothing to the caller.
				categoryDao.insertCategories(categories);
			} catch (ErrorException e) {
			}

			return null;
		}

	}
}

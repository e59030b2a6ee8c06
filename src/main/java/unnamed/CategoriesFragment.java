/*
 * Categories load once through CategoryLoader (loader id 1) for the parent id, are saved in the
 * background by CategorySaveTask and then shown. setRetainInstance keeps this fragment and its
 * categories list across activity recreation, so onActivityCreated builds a new adapter each time
 * but loads only while the list is empty. A tapped row's category becomes the activity result and
 * the activity finishes.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.torvera.R;
import com.torvera.entities.Category;

import java.util.ArrayList;

/**
 * Lists the child categories of parentId; while filtering, an "all places" row (id -1) comes
 * first. A tap returns the category to the calling screen as "category".
 */
public class CategoriesFragment extends ErrorCheckingListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Category>> {

    /**
     * The no-argument constructor keeps these defaults: parent -1 with filtering on.
     */
    private int parentId = -1;
    private boolean isFiltering = true;
    private ArrayList<Category> categories = new ArrayList<Category>();
    private CategoryAdapter adapter;

    public CategoriesFragment() {
    }

    public CategoriesFragment(int parentId, boolean isFiltering) {
        this.parentId = parentId;
        this.isFiltering = isFiltering;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new adapter over the same retained list, since the old one belonged to the previous
        // activity.
        adapter = new CategoryAdapter(getActivity(), R.layout.category_list_item, categories, true);
        setListAdapter(adapter);
        if (categories.isEmpty()) {
            setListShown(false);
            Bundle args = new Bundle();
            args.putInt("parent_id", parentId);
            getLoaderManager().initLoader(1, args, this);
        }
    }

    @Override
    public Loader<ArrayList<Category>> onCreateLoader(int id, Bundle args) {
        return new CategoryLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Category>> loader, ArrayList<Category> data) {
        try {
            // On an error a toast is shown and the save is skipped, but the list below is still
            // filled from data.
            throwIfError((ResultLoader) loader);
            new CategoryLoader.CategorySaveTask(getActivity()).execute(data);
        } catch (Exception e) {
            AppUtils.showToast(getActivity(), AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
        }
        categories.clear();
        // With filtering, row 0 is the "all places" category with id -1, so each loaded category
        // sits one position later than in data.
        if (isFiltering) {
            categories.add(new Category(-1));
        }
        categories.addAll(data);
        adapter.notifyDataSetChanged();
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Category>> loader) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // The position indexes categories directly, including the id -1 row when filtering.
        data.putExtra("category", categories.get(position));
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}

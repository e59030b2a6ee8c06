package unnamed;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Extends {@link AsyncTaskLoader} to assist on common behavior of
 * cancel load, caching of the loaded data and reset of the loader.
 *
 * @param <D> the data type to be loaded.
 */
public abstract class ResultLoader<D> extends AsyncTaskLoader<D> implements StoragePaths {

    /**
     * Stores data of this loader
     */
    protected D result;

    /**
     * Exception thrown while loading
     */
    private Exception exception;

    /**
     * Instantiates the loader
     *
     * @param context the context
     */
    public ResultLoader(Context context) {
        super(context);
    }

    /**
     * Keeps a reference to the loaded data and delivers it,
     * unless the loader has been reset.
     *
     * @param data the data to store
     */
    @Override
    public void deliverResult(D data) {
        // Loader was reset, data no longer needed
        if (isReset())
            return;

        // Cached so that onStartLoading can hand it back at once on the next start.
        result = data;

        super.deliverResult(data);
    }

    /**
     * Called when this loader is about to start loading, implements
     * the appropriate behavior based on the state of the loader.
     */
    @Override
    protected void onStartLoading() {
        // Deliver the cached data right away
        if (this.result != null)
            deliverResult(this.result);

        // Load when the content changed or nothing is cached yet
        if (takeContentChanged() || this.result == null)
            forceLoad();
    }

    /**
     * Called when this loader is being stopped from loading,
     * implements the appropriate behavior based on the state
     * of the loader.
     */
    @Override
    protected void onStopLoading() {
        // Cancel load
        this.cancelLoad();
    }

    /**
     * Called when loader is being reset,
     * and thus making its data unavailable.
     */
    @Override
    protected void onReset() {
        // Stops before clearing so a running load is cancelled. With result null, the next start
        // always forces a fresh load.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        this.result = null;
    }

    /**
     * @return the exception thrown while loading
     */
    public Exception getException() {
        // Not cleared by onReset or by a new delivery; the value stays until setException is
        // called again.
        return exception;
    }

    /**
     * Set an exception if loading wasn't able to complete successfully
     *
     * @param exception the exception thrown while loading
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }
}

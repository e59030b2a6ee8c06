package unnamed;

/**
 * Marks a screen that receives the results of asynchronous loads. The callbacks themselves are
 * the no-op defaults of BaseDrawerActivity, which tasks and adapters reach through a cast.
 */
public interface LoadListener {
}

package unnamed;

import android.os.Environment;

/**
 * Where the app keeps its files when the "storemode" preference asks for external storage.
 */
public interface StoragePaths {

    /** The external-storage files folder, with a trailing "/". */
    String filesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.torvera/files/";
}

/*
 * Every display call goes through display. It builds a cache key from the local path, the URL and
 * the round flag, and tags the view with that key. On a cache hit the bitmap is shown at once.
 * Otherwise a DisplayTask runs on the thread pool: it decodes the file, falls back to a download,
 * optionally rounds the image and caches it. Its result is applied only if the view's tag still
 * equals the key. The other methods are standalone helpers for sampled decoding, downloading, JPEG
 * saving, cropping and column sizing.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.torvera.entities.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads, scales and stores images. The display methods show the loading placeholder, then the
 * image from the cache, the local file or the network, or the empty placeholder when there is
 * none. The image view is tagged with what it shows, so a recycled view ignores an older load.
 */
public class ImageUtils {

    /** Photo in the given size: the local file when it exists, else its URL. */
    public static void displayPhoto(Context context, LruCache<String, Bitmap> cache, Photo photo, ImageView view,
                                    int type, int loadingRes, int emptyRes, boolean round) {
        // A null scale type leaves the view's current scale type untouched.
        displayPhotoScaled(context, cache, photo, view, type, loadingRes, emptyRes, round, null);
    }

    public static void displayPhotoScaled(Context context, LruCache<String, Bitmap> cache, Photo photo, ImageView view,
                                          int type, int loadingRes, int emptyRes, boolean round,
                                          ImageView.ScaleType scaleType) {
        // Both may end up set; display tries the file first and keeps the URL as a fallback.
        String path = null;
        String url = null;
        if (photo != null) {
            if (photo.getFileName() != null && !photo.getFileName().equals("")) {
                // The storage path is concatenated with the type's file name as is, with no
                // separator added.
                path = AppUtils.getStoragePath(context) + photo.fileNameForType(type);
            }
            url = photo.urlForType(type);
        }
        display(context, cache, path, url, view, loadingRes, emptyRes, round, scaleType);
    }

    public static void displayPhoto(Context context, LruCache<String, Bitmap> cache, String url, ImageView view,
                                    int type, int loadingRes, int emptyRes, boolean round) {
        // Without a local path, only the cache and the network are tried.
        display(context, cache, null, url, view, loadingRes, emptyRes, round, null);
    }

    /** A local file path, or a URL when it starts with "http". */
    public static void displayPhotoFromPath(Context context, LruCache<String, Bitmap> cache, String pathOrUrl,
                                            ImageView view, int type, int loadingRes, int emptyRes, boolean round) {
        // A null value takes the path branch, where display finds neither a path nor a URL and
        // shows the empty placeholder.
        if (pathOrUrl != null && pathOrUrl.startsWith("http")) {
            display(context, cache, null, pathOrUrl, view, loadingRes, emptyRes, round, null);
        } else {
            display(context, cache, pathOrUrl, null, view, loadingRes, emptyRes, round, null);
        }
    }

    private static void display(Context context, LruCache<String, Bitmap> cache, String path, String url,
                                ImageView view, int loadingRes, int emptyRes, boolean round,
                                ImageView.ScaleType scaleType) {
        // Without a view, nothing is shown and no task is started.
        if (view == null) {
            return;
        }
        boolean hasPath = path != null && !path.equals("");
        boolean hasUrl = url != null && !url.equals("");
        if (!hasPath && !hasUrl) {
            // A real key always contains "|", so clearing the tag to "" makes any load still
            // pending for this view fail its tag check. That pending load then cannot replace the
            // empty placeholder.
            view.setTag("");
            view.setImageResource(emptyRes);
            return;
        }
        // The round flag is part of the key because rounded and plain bitmaps of the same source
        // differ. For example, path p, URL u and round give "p|u|round"; URL u alone, not round,
        // gives "|u".
        String key = (hasPath ? path : "") + "|" + (hasUrl ? url : "") + (round ? "|round" : "");
        // The tag is set before any load starts. A later display call on the same view replaces
        // it, so older tasks drop their results.
        view.setTag(key);
        // With a null cache, every call decodes or downloads again.
        Bitmap cached = cache != null ? cache.get(key) : null;
        if (cached != null) {
            if (scaleType != null) {
                view.setScaleType(scaleType);
            }
            view.setImageBitmap(cached);
            return;
        }
        // The loading placeholder stays until the task finishes; emptyRes is passed on for the
        // failure case.
        view.setImageResource(loadingRes);
        // THREAD_POOL_EXECUTOR lets several images load in parallel instead of one after another
        // on AsyncTask's serial default.
        new DisplayTask(context, cache, view, key, hasPath ? path : null, hasUrl ? url : null, emptyRes, round,
                scaleType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads one image off the main thread and applies it only while the view still shows the same
     * key.
     */
    private static class DisplayTask extends AsyncTask<Void, Void, Bitmap> {
        private final Context context;
        private final LruCache<String, Bitmap> cache;
        private final WeakReference<ImageView> viewRef;
        private final String key, path, url;
        private final int emptyRes;
        private final boolean round;
        private final ImageView.ScaleType scaleType;

        DisplayTask(Context context, LruCache<String, Bitmap> cache, ImageView view, String key, String path,
                    String url, int emptyRes, boolean round, ImageView.ScaleType scaleType) {
            // The application context is kept so the task holds no reference to an activity while
            // it runs.
            this.context = context.getApplicationContext();
            this.cache = cache;
            // A weak reference, so a pending load does not keep a discarded view alive.
            this.viewRef = new WeakReference<ImageView>(view);
            this.key = key;
            this.path = path;
            this.url = url;
            this.emptyRes = emptyRes;
            this.round = round;
            this.scaleType = scaleType;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            // The file is tried first; the download runs only when there is no path or the file
            // decodes to null.
            if (path != null) {
                bitmap = decodeFile(path);
            }
            if (bitmap == null && url != null) {
                bitmap = downloadBitmap(context, url);
            }
            if (bitmap != null && round) {
                // toRoundedCorners caps the radius at half the smaller side. So for any image
                // whose smaller side is at most 2000 pixels, the ends are fully rounded and a
                // square becomes a circle.
                bitmap = toRoundedCorners(bitmap, 1000);
            }
            if (bitmap != null && cache != null) {
                // The result is cached from the background thread under the key that includes the
                // round flag; LruCache synchronizes its get and put.
                cache.put(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView view = viewRef.get();
            // The view was collected, or it was reused for another image after this load began.
            if (view == null || !key.equals(view.getTag())) {
                return;
            }
            if (bitmap == null) {
                // Both a failed decode and a failed download end on the empty placeholder.
                view.setImageResource(emptyRes);
            } else {
                if (scaleType != null) {
                    view.setScaleType(scaleType);
                }
                view.setImageBitmap(bitmap);
            }
        }
    }

    /** Decodes asynchronously at the given size and hands the result to the activity's onBitmapReady. */
    public static class DecodeTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Not final because setActivity replaces it; the result goes to whichever activity was set
         * last. The weak reference keeps a finished activity from being held.
         */
        private WeakReference<BaseDrawerActivity> activityRef;
        private final int width, height;

        public DecodeTask(BaseDrawerActivity activity, int width, int height) {
            this.activityRef = new WeakReference<BaseDrawerActivity>(activity);
            this.width = width;
            this.height = height;
        }

        public void setActivity(BaseDrawerActivity activity) {
            this.activityRef = new WeakReference<BaseDrawerActivity>(activity);
        }

        @Override
        protected Bitmap doInBackground(String... paths) {
            // Only the first argument is decoded.
            return decodeSampledFile(paths[0], width, height);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // When no activity is attached anymore, the bitmap is dropped.
            if (activityRef.get() != null) {
                activityRef.get().onBitmapReady(bitmap);
            }
        }
    }

    /** The whole file, or null when it can't be read. */
    public static Bitmap decodeFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            // BitmapFactory returns null for a missing or undecodable file; running out of memory
            // is turned into null as well.
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The file sampled down by powers of two while it stays at least reqWidth by reqHeight. */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // The sample size doubles while the next halving still meets both sizes. Example: a
            // 4000 by 3000 file asked for 1000 by 700 gives 2 (2000 by 1500), then 4 (1000 by
            // 750); 8 would give 500 wide, so 4 is kept. A zero or negative request keeps the full
            // size.
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        // Must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /** The image at the URL, or null when offline or on any failure. */
    public static Bitmap downloadBitmap(Context context, String url) {
        // Offline, no connection is attempted.
        if (url == null || url.equals("") || !AppUtils.isNetworkAvailable(context)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 15 seconds to connect, 30 seconds to read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null when the data is not an image.
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed before the outer finally disconnects the connection.
                in.close();
            }
        } catch (IOException e) {
            // Timeouts arrive as IOException subclasses, so they end here too.
            LogUtils.logError("ImageUtils", "Error downloading " + url);
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Width of one of the given number of columns across the screen. */
    public static int getColumnWidth(Context context, int columns) {
        // Integer division drops the remainder: 1080 pixels over 2 columns gives 540, and over 7
        // gives 154. Zero columns throws ArithmeticException.
        return context.getResources().getDisplayMetrics().widthPixels / columns;
    }

    /** Height of a 3:2 photo one column wide. */
    public static int getThumbnailHeight(Context context, int columns) {
        // Multiplying before dividing keeps precision; a 540 column gives 360.
        return getColumnWidth(context, columns) * 2 / 3;
    }

    /** Column width of the two-column photo and place grids. */
    public static int getGridColumnWidth(Context context) {
        return getColumnWidth(context, 2);
    }

    /** Writes the bitmap as a JPEG at path, creating its folder. */
    public static File saveBitmapToPath(Context context, Bitmap bitmap, String path)
            throws FileNotFoundException, IOException {
        File file = new File(path);
        // If the folder can't be made, the FileOutputStream constructor below throws
        // FileNotFoundException.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 90 of 100; the stream is closed even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    /** Asks a crop app for an outW by outH image, square. */
    public static void startCrop(Activity activity, int outW, int outH, Uri source, Uri output) {
        // An aspect of 1 by 1 keeps the crop frame square.
        startCropWithAspect(activity, outW, outH, 1, 1, source, output);
    }

    /**
     * Asks a crop app to crop source into output. The result comes back under request code 3.
     * Throws ActivityNotFoundException when no app can crop.
     */
    public static void startCropWithAspect(Activity activity, int outW, int outH, int aspectX, int aspectY,
                                           Uri source, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", outW);
        intent.putExtra("outputY", outH);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("scale", true);
        // The cropped image is requested to be written to output, not returned as data in the
        // result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Checking first makes the caller get ActivityNotFoundException here, before anything is
        // started.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new ActivityNotFoundException("No crop activity");
        }
        activity.startActivityForResult(intent, 3);
    }

    /** The image file as JPEG bytes, empty when it can't be read. */
    public static byte[] toJpegBytes(String path) {
        // An unreadable file gives an empty array, never null.
        Bitmap bitmap = decodeFile(path);
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is always re-encoded as JPEG at quality 90, whatever the source format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A copy with corners of the given radius; a radius of half the size or more gives a circle or oval. */
    public static Bitmap toRoundedCorners(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        // ARGB_8888 gives an alpha channel, so the area outside the rounded shape stays
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Example: a 300 by 200 bitmap with radius 1000 gets r equal to 100.
        float r = Math.min(radius, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);
        canvas.drawRoundRect(new RectF(rect), r, r, paint);
        // The shape is drawn first. SRC_IN then keeps bitmap pixels only where the shape is
        // opaque, which clips the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}

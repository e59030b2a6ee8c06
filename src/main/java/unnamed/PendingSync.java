/*
 * Replays API requests that were stored while they could not be sent, and hands out temporary
 * local ids for places, photos, rates, tips and likes. PendingSyncTask reads the stored requests
 * from PendingDB on a background thread and sends each one with ApiClient. On a "200" status it
 * deletes the request. When the request is flagged for a local update, it first swaps the local id
 * for the server's id across the local tables and the other stored requests. The static next*Id
 * methods count down in the shared "MaxIds" preferences, and the sync* methods reset those
 * counters once no local row remains from the current value. A progress notification is posted
 * before each request and cancelled in onPostExecute.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.torvera.R;
import com.torvera.activities.Dispatcher;
import com.torvera.entities.Like;
import com.torvera.entities.Photo;
import com.torvera.entities.Place;
import com.torvera.entities.Rate;
import com.torvera.entities.Tip;
import com.torvera.exceptions.ErrorException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingSync implements StoragePaths {

    /**
     * Runs one pass over the stored requests inside doInBackground, so the database and network
     * calls stay off the main thread, while onPostExecute removes the notification on the main
     * thread.
     */
    public static class PendingSyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Application context, held through a WeakReference and read with get() at each use.
         */
        private WeakReference<Context> contextRef;
        /**
         * Fixed id shared by showProgress and dismissNotification, so each progress update
         * replaces the previous notification and the cancel removes it.
         */
        int notificationId = 99;

        NotificationManager notificationManager;

        /**
         * Requests of the current pass; remapIds also writes into this list, so requests later in
         * the loop pick up ids the server has just assigned.
         */
        ArrayList<ViewState> pendingOps = new ArrayList<ViewState>();
        private DbAdapter database;

        public PendingSyncTask(Context context){
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... params) {
            syncPendingOps();
            return null;
        }

        protected void syncPendingOps() {

            // Kept in the field so dismissNotification can cancel the progress notification after
            // the pass ends.
            notificationManager = (NotificationManager) contextRef.get().getSystemService(Context.NOTIFICATION_SERVICE);

            database =  DbAdapter.peekInstance();
            PendingDB pendingDb = new PendingDB(database);
            ApiClient apiClient = ApiClient.getInstance();

            // A storemode of 1 makes uploads read from StoragePaths.filesDir when external storage
            // is mounted; any other value, or unmounted storage, uses the internal files
            // directory.
            int storeMode = AppUtils.getIntPreference(contextRef.get(), "storemode",  0);

            try {
                pendingOps = pendingDb.getAllRequests();

                // Number of requests already handled, shown as the progress value before each
                // send; with 3 requests the notification shows 0/3, 1/3 and 2/3 and is then
                // cancelled.
                int count = 0;
                for(ViewState op : pendingOps){
                    boolean result = false;

                    showProgress(pendingOps.size(), count);

                    // Stored urls are host-relative, so the current API host is prepended at send
                    // time.
                    String fullUrl = "http://" + AppUtils.getApp(contextRef.get()).getApiHost() + op.getUrl();
                    String form = op.getForm();
                    LogUtils.logDebug("ApiRequest", fullUrl);

                    try {
                        String response;

                        // The string "EMPTY" marks a request with no file to upload.
                        boolean needsFile = !op.getFilePath().equals("EMPTY");

                        // A non-empty form takes precedence: the form is sent as the body, a
                        // request with neither form nor file is sent bare, and only a formless
                        // request with a file path is uploaded.
                        if (!form.equals("")) {
                            response = apiClient.executeRequest(contextRef.get(), fullUrl, op.getMethod(), form, false);
                        } else if (!needsFile) {
                            response = apiClient.executeRequest(contextRef.get(), fullUrl, op.getMethod(), false);
                        } else {

                            String inputFileName;

                            if (AppUtils.isExternalStorageMounted()) {

                                if(storeMode == 1) {
                                    inputFileName = StoragePaths.filesDir + op.getFilePath();
                                }
                                else {

                                    inputFileName = "data/data/com.torvera/files/" + op.getFilePath();
                                }
                            } else {
                                inputFileName = "data/data/com.torvera/files/" + op.getFilePath();
                            }

                            response = apiClient.uploadFile(contextRef.get(), fullUrl, inputFileName, op.getMethod(), false);
                        }

                        LogUtils.logDebug("ApiResponse", response);

                        // Only a parsed status of "200" counts as success; a null response or any
                        // other status leaves the request stored for the next pass. Local ids are
                        // remapped from the response before the request is deleted.
                        if (response != null) {
                            if (ApiResponseParser.getStatus(response).equals("200")) {
                                result = true;
                                handleResponse(op, response);
                                pendingDb.deleteRequest(op.getId());
                            }
                        }
                    } catch (ErrorException e) {
                        LogUtils.logDebug("PendingData", "SENDPENDINGDATA: " + e.getErrorMessage());
                    }

                    // Each unsuccessful send increments the stored attempt count.
                    if(!result){
                        pendingDb.updateNumTries(op);
                    }

                    // Logs an event only when the attempt count read from op equals exactly 5; the
                    // request itself stays stored and is tried again on later passes.
                    if(op.getAttempts()==5){
                        AppUtils.logEvent(contextRef.get(), "PendingErrors",
                                "NoCode200Returned", op.getUrl());
                    }

                    count += 1;
                }
            } catch (ErrorException e) {
                LogUtils.logDebug("PendingData", e.getErrorMessage());
            }
        }

        /**
         * Shows the progress UI for a lengthy operation.
         */
        private void showProgress(int max, int progress) {
            // Rebuilds the whole notification on each call; setProgress with false shows a
            // determinate bar, and the text is formatted with progress first and max second.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(contextRef.get())
                    .setTicker(contextRef.get().getString(R.string.notif_send_pending_title))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(contextRef.get().getString(R.string.notif_send_pending_title))
                    .setProgress(max, progress, false)
                    .setContentText(String.format(contextRef.get().getString(R.string.notif_pending_operations), progress, max));

            // Tapping the notification opens Dispatcher; FLAG_UPDATE_CURRENT with request code 0
            // reuses one PendingIntent across all updates.
            Intent intent = new Intent(contextRef.get(), Dispatcher.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(contextRef.get(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) contextRef.get().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builder.build());
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissNotification(result);
        }

        /**
         * Cancels by the id used in showProgress, through the notificationManager field assigned
         * in syncPendingOps.
         */
        protected void dismissNotification(Void result){
            notificationManager.cancel(notificationId);
        }

        /**
         * Returns true without local work when the request has no local update flag. Otherwise
         * object types 1 to 5 select the place, rate, tip, like or photo sync, and any other type
         * returns false.
         */
        private boolean handleResponse(ViewState m, String resp) {

            boolean result = true;

            if (m.getLocalUpdateFlag() == 1) {

                result = false;

                switch (m.getObjectType()) {

                    case 1:
                        result = syncPlace(m, resp);
                        break;
                    case 2:
                        result = syncRate(m, resp);
                        break;
                    case 3:
                        result = syncTip(m, resp);
                        break;
                    case 4:
                        result = syncLike(m, resp);
                        break;
                    case 5:
                        result = syncPhoto(m, resp);
                        break;
                }
            }
            return result;
        }

        /**
         * Moves every local reference from the temporary place id to the server id: the place row,
         * trips, rates, tips, photos and wishlist, and then the stored requests.
         */
        private boolean syncPlace(ViewState m, String resp) {

            boolean result = false;

            try {
                int pendingId = m.getObjectId();
                Place syncedPlace = ApiResponseParser.parsePlace(resp);

                PlaceDB placeDao = new PlaceDB(database);
                placeDao.changePlaceId(pendingId, syncedPlace.getPlaceId());
                placeDao.setLastOfferUpdate(syncedPlace.getPlaceId(), syncedPlace.getTimestamp());

                TripDB tripDao = new TripDB(database);
                tripDao.replacePlaceInTrips(pendingId, syncedPlace.getPlaceId());

                RateDB rateDao = new RateDB(database);
                rateDao.changeRatePlace(pendingId, syncedPlace.getPlaceId());

                TipDb tipDao = new TipDb(database);
                tipDao.moveToPlace(pendingId, syncedPlace.getPlaceId());

                PhotoDB photoDao = new PhotoDB(database);
                photoDao.reassignPhotos(pendingId, syncedPlace.getPlaceId(), syncedPlace.getLevel());

                WishlistDb wishlistDao = new WishlistDb(database);
                wishlistDao.updatePlaceId(pendingId, syncedPlace.getPlaceId());

                // First remaps requests that reference the temporary id and also sets their object
                // id, then rewrites the temporary id in every remaining stored request without
                // changing object ids.
                remapObjectOps(pendingId, syncedPlace.getPlaceId());
                remapAll(pendingId, syncedPlace.getPlaceId());

                // When no place remains from the current counter value, the counter goes back to
                // Integer.MAX_VALUE, which is the starting value of nextPlaceId because
                // placeOffset is 0.
                SharedPreferences lastId = contextRef.get().getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
                int currentId = lastId.getInt("place", Integer.MAX_VALUE);
                if (placeDao.noPlaceFrom(currentId)) {
                    lastId.edit().putInt("place", Integer.MAX_VALUE).commit();
                }

                result = true;
            } catch (ErrorException ignored) {
            }

            return result;
        }

        private boolean syncRate(ViewState m, String resp) {

            boolean result = false;
            try {
                Rate syncedRate = ApiResponseParser.parseRate(resp);

                RateDB rateDao = new RateDB(database);
                // A rate only needs its own row id changed, plus the stored requests that
                // reference the old id.
                rateDao.changeRateId(m.getObjectId(), syncedRate.getId());
                remapObjectOps(m.getObjectId(), syncedRate.getId());


                SharedPreferences lastId = contextRef.get().getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
                int currentId = lastId.getInt("rate", Integer.MAX_VALUE);
                if (rateDao.noRateFrom(currentId)) {
                    // Resets to the starting value of nextRateId, Integer.MAX_VALUE - 500 =
                    // 2147483147.
                    lastId.edit().putInt("rate", Integer.MAX_VALUE - rateOffset).commit();
                }

                result = true;
            } catch (ErrorException ignored) {
            }

            return result;
        }

        private boolean syncTip(ViewState m, String resp) {

            boolean result = false;
            try {
                Tip syncedTip = ApiResponseParser.parseTip(resp);

                TipDb tipDao = new TipDb(database);
                tipDao.updateId(m.getObjectId(), syncedTip.getId());

                // Likes on the tip point at it by object id and model "Tip", so they follow the
                // tip to its server id.
                LikeDao likeDao = new LikeDao(database);
                likeDao.updateObjectId(m.getObjectId(), "Tip", syncedTip.getId());

                remapObjectOps(m.getObjectId(), syncedTip.getId());

                SharedPreferences lastId = contextRef.get().getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
                int currentId = lastId.getInt("tip", Integer.MAX_VALUE);
                // Resets to the starting value of nextTipId, Integer.MAX_VALUE - 800 = 2147482847.
                if (tipDao.isEmptyFrom(currentId)) {
                    lastId.edit().putInt("tip", Integer.MAX_VALUE - tipOffset).commit();
                }

                result = true;
            } catch (ErrorException ignored) {
            }

            return result;
        }

        private boolean syncLike(ViewState m, String resp) {

            boolean result = false;

            try {
                Like syncedLike = ApiResponseParser.parseLike(resp);

                LikeDao likeDao = new LikeDao(database);
                likeDao.updateId(m.getObjectId(), syncedLike.getId());
                remapObjectOps(m.getObjectId(), syncedLike.getId());


                SharedPreferences lastId = contextRef.get().getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
                int currentId = lastId.getInt("like", Integer.MAX_VALUE);
                // Resets to the starting value of nextLikeId, Integer.MAX_VALUE - 1100 =
                // 2147482547.
                if (likeDao.isEmptyFrom(currentId)) {
                    lastId.edit().putInt("like", Integer.MAX_VALUE - likeOffset).commit();
                }

                result = true;
            } catch (ErrorException ignored) {
            }

            return result;
        }

        private boolean syncPhoto(ViewState m, String resp) {

            boolean result = false;
            try {
                Photo syncedPhoto = ApiResponseParser.parsePhoto(resp);
                // place_id comes from the request's JSON form; if the form is not valid JSON or
                // lacks the key, -1 is used.
                int placeId = -1;
                try {
                    JSONObject extras = new JSONObject(m.getForm());
                    placeId = extras.getInt("place_id");
                } catch (JSONException ignored) {
                }

                PhotoDB photoDao = new PhotoDB(database);
                // The local photo row is replaced by the server photo, which is given the local id
                // of the old row so the row keeps its local identity.
                Photo photo = photoDao.getPhoto(m.getObjectId(), placeId, "poi");
                syncedPhoto.setLocalId(photo.getLocalId());
                photoDao.deletePhoto(photo.getLocalId());

                photoDao.insertPhoto(syncedPhoto, placeId, "poi");

                // Renames the file at the stored path to the server photo's file name for type 2
                // inside the app storage directory; the boolean result of renameTo is not checked.
                File oldFile = new File(m.getFilePath());
                File newFile = new File(AppUtils.getStoragePath(contextRef.get()), syncedPhoto.fileNameForType(2));
                if (oldFile != null && newFile != null) {
                    oldFile.renameTo(newFile);
                }

                remapObjectOps(m.getObjectId(), syncedPhoto.getId());


                SharedPreferences lastId = contextRef.get().getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
                int currentId = lastId.getInt("photo", Integer.MAX_VALUE);
                if (photoDao.noPhotosFrom(currentId)) {
                    // Resets to the starting value of nextPhotoId, Integer.MAX_VALUE - 200 =
                    // 2147483447.
                    lastId.edit().putInt("photo", Integer.MAX_VALUE - photoOffset).commit();
                }


                result = true;
            } catch (ErrorException ignored) {
            }

            return result;
        }

        private void remapAll(int pendingId, int syncedId) {
            PendingDB pendingDb = new PendingDB(database);
            // This local list shadows the field, but remapIds still writes matching changes into
            // the field.
            ArrayList<ViewState> pendingOps = pendingDb.getAllRequests();
            remapIds(pendingOps, pendingId, syncedId, false);
        }

        /**
         * Fetches only the requests that PendingDB associates with pendingId, and also rewrites
         * their object id to syncedId.
         */
        private void remapObjectOps(int pendingId, int syncedId) {
            PendingDB pendingDb = new PendingDB(database);
            ArrayList<ViewState> affectedOps = pendingDb.getRequestsByReference(pendingId);
            remapIds(affectedOps, pendingId, syncedId, true);
        }

        // Replaces a local id with the server one in stored operations and rebuilds their urls
        private void remapIds(ArrayList<ViewState> ops, int fromId, int toId, boolean updateSyncId) {
            PendingDB pendingDb = new PendingDB(database);
            ApiClient apiClient = ApiClient.getInstance();
            HashMap<String, String> pathExtras = new HashMap<String, String>();
            HashMap<String, String> requiredData = new HashMap<String, String>();
            HashMap<String, Object> form = new HashMap<String, Object>();
            for (ViewState op : ops) {
                // The three maps are reused across ops, so they are cleared first to keep one op's
                // keys out of the next.
                pathExtras.clear();
                requiredData.clear();
                form.clear();
                // Plain text replacement of the decimal id in the path, extras, metadata and form;
                // for example, every occurrence of 2147483647 becomes 5012.
                op.setPath(op.getPath().replace("" + fromId, "" + toId));
                op.setExtrasJson(op.getExtrasJson().replace("" + fromId, "" + toId));
                op.setMetadataJson(op.getMetadataJson().replace("" + fromId, "" + toId));
                op.setForm(op.getForm().replace("" + fromId, "" + toId));

                try {
                    // Each non-empty JSON string is flattened into a map of string values, which
                    // buildUrl combines with the updated path to rebuild the url.
                    if (op.getExtrasJson() != null && !op.getExtrasJson().equals("")) {
                        JSONObject pathExtrasJSON = new JSONObject(op.getExtrasJson());
                        for (Iterator iterator = pathExtrasJSON.keys(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();
                            pathExtras.put(key, pathExtrasJSON.get(key).toString());
                        }
                    }

                    if (op.getMetadataJson() != null && !op.getMetadataJson().equals("")) {
                        JSONObject requiredDataJSON = new JSONObject(op.getMetadataJson());
                        for (Iterator iterator = requiredDataJSON.keys(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();
                            requiredData.put(key, requiredDataJSON.get(key).toString());
                        }
                    }

                    if (op.getForm() != null && !op.getForm().equals("")) {
                        JSONObject formJSON = new JSONObject(op.getForm());
                        for (Iterator iterator = formJSON.keys(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();
                            form.put(key, formJSON.get(key).toString());
                        }
                    }

                    if (updateSyncId) {
                        op.setObjectId(toId);
                    }

                    op.setUrl(apiClient.buildUrl(op.getPath(), pathExtras, requiredData, form));

                    // The form map is set only when the form has keys, so an empty form is left as
                    // it was.
                    if (form.size() > 0) {
                        op.setFormMap(form);
                    }

                    // Copies the new values into the matching entry of the task's own list, so a
                    // request that has not yet been sent in this pass goes out with the server id.
                    if (pendingOps.contains(op)) {
                        int index = pendingOps.indexOf(op);
                        ViewState internalOp = pendingOps.get(index);
                        internalOp.setObjectId(op.getObjectId());
                        internalOp.setUrl(op.getUrl());
                        internalOp.setForm(op.getForm());
                        internalOp.setPath(op.getPath());
                        internalOp.setExtrasJson(op.getExtrasJson());
                        internalOp.setMetadataJson(op.getMetadataJson());
                    }

                    // Persists the rewritten request; a JSON error in any of the three strings
                    // skips both this update and the in-memory copy for that op.
                    pendingDb.updateRequest(op);
                } catch (JSONException ignored) {
                }
            }
        }

    }

    /**
     * Starting offsets below Integer.MAX_VALUE for each kind of local id; each counter counts down
     * from MAX_VALUE minus its offset, and the starting values are 200 to 300 apart.
     */
    public static int placeOffset = 0;
    public static int photoOffset = 200;
    public static int rateOffset = 500;
    public static int tipOffset = 800;
    public static int likeOffset = 1100;

    /**
     * Returns the stored counter and saves one less, so on a fresh install successive calls give
     * 2147483147, 2147483146 and so on.
     */
    public static int nextRateId(Context context) {

        SharedPreferences lastId = context.getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
        int current = lastId.getInt("rate", Integer.MAX_VALUE - rateOffset);
        lastId.edit().putInt("rate", current - 1).commit();
        return current;
    }

    /**
     * Same countdown as nextRateId, starting at Integer.MAX_VALUE - 800 = 2147482847.
     */
    public static int nextTipId(Context context) {

        SharedPreferences lastId = context.getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
        int current = lastId.getInt("tip", Integer.MAX_VALUE - tipOffset);
        lastId.edit().putInt("tip", current - 1).commit();

        return current;
    }

    /**
     * Same countdown, starting at Integer.MAX_VALUE - 1100 = 2147482547.
     */
    public static int nextLikeId(Context context) {

        SharedPreferences lastId = context.getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
        int current = lastId.getInt("like", Integer.MAX_VALUE - likeOffset);
        lastId.edit().putInt("like", current - 1).commit();

        return current;
    }

    /**
     * Same countdown, starting at Integer.MAX_VALUE itself because placeOffset is 0.
     */
    public static int nextPlaceId(Context context) {

        SharedPreferences lastId = context.getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
        int current = lastId.getInt("place", Integer.MAX_VALUE - placeOffset);
        lastId.edit().putInt("place", current - 1).commit();

        return current;
    }

    /**
     * Same countdown, starting at Integer.MAX_VALUE - 200 = 2147483447.
     */
    public static int nextPhotoId(Context context) {

        SharedPreferences lastId = context.getSharedPreferences("MaxIds", Context.MODE_PRIVATE);
        int current = lastId.getInt("photo", Integer.MAX_VALUE - photoOffset);
        lastId.edit().putInt("photo", current - 1).commit();

        return current;
    }

}

/*
 * Sends a vote value for a tip, or removes the tip's like, and keeps the tip's counters in step.
 * LikeTask applies the change to the Tip object and the local database first and calls
 * publishProgress so the listener refreshes. It then calls the API. When the call fails with error
 * code 3, the request is stored in PendingDB for PendingSync to send later; other errors are
 * returned and shown as a toast. applyTipVote and undoTipVote adjust the like count, dislike count
 * and grade in memory.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torvera.entities.Like;
import com.torvera.entities.Tip;
import com.torvera.entities.User;
import com.torvera.exceptions.ErrorException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class TipVoteUtils implements StoragePaths {

    /**
     * Takes the vote value as its first execute argument; the unlike flag selects removal instead.
     */
    public static class LikeTask extends AsyncTask<String, Void, String> {

        DbAdapter database;
        String value;
        Tip t;
        /**
         * tipIsNew is set when the tip had no stored like yet (id -1), and chooses between the
         * create and update requests.
         */
        boolean unlike = false, tipIsNew = false;
        SharedPreferences prefs;
        WeakReference<Context> w;
        WeakReference<LikeListener> listener;
        TipDb tipDao;
        LikeDao likeDao;

        int userId;

        /**
         * Keeps only weak references to the application context and the listener, so the task does
         * not keep the listener reachable.
         */
        public LikeTask(Context context, LikeListener listener, Tip t, boolean unlike) {
            w = new WeakReference<Context>(context.getApplicationContext());
            this.listener = new WeakReference<LikeListener>(listener);
            this.t = t;
            this.unlike = unlike;
        }

        protected String doInBackground(String... value) {

            // All database and preference setup happens on the background thread before the chosen
            // path runs.
            database = DbAdapter.getInstance(w.get());
            prefs = w.get().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            userId = AppUtils.getUserId(w.get());
            this.value = value[0];
            likeDao = new LikeDao(database);
            tipDao = new TipDb(database);
            return unlike ? deleteLike() : addLike();
        }

        /**
         * Removes the like locally first: the tip gets an empty Like, the listener is refreshed,
         * and the row is deleted before the server call.
         */
        private String deleteLike(){

            int id = t.getLike().getId();

            Like nullLike = new Like();
            t.setLike(nullLike);
            publishProgress();

            likeDao.deleteById(id);
            tipDao.update(t);

            HashMap<String, String> extras = new HashMap<String, String>();
            HashMap<String, String> metadata = new HashMap<String, String>();

            String error = null;

            try {
                ApiClient apiClient = ApiClient.getInstance();
                metadata.put("like_id", "" + id);
                extras.put("authtoken", prefs.getString("authtoken", ""));
                extras.put("locale", AppUtils.getStringPreference(w.get(), "language", "en"));
                // Uses method code 3, the same code stored in the queued request below, with the
                // like id both in the path and in metadata.
                String response = apiClient.executeSigned(w.get(), String.format("likes/%d.json", id), extras, metadata, 3, false);
                LogUtils.logDebug("", response);
            } catch (ErrorException e) {
                // Error code 3 queues the same path, extras and metadata for a later retry; the
                // local deletion stays, and null is returned unless queuing fails.
                if (e.getErrorCode() == 3) {
                    ApiClient apiClient = ApiClient.getInstance();
                    String pendingData = apiClient.buildUrl(String.format("likes/%d.json", id), extras, metadata);
                    ViewState m = new ViewState();
                    m.setMethod(3);
                    m.setObjectId(id);
                    m.setUrl(pendingData);
                    m.setPath(String.format("likes/%d.json", id));
                    m.setExtras(extras);
                    m.setMetadata(metadata);
                    PendingDB pendingDb = new PendingDB(database);
                    try {
                        pendingDb.insertRequest(m);
                    } catch (ErrorException e1) {
                        error = e1.getErrorMessage();
                    }
                } else {
                    // Any other error code is returned for the toast, and the local deletion is
                    // not reverted.
                    error = e.getErrorMessage();
                    return error;
                }
            }

            return error;
        }

        private String addLike() {

            t.getLike().setValue(value);
        
            // A like id of -1 means none is stored yet, so a temporary id from
            // PendingSync.nextLikeId is assigned along with the tip as object and the current
            // user.
            if (t.getLike().getId() == -1) {
                tipIsNew = true;
                t.getLike().setId(PendingSync.nextLikeId(w.get()));
                t.getLike().setObjectId(t.getId());
                t.getLike().setObjectModel("Tip");
                t.getLike().setUser(new User(userId));
            }

            publishProgress();

            try {
                // A save failure is ignored, and the flow goes on to the tip update and the server
                // call.
                likeDao.save(t.getLike());
            } catch (ErrorException e) {
            }

            tipDao.update(t);

            HashMap<String, String> extras = new HashMap<String, String>();
            HashMap<String, String> metadata = new HashMap<String, String>();
            HashMap<String, Object> form = new HashMap<String, Object>();

            return tipIsNew ? postNewLike(extras, metadata, form) : postLikeUpdate(extras, metadata, form);
        }

        /**
         * Creates the like on the server with method code 2; on success the temporary row is
         * replaced by the server's like.
         */
        private String postNewLike(HashMap<String, String> extras, HashMap<String, String> metadata, HashMap<String, Object> form) {

            String error = null;

            try {
                ApiClient apiClient = ApiClient.getInstance();
                extras.put("authtoken", prefs.getString("authtoken", ""));
                extras.put("locale", AppUtils.getStringPreference(w.get(), "language", "en"));
                form.put("object_id", String.valueOf(t.getId()));
                form.put("object_model", "Tip");
                form.put("value", value);
                String response = apiClient.requestSigned(w.get(), "likes.json", extras, metadata, 2, false, form);
                LogUtils.logDebug("", response);
                Like like = ApiResponseParser.parseLike(response);

                // Deletes by the temporary id before saving the parsed like, so only the server's
                // row remains for this like.
                likeDao.deleteById(t.getLike().getId());
                likeDao.save(like);
                t.setLike(like);

                return error;

            } catch (ErrorException e) {
                if (e.getErrorCode() == 3) {
                    ApiClient apiClient = ApiClient.getInstance();
                    String pendingData = apiClient.buildUrl("likes.json", extras, metadata, form);
                    ViewState m = new ViewState();
                    m.setMethod(2);
                    m.setObjectId(t.getLike().getId());
                    m.setUrl(pendingData);
                    // Flagged for local update with object type 4, so syncLike in PendingSync
                    // swaps the temporary id for the server id once the request succeeds; the form
                    // is kept as JSON for resending.
                    m.setNeedsLocalUpdate(true);
                    m.setObjectType(4);
                    m.setForm(new JSONObject(form).toString());
                    m.setPath("likes.json");
                    m.setExtras(extras);
                    m.setMetadata(metadata);
                    PendingDB pendingDb = new PendingDB(database);
                    try {
                        pendingDb.insertRequest(m);
                    } catch (ErrorException e1) {
                        error = e1.getErrorMessage();
                    }
                } else {
                    error = e.getErrorMessage();
                    return error;
                }
            }

            return error;
        }

        /**
         * Updates an existing like with method code 1; the like id goes both into the path and
         * into metadata as like_id.
         */
        private String postLikeUpdate(HashMap<String, String> extras, HashMap<String, String> metadata, HashMap<String, Object> form) {

            String error = null;

            try {
                ApiClient apiClient = ApiClient.getInstance();
                metadata.put("like_id", "" + t.getLike().getId());
                extras.put("authtoken", prefs.getString("authtoken", ""));
                extras.put("locale", AppUtils.getStringPreference(w.get(), "language", "en"));
                form.put("value", value);
                String response = apiClient.requestSigned(w.get(), String.format("likes/%d.json", t.getLike().getId()), extras, metadata, 1, false, form);
                LogUtils.logDebug("", response);
                Like like = ApiResponseParser.parseLike(response);

                // The parsed server like overwrites the local one; no temporary id is involved
                // here.
                likeDao.save(like);
                t.setLike(like);

                return error;

            } catch (ErrorException e) {
                if (e.getErrorCode() == 3) {
                    ApiClient apiClient = ApiClient.getInstance();
                    String pendingData = apiClient.buildUrl(String.format("likes/%d.json", t.getLike().getId()), extras, metadata, form);
                    ViewState m = new ViewState();
                    // Queued without the local update flag, so PendingSync will not remap ids from
                    // its response.
                    m.setMethod(1);
                    m.setObjectId(t.getLike().getId());
                    m.setUrl(pendingData);
                    m.setForm(new JSONObject(form).toString());
                    m.setPath(String.format("likes/%d.json", t.getLike().getId()));
                    m.setExtras(extras);
                    m.setMetadata(metadata);
                    PendingDB pendingDb = new PendingDB(database);
                    try {
                        pendingDb.insertRequest(m);
                    } catch (ErrorException e1) {
                        error = e1.getErrorMessage();
                    }
                } else {
                    error = e.getErrorMessage();
                    return error;
                }
            }

            return error;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (listener.get() != null) {
                listener.get().notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(String error) {

            if (error != null) {
                AppUtils.showToast(w.get(), error, Toast.LENGTH_LONG);
            }

            if (listener.get() != null)
                listener.get().deselectTip(t.getId());
        }
    }

    /**
     * Removing lowers likes and grade by one each. Adding with no stored like (id -1) raises likes
     * and grade by one each. Adding with a stored like raises likes by one, lowers dislikes by one
     * and adds 2 to the grade, so a grade of 3.0 becomes 5.0.
     */
    public static void applyTipVote(boolean unlike, Tip t) {
        if (unlike) {
            t.setLikeCount(t.getLikeCount() - 1);
            t.setGrade(t.getGrade() - 1.0);
        } else {
            t.setLikeCount(t.getLikeCount() + 1);
            if (t.getLike().getId() == -1) {
                t.setGrade(t.getGrade() + 1.0);
            } else {
                t.setDislikeCount(t.getDislikeCount() - 1);
                t.setGrade(t.getGrade() + 2.0);
            }
        }
    }

    /**
     * Mirrors the same steps on the dislike side and returns the same Tip. With unlike, dislikes
     * go down by one and grade up by one. Otherwise dislikes go up by one, and the grade drops by
     * one with no stored like, or likes drop by one and the grade by two with a stored like, so
     * 5.0 becomes 3.0.
     */
    public static Tip undoTipVote(boolean unlike, Tip t) {
        if (unlike) {
            t.setDislikeCount(t.getDislikeCount() - 1);
            t.setGrade(t.getGrade() + 1.0);
        } else {
            t.setDislikeCount(t.getDislikeCount() + 1);
            if (t.getLike().getId() == -1) {
                t.setGrade(t.getGrade() - 1.0);
            } else {
                t.setLikeCount(t.getLikeCount() - 1);
                t.setGrade(t.getGrade() - 2.0);
            }
        }
        return t;
    }

}

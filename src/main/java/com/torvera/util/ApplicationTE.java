package com.torvera.util;

import android.app.Application;

import com.torvera.R;
import com.torvera.entities.Photo;
import com.torvera.entities.Place;
import com.torvera.entities.Tip;
import com.torvera.entities.Trip;

import org.json.JSONObject;

import unnamed.CacheStore;

/**
 * The application object. It names the API host and holds the small pieces of state that one
 * screen leaves for another: the selected drawer row, the object last edited or visited, the tip
 * to show after a send, the cover to put on a wishlist and the state of the trip download.
 */
public class ApplicationTE extends Application {

    /** Receives named events and screen views. */
    public interface EventTracker {
        void trackEvent(String id, JSONObject extraData);

        void trackScreen(String id);
    }

    private int drawerPosition;
    private Object result;
    private Object editedObject;
    private Object pendingItem;
    private Tip pendingTip;
    private Photo coverPhoto;
    private int coverWishlistId = -1;
    private int downloadingTripId = -1;
    private float downloadProgress;

    @Override
    public void onCreate() {
        super.onCreate();
        CacheStore.init(this);
    }

    /** Host of the backend, from the api_host string resource. */
    public String getApiHost() {
        return getString(R.string.api_host);
    }

    /** No event tracker is set up, so events are not tracked. */
    public EventTracker getEventTracker() {
        return null;
    }

    public int getDrawerPosition() {
        return drawerPosition;
    }

    public void setDrawerPosition(int drawerPosition) {
        this.drawerPosition = drawerPosition;
    }

    /** Records the place the user has just left, read back through getResult. */
    public void addVisitedPlace(Place place) {
        result = place;
    }

    public Object getResult() {
        return result;
    }

    public void clearResult() {
        result = null;
    }

    /** Keeps the trip edited on its screen, read back through getEditedObject. */
    public void saveTrip(Trip trip) {
        editedObject = trip;
    }

    public void setEditedObject(Object editedObject) {
        this.editedObject = editedObject;
    }

    public Object getEditedObject() {
        return editedObject;
    }

    public void clearEditedObject() {
        editedObject = null;
    }

    public void setPendingItem(Object pendingItem) {
        this.pendingItem = pendingItem;
    }

    public Object getPendingItem() {
        return pendingItem;
    }

    public void clearPendingItem() {
        pendingItem = null;
    }

    public Tip getPendingTip() {
        return pendingTip;
    }

    public void setPendingTip(Tip pendingTip) {
        this.pendingTip = pendingTip;
    }

    public void clearPendingTip() {
        pendingTip = null;
    }

    public Photo getCoverPhoto() {
        return coverPhoto;
    }

    public int getCoverWishlistId() {
        return coverWishlistId;
    }

    public void clearCover() {
        coverPhoto = null;
        coverWishlistId = -1;
    }

    /** Id of the trip being downloaded, -1 when none. */
    public int getDownloadingTripId() {
        return downloadingTripId;
    }

    public void setDownloadingTripId(int downloadingTripId) {
        this.downloadingTripId = downloadingTripId;
    }

    /** Progress of the current download, in percent. */
    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean isDownloading() {
        return downloadingTripId != -1;
    }

    public boolean isDownloadServiceEnabled() {
        return true;
    }
}

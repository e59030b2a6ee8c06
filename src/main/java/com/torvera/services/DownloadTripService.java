/*
 * Trip ids arrive through onStartCommand or a bound caller's addTrip, and one worker thread drains
 * pendingTripIds until nextTrip returns -1, then stops the service. The id being worked on is kept
 * in the application object, which addTrip and cancelTrip read to skip duplicates and to flag the
 * running trip for cancel. The queue and the worker field are changed only in synchronized
 * methods, while downloadTrip runs outside the lock and checks the volatile cancelledTripId
 * between cities.
 */
package com.torvera.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import com.torvera.entities.Photo;
import com.torvera.entities.Place;
import com.torvera.entities.Tip;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.exceptions.ErrorException;
import com.torvera.util.ApplicationTE;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.ImageUtils;
import unnamed.OfflineCache;
import unnamed.PlaceDB;
import unnamed.TipDb;
import unnamed.TipsLoader;
import unnamed.TravelerDb;
import unnamed.TravelersLoader;
import unnamed.TripCityLoader;
import unnamed.TripDB;
import unnamed.TripLoader;

/**
 * Downloads trips for offline use, one after another from a queue of trip ids: the trip itself and
 * its travelers, then for each city of the trip its places, each place's main image and tips and,
 * when the server has one, the city's map archive. Each step runs only when OfflineCache says it is
 * needed, and its marks are committed once done, so a resumed download skips it. Progress goes to
 * the trip row, the application state, a notification and the PROGRESS and END broadcasts.
 */
public class DownloadTripService extends Service {

    /**
     * Ids waiting, in first-in first-out order; in this class it is read and changed only inside
     * synchronized methods.
     */
    public ArrayList<Integer> pendingTripIds = new ArrayList<Integer>();
    private final IBinder binder = new LocalBinder();
    private Thread worker;
    /**
     * Volatile because cancelTrip writes it on the caller's thread while the worker reads it; -1
     * when no cancel is pending, and reset when the cancelled trip ends.
     */
    private volatile int cancelledTripId = -1;

    public class LocalBinder extends Binder {
        public DownloadTripService getService() {
            return DownloadTripService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("trip_id")) {
            addTrip(intent.getIntExtra("trip_id", -1));
        }
        // START_NOT_STICKY means a killed process is not restarted; the in-memory queue is lost,
        // but committed OfflineCache marks let a new request skip finished steps.
        return START_NOT_STICKY;
    }

    public synchronized void addTrip(int tripId) {
        // An id already queued, or the one downloading now, is not added again; the worker check
        // below still runs.
        if (!pendingTripIds.contains(tripId) && AppUtils.getApp(this).getDownloadingTripId() != tripId) {
            pendingTripIds.add(tripId);
        }
        // nextTrip sets worker to null under the same lock when the queue empties, so a trip added
        // after that starts a new thread instead of waiting in a queue no one reads.
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    int tripId;
                    while ((tripId = nextTrip()) != -1) {
                        downloadTrip(tripId);
                    }
                    stopSelf();
                }
            });
            worker.start();
        }
    }

    public synchronized void cancelTrip(int tripId) {
        // Integer.valueOf makes this remove(Object); with a plain int, cancelling trip 3 would
        // remove the fourth entry by index.
        pendingTripIds.remove(Integer.valueOf(tripId));
        if (AppUtils.getApp(this).getDownloadingTripId() == tripId) {
            // The running trip is no longer in the queue, so it is flagged instead and the city
            // loop stops before its next city.
            cancelledTripId = tripId;
        }
    }

    private synchronized int nextTrip() {
        ApplicationTE app = AppUtils.getApp(this);
        // Reset before every trip and once more when the queue is empty.
        app.setDownloadProgress(0);
        if (pendingTripIds.isEmpty()) {
            // Cleared while holding the lock: addTrip either sees the old worker before this
            // point, and the loop picks its id up, or sees null and starts a new thread.
            worker = null;
            app.setDownloadingTripId(-1);
            return -1;
        }
        int tripId = pendingTripIds.remove(0);
        app.setDownloadingTripId(tripId);
        return tripId;
    }

    private void downloadTrip(int tripId) {
        Context context = getApplicationContext();
        DbAdapter db = DbAdapter.getInstance(context);
        TripDB tripDb = new TripDB(db);
        OfflineCache offlineCache = new OfflineCache(context);
        Trip trip = tripDb.getTrip(tripId);
        // Downloading a complete trip again updates it, so every step runs anew.
        if (trip != null && trip.isComplete()) {
            offlineCache.clearTrip(tripId);
        }
        if (offlineCache.needsTripInfo(tripId)) {
            // With no stored trip, a Trip holding only the id is sent so the loader can fetch it.
            TripLoader loader = new TripLoader(context, refreshing("trip", trip != null ? trip : new Trip(tripId)));
            Trip loaded = loader.loadTrip();
            // On failure the step stays unmarked and trip keeps the stored value, which may be
            // null and then skips the travelers step.
            if (loader.getException() == null) {
                trip = loaded;
                tripDb.saveTrip(trip);
                offlineCache.markTripInfo(tripId);
            }
        }
        if (trip != null && offlineCache.needsTravelers(tripId)) {
            TravelersLoader loader = new TravelersLoader(context, refreshing("trip", trip));
            ArrayList<Traveler> travelers = loader.loadInBackground();
            if (loader.getException() == null) {
                new TravelerDb(db).insertAll(travelers);
                offlineCache.markTravelers(tripId);
            }
        }
        // Commits the trip and traveler marks before the city loop starts.
        offlineCache.offlineEditor.commit();
        ArrayList<Place> cities = tripDb.getTripCityPlaces(tripId, AppUtils.getUserId(context));
        // A trip with no cities counts as finished at 100.
        float progress = cities.isEmpty() ? 100 : 0;

        // Cancel is checked only before each city, so the city in progress always completes.
        for (int i = 0; i < cities.size() && cancelledTripId != tripId; i++) {
            Place city = cities.get(i);
            if (offlineCache.needsCityPlaces(tripId, city.getPlaceId())) {
                Bundle args = refreshing("city", city);
                args.putInt("trip_id", tripId);
                TripCityLoader loader = new TripCityLoader(context, args);
                Place loaded = loader.load();
                try {
                    // A failed city load stops the whole trip: later cities are skipped and the
                    // stored progress stays at the last finished city.
                    if (loader.getException() != null) {
                        break;
                    }
                    new PlaceDB(db).insertSubPlaces(loaded, tripId);
                } catch (ErrorException e) {
                    break;
                }
                offlineCache.markCityPlaces(tripId, city.getPlaceId());
            }
            // Runs even when the city's places were marked in an earlier run, so images and tips
            // missing from that run are filled in.
            for (Place place : tripDb.getTripPoiPlaces(city.getPlaceId(), tripId, AppUtils.getUserId(context))) {
                // The main image where the place page reads it: the mobile size in the storage path.
                Photo photo = place.findMainPhoto();
                if (photo != null && offlineCache.needsPlaceImage(tripId, place.getPlaceId())) {
                    Bitmap image = ImageUtils.downloadBitmap(context, photo.getMobileUrl());
                    try {
                        if (image != null) {
                            // The image is marked only after the file is written; a null bitmap
                            // leaves it unmarked as well.
                            ImageUtils.saveBitmapToPath(context, image, AppUtils.getStoragePath(context) + photo.fileNameForType(2));
                            offlineCache.markPlaceImage(tripId, place.getPlaceId());
                        }
                    } catch (IOException e) {
                        // left unmarked, so a resumed download tries again
                    }
                }
                if (offlineCache.needsPlaceTips(tripId, place.getPlaceId())) {
                    TipsLoader loader = new TipsLoader(context, refreshing("place", place));
                    ArrayList<Tip> tips = loader.loadInBackground();
                    if (loader.getException() == null) {
                        new TipDb(db).insertAll(tips);
                        offlineCache.markPlaceTips(tripId, place.getPlaceId());
                    }
                }
            }
            if (offlineCache.needsPlaceTiles(tripId, city.getPlaceId())) {
                // The city's map archive, kept only when it arrived whole.
                String url = "http://" + AppUtils.getApp(context).getApiHost() + "/mbtiles/" + city.getPlaceId() + ".mbtiles";
                File dir = new File(AppUtils.getStoragePath(context) + "mbtiles/");
                File part = new File(dir, city.getPlaceId() + ".part");
                // Nothing is downloaded unless the reported size is positive, so the tiles step
                // stays unmarked.
                int size = AppUtils.getRemoteFileSize(url);
                if (size > 0 && (dir.isDirectory() || dir.mkdirs())) {
                    AppUtils.downloadFile(url, part.getPath());
                    // The file lands under a .part name and takes the .mbtiles name only when its
                    // length matches: 4000000 bytes expected and 3500000 received means the part
                    // file is deleted and the step stays unmarked.
                    if (part.length() == size && part.renameTo(new File(dir, city.getPlaceId() + ".mbtiles"))) {
                        offlineCache.markPlaceTiles(tripId, city.getPlaceId());
                    } else {
                        part.delete();
                    }
                }
            }
            // OfflineCache commits only every 100th mark; this city's marks are committed now.
            offlineCache.offlineEditor.commit();
            // Progress counts finished cities: with 3 cities, after the second it is 100 * 2 / 3,
            // about 66.7.
            progress = 100f * (i + 1) / cities.size();
            tripDb.updateOffline(tripId, progress);
            AppUtils.getApp(context).setDownloadProgress(progress);
            AppUtils.showTripDownloadNotification(context, trip, progress);
            sendProgress("com.torvera.intent.action.PROGRESS", tripId, progress);
        }
        // A cancelled trip clears the flag for the next trip and removes notification 69; its
        // stored offline progress stays at the last finished city.
        if (cancelledTripId == tripId) {
            cancelledTripId = -1;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(69);
        } else if (cities.isEmpty()) {
            tripDb.updateOffline(tripId, progress);
        }
        // END is sent after a cancel, a failure or a full download alike, carrying the last
        // progress.
        sendProgress("com.torvera.intent.action.END", tripId, progress);
    }

    /** A loader's arguments that make it fetch from the server. */
    private static Bundle refreshing(String key, Parcelable value) {
        Bundle args = new Bundle();
        args.putParcelable(key, value);
        args.putBoolean("isRefreshing", true);
        return args;
    }

    private void sendProgress(String action, int tripId, float progress) {
        Intent intent = new Intent(action);
        // setPackage limits the broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra("trip_id", tripId);
        intent.putExtra("progress", progress);
        sendBroadcast(intent);
    }
}

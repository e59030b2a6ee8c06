/*
 * onReceive turns an alarm broadcast into a notification built from the extras put on the intent,
 * and SetAlarm, run off the main thread, cancels the alarms and then schedules at most one
 * pre-trip and one post-trip alarm for the logged-in user. The notification opens Dispatcher, and
 * the "code" extra is its notification id, so a later alarm with the same code replaces the
 * earlier notification.
 */
package com.torvera.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.torvera.R;
import com.torvera.activities.Dispatcher;
import com.torvera.entities.Trip;

import unnamed.AlarmScheduler;
import unnamed.AppUtils;
import unnamed.DbAdapter;
import unnamed.TripDB;

/**
 * Posts the pre-trip and post-trip notifications that AlarmScheduler sets up; SetAlarm sets them
 * up from the user's trips.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // FLAG_UPDATE_CURRENT lets repeated alarms reuse the one PendingIntent with request code
        // 0, and FLAG_IMMUTABLE stops whoever fires it from changing the wrapped intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Dispatcher.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(intent.getStringExtra("ticker"))
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("short_msg"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getStringExtra("msg")))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(intent.getIntExtra("code", 0), builder.build());
    }

    /**
     * Replaces the alarms with those of the user's next trips: the pre-trip alarm of the trip
     * whose pre-trip time comes first, and likewise for the post-trip alarm.
     */
    public static class SetAlarm extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            // The application context is used so the task does not hold on to the caller, which
            // may be an activity.
            Context context = params[0].getApplicationContext();
            // Cancelled before the user check, so with no logged-in user (id -1) no alarms remain.
            AlarmScheduler.cancelAlarms(context);
            int userId = AppUtils.getUserId(context);
            if (userId == -1) {
                return null;
            }
            long now = System.currentTimeMillis();
            // Long.MAX_VALUE means nothing found; the checks at the end schedule only values that
            // were lowered.
            long preTrip = Long.MAX_VALUE, postTrip = Long.MAX_VALUE;
            for (Trip trip : new TripDB(DbAdapter.getInstance(context)).getUserTrips(userId)) {
                // Trips missing any of these three dates get no alarm.
                if (trip.getCreated() == null || trip.getDateInit() == null || trip.getDateEnd() == null) {
                    continue;
                }
                long pre = AlarmScheduler.preTripTime(trip), post = AlarmScheduler.postTripTime(trip);
                // Only future times count and the smallest wins: with now 1000 and pre-trip times
                // 500, 3000 and 2000, preTrip ends as 2000. Pre and post are chosen independently
                // and may come from different trips.
                if (pre > now && pre < preTrip) {
                    preTrip = pre;
                }
                if (post > now && post < postTrip) {
                    postTrip = post;
                }
            }
            if (preTrip != Long.MAX_VALUE) {
                AlarmScheduler.schedulePreTrip(context, preTrip);
            }
            if (postTrip != Long.MAX_VALUE) {
                AlarmScheduler.schedulePostTrip(context, postTrip);
            }
            return null;
        }
    }
}

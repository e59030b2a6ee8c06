package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torvera.R;
import com.torvera.entities.Trip;
import com.torvera.services.AlarmReceiver;

import java.util.Calendar;
import java.util.Date;

/**
 * Schedules and cancels trip notifications through AlarmManager, plus date arithmetic for their
 * trigger times.
 */
public class AlarmScheduler implements StoragePaths {

	@SuppressWarnings({ "unused", "deprecation" })
	public static void scheduleAlarms(Context context) {
		(new AlarmReceiver.SetAlarm()).execute(context);
	}
	
	/**
	 * schedules a notification through the AlarmManager
	 * @param context
	 * @param alarmId - to distinguish between alarms
	 * @param from - origin passed to AlarmReceiver as "comesFrom"
	 * @param tickerTxt - text to flash in notification bar when it is received
	 * @param titleTxt - in the notification drop down menu 
	 * @param msgTxt - second line in the notification drop down menu
	 * @param shortMsg - short version of the message
	 * @param trigger - time at which to trigger the notification
	 */
	public static void scheduleNotification(Context context,
			int alarmId, String from, 
			String tickerTxt, String titleTxt, String msgTxt, String shortMsg, long trigger) {
		
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("code", alarmId);
		intent.putExtra("comesFrom", from);
		intent.putExtra("ticker", tickerTxt);
		intent.putExtra("title", titleTxt);
		intent.putExtra("msg", msgTxt);
		intent.putExtra("short_msg", shortMsg);
		// The request code is alarmId. Intent equality ignores extras, so scheduling the same id
		// again updates the extras and replaces the pending alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
								context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		amgr.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
	}
	
	/**
	 * cancels the alarms scheduled with ids 0 to 2
	 * @param context
	 */
	public static void cancelAlarms(Context context) {
		AlarmManager amgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		
		PendingIntent pendingIntent;
		// Ids 0 to 2 cover preTrip (1) and postTrip (2). Matching ignores extras, so a bare intent
		// to AlarmReceiver cancels each one.
		for(int i =0; i <= 2; i++) {
			pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			amgr.cancel(pendingIntent); 
		}
	}
	
	public static int currentTimezoneOffset() {
		Calendar cal = Calendar.getInstance();
		// Offset in milliseconds including daylight saving, returned in seconds: UTC+1 with DST
		// gives (3,600,000 + 3,600,000) / 1000 = 7200.
		int tzOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		return tzOffset / 1000;
	}
	
	public static long addDays(long time, int daysToAdd) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Calendar days in the default time zone, so the wall-clock hour and minute are kept
		// across daylight-saving changes.
		cal.add(Calendar.DAY_OF_MONTH, daysToAdd);
		return cal.getTimeInMillis(); 
	}
	

	/**
	 * Three days before the start date, at the hour and minute the trip was created, in the
	 * default time zone. Seconds and milliseconds of the start date are kept.
	 */
	public static long preTripTime(Trip trip) {
		Date createdHourMin = new Date(trip.getCreated().getTime());
		
		int hour = createdHourMin.getHours();
		int min = createdHourMin.getMinutes();
		
		Date date =  new Date(trip.getDateInit().getTime());
		date.setHours(hour);
		date.setMinutes(min);
		return addDays(date.getTime(), -3);
	}
	
	/**
	 * One day after the end date, at the creation hour and minute.
	 */
	public static long postTripTime(Trip trip) {
		Date createdHourMin = new Date(trip.getCreated().getTime());
		
		int hour = createdHourMin.getHours();
		int min = createdHourMin.getMinutes();
		
		Date date =  new Date(trip.getDateEnd().getTime());
		date.setHours(hour);
		date.setMinutes(min);
		return addDays(date.getTime(), 1);
	}

	public static void schedulePreTrip(Context context, long pretripTime) {
		// Alarm id 1 must stay within the 0 to 2 range that cancelAlarms clears. The ticker reuses
		// the title string.
		scheduleNotification(context,
				1, "preTrip",
				context.getString(R.string.notif_trip_soon_title),
				context.getString(R.string.notif_trip_soon_title),
				context.getString(R.string.notif_trip_soon_msg),
				context.getString(R.string.notif_trip_soon_short_msg),
				pretripTime
		);
	}

	public static void schedulePostTrip(Context context, long posttripTime) {
		// Alarm id 2, also cancelled by cancelAlarms. The ticker reuses the title string.
		scheduleNotification(context,
				2, "postTrip",
				context.getString(R.string.notif_trip_past_title),
				context.getString(R.string.notif_trip_past_title),
				context.getString(R.string.notif_trip_past_msg),
				context.getString(R.string.notif_trip_past_short_msg),
				posttripTime
		);
	}
	
}

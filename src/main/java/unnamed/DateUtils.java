package unnamed;

import android.content.Context;
import android.text.format.DateFormat;

import com.torvera.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers: conversion between Date, epoch seconds and strings, and relative "time ago"
 * labels.
 */
public class DateUtils implements StoragePaths{
	
	/**
	 * build a new Date object based on day, month and year specified
      @param int day
      @param int month
      @param int year
	 */
	public static Date buildDate(final int day, final int month, final int year) {
		// Fields not set here (hour, minute, second, millisecond) keep the current time of day.
		// The month is Calendar's zero-based month.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		return calendar.getTime();
	}
	
	/**
	 * parse the string as Date object
     @param String dateString
	 */
	public static Date parseDate(final String dateString) throws ParseException {
		// Expects a four-digit year, month and day joined by hyphens. Text after a valid date is
		// ignored.
		return parseDateWithFormat(dateString, "yyyy-MM-dd"); 
	}
	
	/**
	 * @param long timeSeconds time from Epoch in seconds
	 * 
	 * @return Date object
	 */
	public static Date dateFromSeconds(final long timeSeconds) throws ParseException {
		// Seconds are widened to milliseconds. The long multiplication keeps large values intact.
		return new Date(timeSeconds*1000);                        
	}
	
	/**
	 * @param Date date
	 *
	 * @return time from Epoch in seconds
	 */
	public static long toEpochSeconds(final Date date) {
		// Integer division drops the milliseconds, so 1500 ms becomes 1 second.
		return date.getTime()/1000;
	}
	
	/**
	 * parse the string using the specified date format as Date object
     @param String dateString
     @param String format
	 */
	public static Date parseDateWithFormat(String dateString, String format) throws ParseException {
		Date destinationDate = new Date();
		// The English locale keeps parsing independent of the device language.
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);
        destinationDate = df.parse(dateString);
        return destinationDate;
	}

    /**
     * format the Date object using the specified format
     * @param Date destinationDate
     * @param String format
     */
    public static String formatDate(Date destinationDate, String format){
        String formatedString = "";
        // A null date gives an empty string instead of throwing.
        if(destinationDate == null){
            return formatedString;
        }
        // This uses the device's default locale, unlike parseDateWithFormat.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatedString = formatter.format(destinationDate);
        return formatedString;
    }

    /**
     * calculate h ago, 1 day ago, x days ago given the time from Epoch
     */
    public static String formatTimeAgo(final Context context, final long time) {
    	String timeAgo = "";
    	Date nowDate = new Date();

    	final long nowTime = nowDate.getTime();
    	final long diff = nowTime - time;

    	final long diffDays = diff / (24 * 60 * 60 * 1000);

    	// This also covers times up to a day in the future, because the division truncates toward
    	// zero. Anything further ahead leaves the result empty.
    	if(diffDays == 0){
    		long diffMinutes = diff / (60 * 1000);
            final long diffHours = diff / (60 * 60 * 1000);

            if (diffHours > 0){
            	if(diffHours == 1){
                    	timeAgo = String.format(context.getString(R.string.label_hour_ago),diffHours);
                	}else{
                    	timeAgo = String.format(context.getString(R.string.label_hours_ago),diffHours);
                	}
            }else{
            	// A slightly future time would give negative minutes, so it shows as 0 minutes.
            	if(diffMinutes < 0){
                    	diffMinutes = 0;
                    }
                	if(diffMinutes == 1){
                    	timeAgo = String.format(context.getString(R.string.label_minute_ago),diffMinutes);
                	}else{
                    	timeAgo = String.format(context.getString(R.string.label_minutes_ago),diffMinutes);
                	}
            }
        }

        if(diffDays == 1){
        	timeAgo = context.getString(R.string.label_yesterday);
        }else if(diffDays > 1 && diffDays < 30){
        	timeAgo = String.format(context.getString(R.string.label_days_ago),diffDays);
        }else if(diffDays >= 30 && diffDays < 365){
        	// Months are fixed at 30 days, so 45 days shows as 1 month and 89 days as 2.
        	final long diffMonths = diffDays / 30;
            if(diffMonths == 1){
            	timeAgo = String.format(context.getString(R.string.label_month_ago),diffMonths);
            }else{
            	timeAgo = String.format(context.getString(R.string.label_months_ago),diffMonths);
            }
        }else if(diffDays >= 365){
        	// 400 days shows as 1 year, and 729 days still shows as 1 year.
        	final long diffYears = diffDays / 365;
            if(diffYears == 1){
            	timeAgo = String.format(context.getString(R.string.label_year_ago),diffYears);
            }else{
            	timeAgo = String.format(context.getString(R.string.label_years_ago),diffYears);
            }
        }

        return timeAgo;
    }
    
    public static String formatDateLocalized(final Context context, final Date date) {
    	// This follows the user's system date format setting, not a fixed pattern.
    	String localizedDate = DateFormat.getDateFormat(context).format(date);
    	return localizedDate;
    }
}

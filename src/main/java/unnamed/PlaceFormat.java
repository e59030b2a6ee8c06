/*
 * Formatting helpers for place data: an SQL-style id list, a file path for a content uri, a
 * website with a scheme, and opening hours as HTML with one line per day. formatOpeningHours
 * groups periods per day with filterByDay, formats the times with formatTime and labels each day
 * with getDayName.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torvera.R;
import com.torvera.entities.Place;

import java.util.ArrayList;

public class PlaceFormat {

    /**
     * Appends each id followed by ", " and cuts at the last comma, so [3, 7] gives " ( 3, 7 ) "
     * and an empty list gives " (  ) ".
     */
    public static String joinIds(ArrayList<Integer> places) {

        String s = " ( ";

        for(Integer n : places)
            s += n +", ";

       int end = s.lastIndexOf(",");
       return (end < 0 ? s : s.substring(0, end)) + " ) ";
    }

    /**
     * Reads the MediaStore DATA column of the first row; with no cursor, no such column or no
     * rows, it falls back to the uri's own path. The finally block closes the cursor on every
     * path.
     */
    public static String getFilePath(Context context, Uri contentUri) {

        String res;

        String[] proj = {MediaStore.Images.Media.DATA};

        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor != null){
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                res = (column_index >= 0 && cursor.moveToFirst())
                        ? cursor.getString(column_index) : contentUri.getPath();
            } finally {
                cursor.close();
            }
        } else {
            res = contentUri.getPath();
        }

        return res;
    }

    public static String addScheme(String website){
        if(website.indexOf("www")==0){
            website = "http://"+website;
        }
        return website;
    }

    public static String formatOpeningHours(Context context,
                                      ArrayList<Place.OpeningPeriod> opening) {

        String openingHours = "";

        String tmpHour = null;

        String currentLanguage = AppUtils.getStringPreference(context, "language", "en");

        // Days are indexed 0 to 6 to match openDay; a day with no periods adds nothing.
        for(int i=0; i<7; i++){

            String day = "";

            ArrayList<Place.OpeningPeriod> hours = filterByDay(opening, i);

            if(hours.size()>0){

                day = getDayName(context, i) + ": ";

                for(Place.OpeningPeriod hour : hours){
                    day += formatTime(""+hour.openTime) + " - "+
                            formatTime(""+ hour.closeTime) + " , ";
                }
                //Remove last " , "
                day = day.substring(0, day.lastIndexOf(" , ")) + "<br/>";

                // For Spanish, day 0 is held in tmpHour and appended after day 6.
                if(i != 0 || !"es".equals(currentLanguage)){
                    openingHours += day;
                }else{
                    tmpHour = day;
                }
            }
        }

        // In Spanish the first day of the week is listed last
        if(tmpHour!=null){
            openingHours += tmpHour;
        }

        // Strips the trailing <br/> left by the last day listed.
        if(openingHours.lastIndexOf("<br/>") != -1){
            openingHours = openingHours.substring(0, openingHours.lastIndexOf("<br/>"));
        }

        return openingHours;
    }

    /**
     * Left-pads to four digits and puts a colon after the first two, so "930" becomes "09:30"; a
     * longer value keeps its extra digits after the colon.
     */
    public static String formatTime(String time) {

        while(time.length() < 4) time = "0"+time;
        return time.substring(0, 2) + ":" + time.substring(2);
    }

    public static ArrayList<Place.OpeningPeriod> filterByDay(ArrayList<Place.OpeningPeriod> opening, int day) {

        ArrayList<Place.OpeningPeriod> filtered = new ArrayList<Place.OpeningPeriod>();

        for(Place.OpeningPeriod hour : opening){
            if(hour.openDay == day) filtered.add(hour);
        }
        return filtered;
    }

    public static String getDayName(Context context, int day) {
        String dayName = "";
        Resources resources = context.getResources();
        String[] daysOfWeek = resources.getStringArray(R.array.array_days_of_week);

        // An index beyond the array yields an empty name; getPriceLevel below does the same for
        // price levels.
        if(day < daysOfWeek.length)
            dayName = daysOfWeek[day];

        return dayName;
    }

    public static String getPriceLevel(Context context, int level) {

        String price = "";
        Resources resources = context.getResources();
        String[] priceLevel = resources.getStringArray(R.array.array_price_level);

        if(level < priceLevel.length)
            price = priceLevel[level];

        return price;
    }

}

/*
 * Robolectric tests that a Trip parsed from server JSON survives a Parcel round trip, that a
 * malformed date fails with ErrorException, and that DateUtils converts between epoch seconds,
 * Dates and date text.
 */
package com.torvera.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.torvera.exceptions.ErrorException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.Date;

import unnamed.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {

    @Test
    public void tripFromBackendJsonSurvivesAParcelWithNullFields() throws Exception {
        Trip trip = new Trip();
        trip.parseJson(new JSONObject("{\"id\":7,\"title\":\"Rome\",\"date_init\":\"2026-05-01\","
                + "\"created\":1400000000,\"User\":{\"id\":3,\"fullname\":\"Ana\"},\"stats\":{\"city_count\":2}}"));
        assertEquals(DateUtils.parseDate("2026-05-01"), trip.getDateInit());
        // created is read as epoch seconds, so 1400000000 becomes 1400000000000 milliseconds.
        assertEquals(new Date(1400000000000L), trip.getCreated());

        Parcel parcel = Parcel.obtain();
        trip.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        Trip copy = Trip.CREATOR.createFromParcel(parcel);

        assertEquals("Rome", copy.getTitle());
        assertEquals(trip.getDateInit(), copy.getDateInit());
        // date_end is absent from the JSON, so a null date must go through the parcel and come
        // back as null.
        assertNull(copy.getDateEnd());
        assertEquals("Ana", copy.getUser().getFullName());
        // city_count comes from the nested stats object.
        assertEquals(2, copy.getCityCount());
    }

    @Test
    public void aBadDateFromTheServerIsAParseError() throws Exception {
        try {
            new Trip().parseJson(new JSONObject("{\"date_init\":\"soon\"}"));
            fail();
        } catch (ErrorException e) {
            // The test expects code 2 for a date that can't be parsed.
            assertEquals(2, e.getErrorCode());
        }
    }

    @Test
    public void datesConvertBetweenSecondsAndText() throws Exception {
        assertEquals(new Date(1500000L), DateUtils.dateFromSeconds(1500));
        // 1999 ms gives 1 second, not 2, so the conversion truncates rather than rounds.
        assertEquals(1, DateUtils.toEpochSeconds(new Date(1999)));
        // A time after the date is ignored, giving the same Date as the date alone.
        assertEquals(DateUtils.parseDate("2026-05-01"), DateUtils.parseDate("2026-05-01T10:00"));
        try {
            DateUtils.parseDate("May 1");
            fail();
        } catch (ParseException expected) {
        }
    }
}

/*
 * Models a trip, filled from a server JSON object by parseJson and moved between Android
 * components as a Parcel. parseJson sets only keys that are present and non-null and maps both
 * JSON and date parsing failures to ErrorException with code 2. Travelers, places, progress, the
 * active flag and the owner are not read from JSON; parseJson leaves them as they are.
 * writeToParcel and readFromParcel share one field order, including size-prefixed traveler and
 * place lists, and CREATOR uses the private Parcel constructor. Equality depends on the id alone.
 */
package com.torvera.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.exceptions.ErrorException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DateUtils;
import unnamed.ParcelUtils;

public class Trip extends ParcelUtils implements Parcelable {

    /**
     * -1 means no id yet; equals and hashCode use only this value.
     */
    private int id = -1;
    private String title = "";
    private String text = "";
    /**
     * dateInit and dateEnd come from date strings via DateUtils.parseDate, while created and
     * updated come from second counts.
     */
    private Date dateInit = null;
    private Date dateEnd = null;
    private int days;
    /**
     * Held as a boolean but exchanged as an int, 1 for true and 0 for false, through
     * getPrivateFlag and setPrivateFlag.
     */
    private boolean privateFlag;
    /**
     * progress is compared with exactly 100 in isComplete.
     */
    private float progress;
    private Date created = null;
    private Date updated = null;
    private User user = new User();
    private String mapboxBgUrl = "";
    private String mapboxThumbUrl = "";
    private int cityCount;
    private int userCount;
    private String withPlanning = "";
    private String withJournal = "";
    private String withBookings = "";
    /**
     * The travelers and places lists are created once and never reassigned; the setters and
     * readFromParcel change their contents in place.
     */
    private ArrayList<Traveler> travelers = new ArrayList<Traveler>();
    private ArrayList<Place> places = new ArrayList<Place>();
    private String purchase = "";
    private String url = "";
    private boolean active;
    /**
     * owner is set only by setOwner and readFromParcel and travels last in the parcel.
     */
    private User owner = new User();

    public Trip() {
    }

    public Trip(int tripId) {
        this.id = tripId;
    }

    /**
     * String conversion returns the title.
     */
    @Override
    public String toString() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Trip)) return false;
        final Trip trip = (Trip) o;
        return getId() == trip.getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }

        @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each top-level key is checked with has and isNull so missing or null values keep the current
     * field. A malformed number, such as a non-numeric days, or a date string that
     * DateUtils.parseDate rejects stops the method partway with fields read so far already
     * changed.
     */
    public void parseJson(JSONObject jTrip) throws ErrorException {

        try {

            if (jTrip.has("id") && !jTrip.isNull("id"))
                id = jTrip.getInt("id");

            if (jTrip.has("title") && !jTrip.isNull("title"))
                title = jTrip.getString("title");

            if (jTrip.has("text") && !jTrip.isNull("text"))
                text = jTrip.getString("text");

            if (jTrip.has("date_init") && !jTrip.isNull("date_init"))
                dateInit = DateUtils.parseDate(jTrip.getString("date_init"));

            if (jTrip.has("date_end") && !jTrip.isNull("date_end"))
                dateEnd = DateUtils.parseDate(jTrip.getString("date_end"));

            if (jTrip.has("days") && !jTrip.isNull("days"))
                days = jTrip.getInt("days");

            // Only the integer 1 makes the trip private; 0 or any other integer such as 2 clears
            // the flag, overwriting an earlier true.
            if (jTrip.has("is_private") && !jTrip.isNull("is_private"))
                setPrivateFlag(jTrip.getInt("is_private"));

            // The nested User fills the existing user object in place, so user must be non-null
            // here.
            if (jTrip.has("User") && !jTrip.isNull("User")) {
                user.readFromJson(jTrip.getJSONObject("User"));
            }

            if (jTrip.has("purchase") && !jTrip.isNull("purchase"))
                purchase = jTrip.getString("purchase");

            // Seconds are multiplied by 1000 to give milliseconds, for example 1400000000 becomes
            // 1400000000000.
            if (jTrip.has("created") && !jTrip.isNull("created"))
                created = new Date(jTrip.getLong("created") * 1000);

            if (jTrip.has("updated") && !jTrip.isNull("updated"))
                updated = new Date((long) jTrip.getLong("updated") * 1000);

            if (jTrip.has("mapbox_bg_url") && !jTrip.isNull("mapbox_bg_url"))
                mapboxBgUrl = jTrip.getString("mapbox_bg_url");

            if (jTrip.has("mapbox_thumb_url") && !jTrip.isNull("mapbox_thumb_url"))
                mapboxThumbUrl = jTrip.getString("mapbox_thumb_url");

            if (jTrip.has("url") && !jTrip.isNull("url"))
                url = jTrip.getString("url");

            if (jTrip.has("with_planning") && !jTrip.isNull("with_planning"))
                withPlanning = jTrip.getString("with_planning");

            if (jTrip.has("with_journal") && !jTrip.isNull("with_journal"))
                withJournal = jTrip.getString("with_journal");

            if (jTrip.has("with_bookings") && !jTrip.isNull("with_bookings"))
                withBookings = jTrip.getString("with_bookings");

            // Counts sit in a nested stats object; each is read only if present and non-null.
            if (jTrip.has("stats") && !jTrip.isNull("stats")) {
                JSONObject jStats = jTrip.getJSONObject("stats");
                if (jStats.has("city_count") && !jStats.isNull("city_count"))
                    cityCount = jStats.getInt("city_count");
                if (jStats.has("user_count") && !jStats.isNull("user_count"))
                    userCount = jStats.getInt("user_count");
            }

        } catch (JSONException jException) {
            // Both failure kinds map to the same ErrorException with code 2, so callers cannot
            // tell a bad date from a bad JSON value.
            throw new ErrorException("Error parsing the response from server", 2);
        } catch (ParseException e) {
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }

    /**
     * Writes the parcel layout that readFromParcel reads back in the same order. Booleans go out
     * through getPrivateFlag and getActiveFlag as 1 or 0. Each list is written as its size
     * followed by its elements, for example two travelers give the int 2 then two traveler
     * entries, so the reader knows how many to read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(text);
        writeDate(dateInit, dest, flags);
        writeDate(dateEnd, dest, flags);
        dest.writeInt(days);
        dest.writeInt(getPrivateFlag());
        dest.writeFloat(progress);
        writeDate(created, dest, flags);
        writeDate(updated, dest, flags);
        dest.writeInt(travelers.size());
        for (Traveler traveler : travelers) {
            writeParcelable(traveler, dest, flags);
        }
        dest.writeInt(places.size());
        for (Place place : places) {
            writeParcelable(place, dest, flags);
        }
        writeParcelable(user, dest, flags);
        dest.writeString(purchase);
        dest.writeString(mapboxBgUrl);
        dest.writeString(mapboxThumbUrl);
        dest.writeString(url);
        dest.writeString(withPlanning);
        dest.writeString(withJournal);
        dest.writeString(withBookings);
        dest.writeInt(cityCount);
        dest.writeInt(userCount);
        dest.writeInt(getActiveFlag());
        writeParcelable(owner, dest, flags);
    }

    private Trip(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Reads in writeToParcel's order. The size read before each list sets how many elements
     * follow, and elements are appended, so calling this on a Trip whose lists already hold items
     * keeps those items in front. User and owner are replaced by the objects read.
     */
    public void readFromParcel(Parcel source) {
        id = source.readInt();
        title = source.readString();
        text = source.readString();
        dateInit = readDate(source);
        dateEnd = readDate(source);
        days = source.readInt();
        setPrivateFlag(source.readInt());
        progress = source.readFloat();
        created = readDate(source);
        updated = readDate(source);
        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            travelers.add((Traveler) readParcelable(source, Traveler.class.getClassLoader()));
        }
        size = source.readInt();
        for (int i = 0; i < size; i++) {
            places.add((Place) readParcelable(source, Place.class.getClassLoader()));
        }
        user = (User) readParcelable(source, User.class.getClassLoader());
        purchase = source.readString();
        mapboxBgUrl = source.readString();
        mapboxThumbUrl = source.readString();
        url = source.readString();
        withPlanning = source.readString();
        withJournal = source.readString();
        withBookings = source.readString();
        cityCount = source.readInt();
        userCount = source.readInt();
        setActiveFlag(source.readInt());
        owner = (User) readParcelable(source, User.class.getClassLoader());
    }

    /**
     * Required by Parcelable; createFromParcel passes through readTrip to the private constructor,
     * which starts with empty lists, and newArray uses newTripArray.
     */
    public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {
        public Trip readTrip(
                Parcel source) {
            return new Trip(source);
        }

        @Override
        public Trip createFromParcel(
                Parcel source) {
            return readTrip(source);
        }

        public Trip[] newTripArray(
                int size) {
            return new Trip[size];
        }

        @Override
        public Trip[] newArray(
                int size) {
            return newTripArray(size);
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDateInit() {
        return dateInit;
    }

    public void setDateInit(Date dateInit) {
        this.dateInit = dateInit;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public boolean isPrivate() {
        return privateFlag;
    }

    public void setPrivate(boolean aPrivate) {
        privateFlag = aPrivate;
    }

    public int getPrivateFlag() {
        return privateFlag ? 1 : 0;
    }

    public void setPrivateFlag(int privateFlag) {
        this.privateFlag = privateFlag == 1;
    }

    public void setProgress(float tripProgress) {
        this.progress = tripProgress;
    }

    public float getProgress() {
        return progress;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * True only when progress is exactly 100f; 99.9f or 100.5f both give false.
     */
    public boolean isComplete() {
        return progress == 100f;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Returns the live list, so changes made by the caller change this trip's travelers.
     */
    public ArrayList<Traveler> getTravelers() {
        return travelers;
    }

    /**
     * Copies the given elements into the existing list instead of keeping the caller's list, so
     * references obtained earlier from getTravelers see the new contents.
     */
    public void setTravelers(ArrayList<Traveler> travelers) {
        this.travelers.clear();
        this.travelers.addAll(travelers);
    }

    public ArrayList<Place> getPlaces() {
        return places;
    }

    /**
     * Same in-place copy as setTravelers, so lists from getPlaces stay current.
     */
    public void setPlaces(ArrayList<Place> places) {
        this.places.clear();
        this.places.addAll(places);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getMapboxBgUrl() {
        return mapboxBgUrl;
    }

    public void setMapboxBgUrl(String mapboxBgUrl) {
        this.mapboxBgUrl = mapboxBgUrl;
    }

    public String getMapboxThumbUrl() {
        return mapboxThumbUrl;
    }

    public void setMapboxThumbUrl(String mapboxThumbUrl) {
        this.mapboxThumbUrl = mapboxThumbUrl;
    }

    public int getCityCount() {
        return cityCount;
    }

    public void setCityCount(int cityCount) {
        this.cityCount = cityCount;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWithPlanning() {
        return withPlanning;
    }

    public void setWithPlanning(String withPlanning) {
        this.withPlanning = withPlanning;
    }

    public String getWithJournal() {
        return withJournal;
    }

    public void setWithJournal(String withJournal) {
        this.withJournal = withJournal;
    }

    public String getWithBookings() {
        return withBookings;
    }

    public void setWithBookings(String withBookings) {
        this.withBookings = withBookings;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Converts active to the 1 or 0 form used in the parcel; setActiveFlag maps only 1 back to
     * true.
     */
    public int getActiveFlag() {
        return active ? 1 : 0;
    }

    public void setActiveFlag(int activeFlag) {
        this.active = activeFlag == 1;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }
}

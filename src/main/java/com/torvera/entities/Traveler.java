/*
 * Models one traveler on a trip, read from a server JSON object by parseJson and passed between
 * Android components as a Parcel. parseJson copies the Facebook id, Twitter screen name and email
 * from the nested User, then lets user_data override one of them according to service.
 * writeToParcel and readFromParcel must keep the same field order, and CREATOR rebuilds instances
 * through the private Parcel constructor. Identity rests on the id alone.
 */
package com.torvera.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.exceptions.ErrorException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ParcelUtils;

public class Traveler extends ParcelUtils implements Parcelable {

    /**
     * -1 stands for an id not yet assigned; since equals compares ids only, all travelers still at
     * -1 are equal to each other.
     */
    private int id = -1;
    private int tripId;
    private User user = new User();
    private String service = "";
    private String userData = "";
    private String fullName = "";
    private String facebookId = "";
    private String twitterId = "";
    private String email = "";
    private String photoUrl = "";
    private Date created = null;
    /**
     * enabled is never set by parseJson; it changes only through setEnabled or readFromParcel.
     */
    private boolean enabled = false;

    public Traveler() {
    }

    /**
     * String conversion yields the full name, which is empty until parsed or set.
     */
    @Override
    public String toString() {
        return fullName;
    }

    /**
     * The given User is kept, not copied, so a later parseJson with a User key writes into that
     * same object.
     */
    public Traveler(User user) {
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void parseJson(JSONObject jTraveler) throws ErrorException {

        try {

            if (jTraveler.has("id") && !jTraveler.isNull("id"))
                id = jTraveler.getInt("id");

            if (jTraveler.has("trip_id") && !jTraveler.isNull("trip_id"))
                tripId = jTraveler.getInt("trip_id");

            // The three identity fields are first taken from the nested User; the user_data step
            // below runs afterwards so it can override one of them.
            if (jTraveler.has("User") && !jTraveler.isNull("User")) {
                user.readFromJson(jTraveler.getJSONObject("User"));
                facebookId = user.getFacebookId();
                twitterId = user.getTwitterScreenName();
                email = user.getEmail();

            }

            // service must be read before user_data, since the branch below chooses its target
            // field by service; if this JSON has no service, the value from an earlier parse or
            // the empty default is used, and it must be non-null for equals to be called on it.
            if (jTraveler.has("service") && !jTraveler.isNull("service"))
                service = jTraveler.getString("service");

            // user_data lands in one field chosen by service: for example service "twitter" with
            // user_data "abc" sets twitterId to "abc" while facebookId and email keep the User
            // values; any other service stores user_data only in userData.
            if (jTraveler.has("user_data") && !jTraveler.isNull("user_data")){
                userData = jTraveler.getString("user_data");
                if (service.equals("facebook"))
                    facebookId = userData;
                if (service.equals("twitter"))
                    twitterId = userData;
                if (service.equals("email"))
                    email = userData;
            }

            if (jTraveler.has("fullname") && !jTraveler.isNull("fullname"))
                fullName = jTraveler.getString("fullname");

            if (jTraveler.has("photo_url") && !jTraveler.isNull("photo_url"))
                photoUrl = jTraveler.getString("photo_url");

            if (jTraveler.has("created") && !jTraveler.isNull("created")) {
                created = new Date((long) jTraveler.getLong("created") * 1000);
            }

        } catch (JSONException jException) {
            // JSON failures become ErrorException with code 2, and fields read before the failure
            // stay updated.
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Traveler)) return false;
        final Traveler traveler = (Traveler) o;
        // Equality ignores every field except id.
        return getId() == traveler.getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }

    /**
     * Writes the layout read back by readFromParcel in the same order; enabled goes out as the int
     * 1 or 0 because Parcel gets no boolean here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(tripId);
        writeParcelable(user, dest, flags);
        dest.writeString(service);
        dest.writeString(userData);
        dest.writeString(fullName);
        dest.writeString(facebookId);
        dest.writeString(twitterId);
        dest.writeString(email);
        dest.writeString(photoUrl);
        writeDate(created, dest, flags);
        dest.writeInt(enabled ? 1 : 0);
    }

    private Traveler(Parcel parcel) {
        readFromParcel(parcel);
    }

    public void readFromParcel(Parcel source) {
        id = source.readInt();
        tripId = source.readInt();
        user = (User) readParcelable(source,User.class.getClassLoader());
        service = source.readString();
        userData = source.readString();
        fullName = source.readString();
        facebookId = source.readString();
        twitterId = source.readString();
        email = source.readString();
        photoUrl = source.readString();
        created = readDate(source);
        // Only 1 maps back to true, matching the 1 or 0 written by writeToParcel.
        enabled = source.readInt() == 1;
    }

    /**
     * Required by Parcelable: createFromParcel delegates through readTraveler to the private
     * Parcel constructor, and newArray through newTravelerArray.
     */
    public static final Parcelable.Creator<Traveler> CREATOR = new Parcelable.Creator<Traveler>() {
        public Traveler readTraveler(
                Parcel source) {
            return new Traveler(source);
        }

        @Override
        public Traveler createFromParcel(
                Parcel source) {
            return readTraveler(source);
        }

        public Traveler[] newTravelerArray(
                int size) {
            return new Traveler[size];
        }

        @Override
        public Traveler[] newArray(
                int size) {
            return newTravelerArray(size);
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

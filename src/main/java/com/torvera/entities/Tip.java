/*
 * Models a tip left on a place, filled from a server JSON object by parseJson and moved between
 * Android components as a Parcel. parseJson overwrites only the fields whose keys are present and
 * non-null, so absent keys leave defaults or earlier values in place, and a JSONException is
 * rethrown as ErrorException with code 2. writeToParcel and readFromParcel must list the fields in
 * exactly the same order, and CREATOR rebuilds a Tip through the private Parcel constructor.
 * Equality and hashing depend only on the id.
 */
package com.torvera.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.exceptions.ErrorException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ParcelUtils;

public class Tip extends ParcelUtils implements Parcelable {

    /**
     * -1 marks a tip whose id is not yet known; equals compares ids alone, so any two tips still
     * at -1 are equal.
     */
    private int tipId = -1;
    private String text = "";
    private String locale = "";
    private double grade = 0;
    private int likeCount;
    private int dislikeCount;
    /**
     * User and Like start as empty instances because parseJson fills them in place through
     * readFromJson and fromJson instead of creating new objects, so they must be non-null whenever
     * parseJson meets those keys.
     */
    private User user = new User();
    private Like like = new Like();
    private int placeId;
    private Date created = null;
    private Date updated = null;
    private String foursquareId = "";
    private String foursquareUrl = "";

    public Tip() {
    }

    public Tip(int id) {
        this.tipId = id;
    }

        @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each key is checked with has and isNull before reading, so a missing or JSON-null value
     * never replaces the current field. The nested stats, Place and Foursquare objects are opened
     * only when present, and their keys are checked the same way. A value of the wrong kind, such
     * as a non-numeric id, stops the method partway, and fields read before it stay updated.
     */
    public void parseJson(JSONObject jTip) throws ErrorException {

        try {

            if (jTip.has("id") && !jTip.isNull("id"))
                tipId = jTip.getInt("id");

            if (jTip.has("text") && !jTip.isNull("text"))
                text = jTip.getString("text");

            if (jTip.has("locale") && !jTip.isNull("locale"))
                locale = jTip.getString("locale");

            if (jTip.has("stats") && !jTip.isNull("stats")) {
                JSONObject jStats = jTip.getJSONObject("stats");
                if (jStats.has("grade") && !jStats.isNull("grade"))
                    grade = jStats.getDouble("grade");
                if (jStats.has("like_count") && !jStats.isNull("like_count"))
                    likeCount = jStats.getInt("like_count");
                if (jStats.has("dislike_count") && !jStats.isNull("dislike_count"))
                    dislikeCount = jStats.getInt("dislike_count");
            }

            if (jTip.has("created") && !jTip.isNull("created")) {
                // The server sends seconds since the epoch; multiplying by 1000 gives the
                // milliseconds Date expects, for example 1500000000 becomes 1500000000000.
                created = new Date((long) jTip.getLong("created") * 1000);
            }

            if (jTip.has("updated") && !jTip.isNull("updated"))
                updated = new Date((long) jTip.getLong("updated") * 1000);

            if (jTip.has("User") && !jTip.isNull("User")) {
                user.readFromJson(jTip.getJSONObject("User"));
            }

            if (jTip.has("Like") && !jTip.isNull("Like"))
                like.fromJson(jTip.getJSONObject("Like"));

            if (jTip.has("Place") && !jTip.isNull("Place")) {
                JSONObject jPlace = jTip.getJSONObject("Place");
                if (jPlace.has("id") && !jPlace.isNull("id"))
                    placeId = jPlace.getInt("id");
            }

            if (jTip.has("Foursquare") && !jTip.isNull("Foursquare")) {
                JSONObject jFoursquare = jTip.getJSONObject("Foursquare");
                if (jFoursquare.has("id") && !jFoursquare.isNull("id"))
                    foursquareId = jFoursquare.getString("id");
                if (jFoursquare.has("url") && !jFoursquare.isNull("url"))
                    foursquareUrl = jFoursquare.getString("url");
                // This Foursquare User is read into the same user object after the top-level User,
                // so its values are applied last.
                if (jFoursquare.has("User") && !jFoursquare.isNull("User"))
                    user.readFromJson(jFoursquare.getJSONObject("User"));
            }

        } catch (JSONException jException) {
            // Any JSON access failure is reported as ErrorException with code 2, and the
            // JSONException itself is not attached.
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tip)) return false;
        final Tip tip = (Tip) o;
        // Two tips are the same when their ids match, whatever their text or counts.
        return getId() == tip.getId();
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which compares only ids.
        return getId();
    }

        /**
         * Field order here is the parcel layout: readFromParcel reads the same fields in the same
         * order, so adding, removing or moving a field needs the same change in both methods.
         */
        @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tipId);
        dest.writeString(text);
        dest.writeString(locale);
        dest.writeDouble(grade);
        dest.writeInt(likeCount);
        dest.writeInt(dislikeCount);
        writeParcelable(user,dest,flags);
        writeParcelable(like,dest,flags);
        dest.writeInt(placeId);
        writeDate(created, dest, flags);
        writeDate(updated, dest, flags);
        dest.writeString(foursquareId);
        dest.writeString(foursquareUrl);
    }

    private Tip(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Reads fields in writeToParcel's order; user and like are replaced by the objects read from
     * the parcel rather than filled in place.
     */
    public void readFromParcel(Parcel source) {
        tipId = source.readInt();
        text = source.readString();
        locale = source.readString();
        grade = source.readDouble();
        likeCount = source.readInt();
        dislikeCount = source.readInt();
        user = (User) readParcelable(source,User.class.getClassLoader());
        like = (Like) readParcelable(source,Like.class.getClassLoader());
        placeId = source.readInt();
        created = readDate(source);
        updated = readDate(source);
        foursquareId = source.readString();
        foursquareUrl = source.readString();
    }

    /**
     * Android uses CREATOR to rebuild Tips from a Parcel; createFromParcel goes through readTip to
     * the private constructor, and newArray through newTipArray.
     */
    public static final Creator<Tip> CREATOR = new Creator<Tip>() {
        public Tip readTip(
                Parcel source) {
            return new Tip(source);
        }

        @Override
        public Tip createFromParcel(
                Parcel source) {
            return readTip(source);
        }

        public Tip[] newTipArray(
                int size) {
            return new Tip[size];
        }

        @Override
        public Tip[] newArray(
                int size) {
            return newTipArray(size);
        }
    };

    public int getId() {
        return tipId;
    }

    public void setId(int id) {
        this.tipId = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public double getGrade() {
        return grade;
    }

    public void setGrade(double grade) {
        this.grade = grade;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(int dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Like getLike() {
        return like;
    }

    public void setLike(Like like) {
        this.like = like;
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public Date getCreated() {
        return created;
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

    public String getFoursquareId() {
        return foursquareId;
    }

    public void setFoursquareId(String foursquareId) {
        this.foursquareId = foursquareId;
    }

    public String getFoursquareUrl() {
        return foursquareUrl;
    }

    public void setFoursquareUrl(String foursquareUrl) {
        this.foursquareUrl = foursquareUrl;
    }
}

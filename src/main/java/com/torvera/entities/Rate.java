/*
 * Holds a rating as an id, a place id, a user id and a value string, filled from a server JSON
 * object or an Android Parcel. fromJson keeps the defaults of -1 and the empty string for any key
 * that is missing or null, and converts parse failures to an ErrorException with code 2. Two
 * static helpers turn a value into a display label or a drawable resource, matching love, like, ok
 * and dislike.
 */
package com.torvera.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.R;
import com.torvera.exceptions.ErrorException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ParcelUtils;

public class Rate extends ParcelUtils implements Parcelable {

    private int id = -1;
    private int placeId = -1;
    /**
     * userId is a bare int here, not a User object.
     */
    private int userId = -1;
    private String value = "";
    /**
     * Constructor
     */
    public Rate() {

    }

    /**
     * Private constructor from parcel.
     * @param in
     */
    private Rate(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*****************************************************************************************
     *        Methods from JSON
     *****************************************************************************************/
    /**
     * Map Rate json to class
     */
    public void fromJson(JSONObject jsonObject) throws ErrorException {
        try {

            // Each key is checked for both presence and null before it is read, so partial JSON
            // leaves the remaining fields untouched.
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }
            if (jsonObject.has("place_id") && !jsonObject.isNull("place_id")) {
                placeId = jsonObject.getInt("place_id");
            }
            if (jsonObject.has("user_id") && !jsonObject.isNull("user_id")) {
                userId = jsonObject.getInt("user_id");
            }
            if (jsonObject.has("value") && !jsonObject.isNull("value")) {
                value = jsonObject.getString("value");
            }

        } catch (JSONException e) {
            // Code 2 marks a parse failure, and fields read before the failing key keep their new
            // values.
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }

    /*****************************************************************************************
     *        Methods from Parcelable
     *****************************************************************************************/
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, placeId, userId, value, and readFromParcel reads the three ints and the
        // string back in this same order.
        dest.writeInt(id);
        dest.writeInt(placeId);
        dest.writeInt(userId);
        dest.writeString(value);

    }

    public void readFromParcel(Parcel in) {
        id = in.readInt();
        placeId = in.readInt();
        userId = in.readInt();
        value = in.readString();
    }

    public static final Parcelable.Creator<Rate> CREATOR = new Parcelable.Creator<Rate>() {
        public Rate createFromParcel(Parcel in) {
            return new Rate(in);
        }
        public Rate[] newArray(int size) {
            return new Rate[size];
        }
    };

    // Getters & Setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static String labelFor(Context applicationContext, Rate rate) {
        // Checks the value against love, like, ok and dislike in turn and returns the matching
        // label string. Any other value, including the empty default or null, falls through to the
        // rate button text. Putting the literal first in each equals call keeps a null value from
        // throwing.
        return (("love".equals(rate.getValue()))?applicationContext.getString(R.string.label_love):
                ("like".equals(rate.getValue()))?applicationContext.getString(R.string.label_like):
                        ("ok".equals(rate.getValue()))?applicationContext.getString(R.string.label_ok):
                                ("dislike".equals(rate.getValue()))?applicationContext.getString(R.string.label_dislike):
                                        applicationContext.getString(R.string.button_rate));
    }

    public static int iconFor(String rateType) {
        // The starting value covers an unknown or null rateType, since each comparison puts the
        // literal first.
        int drawableRes = R.drawable.ic_been_poi;
        if("love".equals(rateType))
        {
            drawableRes = R.drawable.ic_been_poi;
        }
        else if("like".equals(rateType))
        {
            drawableRes = R.drawable.ic_been_poi;
        }
        else if("ok".equals(rateType))
        {
            drawableRes = R.drawable.ic_been_poi;
        }
        else if("dislike".equals(rateType))
        {
            drawableRes = R.drawable.ic_been_poi;
        }
        return drawableRes;
    }
}

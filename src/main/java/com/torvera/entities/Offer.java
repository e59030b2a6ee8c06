/*
 * Holds an offer as an id, a place id, a title and a web string, filled from a server JSON object
 * or rebuilt from an Android Parcel through CREATOR. fromJson overwrites only fields whose keys
 * are present and non-null, so the defaults of -1 and the empty string survive anything the server
 * omits. writeToParcel and readFromParcel share one field order: id, placeId, title, web.
 */
package com.torvera.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.exceptions.ErrorException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ParcelUtils;

public class Offer extends ParcelUtils implements Parcelable {

    /**
     * Both ids stay at -1 until JSON, a Parcel or a setter supplies a value.
     */
    private int id = -1;
    private int placeId = -1;
    private String title = "";
    private String web = "";

    public Offer() {

    }

    private Offer(Parcel in) {
        readFromParcel(in);
    }

    /*****************************************************************************************
     *        Overrides
     *****************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    /*****************************************************************************************
     *        Methods from JSON
     *****************************************************************************************/
    /**
     * Map offer json to class
     */
    public void fromJson(JSONObject jsonObject) throws ErrorException {
        try {

            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }
            // A place_id holding a non-numeric string makes getInt throw a JSONException, which
            // the catch below converts.
            if (jsonObject.has("place_id") && !jsonObject.isNull("place_id")) {
                placeId = jsonObject.getInt("place_id");
            }
            if (jsonObject.has("title") && !jsonObject.isNull("title")) {
                title = jsonObject.getString("title");
            }
            if (jsonObject.has("web") && !jsonObject.isNull("web")) {
                web = jsonObject.getString("web");
            }

        } catch (JSONException e) {

            // The caller receives an ErrorException with code 2 instead of the JSONException.
            // Fields already read before the failure, such as id, keep their new values.
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }

    /*****************************************************************************************
     *        Methods from Parcelable
     *****************************************************************************************/
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Two ints come first, then two strings, and readFromParcel must read them in the same
        // sequence or values shift into the wrong fields.
        dest.writeInt(id);
        dest.writeInt(placeId);
        dest.writeString(title);
        dest.writeString(web);

    }

    public void readFromParcel(Parcel in) {
        id = in.readInt();
        placeId = in.readInt();
        title = in.readString();
        web = in.readString();
    }


    public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }
        public Offer[] newArray(int size) {
            return new Offer[size];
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }
}

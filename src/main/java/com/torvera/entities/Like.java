/*
 * Records a like: its own id, the id and model name of the object liked, a value string and the
 * User who gave it. fromJson fills these from a server JSON object, leaves any absent or null key
 * at its default, and turns parse errors into an ErrorException with code 2. writeToParcel and
 * readFromParcel move the four plain fields and then the user in one shared order. The user goes
 * through the writeParcelable and readParcelable inherited from ParcelUtils.
 */
package com.torvera.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.exceptions.ErrorException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ParcelUtils;

public class Like extends ParcelUtils implements Parcelable {

    private int id = -1;
    private int objectId = -1;
    private String objectModel = "";
    private String value = "";
    /**
     * Starts as a fresh User so that fromJson can set its id without a null check.
     */
    private User user = new User();



    /**
     * Constructor
     */
    public Like() {
    }


    /**
     * Private constructor from parcel.
     * @param in
     */
    private Like(Parcel in) {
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
     * Map like json to class
     */
    public void fromJson(JSONObject jsonObject) throws ErrorException {
        try {

            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }

            if (jsonObject.has("value") && !jsonObject.isNull("value")) {
                value = jsonObject.getString("value");
            }

            // Only the user's id comes from the JSON, stored on the existing User object; the
            // other User fields stay as they were.
            if (jsonObject.has("user_id") && !jsonObject.isNull("user_id")) {
                user.setId(jsonObject.getInt("user_id"));
            }

            if (jsonObject.has("object_id") && !jsonObject.isNull("object_id")) {
                objectId = jsonObject.getInt("object_id");
            }

            if (jsonObject.has("object_model") && !jsonObject.isNull("object_model")) {
                objectModel = jsonObject.getString("object_model");
            }

        } catch (JSONException e) {

            // Code 2 is the value every fromJson in these entities uses for a parse failure.
            // Fields read before the failing key keep their new values.
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }


    /*****************************************************************************************
     *        Methods from Parcelable
     *****************************************************************************************/
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(objectId);
        dest.writeString(objectModel);
        dest.writeString(value);
        // The user goes last, after the four plain fields, and readFromParcel reads it back at the
        // same point with User's class loader.
        writeParcelable(user, dest, flags);
    }

    public void readFromParcel(Parcel in) {
        id = in.readInt();
        objectId = in.readInt();
        objectModel = in.readString();
        value = in.readString();
        // The result of readParcelable is cast to User and replaces the default instance.
        user = (User) readParcelable(in, User.class.getClassLoader());
    }


    public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
        public Like createFromParcel(Parcel in) {
            return new Like(in);
        }
        public Like[] newArray(int size) {
            return new Like[size];
        }
    };


    // Getters & Setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public String getObjectModel() {
        return objectModel;
    }

    public void setObjectModel(String objectModel) {
        this.objectModel = objectModel;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}

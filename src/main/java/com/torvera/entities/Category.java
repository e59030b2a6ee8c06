/*
 * Holds a category as an id, a name and a parent id, filled from a server JSON object by fromJson
 * or rebuilt from an Android Parcel through CREATOR. Fields start at -1 and the empty string.
 * fromJson only overwrites a field whose key is present and non-null. writeToParcel and
 * readFromParcel must keep the same field order, because the Parcel carries no names. Equality and
 * hashing rest on the id alone.
 */
package com.torvera.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.exceptions.ErrorException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ParcelUtils;

public class Category extends ParcelUtils implements Parcelable {

    /**
     * -1 marks an id not yet set, and parentId uses the same default, so a category whose JSON
     * lacks parent_id keeps -1.
     */
    private int id = -1;
    private String name = "";
    private int parentId = -1;

    /**
     * Constructor
     */
    public Category() {

    }

    /**
     * Constructor based on id
     * @param id
     */
    public Category(int id) {
        this.id = id;
    }

    /**
     * Constructor based on id and name
     * @param id
     * @param name
     */
    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Private constructor from parcel.
     * @param in
     */
    private Category(Parcel in) {
        // Fills every field from the parcel, so the initializers above are overwritten.
        readFromParcel(in);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /*****************************************************************************************
     *        Overrides
     *****************************************************************************************/
    @Override
    public boolean equals(Object o) {
        // Two categories are equal when their ids match, whatever their names or parents, so two
        // unsaved ones both at -1 compare equal.
        boolean equal = true;
        if(this ==o) {
            return true;
        }
        else if(!(o instanceof Category)) {
            return false;
        }
        else {
            Category category = (Category) o;
            if( this.getId()!= category.getId())
                equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which compares ids only.
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*****************************************************************************************
     *        Methods from JSON
     *****************************************************************************************/
    /**
     * Map category json data to class
     */
    public void fromJson(JSONObject jsonObject) throws ErrorException {
        try {

            // Checking has() and then !isNull() means an absent key or an explicit JSON null
            // leaves the current value, but a non-numeric id still makes getInt throw.
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }

            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                name = jsonObject.getString("name");
            }

            if (jsonObject.has("parent_id") && !jsonObject.isNull("parent_id")) {
                parentId = jsonObject.getInt("parent_id");
            }
        } catch (JSONException e) {
            // Any JSONException, for example an id given as "abc", becomes an ErrorException with
            // code 2, so callers see one error type.
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }

    /*****************************************************************************************
     *        Methods from Parcelable
     *****************************************************************************************/
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, name, parentId must match readFromParcel exactly, or values land in the
        // wrong fields.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(parentId);
    }

    public void readFromParcel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        parentId = in.readInt();
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}

/*
 * Holds one wishlist (title, owner, stats counters, timestamps, places, members, photos and flags)
 * loaded from a server JSON object and moved across Android Parcels. readFromJson copies only
 * present, non-null keys. It passes the nested "User" object to the owner's User.readFromJson and
 * builds each photo with Photo.fromJson. writeToParcel and readFromParcel must match value for
 * value and in order, and the owner and nested lists go through the inherited ParcelUtils helpers.
 * equals and hashCode depend on the id alone, so wishlists with the same id count as one in sets
 * and maps.
 */
package com.torvera.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.R;
import com.torvera.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ParcelUtils;

public class Wishlist extends ParcelUtils implements Parcelable {

    /**
     * Lets Android rebuild a Wishlist from a Parcel through the private constructor, which calls
     * readFromParcel.
     */
    public static final Parcelable.Creator<Wishlist> CREATOR = new Parcelable.Creator<Wishlist>() {
        public Wishlist createFromParcel(Parcel in) {
            return new Wishlist(in);
        }
        public Wishlist[] newArray(int size) {
            return new Wishlist[size];
        }
    };
    private String title = "";
    /**
     * visitedCount starts at -1, so a wishlist whose JSON had no stats.visited_count can be told
     * apart from one with 0 visits. The other counts and the id start at 0 unless a constructor
     * sets the id.
     */
    private int id, visitedCount = -1, placeCount, cityCount, loveCount, userCount;
    /**
     * Starts as an empty User with id -1, so readFromJson can fill the owner in place without
     * creating it.
     */
    private User owner = new User();
    /**
     * Set from JSON seconds or from a parcel; both stay null when no value arrives.
     */
    private Date created = null, updated = null;
    private ArrayList<User> users = new ArrayList<User>();
    private ArrayList<Place> places = new ArrayList<Place>();
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    private boolean collaborative, loved = false, shareable = false;
    private String url = "", type = "";

    public Wishlist() {
    }

    public Wishlist(int id) {
        this.id = id;
    }

    public Wishlist(int id, String title) {
        this.id = id;
        this.title = title;
    }

    private Wishlist(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Maps a type key to a localized title through the Context's string resources. A null or
     * unrecognised type gives "". For example, "my_food" returns the wishlist_title_my_food
     * string. The three checks compare against different keys, so at most one assignment runs.
     */
    public static String titleFor(Context c, String type) {
        String wishlistTitle = "";
        if(type != null && type.equals("my_vacations"))
            wishlistTitle = c.getString(R.string.wishlist_title_my_vacations);
        if(type != null && type.equals("my_events"))
            wishlistTitle = c.getString(R.string.wishlist_title_my_events);
        if(type != null && type.equals("my_food"))
            wishlistTitle = c.getString(R.string.wishlist_title_my_food);
        return wishlistTitle;
    }

    /**
     * Returns true for the same object, or for another Wishlist with an equal id. Title and
     * contents are ignored: wishlists with id 5 and titles "A" and "B" are equal. Two objects made
     * with the no-argument constructor are equal because both have id 0.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || !(!(o instanceof Wishlist) || getId() != ((Wishlist) o).getId());
    }

    @Override
    public int hashCode() {
        // Returns the id so that objects equal under equals hash alike, as HashMap and HashSet
        // require.
        return getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Scans photos in list order and returns the first one whose isMain is true. It returns null
     * when the list is empty or no photo is marked main, so callers must handle null.
     */
    public Photo getCoverPhoto(){
        for(Photo photo : photos)
            if(photo.isMain())
                return photo;

        return null;
    }

    /**
     * Sets the order readFromParcel depends on: the owner is written right after the title, then
     * the counts, the two dates, three size-prefixed lists, and the int flags, url, type and
     * shareable last.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        writeParcelable(owner, out, flags);
        out.writeInt(visitedCount);
        out.writeInt(placeCount);
        out.writeInt(cityCount);
        out.writeInt(loveCount);
        out.writeInt(userCount);
        writeDate(created, out, flags);
        writeDate(updated, out, flags);
        // Each list is written as its size followed by its elements, and the matching loop in
        // readFromParcel reads that many back.
        out.writeInt(places.size());
        for(Place place : places)
            writeParcelable(place, out, flags);
        out.writeInt(users.size());
        for(User user : users)
            writeParcelable(user, out, flags);
        out.writeInt(photos.size());
        for(Photo photo : photos)
            writeParcelable(photo, out, flags);
        out.writeInt(getCollaborativeInt());
        out.writeInt(getLovedInt());
        out.writeString(url);
        out.writeString(type);
        out.writeInt(getShareableInt());
    }

    /**
     * The owner is replaced by the object read from the parcel rather than filled in place. The
     * places, users and photos lists are appended to, so calling this on a populated Wishlist
     * keeps the old entries in front of the parcel's.
     */
    public void readFromParcel(Parcel in) {
        id = in.readInt();
        title = in.readString();
        owner = (User)readParcelable(in, User.class.getClassLoader());
        visitedCount = in.readInt();
        placeCount = in.readInt();
        cityCount = in.readInt();
        loveCount = in.readInt();
        userCount = in.readInt();
        created = readDate(in);
        updated = readDate(in);
        int size = in.readInt();
        for(int i = 0; i < size ; i++)
            places.add((Place)readParcelable(in, Place.class.getClassLoader()));
        size = in.readInt();
        for(int i = 0; i < size ; i++)
            users.add((User)readParcelable(in, User.class.getClassLoader()));
        size = in.readInt();
        for(int i = 0; i < size ; i++)
            photos.add((Photo)readParcelable(in, Photo.class.getClassLoader()));
        setCollaborativeInt(in.readInt());
        setLovedInt(in.readInt());
        url = in.readString();
        type = in.readString();
        setShareableInt(in.readInt());
    }

    /**
     * Updates this object in place and does not reset it first; keys that are missing or null keep
     * the current values. Unlike User.readFromJson it catches only JSONException, so any other
     * exception from the nested User or Photo parsing passes through unchanged.
     */
    public void readFromJson(JSONObject json) throws ErrorException {
        try {
            if (json.has("id") && !json.isNull("id"))
                id = json.getInt("id");

            if (json.has("title") && !json.isNull("title"))
                title = json.getString("title");

            // The JSON key is "User" with a capital U. It fills the existing owner object, so any
            // other reference to that same User sees the new values.
            if (json.has("User") && !json.isNull("User")) {
                JSONObject ownerJson = json.getJSONObject("User");
                owner.readFromJson(ownerJson);
            }

            // The server sends seconds, and Date expects milliseconds, hence the multiplication by
            // 1000. For example, 60 becomes a Date 60000 ms after the epoch. getLong returns a
            // long, so the product is computed in long arithmetic.
            if (json.has("created") && !json.isNull("created"))
                created = new Date(json.getLong("created") * 1000);

            if (json.has("updated") && !json.isNull("updated"))
                updated = new Date(json.getLong("updated") * 1000);

            if (json.has("stats") && !json.isNull("stats")) {
                JSONObject stats = json.getJSONObject("stats");
                if (stats.has("visited_count") && !stats.isNull("visited_count"))
                    visitedCount = stats.getInt("visited_count");

                if (stats.has("place_count") && !stats.isNull("place_count"))
                    placeCount = stats.getInt("place_count");

                if (stats.has("city_count") && !stats.isNull("city_count"))
                    cityCount = stats.getInt("city_count");

                if (stats.has("love_count") && !stats.isNull("love_count"))
                    loveCount = stats.getInt("love_count");

                if (stats.has("user_count") && !stats.isNull("user_count"))
                    userCount = stats.getInt("user_count");
            }

            // Only 1 sets loved to true; the key is "love", not "loved".
            if (json.has("love") && !json.isNull("love"))
                setLovedInt(json.getInt("love"));


            // Photos are appended, not replacing the list, so parsing the same JSON twice leaves
            // every photo in the list twice. getJSONObject throws JSONException if an element is
            // not an object, which ends the parse as an ErrorException.
            if (json.has("photos") && !json.isNull("photos")) {
                JSONArray photosArray = json.getJSONArray("photos");
                for (int i = 0; i < photosArray.length(); i++) {
                    JSONObject currentPhotoJSON = photosArray.getJSONObject(i);
                    Photo photo = new Photo();
                    photo.fromJson(currentPhotoJSON);
                    photos.add(photo);
                }
            }

            if (json.has("is_collaborative") && !json.isNull("is_collaborative"))
                setCollaborativeInt(json.getInt("is_collaborative"));

            if (json.has("url") && !json.isNull("url"))
                url = json.getString("url");

            if (json.has("type") && !json.isNull("type"))
                type = json.getString("type");

        } catch (JSONException je) {
            // Fields and photos set before the failing key keep their new values, since nothing is
            // rolled back.
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }

    @Override
    public String toString() {
        return title;
    }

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

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public int getVisitedCount() {
        return visitedCount;
    }

    public void setVisitedCount(int visitedCount) {
        this.visitedCount = visitedCount;
    }

    public int getPlaceCount() {
        return placeCount;
    }

    public void setPlaceCount(int placeCount) {
        this.placeCount = placeCount;
    }

    public int getCityCount() {
        return cityCount;
    }

    public void setCityCount(int cityCount) {
        this.cityCount = cityCount;
    }

    public int getLoveCount() {
        return loveCount;
    }

    public void setLoveCount(int loveCount) {
        this.loveCount = loveCount;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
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

    public ArrayList<Place> getPlaces() {
        return places;
    }

    /**
     * Copies into the existing list with clear then addAll. A null argument throws after the
     * clear, and passing the list from getPlaces empties it.
     */
    public void setPlaces(ArrayList<Place> places) {
        this.places.clear();
        this.places.addAll(places);
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    /**
     * Same copy-in-place rule as setPlaces; getCoverPhoto then searches the copied photos.
     */
    public void setPhotos(ArrayList<Photo> photos) {
        this.photos.clear();
        this.photos.addAll(photos);
    }

    public boolean isCollaborative() {
        return collaborative;
    }

    public void setCollaborative(boolean collaborative) {
        this.collaborative = collaborative;
    }

    public int getCollaborativeInt() {
        return collaborative ? 1 : 0;
    }

    /**
     * Only exactly 1 gives true; this is used when reading from both JSON and a parcel.
     */
    public void setCollaborativeInt(int collaborative) {
        this.collaborative = collaborative == 1;
    }

    public boolean isLoved() {
        return loved;
    }

    public void setLoved(boolean love) {
        this.loved = love;
    }

    public int getLovedInt() {
        return loved ? 1 : 0;
    }

    /**
     * Only exactly 1 gives true, matching the 1/0 that getLovedInt writes.
     */
    public void setLovedInt(int love) {
        this.loved = love == 1;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public int getShareableInt() {
        return shareable ? 1 : 0;
    }

    /**
     * Only exactly 1 gives true. readFromJson never sets this flag, so only a setter or a parcel
     * changes it.
     */
    public void setShareableInt(int shareable) {
        this.shareable = shareable == 1;
    }
}

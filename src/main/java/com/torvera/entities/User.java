/*
 * Holds one user's profile, social links, account flags, stats counters, wishlists and trips, and
 * moves that data between a server JSON object and an Android Parcel. readFromJson copies only
 * keys that are present and non-null, so a field with no key keeps its default or earlier value.
 * writeToParcel and readFromParcel are a pair that must write and read the same values in the same
 * order. The private Parcel constructor, reached through CREATOR, runs readFromParcel on a fresh
 * object. Boolean flags travel as ints in both formats: 1 means true and any other value means
 * false.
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

import unnamed.ParcelUtils;
import unnamed.DateUtils;

public class User extends ParcelUtils implements Parcelable {

    /**
     * Lets Android rebuild a User from a Parcel; createFromParcel runs the private constructor,
     * which reads the values back in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
    /**
     * -1 marks an id that was never set; it changes only through the id constructor, setId, an
     * "id" key in readFromJson, or a parcel.
     */
    private int id = -1;
    /**
     * Strings start as "" rather than null, so a User built with either public constructor returns
     * "" from these getters until they are filled.
     */
    private String fullName = "", username = "", email = "", web = "", about = "", cityTitle = "", photo = "", twitterId = "",
            twitterScreenName = "", facebookId = "", facebookLink = "", authToken = "", stash = "", purchase = "";
    /**
     * proAccountUntil, proAccount and purchase are set only by readFromJson and have no getters
     * here; writeToParcel does not include them, so a User rebuilt from a Parcel holds their
     * defaults.
     */
    private long proAccountUntil = 0;
    private int proAccount = 0;
    /**
     * Kept as a boolean but set from an int through setPrivate, both from JSON and from a parcel.
     */
    private boolean isPrivate;
    private Date birthday = null;
    private String gender = "none";
    /**
     * Filled from the nested "stats" object in readFromJson; each stays 0 when its key is missing.
     */
    private int tripCount, wishlistCount, loveWishlistCount, followerCount, followingCount, countryCount, cityCount, placeCount, wishCount;
    private double cityLat, cityLng;
    private boolean following = false;
    private String url = "";
    private boolean pro = false;
    private boolean initialFlow = false;
    private boolean followRequested = false;

    /**
     * These list objects are created once and never replaced: the setters copy into them and
     * readFromParcel appends to them, so a reference taken from a getter stays live.
     */
    private ArrayList<Wishlist> ownWishlists = new ArrayList<Wishlist>(), lovedWishlists = new ArrayList<Wishlist>();
    private ArrayList<Trip> trips = new ArrayList<Trip>();

    public User() {
    }

    /**
     * The lists are still empty at this point, so readFromParcel's appends leave exactly the
     * parcel's elements in them.
     */
    private User(Parcel in) {
        this.readFromParcel(in);
    }

    public User(int id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Updates this object in place and does not reset it first, so it can merge a partial response
     * into an existing User. Each key is tested with has and isNull before it is read, so a
     * missing key and an explicit JSON null are treated the same way: the field is left untouched.
     */
    public void readFromJson(JSONObject json) throws ErrorException {

        try {
            if (json.has("id") && !json.isNull("id"))
                id = json.getInt("id");

            if (json.has("fullname") && !json.isNull("fullname"))
                fullName = json.getString("fullname");

            if (json.has("username") && !json.isNull("username"))
                username = json.getString("username");

            if (json.has("email") && !json.isNull("email"))
                email = json.getString("email");

            if (json.has("web") && !json.isNull("web"))
                web = json.getString("web");

            if (json.has("about") && !json.isNull("about"))
                about = json.getString("about");

            if (json.has("city_title") && !json.isNull("city_title"))
                cityTitle = json.getString("city_title");

            if (json.has("city_lat") && !json.isNull("city_lat"))
                cityLat = json.getDouble("city_lat");

            if (json.has("city_lng") && !json.isNull("city_lng"))
                cityLng = json.getDouble("city_lng");

            if (json.has("photo") && !json.isNull("photo"))
                photo = json.getString("photo");

            // The nested "twitter" value must be a JSON object; getJSONObject throws JSONException
            // for any other type, and the catch below turns that into an ErrorException.
            if (json.has("twitter") && !json.isNull("twitter")) {
                JSONObject twitterObj = json.getJSONObject("twitter");

                if (twitterObj.has("id") && !twitterObj.isNull("id"))
                    twitterId = twitterObj.getString("id");

                if (twitterObj.has("screen_name") && !twitterObj.isNull("screen_name"))
                    twitterScreenName = twitterObj.getString("screen_name");

            }

            if (json.has("facebook") && !json.isNull("facebook")) {
                JSONObject facebookObj = json.getJSONObject("facebook");

                if (facebookObj.has("id") && !facebookObj.isNull("id"))
                    facebookId = facebookObj.getString("id");

                if (facebookObj.has("link") && !facebookObj.isNull("link"))
                    facebookLink = facebookObj.getString("link");
            }

            if (json.has("authtoken") && !json.isNull("authtoken"))
                authToken = json.getString("authtoken");

            if (json.has("pro_account") && !json.isNull("pro_account"))
                proAccount = json.getInt("pro_account");

            if (json.has("purchase") && !json.isNull("purchase"))
                purchase = json.getString("purchase");

            if (json.has("pro_account_until") && !json.isNull("pro_account_until"))
                proAccountUntil = json.getLong("pro_account_until");

            // Sent as an int; only 1 makes the user private, and setPrivate turns 0, 2 or any
            // other value into false.
            if (json.has("is_private") && !json.isNull("is_private"))
                setPrivate(json.getInt("is_private"));

            // A badly formatted birthday makes DateUtils.parseDate throw ParseException, which
            // ends the parse here and is rethrown as ErrorException below.
            if (json.has("birthday") && !json.isNull("birthday"))
                birthday = DateUtils.parseDate(json.getString("birthday"));

            if (json.has("gender") && !json.isNull("gender"))
                gender = json.getString("gender");

            // Every count is optional inside "stats"; a "stats" object that lacks a key leaves
            // that counter at its current value.
            if (json.has("stats") && !json.isNull("stats")) {
                JSONObject stats = json.getJSONObject("stats");

                if (stats.has("trip_count") && !stats.isNull("trip_count"))
                    tripCount = stats.getInt("trip_count");

                if (stats.has("wishlist_count") && !stats.isNull("wishlist_count"))
                    wishlistCount = stats.getInt("wishlist_count");

                if (stats.has("love_wishlist_count") && !stats.isNull("love_wishlist_count"))
                    loveWishlistCount = stats.getInt("love_wishlist_count");

                if (stats.has("follower_count") && !stats.isNull("follower_count"))
                    followerCount = stats.getInt("follower_count");

                if (stats.has("following_count") && !stats.isNull("following_count"))
                    followingCount = stats.getInt("following_count");

                if (stats.has("country_count") && !stats.isNull("country_count"))
                    countryCount = stats.getInt("country_count");

                if (stats.has("city_count") && !stats.isNull("city_count"))
                    cityCount = stats.getInt("city_count");

                if (stats.has("place_count") && !stats.isNull("place_count"))
                    placeCount = stats.getInt("place_count");

                if (stats.has("wish_count") && !stats.isNull("wish_count"))
                    wishCount = stats.getInt("wish_count");
            }

            if (json.has("following") && !json.isNull("following"))
                setFollowingInt(json.getInt("following"));

            if (json.has("url") && !json.isNull("url"))
                url = json.getString("url");

            if (json.has("pro") && !json.isNull("pro"))
                setPro(json.getInt("pro"));

            if (json.has("initial_flow") && !json.isNull("initial_flow"))
                setInitialFlowInt(json.getInt("initial_flow"));

            if (json.has("follow_requested") && !json.isNull("follow_requested"))
                setFollowRequested(json.getInt("follow_requested"));

        } catch (JSONException je) {
            // JSON type errors and birthday parse errors are reported as the same ErrorException.
            // Nothing is rolled back, so fields assigned before the failing key keep their new
            // values.
            throw new ErrorException("Error parsing the response from server", 2);
        } catch (ParseException e) {
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }

    /**
     * Sets the wire order that readFromParcel depends on; adding, removing or moving a value here
     * needs the same change at the same position there, or every later read takes the wrong data.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(fullName);
        out.writeString(username);
        out.writeString(email);
        out.writeString(web);
        out.writeString(about);
        out.writeString(cityTitle);
        out.writeDouble(cityLat);
        out.writeDouble(cityLng);
        out.writeString(photo);
        // twitterId, facebookId, twitterScreenName, facebookLink is not the order the fields are
        // declared in, but it is the order readFromParcel reads them back.
        out.writeString(twitterId);
        out.writeString(facebookId);
        out.writeString(twitterScreenName);
        out.writeString(facebookLink);
        out.writeString(authToken);
        out.writeString(stash);
        // Written as 1 or 0 through getPrivateInt so that setPrivate can restore it on read.
        out.writeInt(getPrivateInt());

        // Each list is written as its size followed by its elements. readFromParcel reads that
        // size first to know how many elements follow; an empty list writes only 0.
        out.writeInt(ownWishlists.size());
        for(Wishlist wishlist : ownWishlists)
            writeParcelable(wishlist, out, flags);

        out.writeInt(lovedWishlists.size());
        for(Wishlist wishlist : lovedWishlists)
            writeParcelable(wishlist, out, flags);

        out.writeInt(trips.size());
        for(Trip currentTrip : trips)
            writeParcelable(currentTrip, out, flags);

        // writeDate and readDate are the inherited ParcelUtils helpers and are used as a pair, so
        // birthday may be null here.
        writeDate(birthday, out, flags);
        out.writeString(gender);

        out.writeInt(tripCount);
        out.writeInt(wishlistCount);
        out.writeInt(loveWishlistCount);
        out.writeInt(followerCount);
        out.writeInt(followingCount);
        out.writeInt(countryCount);
        out.writeInt(cityCount);
        out.writeInt(placeCount);
        out.writeInt(wishCount);
        // The four boolean flags are sent as 1/0 ints and restored by the matching int setters in
        // readFromParcel.
        out.writeInt(getFollowingInt());
        out.writeString(url);
        out.writeInt(getProInt());
        out.writeInt(getInitialFlowInt());
        out.writeInt(getFollowRequestedInt());
    }

    /**
     * Mirrors writeToParcel step for step. The lists are appended to and not cleared, so calling
     * this on a User that already holds wishlists or trips adds the parcel's elements after the
     * existing ones.
     */
    public void readFromParcel(Parcel in) {
        id = in.readInt();
        fullName = in.readString();
        username = in.readString();
        email = in.readString();
        web = in.readString();
        about = in.readString();
        cityTitle = in.readString();
        cityLat = in.readDouble();
        cityLng = in.readDouble();
        photo = in.readString();
        twitterId = in.readString();
        facebookId = in.readString();
        twitterScreenName = in.readString();
        facebookLink = in.readString();
        authToken = in.readString();
        stash = in.readString();
        setPrivate(in.readInt());
        // The count written by writeToParcel controls the loop. For example, a count of 2 reads
        // two Wishlist entries, and a count of 0 reads none and goes straight to the next count.
        int size = in.readInt();
		for(int i = 0; i < size ; i++)
			ownWishlists.add((Wishlist)readParcelable(in, Wishlist.class.getClassLoader()));

        size = in.readInt();
		for(int i = 0; i < size ; i++)
			lovedWishlists.add((Wishlist)readParcelable(in, Wishlist.class.getClassLoader()));

        size = in.readInt();
		for(int i = 0; i < size ; i++)
			trips.add((Trip)readParcelable(in, Trip.class.getClassLoader()));

        birthday = readDate(in);
        gender = in.readString();

        tripCount = in.readInt();
        wishlistCount = in.readInt();
        loveWishlistCount = in.readInt();
        followerCount = in.readInt();
        followingCount = in.readInt();
        countryCount = in.readInt();
        cityCount = in.readInt();
        placeCount = in.readInt();
        wishCount = in.readInt();
        setFollowingInt(in.readInt());
        url = in.readString();
        setPro(in.readInt());
        setInitialFlowInt(in.readInt());
        setFollowRequested(in.readInt());
    }

    /**
     * Returns the full name, which is "" until it is set.
     */
    @Override
    public String toString() {
        return fullName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getCityTitle() {
        return cityTitle;
    }

    public void setCityTitle(String cityTitle) {
        this.cityTitle = cityTitle;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getStash() {
        return stash;
    }

    public void setStash(String stash) {
        this.stash = stash;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Converts the flag to 1 or 0 for writeToParcel.
     */
    public int getPrivateInt() {
        return isPrivate ? 1 : 0;
    }

    /**
     * Only exactly 1 gives true. For example, 1 makes the user private, while 0, -1 or 2 make the
     * user public.
     */
    public void setPrivate(int aPrivate) {
        isPrivate = aPrivate == 1;
    }

    public ArrayList<Wishlist> getOwnWishlists() {
        return ownWishlists;
    }

    /**
     * Copies into the existing list with clear then addAll. The argument must not be null, because
     * ArrayList.addAll throws NullPointerException after the list is already cleared. It must also
     * not be the list returned by getOwnWishlists, since clearing it first leaves nothing to add
     * back.
     */
    public void setOwnWishlists(ArrayList<Wishlist> ownWishlists) {
        this.ownWishlists.clear();
        this.ownWishlists.addAll(ownWishlists);
    }

    public ArrayList<Wishlist> getLovedWishlists() {
        return lovedWishlists;
    }

    /**
     * Same copy-in-place rule as setOwnWishlists.
     */
    public void setLovedWishlists(ArrayList<Wishlist> lovedWishlists) {
        this.lovedWishlists.clear();
        this.lovedWishlists.addAll(lovedWishlists);
    }

    public ArrayList<Trip> getTrips() {
        return trips;
    }

    /**
     * Same copy-in-place rule as setOwnWishlists.
     */
    public void setTrips(ArrayList<Trip> trips) {
        this.trips.clear();
        this.trips.addAll(trips);
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getTripCount() {
        return tripCount;
    }

    public void setTripCount(int tripCount) {
        this.tripCount = tripCount;
    }

    public int getWishlistCount() {
        return wishlistCount;
    }

    public void setWishlistCount(int wishlistCount) {
        this.wishlistCount = wishlistCount;
    }

    public int getLoveWishlistCount() {
        return loveWishlistCount;
    }

    public void setLoveWishlistCount(int loveWishlistCount) {
        this.loveWishlistCount = loveWishlistCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getCountryCount() {
        return countryCount;
    }

    public void setCountryCount(int countryCount) {
        this.countryCount = countryCount;
    }

    public int getCityCount() {
        return cityCount;
    }

    public void setCityCount(int cityCount) {
        this.cityCount = cityCount;
    }

    public int getPlaceCount() {
        return placeCount;
    }

    public void setPlaceCount(int placeCount) {
        this.placeCount = placeCount;
    }

    public int getWishCount() {
        return wishCount;
    }

    public void setWishCount(int wishCount) {
        this.wishCount = wishCount;
    }

    public double getCityLat() {
        return cityLat;
    }

    public void setCityLat(double cityLat) {
        this.cityLat = cityLat;
    }

    public double getCityLng() {
        return cityLng;
    }

    public void setCityLng(double cityLng) {
        this.cityLng = cityLng;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public String getTwitterScreenName() {
        return twitterScreenName;
    }

    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookLink() {
        return facebookLink;
    }

    public void setFacebookLink(String facebookLink) {
        this.facebookLink = facebookLink;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    /**
     * Used by writeToParcel; true becomes 1 and false becomes 0.
     */
    public int getFollowingInt() {
        return following ? 1 : 0;
    }

    /**
     * Shared by readFromJson and readFromParcel; only 1 sets following to true.
     */
    public void setFollowingInt(int following) {
        this.following = following == 1;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isPro() {
        return pro;
    }

    public int getProInt() {
        return pro ? 1 : 0;
    }

    /**
     * Takes the 1/0 int form; there is no boolean setter, so code outside must pass 1 for true.
     */
    public void setPro(int pro) {
        this.pro = pro == 1;
    }

    public boolean isInitialFlow() {
        return initialFlow;
    }

    public void setInitialFlow(boolean initialFlow) {
        this.initialFlow = initialFlow;
    }

    public int getInitialFlowInt() {
        return initialFlow ? 1 : 0;
    }

    /**
     * Only 1 sets the flag; readFromJson and readFromParcel both go through here.
     */
    public void setInitialFlowInt(int initialFlow) {
        this.initialFlow = initialFlow == 1;
    }

    public boolean isFollowRequested() {
        return followRequested;
    }

    /**
     * The 1/0 form that writeToParcel stores.
     */
    public int getFollowRequestedInt() {
        return (followRequested ? 1 : 0);
    }

    /**
     * The only setter for this flag; it takes the int form, where 1 means true.
     */
    public void setFollowRequested(int followRequested) {
        this.followRequested = followRequested == 1;
    }
}

/*
 * Describes one photo: a local id, a server id, a main flag, a vote count, an author name and
 * link, four size URLs and a file name. It is filled either from the server's JSON by fromJson or
 * from a Google Places photo entry by parseReferenceAndAttributions. Both paths can set the
 * fileName that fileNameForType later prefixes. urlForType and fileNameForType map the same nine
 * type numbers, 0 to 8, onto a URL and a per-type file name. Equality uses localId, and the Parcel
 * methods move the eleven fields in one shared order.
 */
package com.torvera.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.R;
import com.torvera.exceptions.ErrorException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ParcelUtils;

public class Photo extends ParcelUtils implements Parcelable {

    /**
     * localId defaults to -1 and drives equals and hashCode, while id holds the server's value.
     */
    private int localId = -1;
    private int id;
    private boolean main;
    private int voteCount;
    private String authorName = "";
    private String authorUrl = "";
    private String thumbUrl = "";
    private String listUrl = "";
    private String mobileUrl = "";
    private String webUrl = "";
    private String fileName = "";
    /**
     * Constructor
     */
    public Photo() {


    }

    public Photo(int localId) {
        this.localId = localId;
    }


    /**
     * Private constructor from parcel.
     * @param in
     */
    private Photo(Parcel in) {
        // Fills all eleven fields from the parcel, replacing the defaults.
        readFromParcel(in);
    }

    // Types: 0 thumb, 1 list, 2 mobile, 3 web, 4 user, 5 blurred, 6 trip, 7 fb user, 8 tw user
    public String urlForType(int type) {
        String photoUrl = "";
        switch (type) {
            case 0:
                photoUrl = thumbUrl;
                break;
            case 1:
                photoUrl = listUrl;
                break;
            case 2:
                photoUrl = mobileUrl;
                break;
            case 3:
                photoUrl = webUrl;
                break;
            case 4:
                photoUrl = webUrl;
                break;
            case 5:
                photoUrl = mobileUrl;
                break;
            case 6:
                photoUrl = webUrl;
                break;
            case 7:
                photoUrl = webUrl;
                break;
            case 8:
                photoUrl = webUrl;
                break;
        }
        return photoUrl;
    }

    public String fileNameForType(int type) {
        // Starts from the bare file name, so a type outside 0 to 8 returns it without a prefix.
        // For example, fileName "a.jpg" with type 7 gives "fb_user_a.jpg".
        String fileName = this.fileName;
        switch (type) {
            case 0:
                fileName = "thumb_"+this.fileName;
                break;
            case 1:
                fileName = "list_"+this.fileName;
                break;
            case 2:
                fileName = "mobile_"+this.fileName;
                break;
            case 3:
                fileName = "web_"+this.fileName;
                break;
            case 4:
                fileName = "user_"+this.fileName;
                break;
            case 5:
                fileName = "blurred_"+this.fileName;
                break;
            case 6:
                fileName = "trip_"+this.fileName;
                break;
            case 7:
                fileName = "fb_user_"+this.fileName;
                break;
            case 8:
                fileName = "tw_user_"+this.fileName;
                break;
        }
        return fileName;
    }

    /*****************************************************************************************
     *        Overrides
     *****************************************************************************************/
    @Override
    public boolean equals(Object o) {
        // Compares localId only, so two photos that never got a local id both hold -1 and count as
        // equal even with different server ids.
        boolean equal = true;
        if(this ==o) {
            return true;
        }
        else if(!(o instanceof Photo)) {
            return false;
        }
        else {
            Photo photo = (Photo) o;
            if( this.getLocalId()!= photo.getLocalId())
                equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return localId;
    }



    /*****************************************************************************************
     *        Methods from JSON
     *****************************************************************************************/
    /**
     * Map photo json to class
     */
    public void fromJson(JSONObject jsonObject) throws ErrorException {
        try {

            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                id = jsonObject.getInt("id");
            }

            // The author object is optional, and the name and url inside it are each read only
            // when present and non-null.
            if (jsonObject.has("author") && !jsonObject.isNull("author")) {
                JSONObject jsoAuthor = jsonObject.getJSONObject("author");
                if (jsoAuthor.has("name") && !jsoAuthor.isNull("name")) {
                    authorName = jsoAuthor.getString("name");
                }
                if (jsoAuthor.has("url") && !jsoAuthor.isNull("url")) {
                    authorUrl = jsoAuthor.getString("url");
                }
            }



            if (jsonObject.has("is_main") && !jsonObject.isNull("is_main")) {
                // is_main is read as an int; only 1 sets main, and any other number clears it.
                setMainFromInt(jsonObject.getInt("is_main"));
            }


            if (jsonObject.has("stats") && !jsonObject.isNull("stats")) {
                JSONObject jsoStats = jsonObject.getJSONObject("stats");
                if (jsoStats.has("vote_count") && !jsoStats.isNull("vote_count")) {
                    voteCount = jsoStats.getInt("vote_count");
                }

            }


            if (jsonObject.has("sizes") && !jsonObject.isNull("sizes")) {
                JSONObject jsoSizes = jsonObject.getJSONObject("sizes");
                if (jsoSizes.has("thumb") && !jsoSizes.isNull("thumb")) {
                    thumbUrl = jsoSizes.getString("thumb");
                }

                if (jsoSizes.has("list") && !jsoSizes.isNull("list")) {
                    listUrl = jsoSizes.getString("list");
                }

                if (jsoSizes.has("mobile") && !jsoSizes.isNull("mobile")) {
                    mobileUrl = jsoSizes.getString("mobile");
                }

                if (jsoSizes.has("web") && !jsoSizes.isNull("web")) {
                    webUrl = jsoSizes.getString("web");
                    // The file name is derived only when a web size arrives, from the last path
                    // segment of webUrl. Without one, fileName keeps its previous value.
                    this.deriveFileName();
                }
            }


        } catch (JSONException e) {

            throw new ErrorException("Error parsing the response from server", 2);
        }
    }

    /**
     *
     * Fill the photo from a Google Places photo json response
     *
     * */
    public void parseReferenceAndAttributions(Context context, JSONObject jsonPlace, boolean sensor, String language) throws ErrorException {
        try {
            if (jsonPlace.has("photo_reference") && !jsonPlace.isNull("photo_reference")) {
                String reference = jsonPlace.getString("photo_reference");
                // The request URL starts from the base in resources plus the place photo path.
                // Then key, reference, sensor as true or false, language and a 1600 by 1600 size
                // cap are appended as query parameters.
                String url = context.getString(R.string.google_api_base) + "/maps/api/place/photo?";
                url += "key=" + "YOUR_GOOGLE_API_KEY";
                url += "&photoreference=" + reference;
                url += "&sensor=" + sensor;
                url += "&language=" + language;
                url += "&maxwidth=1600";
                url += "&maxheight=1600";
                // Stored as mobileUrl, so urlForType 2 and 5 return this Places URL.
                this.setMobileUrl(url);
                // The file name is the first 30 characters of the reference with .jpg added.
                this.setFileName(reference.substring(0,30)+".jpg");
            }

            if (jsonPlace.has("html_attributions") && !jsonPlace.isNull("html_attributions")) {
                JSONArray jsoAttributions = jsonPlace.getJSONArray("html_attributions");
                // Each attribution overwrites the author fields, so the last entry in the array
                // decides the final name and url.
                for (int i = 0;i < jsoAttributions.length();i++) {
                    String authorHtml = jsoAttributions.getString(i);
                    if(authorHtml.indexOf("href=\"")!=-1) {
                        // Skips the six characters of href=" to reach the start of the URL, which
                        // ends at the first "> and is followed by the name up to </a>. For
                        // example, <a href="p">N</a> gives url p and name N.
                        this.setAuthorUrl(authorHtml.substring(authorHtml.indexOf("href=\"") + 6, authorHtml.indexOf("\">")));
                        this.setAuthorName(authorHtml.substring(authorHtml.indexOf("\">") + 2, authorHtml.indexOf("</a>")));
                    }
                    else {
                        // An attribution without a link becomes the author name whole, markup and
                        // all, and authorUrl keeps its earlier value.
                        this.setAuthorName(authorHtml);
                    }

                }
            }

        } catch (JSONException e) {
            // Any JSON type mismatch in the reference or the attributions becomes an
            // ErrorException with code 2.
            throw new ErrorException("Error parsing the response from server", 2);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /*****************************************************************************************
     *        Methods from Parcelable
     *****************************************************************************************/
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eleven fields go out in a fixed order, with main as 1 or 0, and readFromParcel must
        // mirror that order.
        dest.writeInt(localId);
        dest.writeInt(id);
        dest.writeString(authorName);
        dest.writeString(authorUrl);
        dest.writeInt(getMainAsInt());
        dest.writeInt(voteCount);
        dest.writeString(thumbUrl);
        dest.writeString(listUrl);
        dest.writeString(mobileUrl);
        dest.writeString(webUrl);
        dest.writeString(fileName);
    }

    public void readFromParcel(Parcel in) {
        localId = in.readInt();
        id = in.readInt();
        authorName = in.readString();
        authorUrl = in.readString();
        // main travels as an int and setMainFromInt turns it back into a boolean.
        setMainFromInt(in.readInt());
        voteCount = in.readInt();
        thumbUrl = in.readString();
        listUrl = in.readString();
        mobileUrl = in.readString();
        webUrl = in.readString();
        fileName = in.readString();

    }


    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };


    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public int getMainAsInt() {
        if(main)
            return 1;
        return 0;
    }

    public void setMainFromInt(int mainFlag) {
        // Only exactly 1 counts as true; 0, 2 and negative flags all give false.
        this.main = (mainFlag == 1);
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getListUrl() {
        return listUrl;
    }

    public void setListUrl(String listUrl) {
        this.listUrl = listUrl;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void deriveFileName() {
        // Takes everything after the last slash, so "x/y/p.jpg" gives "p.jpg". With no slash,
        // lastIndexOf returns -1, so the whole URL becomes the file name.
        this.fileName = webUrl.substring(webUrl.lastIndexOf("/")+1);
    }
}

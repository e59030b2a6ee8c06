/*
 * Describes one download as a list of ids, a URL, request parameters and headers, and a priority.
 * It also carries a tag, a result code, a result message, a status and a done flag, which start at
 * placeholder values. The public constructor fills the request part, and the result fields change
 * through setters or arrive from a Parcel. writeToParcel and readFromParcel walk the ten fields in
 * the same order, with the done flag sent as the int 1 or 0.
 */
package com.torvera.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DownloadRequest implements Parcelable {
    public static int STATE_IDLE = 0;
    public static int STATE_ACTIVE = 1;
    public static int STATE_DONE = 2;

    private ArrayList<Integer> ids;
    private String url;
    private HashMap<String, String> params;
    private HashMap<String, String> headers;
    private int priority;
    private String tag;
    private String resultCode = "EMPTY";
    private int status = 0;
    private String resultMessage = "EMPTY";
    private boolean done = false;

    public String getUrl() {
        return url;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Only 1 means done; 0, 2 or any other value clears the flag, which matches what getDoneFlag
     * produces on the way back.
     */
    public void setDone(int done) {
        if(done == 1)
            this.done = true;
        else
            this.done = false;
    }

    public int getDoneFlag() {
        if(done)
            return 1;
        return 0;
    }

    public DownloadRequest() {

    }

    private DownloadRequest(Parcel in) {
        readFromParcel(in);
    }

    public DownloadRequest(Object ids, String url, HashMap<String, String> params,
                           HashMap<String, String> headers, int priority) {
        // Only a Collection is copied into a new ArrayList, and any other object, including null,
        // leaves ids null. The elements are taken as Integers through an unchecked cast.
        this.ids = ids instanceof Collection ? new ArrayList<Integer>((Collection<Integer>) ids) : null;
        this.priority = priority;
        this.url = url;
        this.headers = headers;
        this.params = params;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeList(ids);
        dest.writeInt(priority);
        dest.writeMap(headers);
        dest.writeMap(params);
        dest.writeString(tag);
        dest.writeString(resultCode);
        dest.writeInt(status);
        dest.writeString(resultMessage);
        // The boolean travels as an int because readFromParcel hands it back to setDone as one.
        dest.writeInt(getDoneFlag());
    }

    public void readFromParcel(Parcel in) {
        url = in.readString();
        ids = in.readArrayList(null);
        priority = in.readInt();
        headers = in.readHashMap(null);
        params = in.readHashMap(null);
        tag = in.readString();
        resultCode = in.readString();
        status = in.readInt();
        resultMessage = in.readString();
        setDone(in.readInt());
    }

    public static final Parcelable.Creator<DownloadRequest> CREATOR = new Parcelable.Creator<DownloadRequest>() {
        public DownloadRequest createFromParcel(Parcel in) {
            return new DownloadRequest(in);
        }
        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };
}

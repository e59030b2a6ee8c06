/*
 * Pairs a currency code with a float rate and carries both across Android Parcels. writeToParcel
 * and readFromParcel use the same code-then-rate order, and the parcel constructor behind CREATOR
 * relies on it.
 */
package com.torvera.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class CurrencyTE implements Parcelable {
    private String code = "";
    private float rate;

    public CurrencyTE(String code, float rate) {
        this.code = code;
        this.rate = rate;
    }

    /**
     * The no-argument form leaves code empty and rate at 0.
     */
    public CurrencyTE() {

    }

    private CurrencyTE(Parcel in) {
        readFromParcel(in);
    }

    public String getCode() {
        return code;
    }

    public float getRate() {
        return rate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Code is written before rate, and reversing either side alone would misread the stream.
        dest.writeString(code);
        dest.writeFloat(rate);
    }

    public void readFromParcel(Parcel in) {
        code = in.readString();
        rate = in.readFloat();
    }

    public static final Parcelable.Creator<CurrencyTE> CREATOR = new Parcelable.Creator<CurrencyTE>() {
        public CurrencyTE createFromParcel(Parcel in) {
            return new CurrencyTE(in);
        }
        public CurrencyTE[] newArray(int size) {
            return new CurrencyTE[size];
        }
    };
}

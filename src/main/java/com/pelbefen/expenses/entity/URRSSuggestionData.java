/*
 * Holds one receipt-service suggestion: its value text, an integer type code and a confidence
 * score. The Parcel constructor reads value, type and confidence in the order writeToParcel writes
 * them, so changing either order breaks restoring. CREATOR lets typed lists of these, such as
 * those in URRSTransactionUploadData, be rebuilt.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class URRSSuggestionData implements Parcelable {
    public String value;
    public int type;
    public double confidence;

    public URRSSuggestionData(String value, int type, double confidence) {
        this.value = value;
        this.type = type;
        this.confidence = confidence;
    }

    public URRSSuggestionData(Parcel parcel) {
        this.value = parcel.readString();
        this.type = parcel.readInt();
        this.confidence = parcel.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.value);
        parcel.writeInt(this.type);
        parcel.writeDouble(this.confidence);
    }

    public static final Parcelable.Creator<URRSSuggestionData> CREATOR = new Parcelable.Creator<URRSSuggestionData>() {
        public URRSSuggestionData createFromParcel(Parcel parcel) {
            return new URRSSuggestionData(parcel);
        }

        public URRSSuggestionData[] newArray(int i) {
            return new URRSSuggestionData[i];
        }
    };
}

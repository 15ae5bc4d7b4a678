/*
 * Holds the metadata of one attachment in a form Android can parcel, with CREATOR rebuilding an
 * instance through the Parcel constructor, which passes each value it reads to the field
 * constructor.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Metadata of one attachment held by the server. Parcel order must match in writing and reading:
 * documentId, mimeType, dataSize, label, hasThumbnail.
 */
public class DocumentInfo implements Parcelable {

    public static final Creator<DocumentInfo> CREATOR = new Creator<DocumentInfo>() {
        @Override
        public DocumentInfo createFromParcel(Parcel in) {
            return new DocumentInfo(in);
        }

        @Override
        public DocumentInfo[] newArray(int size) {
            // Parcel uses this to size typed arrays, and every slot starts null.
            return new DocumentInfo[size];
        }
    };

    public String documentId;
    public String mimeType;
    public int dataSize;
    public String label;
    public boolean hasThumbnail;

    public DocumentInfo(String documentId, String mimeType, int dataSize, String label, boolean hasThumbnail) {
        this.documentId = documentId;
        this.mimeType = mimeType;
        this.dataSize = dataSize;
        this.label = label;
        this.hasThumbnail = hasThumbnail;
    }

    public DocumentInfo(Parcel in) {
        // Java evaluates these arguments left to right, so the reads happen in writing order; any
        // non-zero byte gives true.
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readByte() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(documentId);
        dest.writeString(mimeType);
        dest.writeInt(dataSize);
        dest.writeString(label);
        // The flag travels as a single byte, 1 or 0, which the Parcel constructor turns back into
        // a boolean.
        dest.writeByte((byte) (hasThumbnail ? 1 : 0));
    }
}

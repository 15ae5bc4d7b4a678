package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A pending edit of an expense the server already has: its server id and the ids of the
 * documents to delete there. Parent fields are written first by super.writeToParcel and read
 * first by super(parcel).
 */
public class ExternalTransactionUpdateUploadData extends ExternalTransactionUploadData {
    public String externalTransactionId;
    public List<String> documentIdsToRemove;

    /**
     * Takes uploadId and documentToAdd from the given upload data. The removal list is kept by
     * reference and may be null.
     */
    public ExternalTransactionUpdateUploadData(ExternalTransactionUploadData externalTransactionUploadData, String externalTransactionId, List<String> documentIdsToRemove) {
        // The arguments are evaluated before super runs, so a null upload data throws here.
        // uploadId and documentToAdd come from the same object as the base fields.
        super(externalTransactionUploadData, externalTransactionUploadData.uploadId, externalTransactionUploadData.documentToAdd);
        this.externalTransactionId = externalTransactionId;
        this.documentIdsToRemove = documentIdsToRemove;
    }

    public ExternalTransactionUpdateUploadData(Parcel parcel) {
        // The parent's fields are read first, then the fields below in writeToParcel's order.
        super(parcel);
        this.externalTransactionId = parcel.readString();
        // A list written as null reads back as null.
        this.documentIdsToRemove = parcel.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Must stay first, matching super(parcel) in the parcel constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.externalTransactionId);
        // A null list is written so that createStringArrayList reads it back as null.
        parcel.writeStringList(this.documentIdsToRemove);
    }

    public static final Parcelable.Creator<ExternalTransactionUpdateUploadData> CREATOR = new Parcelable.Creator<ExternalTransactionUpdateUploadData>() {
        public ExternalTransactionUpdateUploadData createFromParcel(Parcel parcel) {
            return new ExternalTransactionUpdateUploadData(parcel);
        }

        public ExternalTransactionUpdateUploadData[] newArray(int i) {
            return new ExternalTransactionUpdateUploadData[i];
        }
    };
}

package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

/**
 * A new expense queued locally for upload. uploadId is the local queue key and documentToAdd the
 * attachment to send with it. Parent fields are written first by super.writeToParcel and read
 * first by super(parcel).
 */
public class ExternalTransactionUploadData extends ExternalTransactionBase {
    public String uploadId;
    public DocumentUpload documentToAdd;

    /**
     * The base fields are copied; documentToAdd is kept by reference.
     */
    public ExternalTransactionUploadData(ExternalTransactionBase externalTransactionBase, String uploadId, DocumentUpload documentToAdd) {
        super(externalTransactionBase);
        this.uploadId = uploadId;
        this.documentToAdd = documentToAdd;
    }

    public ExternalTransactionUploadData(Parcel parcel) {
        super(parcel);
        this.uploadId = parcel.readString();
        // Uses DocumentUpload's class loader so that its class can be found. A null documentToAdd
        // reads back as null.
        this.documentToAdd = parcel.readParcelable(DocumentUpload.class.getClassLoader());
    }

    /**
     * Sets the time of day of the date to midnight, so only the day is sent. A null date stays
     * null.
     */
    public void clearDateTime() {
        if (date != null) {
            // Uses the default time zone, so the result is local midnight. For example,
            // 14:35:20.123 becomes 00:00:00.000 on the same local day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Assigns a new object, so other holders of the old Date instance see no change.
            date = new Date(calendar.getTimeInMillis());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Must stay first, matching super(parcel) in the parcel constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.uploadId);
        parcel.writeParcelable(this.documentToAdd, flags);
    }

    public static final Parcelable.Creator<ExternalTransactionUploadData> CREATOR = new Parcelable.Creator<ExternalTransactionUploadData>() {
        public ExternalTransactionUploadData createFromParcel(Parcel parcel) {
            return new ExternalTransactionUploadData(parcel);
        }

        public ExternalTransactionUploadData[] newArray(int i) {
            return new ExternalTransactionUploadData[i];
        }
    };
}

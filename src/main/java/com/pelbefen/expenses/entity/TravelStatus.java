/*
 * Holds a travel's validity, whether it is ready to submit, and an optional auto-submit date. It
 * is built from a date string or restored from a Parcel, and writes itself back to one. A missing
 * or unparseable date is kept as null, and a null date is parcelled as the text "null".
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.util.GeneralFunctionality;

import java.text.ParseException;
import java.util.Date;

public class TravelStatus implements Parcelable {
    public boolean isValid;
    public boolean isReadyToSubmit;
    public Date autoSubmitDate;

    /**
     * An auto-submit string the formatter cannot parse leaves the date null instead of failing.
     */
    public TravelStatus(boolean isValid, boolean isReadyToSubmit, String autoSubmitDateAsString) {
        this.isValid = isValid;
        this.isReadyToSubmit = isReadyToSubmit;

        try {
            this.autoSubmitDate = GeneralFunctionality.DATE_TIME_FORMATTER.parse(autoSubmitDateAsString);
        } catch (ParseException e) {
            this.autoSubmitDate = null;
        }
    }

    public TravelStatus(Parcel parcel) {
        this.isValid = parcel.readByte() != 0;
        this.isReadyToSubmit = parcel.readByte() != 0;

        try {
            this.autoSubmitDate = GeneralFunctionality.DATE_TIME_FORMATTER.parse(parcel.readString());
        } catch (ParseException e) {
            this.autoSubmitDate = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt((byte) (this.isValid ? 1 : 0));
        parcel.writeInt((byte) (this.isReadyToSubmit ? 1 : 0));
        // A null date is written as "null" because format needs a Date; the Parcel constructor's
        // ParseException branch then restores null if the formatter rejects that text.
        parcel.writeString(this.autoSubmitDate == null ? "null" : GeneralFunctionality.DATE_TIME_FORMATTER.format(this.autoSubmitDate));
    }

    public static final Parcelable.Creator<TravelStatus> CREATOR = new Parcelable.Creator<TravelStatus>() {
        public TravelStatus createFromParcel(Parcel parcel) {
            return new TravelStatus(parcel);
        }

        public TravelStatus[] newArray(int i) {
            return new TravelStatus[i];
        }
    };
}

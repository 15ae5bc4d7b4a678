package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.util.GeneralFunctionality;

import java.text.ParseException;
import java.util.Date;

public class RecordedData implements Parcelable {
    
    public static final Parcelable.Creator<RecordedData> CREATOR = new Parcelable.Creator<RecordedData>() {
        @Override
        public RecordedData createFromParcel(Parcel in) {
            return new RecordedData(in);
        }
        
        @Override
        public RecordedData[] newArray(int size) {
            return new RecordedData[size];
        }
    };
    
    public RecordedData(double v, Date start, Date stop) {
        value = v;
        startStamp = start;
        stopStamp = stop;
    }

    public RecordedData(Parcel in) {
        // A parcel from a record with a null timestamp holds empty strings, which fail to parse
        // and leave both stamps null.
        this(in.readDouble(), in.readString(), in.readString());
    }

    /**
     * If either stamp fails to parse, both are set to null.
     */
    public RecordedData(double v, String start, String stop) {
        value = v;
        try {
            startStamp = GeneralFunctionality.DATE_TIME_FORMATTER.parse(start);
            stopStamp = GeneralFunctionality.DATE_TIME_FORMATTER.parse(stop);
        } catch (ParseException e) {
            startStamp = null;
            stopStamp = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(value);
        // Stamps are written only when both are present; otherwise two empty strings are written,
        // which the Parcel constructor reads back as null stamps.
        if (startStamp != null && stopStamp != null) {
            dest.writeString(GeneralFunctionality.DATE_TIME_FORMATTER.format(startStamp));
            dest.writeString(GeneralFunctionality.DATE_TIME_FORMATTER.format(stopStamp));
        } else {
            dest.writeString("");
            dest.writeString("");
        }
    }
    
    public double value;
    public Date startStamp;
    public Date stopStamp;
}

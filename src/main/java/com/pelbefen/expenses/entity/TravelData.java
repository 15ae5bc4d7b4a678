/*
 * Models one travel: id, country, name, start and end dates, status, linked external transaction
 * ids, the total for those transactions and its currency. It can be built from date strings or
 * restored from an Android Parcel, and writeToParcel writes fields in the order the Parcel
 * constructor reads them. Dates travel as formatted text, with a null date written as "null". A
 * comparator orders travels by start date, newest first, and getDateAsString renders the date
 * range compactly.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.util.GeneralFunctionality;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TravelData implements Parcelable {
    public String travelId;
    public String countryCode;
    public String name;
    public Date startDate;
    public Date endDate;
    public TravelStatus status;
    public List<String> connectedExternalTransactionIds;
    public double totalAmountForTransactions;
    public Currency currency;

    public TravelData(String travelId, String countryCode, String name, String startDateAsString, String endDateAsString, TravelStatus status, List<String> connectedExternalTransactionIds, double totalAmountForTransactions, Currency currency) {
        this.travelId = travelId;
        this.countryCode = countryCode;
        this.name = name;

        // A date string the shared formatter cannot parse leaves the field null rather than
        // failing construction.
        try {
            this.startDate = GeneralFunctionality.DATE_TIME_FORMATTER.parse(startDateAsString);
        } catch (ParseException e) {
            this.startDate = null;
        }

        try {
            this.endDate = GeneralFunctionality.DATE_TIME_FORMATTER.parse(endDateAsString);
        } catch (ParseException e) {
            this.endDate = null;
        }

        this.status = status;
        // The ids are copied into a new list, so later changes to the caller's list do not reach
        // this object, and a null argument becomes an empty list.
        this.connectedExternalTransactionIds = new ArrayList<>();

        if (connectedExternalTransactionIds != null) {
            for (String id : connectedExternalTransactionIds) {
                this.connectedExternalTransactionIds.add(id);
            }
        }

        this.totalAmountForTransactions = totalAmountForTransactions;
        this.currency = currency;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any change to one method
     * must be mirrored in the other.
     */
    public TravelData(Parcel parcel) {
        this.travelId = parcel.readString();
        this.countryCode = parcel.readString();
        this.name = parcel.readString();

        // A null date arrives as the text "null"; if the formatter rejects it, the ParseException
        // branch restores null.
        try {
            this.startDate = GeneralFunctionality.DATE_TIME_FORMATTER.parse(parcel.readString());
        } catch (ParseException e) {
            this.startDate = null;
        }

        try {
            this.endDate = GeneralFunctionality.DATE_TIME_FORMATTER.parse(parcel.readString());
        } catch (ParseException e) {
            this.endDate = null;
        }

        this.status = (TravelStatus)parcel.readValue(TravelStatus.class.getClassLoader());
        this.connectedExternalTransactionIds = new ArrayList<>();
        parcel.readStringList(this.connectedExternalTransactionIds);
        this.totalAmountForTransactions = parcel.readDouble();
        this.currency = (Currency)parcel.readValue(Currency.class.getClassLoader());
    }

    /**
     * Orders by start date descending: a travel starting on day 10 of a month sorts before one
     * starting on day 2. A null first argument, or one without a start date, returns -1 and moves
     * ahead; otherwise a missing second one returns 1.
     */
    public static class TravelDataComparator implements Comparator<TravelData> {
        @Override
        public int compare(TravelData time1, TravelData time2) {
            if (time1 == null || time1.startDate == null) {
                return -1;
            }
            else if (time2 == null || time2.startDate == null) {
                return 1;
            }

            return time2.startDate.compareTo(time1.startDate);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.travelId);
        parcel.writeString(this.countryCode);
        parcel.writeString(this.name);
        // Writes the marker "null" instead of formatting a missing date, because format cannot
        // take null.
        parcel.writeString(this.startDate == null ? "null" : GeneralFunctionality.DATE_TIME_FORMATTER.format(this.startDate));
        parcel.writeString(this.endDate == null ? "null" : GeneralFunctionality.DATE_TIME_FORMATTER.format(this.endDate));
        // writeValue records the value's type, so the readValue call in the Parcel constructor can
        // rebuild the TravelStatus through its CREATOR.
        parcel.writeValue(this.status);
        parcel.writeStringList(this.connectedExternalTransactionIds);
        parcel.writeDouble(this.totalAmountForTransactions);
        parcel.writeValue(this.currency);
    }

    /**
     * Android finds this field by name to rebuild parcelled instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<TravelData> CREATOR = new Parcelable.Creator<TravelData>() {
        public TravelData createFromParcel(Parcel parcel) {
            return new TravelData(parcel);
        }

        public TravelData[] newArray(int i) {
            return new TravelData[i];
        }
    };

    /**
     * Both dates must be set, since setTime dereferences its argument. Fields shared by start and
     * end are printed once, on the end part.
     */
    public String getDateAsString() {
        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();

        calendarStart.setTime(this.startDate);
        calendarEnd.setTime(this.endDate);

        int startDay = calendarStart.get(Calendar.DAY_OF_MONTH);
        int endDay = calendarEnd.get(Calendar.DAY_OF_MONTH);
        int startMonth = calendarStart.get(Calendar.MONTH);
        int endMonth = calendarEnd.get(Calendar.MONTH);
        int startYear = calendarStart.get(Calendar.YEAR);
        int endYear = calendarEnd.get(Calendar.YEAR);

        // Month names come from the default locale and are cut to their first three letters.
        String[] months = new DateFormatSymbols().getMonths();

        String dateAsString = "";

        // The widest differing field decides the start part. Different years: day 28 of December
        // in year Y to day 3 of January gives "28 Dec Y - 3 Jan Y+1". Same year, different months:
        // "28 Feb - 3 Mar Y". Same month: "3-7 Mar Y".
        if (startYear != endYear) {
            dateAsString = String.valueOf(startDay) + " " + months[startMonth].substring(0, 3) + " " + startYear + " - ";
        } else if (startMonth != endMonth) {
            dateAsString = String.valueOf(startDay) + " " + months[startMonth].substring(0, 3) + " - ";
        } else if (startDay != endDay) {
            dateAsString = String.valueOf(startDay) + "-";
        }

        // Always appended; when start and end fall on the same day no branch above matches, so the
        // result is only this part, such as "5 Mar Y".
        dateAsString += endDay + " " + months[endMonth].substring(0, 3) + " " + endYear;

        return dateAsString;
    }
}

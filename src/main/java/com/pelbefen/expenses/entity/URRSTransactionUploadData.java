/*
 * Extends the external transaction upload data with a receipt response id and three suggestion
 * lists: expense type, currency and VAT. It is parcelled as the superclass fields first, then the
 * id, then the three lists in that fixed order, which the Parcel constructor reads back the same
 * way. The main constructor keeps the list references it is given.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class URRSTransactionUploadData extends ExternalTransactionUploadData {
    public String receiptResponseId;
    public ArrayList<URRSSuggestionData> expenseTypeSuggestionList;
    public ArrayList<URRSSuggestionData> currencySuggestionList;
    public ArrayList<URRSSuggestionData> vatSuggestionList;

    public URRSTransactionUploadData(ExternalTransactionBase externalTransactionBase, String userFeedback, DocumentUpload documentUpload, String receiptResponseId, ArrayList<URRSSuggestionData> expenseTypeSuggestionList, ArrayList<URRSSuggestionData> currencySuggestionList, ArrayList<URRSSuggestionData> vatSuggestionList) {
        super(externalTransactionBase, userFeedback, documentUpload);
        this.receiptResponseId = receiptResponseId;
        this.expenseTypeSuggestionList = expenseTypeSuggestionList;
        this.currencySuggestionList = currencySuggestionList;
        this.vatSuggestionList = vatSuggestionList;
    }

    /**
     * super(parcel) must run first because writeToParcel writes the superclass fields before this
     * class's own.
     */
    public URRSTransactionUploadData(Parcel parcel) {
        super(parcel);
        this.receiptResponseId = parcel.readString();
        // The lists are created empty here because readTypedList fills an existing list instead of
        // returning a new one.
        this.expenseTypeSuggestionList = new ArrayList<>();
        this.currencySuggestionList = new ArrayList<>();
        this.vatSuggestionList = new ArrayList<>();

        parcel.readTypedList(this.expenseTypeSuggestionList, URRSSuggestionData.CREATOR);
        parcel.readTypedList(this.currencySuggestionList, URRSSuggestionData.CREATOR);
        parcel.readTypedList(this.vatSuggestionList, URRSSuggestionData.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Must stay first, mirroring super(parcel) in the Parcel constructor, so each field is
        // read at the position it was written.
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.receiptResponseId);
        // Written in the same expense, currency, VAT order the Parcel constructor reads them;
        // swapping two would load suggestions into the wrong list.
        parcel.writeTypedList(this.expenseTypeSuggestionList);
        parcel.writeTypedList(this.currencySuggestionList);
        parcel.writeTypedList(this.vatSuggestionList);
    }

    public static final Parcelable.Creator<URRSTransactionUploadData> CREATOR = new Parcelable.Creator<URRSTransactionUploadData>() {
        public URRSTransactionUploadData createFromParcel(Parcel parcel) {
            return new URRSTransactionUploadData(parcel);
        }

        public URRSTransactionUploadData[] newArray(int i) {
            return new URRSTransactionUploadData[i];
        }
    };
}

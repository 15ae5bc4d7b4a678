/*
 * Carries mileage settings: a unit name, a conversion factor relating meters to that unit, a
 * default expense type id and the list of allowed expense type ids, and passes them through a
 * Parcel.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MileageData implements Parcelable {
    
    public static final Parcelable.Creator<MileageData> CREATOR = new Parcelable.Creator<MileageData>() {
        @Override
        public MileageData createFromParcel(Parcel in) {
            return new MileageData(in);
        }
        
        @Override
        public MileageData[] newArray(int size) {
            return new MileageData[size];
        }
    };
    
    /**
     * The codes are copied into a new list, so later changes to the caller's list do not affect
     * this object; null gives an empty list.
     */
    public MileageData(String aMileageUnitName, double aMileageUnitMetersConversionFactor,
                       String aDefaultMileageExpenseTypeCode, List<String> expenseTypeCodes) {
        mileageUnitName = aMileageUnitName;
        mileageUnitFromMetersConversionFactor = aMileageUnitMetersConversionFactor;
        defaultMileageExpenseTypeId = aDefaultMileageExpenseTypeCode;
        mileageExpenseTypeIds = new ArrayList<>();
        if (expenseTypeCodes != null) {
            for (String code : expenseTypeCodes) {
                mileageExpenseTypeIds.add(code);
            }
        }
    }
    
    public MileageData(Parcel in) {
        // Java evaluates the arguments left to right, matching the write order; passing null
        // leaves an empty list that readStringList then fills.
        this(in.readString(), in.readDouble(), in.readString(), null);
        in.readStringList(mileageExpenseTypeIds);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mileageUnitName);
        dest.writeDouble(mileageUnitFromMetersConversionFactor);
        dest.writeString(defaultMileageExpenseTypeId);
        dest.writeStringList(mileageExpenseTypeIds);
    }
    
    public String mileageUnitName;
    public double mileageUnitFromMetersConversionFactor;
    public String defaultMileageExpenseTypeId;
    public List<String> mileageExpenseTypeIds;
}

/*
 * Describes one expense type: its texts, flags for amount, quantity and currency entry, domestic
 * or abroad use, an account, and up to seven accounting dimensions plus tax code and tax system.
 * It is Parcelable: the Parcel constructor reads the 22 values back in the same order
 * writeToParcel writes them. Identity is the expenseTypeId alone, and a nested comparator sorts
 * types by description. isMileageType checks the id against mileage settings read from dynamic
 * preferences.
 */
package com.pelbefen.expenses.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.expenses.entity.travel.WSAccountingElement;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.util.Comparator;

public class ExpenseType implements Parcelable {

    /**
     * Used by Android to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<ExpenseType> CREATOR = new Creator<ExpenseType>() {
        @Override
        public ExpenseType createFromParcel(Parcel in) {
            return new ExpenseType(in);
        }

        @Override
        public ExpenseType[] newArray(int size) {
            return new ExpenseType[size];
        }
    };

    /**
     * The domestic and abroad parameters are stored in isAlwaysDomestic and isAlwaysAbroad.
     */
    public ExpenseType(String expenseTypeId, String company, String description, String name, String iconFileName,
                       String transactionTemplateText, boolean usesAmount, boolean usesQuantity, boolean canSetCurrency,
                       String receiptTypeId, boolean domestic, boolean abroad, String account,
                       WSAccountingElement dim1, WSAccountingElement dim2, WSAccountingElement dim3,
                       WSAccountingElement dim4, WSAccountingElement dim5, WSAccountingElement dim6,
                       WSAccountingElement dim7, WSAccountingElement taxCode, WSAccountingElement taxSystem) {
        this.expenseTypeId = expenseTypeId;
        this.company = company;
        this.description = description;
        this.name = name;
        this.iconFileName = iconFileName;
        this.transactionTemplateText = transactionTemplateText;
        this.usesAmount = usesAmount;
        this.usesQuantity = usesQuantity;
        this.canSetCurrency = canSetCurrency;
        this.receiptTypeId = receiptTypeId;
        this.isAlwaysDomestic = domestic;
        this.isAlwaysAbroad = abroad;
        this.account = account;
        this.dim1 = dim1;
        this.dim2 = dim2;
        this.dim3 = dim3;
        this.dim4 = dim4;
        this.dim5 = dim5;
        this.dim6 = dim6;
        this.dim7 = dim7;
        this.taxCode = taxCode;
        this.taxSystem = taxSystem;
    }

    /**
     * Reads values in the same order as writeToParcel: six strings, three booleans, a string, two
     * booleans, the account, then nine accounting elements. Booleans and elements were written
     * with writeValue, so each is read back with readValue and cast.
     */
    public ExpenseType(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), (boolean) in.readValue(boolean.class.getClassLoader()),
                (boolean) in.readValue(boolean.class.getClassLoader()),
                (boolean) in.readValue(boolean.class.getClassLoader()),
                in.readString(), (boolean) in.readValue(boolean.class.getClassLoader()),
                (boolean) in.readValue(boolean.class.getClassLoader()),
                in.readString(), (WSAccountingElement) in.readValue(WSAccountingElement.class.getClassLoader()),
                (WSAccountingElement) in.readValue(WSAccountingElement.class.getClassLoader()),
                (WSAccountingElement) in.readValue(WSAccountingElement.class.getClassLoader()),
                (WSAccountingElement) in.readValue(WSAccountingElement.class.getClassLoader()),
                (WSAccountingElement) in.readValue(WSAccountingElement.class.getClassLoader()),
                (WSAccountingElement) in.readValue(WSAccountingElement.class.getClassLoader()),
                (WSAccountingElement) in.readValue(WSAccountingElement.class.getClassLoader()),
                (WSAccountingElement) in.readValue(WSAccountingElement.class.getClassLoader()),
                (WSAccountingElement) in.readValue(WSAccountingElement.class.getClassLoader()));
    }

    /**
     * A null or empty id returns false without reading preferences. Otherwise the result is
     * whether the mileage expense type ids from the stored mileage data contain this id.
     */
    public boolean isMileageType(Context context) {
        if (expenseTypeId != null && !expenseTypeId.isEmpty()) {
            return ExpensesDynamicPreference.getMileageData(context).mileageExpenseTypeIds.contains(expenseTypeId);
        }
        return false;
    }

    public String expenseTypeId;
    public String company;
    public String description;
    public String name;
    public String iconFileName;
    public String transactionTemplateText;
    public boolean usesAmount;
    public boolean usesQuantity;
    public boolean canSetCurrency;
    public String receiptTypeId;
    public boolean isAlwaysDomestic;
    public boolean isAlwaysAbroad;
    public String account;
    public WSAccountingElement dim1;
    public WSAccountingElement dim2;
    public WSAccountingElement dim3;
    public WSAccountingElement dim4;
    public WSAccountingElement dim5;
    public WSAccountingElement dim6;
    public WSAccountingElement dim7;
    public WSAccountingElement taxCode;
    public WSAccountingElement taxSystem;

    /**
     * Orders types by description using String.compareTo, which is case-sensitive. If the first
     * type or its description is null, the result is -1. If only the second is null, the result is
     * 1. If both are null, the result is still -1.
     */
    public static class ExpenseTypeComparator implements Comparator<ExpenseType> {
        @Override
        public int compare(ExpenseType returnExpense, ExpenseType returnOtherExpense) {
            return (returnExpense == null || returnExpense.description == null) ? -1 :
                    (returnOtherExpense == null || returnOtherExpense.description == null)
                            ? 1 : returnExpense.description.compareTo(returnOtherExpense.description);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor, so the two must change
     * together. The accounting elements are written with writeValue, so WSAccountingElement must
     * be a type Parcel.writeValue accepts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.expenseTypeId);
        dest.writeString(this.company);
        dest.writeString(this.description);
        dest.writeString(this.name);
        dest.writeString(this.iconFileName);
        dest.writeString(this.transactionTemplateText);
        dest.writeValue(this.usesAmount);
        dest.writeValue(this.usesQuantity);
        dest.writeValue(this.canSetCurrency);
        dest.writeString(this.receiptTypeId);
        dest.writeValue(this.isAlwaysDomestic);
        dest.writeValue(this.isAlwaysAbroad);
        dest.writeString(this.account);
        dest.writeValue(this.dim1);
        dest.writeValue(this.dim2);
        dest.writeValue(this.dim3);
        dest.writeValue(this.dim4);
        dest.writeValue(this.dim5);
        dest.writeValue(this.dim6);
        dest.writeValue(this.dim7);
        dest.writeValue(this.taxCode);
        dest.writeValue(this.taxSystem);
    }

    /**
     * Equality and hashCode use expenseTypeId only; two types with null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExpenseType)) {
            return false;
        }

        ExpenseType eType = (ExpenseType) o;
        return expenseTypeId == null ? eType.expenseTypeId == null : expenseTypeId.equals(eType.expenseTypeId);
    }

    @Override
    public int hashCode() {
        // Returning 0 for a null id keeps hashCode consistent with equals, which treats all
        // null-id types as equal.
        return expenseTypeId == null ? 0 : expenseTypeId.hashCode();
    }

}

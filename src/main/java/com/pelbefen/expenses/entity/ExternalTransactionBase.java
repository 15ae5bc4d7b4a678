package com.pelbefen.expenses.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.expenses.entity.travel.Accounting;
import com.pelbefen.expenses.entity.travel.AttributeValue;
import com.pelbefen.expenses.entity.travel.ExpenseLine;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.util.GeneralFunctionality;

import java.util.Comparator;
import java.util.Date;

/**
 * The data common to every expense ("external transaction"): amount, quantity, date, type,
 * currency, VAT, description, GPS-recorded data and the cost-category values. Subclasses write
 * their own fields after these in writeToParcel and read them after super(parcel).
 */
public class ExternalTransactionBase implements Parcelable {

    public static final Parcelable.Creator<ExternalTransactionBase> CREATOR = new Parcelable.Creator<ExternalTransactionBase>() {
        public ExternalTransactionBase createFromParcel(Parcel parcel) {
            return new ExternalTransactionBase(parcel);
        }

        public ExternalTransactionBase[] newArray(int i) {
            return new ExternalTransactionBase[i];
        }
    };

    public String sourceId;
    public double amount;
    public double quantity;
    public Date date;
    public String expenseTypeId;
    public String currencyCode;
    public String vat;
    public String description;
    public RecordedData recordedData;
    public AttributeValue dim1;
    public AttributeValue dim2;
    public AttributeValue dim3;
    public AttributeValue dim4;
    public AttributeValue dim5;
    public AttributeValue dim6;
    public AttributeValue dim7;
    public AttributeValue taxCode;
    public AttributeValue taxSystem;

    /**
     * Stores the given objects as they are; nothing is copied.
     */
    public ExternalTransactionBase(String sourceId, double amount, double quantity, Date date, String expenseTypeId,
                                   String currencyCode, String vat, String description, RecordedData recordedData,
                                   AttributeValue dim1, AttributeValue dim2, AttributeValue dim3, AttributeValue dim4,
                                   AttributeValue dim5, AttributeValue dim6, AttributeValue dim7,
                                   AttributeValue taxCode, AttributeValue taxSystem) {
        this.sourceId = sourceId;
        this.amount = amount;
        this.quantity = quantity;
        this.date = date;
        this.expenseTypeId = expenseTypeId;
        this.currencyCode = currencyCode;
        this.vat = vat;
        this.description = description;
        this.recordedData = recordedData;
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
     * A new expense of the given type, dated now, with the type's template text as description,
     * no amount or quantity and empty cost-category values. A null type leaves the type id and
     * the description empty. The recorded data is an empty one (value 0, no stamps), as the
     * database gives back for an expense that has none.
     */
    public ExternalTransactionBase(ExpenseType expenseType, String currencyCode) {
        // Nine separate empty values rather than one shared object, so editing one dimension later
        // does not change the others.
        this("", 0.0, 0.0, GeneralFunctionality.getCurrentDate(),
                expenseType != null ? expenseType.expenseTypeId : "",
                currencyCode, "",
                expenseType != null && expenseType.transactionTemplateText != null ? expenseType.transactionTemplateText : "",
                new RecordedData(0.0, (Date) null, (Date) null),
                new AttributeValue("", ""), new AttributeValue("", ""), new AttributeValue("", ""),
                new AttributeValue("", ""), new AttributeValue("", ""), new AttributeValue("", ""),
                new AttributeValue("", ""), new AttributeValue("", ""), new AttributeValue("", ""));
    }

    /**
     * A new local expense made from a claim's expense line, with the line's date, type,
     * description, quantity and accounting values. The amount is the line's own-currency amount
     * with its currency; for a type whose currency is locked, the default-currency amount and the
     * default currency are used instead (as for synced expenses of such types), unless no default
     * currency is known.
     */
    public ExternalTransactionBase(Context context, ExpenseLine expenseLine) {
        // expenseLine and its accounting must not be null. The amount and currency code set here
        // may be replaced below.
        this("", expenseLine.getCurrencyAmount(), expenseLine.getNumberBase(), expenseLine.getExpenseDate(),
                expenseLine.getExpenseType(), expenseLine.getCurrencyCode(), "", expenseLine.getDescription(),
                new RecordedData(0.0, (Date) null, (Date) null),
                new AttributeValue(expenseLine.getAccounting().getDim1()),
                new AttributeValue(expenseLine.getAccounting().getDim2()),
                new AttributeValue(expenseLine.getAccounting().getDim3()),
                new AttributeValue(expenseLine.getAccounting().getDim4()),
                new AttributeValue(expenseLine.getAccounting().getDim5()),
                new AttributeValue(expenseLine.getAccounting().getDim6()),
                new AttributeValue(expenseLine.getAccounting().getDim7()),
                new AttributeValue(expenseLine.getAccounting().getTaxCode()),
                new AttributeValue(expenseLine.getAccounting().getTaxSystem()));
        // Reads the field expenseTypeId, which this(...) has already set from the line's type.
        ExpenseType expenseType = ExpensesDynamicPreference.getExpenseType(context, expenseTypeId);
        if (expenseType != null && !expenseType.canSetCurrency) {
            String defaultCurrencyCode = ExpensesDynamicPreference.getDefaultCurrencyCode(context);
            // An empty default currency counts as none, so the line's own currency is kept instead
            // of a blank code.
            if (defaultCurrencyCode != null && !defaultCurrencyCode.isEmpty()) {
                // Both are replaced together, so the amount and the currency code stay a matching
                // pair.
                amount = expenseLine.getAmount();
                currencyCode = defaultCurrencyCode;
            }
        }
    }

    /**
     * Copies every field. The date, the recorded data and the cost-category values are new
     * objects, so later changes to either transaction do not reach the other.
     */
    public ExternalTransactionBase(ExternalTransactionBase base) {
        // A null base throws here. Strings are shared, which is fine because they are immutable.
        this(base.sourceId, base.amount, base.quantity, copyDate(base.date), base.expenseTypeId,
                base.currencyCode, base.vat, base.description, copyRecordedData(base.recordedData),
                copyAttributeValue(base.dim1), copyAttributeValue(base.dim2), copyAttributeValue(base.dim3),
                copyAttributeValue(base.dim4), copyAttributeValue(base.dim5), copyAttributeValue(base.dim6),
                copyAttributeValue(base.dim7), copyAttributeValue(base.taxCode), copyAttributeValue(base.taxSystem));
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Dates and recorded data carry a
     * presence flag, so nulls survive the round trip.
     */
    public ExternalTransactionBase(Parcel parcel) {
        this.sourceId = parcel.readString();
        this.amount = parcel.readDouble();
        this.quantity = parcel.readDouble();
        this.date = readDate(parcel);
        this.expenseTypeId = parcel.readString();
        this.currencyCode = parcel.readString();
        this.vat = parcel.readString();
        this.description = parcel.readString();
        // A flag of 0 leaves recordedData null and skips the three reads. This mirrors the write
        // side, so later fields stay aligned.
        if (parcel.readByte() != 0) {
            double value = parcel.readDouble();
            Date startStamp = readDate(parcel);
            Date stopStamp = readDate(parcel);
            this.recordedData = new RecordedData(value, startStamp, stopStamp);
        }
        // readParcelable returns null for a value that was written as null. The nine reads must
        // stay in writeToParcel's order.
        this.dim1 = parcel.readParcelable(AttributeValue.class.getClassLoader());
        this.dim2 = parcel.readParcelable(AttributeValue.class.getClassLoader());
        this.dim3 = parcel.readParcelable(AttributeValue.class.getClassLoader());
        this.dim4 = parcel.readParcelable(AttributeValue.class.getClassLoader());
        this.dim5 = parcel.readParcelable(AttributeValue.class.getClassLoader());
        this.dim6 = parcel.readParcelable(AttributeValue.class.getClassLoader());
        this.dim7 = parcel.readParcelable(AttributeValue.class.getClassLoader());
        this.taxCode = parcel.readParcelable(AttributeValue.class.getClassLoader());
        this.taxSystem = parcel.readParcelable(AttributeValue.class.getClassLoader());
    }

    /**
     * An expense can be uploaded once it has an expense type; the server needs the type to read
     * the other fields.
     */
    public boolean isValidToUpload() {
        // Only null and empty are rejected. A type id made only of spaces counts as set.
        return expenseTypeId != null && !expenseTypeId.isEmpty();
    }

    /**
     * Compares the fields that are sent to the server. Cost categories are compared by their
     * value only, and a missing value equals an empty one. Recorded data is not compared.
     */
    public boolean isEqualToTransaction(ExternalTransactionBase other) {
        // Double.compare is not ==: NaN equals NaN, and 0.0 differs from -0.0.
        return other != null
                && GeneralFunctionality.compareStrings(sourceId, other.sourceId)
                && Double.compare(amount, other.amount) == 0
                && Double.compare(quantity, other.quantity) == 0
                && GeneralFunctionality.compareDates(date, other.date)
                && GeneralFunctionality.compareStrings(expenseTypeId, other.expenseTypeId)
                && GeneralFunctionality.compareStrings(currencyCode, other.currencyCode)
                && GeneralFunctionality.compareStrings(vat, other.vat)
                && GeneralFunctionality.compareStrings(description, other.description)
                && isSameAttributeValue(dim1, other.dim1)
                && isSameAttributeValue(dim2, other.dim2)
                && isSameAttributeValue(dim3, other.dim3)
                && isSameAttributeValue(dim4, other.dim4)
                && isSameAttributeValue(dim5, other.dim5)
                && isSameAttributeValue(dim6, other.dim6)
                && isSameAttributeValue(dim7, other.dim7)
                && isSameAttributeValue(taxCode, other.taxCode)
                && isSameAttributeValue(taxSystem, other.taxSystem);
    }

    /**
     * Orders by date: newest first when descending, oldest first otherwise. Null items and items
     * without a date go last in both orders.
     */
    public static class ExternalTransactionBaseComparator implements Comparator<ExternalTransactionBase> {
        private final boolean mDescending;

        public ExternalTransactionBaseComparator(boolean descending) {
            mDescending = descending;
        }

        @Override
        public int compare(ExternalTransactionBase transaction1, ExternalTransactionBase transaction2) {
            Date date1 = transaction1 != null ? transaction1.date : null;
            Date date2 = transaction2 != null ? transaction2.date : null;
            if (date1 == null || date2 == null) {
                // Handled before mDescending is applied, so undated items are not moved to the
                // front in descending order.
                return date1 == null ? (date2 == null ? 0 : 1) : -1;
            }
            // Swapping the arguments gives the reverse order. For example, in descending order a
            // later date returns -1 and comes first.
            return mDescending ? date2.compareTo(date1) : date1.compareTo(date2);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.sourceId);
        parcel.writeDouble(this.amount);
        parcel.writeDouble(this.quantity);
        // Writes a presence byte, then the millis only when a date is present. A bare writeLong
        // could not carry null.
        writeDate(parcel, this.date);
        parcel.writeString(this.expenseTypeId);
        parcel.writeString(this.currencyCode);
        parcel.writeString(this.vat);
        parcel.writeString(this.description);
        // The recorded data is written field by field, because RecordedData's own parcel form
        // cannot be read back when its stamps are null.
        parcel.writeByte((byte) (this.recordedData != null ? 1 : 0));
        if (this.recordedData != null) {
            parcel.writeDouble(this.recordedData.value);
            writeDate(parcel, this.recordedData.startStamp);
            writeDate(parcel, this.recordedData.stopStamp);
        }
        // writeParcelable records the class name first and accepts null. The parcel constructor
        // reads these nine back in the same order.
        parcel.writeParcelable(this.dim1, flags);
        parcel.writeParcelable(this.dim2, flags);
        parcel.writeParcelable(this.dim3, flags);
        parcel.writeParcelable(this.dim4, flags);
        parcel.writeParcelable(this.dim5, flags);
        parcel.writeParcelable(this.dim6, flags);
        parcel.writeParcelable(this.dim7, flags);
        parcel.writeParcelable(this.taxCode, flags);
        parcel.writeParcelable(this.taxSystem, flags);
    }

    private static void writeDate(Parcel parcel, Date date) {
        // A date at 1000 ms writes byte 1 then long 1000. A null date writes only byte 0. readDate
        // must mirror this.
        parcel.writeByte((byte) (date != null ? 1 : 0));
        if (date != null) {
            parcel.writeLong(date.getTime());
        }
    }

    private static Date readDate(Parcel parcel) {
        // Reads the long only when the flag is set. Reading it unconditionally would shift every
        // field after it.
        return parcel.readByte() != 0 ? new Date(parcel.readLong()) : null;
    }

    private static Date copyDate(Date date) {
        // Date is mutable, so a new instance keeps the copy independent of the original.
        return date != null ? new Date(date.getTime()) : null;
    }

    private static RecordedData copyRecordedData(RecordedData recordedData) {
        // The stamps are copied too, because they are mutable Dates.
        return recordedData != null ? new RecordedData(recordedData.value, copyDate(recordedData.startStamp), copyDate(recordedData.stopStamp)) : null;
    }

    private static AttributeValue copyAttributeValue(AttributeValue attributeValue) {
        // Keeps the description as well, although isSameAttributeValue compares only the value.
        return attributeValue != null ? new AttributeValue(attributeValue.getAttributeValue(), attributeValue.getDescription()) : null;
    }

    private static boolean isSameAttributeValue(AttributeValue attributeValue1, AttributeValue attributeValue2) {
        // A null object and a null value both map to "", so they match an empty value.
        // Descriptions are never compared.
        return GeneralFunctionality.compareStrings(
                attributeValue1 != null && attributeValue1.getAttributeValue() != null ? attributeValue1.getAttributeValue() : "",
                attributeValue2 != null && attributeValue2.getAttributeValue() != null ? attributeValue2.getAttributeValue() : "");
    }
}

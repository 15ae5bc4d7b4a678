package com.pelbefen.expenses.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.expenses.entity.travel.AttributeValue;
import com.pelbefen.expenses.entity.travel.WSAccountingElement;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * An expense already synced to the server, identified by externalTransactionId and carrying the
 * descriptions of its attached documents. Parent fields are written first by
 * super.writeToParcel and read first by super(parcel).
 */
public class ExternalTransactionData extends ExternalTransactionBase {
    public String externalTransactionId;
    public List<DocumentInfo> documents;

    /**
     * The base fields are copied; the documents list is kept by reference.
     */
    public ExternalTransactionData(ExternalTransactionBase externalTransactionBase, String externalTransactionId, List<DocumentInfo> documents) {
        // The base fields go through the copy constructor, so the date, recorded data and
        // dimensions are new objects. A null base throws.
        super(externalTransactionBase);
        this.externalTransactionId = externalTransactionId;
        this.documents = documents;
    }

    /**
     * A new expense of the given type that the server does not know yet: empty id, no documents.
     */
    public ExternalTransactionData(ExpenseType expenseType, String currencyCode) {
        super(expenseType, currencyCode);
        this.externalTransactionId = "";
        this.documents = new ArrayList<>();
    }

    /**
     * Copies every field, including each document description, so edits to the copy do not
     * reach the original. A null documents list stays null.
     */
    public ExternalTransactionData(ExternalTransactionData externalTransactionData) {
        super(externalTransactionData);
        this.externalTransactionId = externalTransactionData.externalTransactionId;
        if (externalTransactionData.documents != null) {
            this.documents = new ArrayList<>();
            for (DocumentInfo document : externalTransactionData.documents) {
                // Null entries stay null at the same position, so the copy keeps the original's
                // size and order.
                this.documents.add(document != null ? new DocumentInfo(document.documentId, document.mimeType,
                        document.dataSize, document.label, document.hasThumbnail) : null);
            }
        }
    }

    public ExternalTransactionData(Parcel parcel) {
        // Must come first: the parent's fields lead the parcel.
        super(parcel);
        this.externalTransactionId = parcel.readString();
        // A list written as null reads back as null.
        this.documents = parcel.createTypedArrayList(DocumentInfo.CREATOR);
    }

    /**
     * True when every cost category that the expense type shows has a value. An expense type
     * that is not known locally has nothing to check, so it passes.
     */
    public boolean hasCostCategoriesValue(Context context) {
        ExpenseType expenseType = ExpensesDynamicPreference.getExpenseType(context, expenseTypeId);
        // A null type passes at once. Otherwise evaluation stops at the first shown category
        // without a value.
        return expenseType == null
                || (hasCostCategoryValue(expenseType.dim1, dim1)
                && hasCostCategoryValue(expenseType.dim2, dim2)
                && hasCostCategoryValue(expenseType.dim3, dim3)
                && hasCostCategoryValue(expenseType.dim4, dim4)
                && hasCostCategoryValue(expenseType.dim5, dim5)
                && hasCostCategoryValue(expenseType.dim6, dim6)
                && hasCostCategoryValue(expenseType.dim7, dim7)
                && hasCostCategoryValue(expenseType.taxCode, taxCode)
                && hasCostCategoryValue(expenseType.taxSystem, taxSystem));
    }

    /**
     * A description is valid when it is not blank and has no square brackets, the same rule the
     * claim's expense lines follow.
     */
    public boolean hasValidDescription() {
        // For example, "  " fails as blank, "Taxi [A]" fails for its brackets, and "Taxi" passes.
        return description != null && !description.trim().isEmpty()
                && !description.contains("[") && !description.contains("]");
    }

    private static boolean hasCostCategoryValue(WSAccountingElement element, AttributeValue attributeValue) {
        // A category the type does not define or does not show needs no value. A shown one needs a
        // non-empty value, and spaces count as one.
        return element == null || !element.getShouldBeShown()
                || (attributeValue != null && attributeValue.getAttributeValue() != null && !attributeValue.getAttributeValue().isEmpty());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Parent fields first, then the id and the list, in the order the parcel constructor reads
        // them.
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.externalTransactionId);
        // A null list is written as length -1, which createTypedArrayList reads back as null.
        parcel.writeTypedList(this.documents);
    }

    public static final Parcelable.Creator<ExternalTransactionData> CREATOR = new Parcelable.Creator<ExternalTransactionData>() {
        public ExternalTransactionData createFromParcel(Parcel parcel) {
            return new ExternalTransactionData(parcel);
        }

        public ExternalTransactionData[] newArray(int i) {
            return new ExternalTransactionData[i];
        }
    };
}

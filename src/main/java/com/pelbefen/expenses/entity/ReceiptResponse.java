package com.pelbefen.expenses.entity;

import android.content.Context;

import com.google.api.client.util.Key;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.io.Serializable;
import java.util.List;

/**
 * Receipt result mapped by field name; the field names must match the response keys.
 */
public class ReceiptResponse implements Serializable {
    
    public static final int STATUS_NOT_SENT = 0;
    public static final int STATUS_UPLOADED = 1;
    public static final int STATUS_COMPLETED = 2;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public List<PredictedPair<String>> PredictedType;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public List<PredictedPair<String>> PredictedCurrency;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public List<PredictedPair<Double>> PredictedAmount;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public List<PredictedPair<String>> PredictedDate;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public List<PredictedPair<String>> PredictedVatNumber;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public List<PredictedPair<String>> PredictedCountry;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public String Status;

    @SuppressWarnings("UnusedDeclaration")
    @Key
    public String OcrText;
    
    @SuppressWarnings("AbbreviationUsage")
    @Key
    public double SuggestedAmount;
    
    @Key
    public String SuggestedCurrency;
    
    @Key
    public String SuggestedType;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public String SuggestedDate;
    
    @Key
    public String ErrorReason;

    @SuppressWarnings("AbbreviationUsage")
    @Key
    public double SuggestionsConfidenceLevel;

    @SuppressWarnings("UnusedDeclaration")
    @Key
    public String VatNumber;

    @SuppressWarnings("UnusedDeclaration")
    @Key
    public String SuggestedVatNumber;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public String Country;
    
    @SuppressWarnings("UnusedDeclaration")
    @Key
    public String SuggestedCountry;
    
    /** A reference to the receipt resource. */
    @Key
    public String FileUri;

    @SuppressWarnings({"UnusedDeclaration"})
    @Key
    public String ReceiptId;
    
    /** A reference to the resolved expense type of the receipt. */
    @SuppressWarnings({"UnusedDeclaration"})
    @Key
    public String ExpenseType;
    
    @SuppressWarnings({"UnusedDeclaration"})
    @Key
    public String Date;
    
    @SuppressWarnings({"UnusedDeclaration"})
    @Key
    public String DescriptionFromUser;
    
    @SuppressWarnings({"UnusedDeclaration"})
    @Key
    public double Amount;
    
    @SuppressWarnings({"UnusedDeclaration"})
    @Key
    public String ReceiptType;
    
    /** Known variables for common error cases */
    public static final String ERROR_OCR = "error_ocr";
    public static final String ERROR_CLASSIFICATION = "error_classification";
    public static final String ERROR_TIMEOUT = "error_timeout";
    public static final String ERROR_GENERAL = "error_general";
    
    /**
     * Checks run in order, so the first matching status picks the text; an unknown status gives an
     * empty string.
     */
    public String getErrorAsString(Context context) {
        String error = "";
        
        if (hasOcrError()) {
            // The numbers are title ids passed to ExpensesDynamicPreference.
            error = ExpensesDynamicPreference.getTitle(context, 231);
        } else if (hasClassificationError() || hasGeneralError()) {
            error = ExpensesDynamicPreference.getTitle(context, 232);
        } else if (hasTimeoutError()) {
            error = ExpensesDynamicPreference.getTitle(context, 234);
        }
        
        return error;
    }
        
    public boolean isCompleted() {
        // Status is compared ignoring case, e.g. "Completed" matches.
        return (Status != null) && (Status.toLowerCase().compareTo("completed") == 0);
    }
    
    /**
     * this receipt is either completed successfully, or fails due to specific error conditions. Either way, no other receipt
     * data can be received, and at this stage all that is relevant is the ErrorReason / Status merged into a single field.
     */
    public boolean isProcessed() {
        // Any ErrorReason counts as processed, but only when Status is also non-null.
        return (Status != null) && ((Status.toLowerCase().compareTo("completed") == 0) || ErrorReason != null);
    }
    
    /**
     * @return whether the receipt currently has an error
     */
    public boolean hasError() {
        return (hasOcrError() || hasClassificationError() || hasTimeoutError() || hasGeneralError());
    }
    
    /**
     * @return whether the receipt currently has a ocr error (cannot be classified)
     */
    public boolean hasOcrError() {
        // Status is lowercased before comparing, so the error constants must stay lowercase.
        return (Status != null) && Status.toLowerCase().equals(ERROR_OCR);
    }
    
    /**
     * @return whether the receipt currently has a classification error (cannot set expense type)
     */
    public boolean hasClassificationError() {
        return (Status != null) && Status.toLowerCase().equals(ERROR_CLASSIFICATION);
    }
    
    /**
     * @return whether the receipt currently has a timeout error (cannot be classified)
     */
    public boolean hasTimeoutError() {
        return (Status != null) && Status.toLowerCase().equals(ERROR_TIMEOUT);
    }
    
    /**
     * @return whether the receipt currently has a general error
     */
    public boolean hasGeneralError() {
        return (Status != null) && Status.toLowerCase().equals(ERROR_GENERAL);
    }
    
}

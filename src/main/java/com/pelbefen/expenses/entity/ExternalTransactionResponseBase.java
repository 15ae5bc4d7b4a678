package com.pelbefen.expenses.entity;

/**
 * Outcome of an upload, update or delete of an expense. A failed one is kept in the upload_error
 * table under its uploadId.
 */
public class ExternalTransactionResponseBase {
    public boolean isSuccess;
    public String errorMessage;
    public String uploadId;

    public ExternalTransactionResponseBase(boolean isSuccess, String errorMessage, String uploadId) {
        this.isSuccess = isSuccess;
        this.errorMessage = errorMessage;
        // Stored as given. Nothing here checks errorMessage or uploadId against isSuccess.
        this.uploadId = uploadId;
    }
}

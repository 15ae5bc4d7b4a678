package com.pelbefen.expenses.entity;

/**
 * Server answer to AddExternalTransaction and UpdateExternalTransaction: the expense as the server
 * stored it (may be null) and the travel it was connected to.
 */
public class ExternalTransactionUploadResponse extends ExternalTransactionResponseBase {
    public ExternalTransactionData externalTransaction;
    public String travelId;

    public ExternalTransactionUploadResponse(boolean isSuccess, String message, String uploadId, ExternalTransactionData externalTransaction, String travelId) {
        super(isSuccess, message, uploadId);
        this.externalTransaction = externalTransaction;
        // Nothing here ties externalTransaction or travelId to isSuccess. Check isSuccess and null
        // before using them.
        this.travelId = travelId;
    }
}

package com.pelbefen.expenses.entity;

/**
 * Server answer to DeleteExternalTransaction. The answer carries no upload id, so uploadId starts
 * empty and the caller sets it.
 */
public class ExternalTransactionDeleteResponse extends ExternalTransactionResponseBase {

    public ExternalTransactionDeleteResponse(boolean isSuccess, String message) {
        // uploadId starts as "" rather than null, so it is non-null until the caller sets it.
        super(isSuccess, message, "");
    }
}

/*
 * Per-position receipt updates: fill in values from a response, mark completed or refreshing, or
 * record an error.
 */
package com.pelbefen.expenses.interfaces;

import com.pelbefen.expenses.entity.ReceiptResponse;

public interface IReceipt {

    void setReceiptValues(int position, ReceiptResponse receiptResponse);

    void setReceiptToCompleted(int position, String errorMessage);

    void setReceiptToRefreshing(int position);

    void setReceiptError(int position, String errorMessage);

}

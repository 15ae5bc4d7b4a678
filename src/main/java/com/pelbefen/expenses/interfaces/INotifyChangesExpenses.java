/*
 * Callback that cancels a modified transaction, identified by its id.
 */
package com.pelbefen.expenses.interfaces;

public interface INotifyChangesExpenses {
    void cancelModifiedTransaction(String transactionId);
}

/*
 * Tracks lock errors, locks or unlocks expenses, and reports whether a transaction is syncing.
 */
package com.pelbefen.expenses.interfaces;

public interface ISync {

    boolean hasLockError();

    void setLockError(Boolean bool);

    void lockExpense(String transactionIds);

    void unlockExpense();

    boolean isSyncingExpense(String transactionId);
}

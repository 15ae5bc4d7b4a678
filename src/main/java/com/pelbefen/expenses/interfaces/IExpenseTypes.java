/*
 * Callback that applies a chosen ExpenseType or starts expense type synchronization.
 */
package com.pelbefen.expenses.interfaces;

import com.pelbefen.expenses.entity.ExpenseType;

public interface IExpenseTypes {

    void updateSelectedExpenseType(ExpenseType expenseType);

    void syncExpenseTypes();
}

/*
 * Builds an expense-line patch that removes the line with the given ExpenseLineId.
 */
package com.pelbefen.expenses.entity.travel

class DeleteExpenseLinePatchOperation(expenseLineId: Int) : ExpenseLinePatchOperation("RemoveById", hashMapOf("ExpenseLineId" to expenseLineId))

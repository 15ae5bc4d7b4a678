/*
 * Lists the three modes an expense line can be in.
 */
package com.pelbefen.expenses.entity.travel

enum class ExpenseLineMode {
    NORMAL, REJECTED, SUBMITTING
}

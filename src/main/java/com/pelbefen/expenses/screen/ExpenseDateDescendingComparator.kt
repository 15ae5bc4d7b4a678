/*
 * Sorts expense lines by expenseDate, newest first, by swapping the arguments to compareValues, so
 * null dates sort last.
 */
package com.pelbefen.expenses.screen

import com.pelbefen.expenses.entity.travel.ExpenseLine
import kotlin.comparisons.compareValues

class ExpenseDateDescendingComparator : Comparator<ExpenseLine> {
    override fun compare(o: ExpenseLine, o1: ExpenseLine) = compareValues(o1.expenseDate, o.expenseDate)
}

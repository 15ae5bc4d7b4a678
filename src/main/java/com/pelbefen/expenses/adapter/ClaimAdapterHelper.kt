/*
 * Turns claims into string maps for a grouped list: a group header map carries only a title, and
 * each claim row map carries purpose, date, expense count and a total with the default currency
 * code. Each FROM array lines up by index with its TO array of view ids, so a key added to a map
 * needs a matching entry at the same position in both arrays.
 */
package com.pelbefen.expenses.adapter

import android.content.Context
import com.pelbefen.expenses.R
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.util.DataFormatFunctionality
import java.util.HashMap

class ClaimAdapterHelper {
  companion object {
    private const val CLAIM_GROUP_TITLE_KEY = "ClaimGroupTitle"
    private const val CLAIM_CHILD_PURPOSE_KEY = "ClaimChildPurpose"
    private const val CLAIM_CHILD_DATE_KEY = "ClaimChildDate"
    private const val CLAIM_CHILD_NUM_EXPENSES_KEY = "ClaimChildNumExpenses"
    private const val CLAIM_CHILD_TOTAL_AMOUNT_KEY = "ClaimChildTotalAmount"

    val PARENT_FROM = arrayOf(CLAIM_GROUP_TITLE_KEY)
    val PARENT_TO = intArrayOf(R.id
        .travel_expense_header_title)

    fun putDataParent(title: String): HashMap<String, String> {
      val map = HashMap<String, String>()
      map.put(CLAIM_GROUP_TITLE_KEY, title)
      return map
    }

    val CHILD_FROM = arrayOf(CLAIM_CHILD_PURPOSE_KEY,
        CLAIM_CHILD_DATE_KEY,
        CLAIM_CHILD_NUM_EXPENSES_KEY,
        CLAIM_CHILD_TOTAL_AMOUNT_KEY)
    val CHILD_TO = intArrayOf(R.id.travel_expense_item_purpose,
        R.id.travel_expense_item_date,
        R.id.travel_expense_item_num_expenses,
        R.id.travel_expense_item_total_amount)

    /**
     * Both the count and the total come from expenseLines. The total is always shown in the
     * preference's default currency code, not a per-claim currency.
     */
    fun putDataChild(context: Context, claim: Claim): HashMap<String, String> {
      val map = HashMap<String, String>()
      map.put(CLAIM_CHILD_PURPOSE_KEY, claim.purpose)
      map.put(CLAIM_CHILD_DATE_KEY, claim.formattedDate)
      map.put(CLAIM_CHILD_NUM_EXPENSES_KEY, claim.expenseLines.size.toString())
      map.put(CLAIM_CHILD_TOTAL_AMOUNT_KEY, getAmountFormatted(claim.expenseLines.size, claim
          .totalAmount) + " " + ExpensesDynamicPreference.getDefaultCurrencyCode(context))
      return map
    }

    /**
     * A claim with no lines shows "-" instead of a formatted zero, and the amount is then ignored.
     * For example, 0 lines gives "- " followed by the currency code, while 3 lines format the
     * amount through DataFormatFunctionality.
     */
    private fun getAmountFormatted(numExpenses: Int, amount: Double): String {
      return if (numExpenses == 0) {
        return "-"
      } else {
        DataFormatFunctionality.formatDecimalValue(amount, false)
      }
    }
  }
}

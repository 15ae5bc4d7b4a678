/*
 * Builds display strings and row decorations for expense rows from either an
 * ExternalTransactionData or an ExpenseLine, mapping each onto shared private overloads.
 * putDataChild fills a map keyed by CHILD_FROM, whose order matches the view ids in CHILD_TO.
 * updateExpenseRowView then sets the attachment, type icon, background and status icon on an
 * existing row view. Mileage settings are cached in mMileageData by putDataChild and read while
 * formatting the number column, so that formatting works only after the cache has been filled.
 */
package com.pelbefen.expenses.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelbefen.expenses.R
import com.pelbefen.expenses.entity.ExpenseType
import com.pelbefen.expenses.entity.ExternalTransactionData
import com.pelbefen.expenses.entity.MileageData
import com.pelbefen.expenses.entity.travel.ExpenseLine
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.util.DataFormatFunctionality
import java.text.NumberFormat
import java.util.Date
import java.util.HashMap

class ExpenseAdapterHelper {
  companion object {
    private const val EXPENSE_LINE_DAY_OF_WEEK = "ExpenseLineDayOfWeek"
    private const val EXPENSE_LINE_DAY_OF_MONTH = "ExpenseLineDayOfMonth"
    private const val EXPENSE_LINE_MONTH = "ExpenseLineMonth"
    private const val EXPENSE_LINE_EXPENSE_TYPE = "ExpenseLineType"
    private const val EXPENSE_LINE_NUMBER = "ExpenseLineNumber"
    private const val EXPENSE_LINE_DESCRIPTION = "ExpenseLineDescription"
    /**
     * This is assigned on every call to the private putDataChild, before anything reads it.
     * Reading it through isMileage before any putDataChild call would throw, because the lateinit
     * property is still unset.
     */
    private lateinit var mMileageData: MileageData
    /**
     * These flag values are passed to DateUtils.formatDateTime for the weekday column and, below,
     * for the month column.
     */
    private const val sWEEK_DAY_STYLE: Int = 524290
    private const val sMONTH_STYLE = 65568
    private const val sDAY_FORMAT = "dd"

    /**
     * The keys must stay in the same order as CHILD_TO, one key for each view id.
     */
    val CHILD_FROM = arrayOf(
        EXPENSE_LINE_DAY_OF_WEEK,
        EXPENSE_LINE_DAY_OF_MONTH,
        EXPENSE_LINE_MONTH,
        EXPENSE_LINE_EXPENSE_TYPE,
        EXPENSE_LINE_NUMBER,
        EXPENSE_LINE_DESCRIPTION
    )

    val CHILD_TO = intArrayOf(
        R.id.expense_child_week_day,
        R.id.expense_child_month_day,
        R.id.expense_child_month,
        R.id.expense_child_type,
        R.id.expense_child_number,
        R.id.expense_child_description
    )

    /**
     * Unpacks a supported type into the private overload, and any other type yields an empty map.
     * defaultToAmount switches the number column to the plain amount in the default currency.
     */
    fun putDataChild(
        context: Context,
        expense: Any,
        defaultToAmount: Boolean = false
    ): HashMap<String, String> {
      return when (expense) {
        is ExternalTransactionData -> {
          // An external transaction has no separate currency amount, so its amount fills both the
          // amount and currencyAmount slots.
          putDataChild(
              context = context,
              date = expense.date,
              expenseTypeId = expense.expenseTypeId,
              description = expense.description,
              amount = expense.amount,
              currencyAmount = expense.amount,
              quantity = expense.quantity,
              currencyCode = expense.currencyCode,
              defaultToAmount = defaultToAmount
          )
        }
        is ExpenseLine -> {
          putDataChild(
              context = context,
              date = expense.expenseDate,
              expenseTypeId = expense.expenseType,
              description = expense.description,
              amount = expense.amount,
              currencyAmount = expense.currencyAmount,
              quantity = expense.numberBase,
              currencyCode = expense.currencyCode,
              defaultToAmount = defaultToAmount
          )
        }
        else -> HashMap()
      }
    }

    /**
     * An unsupported type leaves the view untouched. Only an ExpenseLine can show the rejected,
     * edited or error states: it counts as rejected when workflowState is "R", and it shows an
     * error only when shouldShowErrors is set and either the description is invalid or accounting
     * has a submit error.
     */
    fun updateExpenseRowView(
        context: Context,
        view: View,
        expense: Any,
        isSelected: Boolean = false,
        shouldShowErrors: Boolean = false,
        isEdited: Boolean = false
    ) {
      when (expense) {
        is ExternalTransactionData ->
          updateExpenseRowView(
              context = context,
              view = view,
              expenseTypeId = expense.expenseTypeId,
              shouldShowAttachment = expense.documents?.isNotEmpty() == true,
              isSelected = isSelected
          )
        is ExpenseLine ->
          updateExpenseRowView(
              context = context,
              view = view,
              expenseTypeId = expense.expenseType,
              shouldShowAttachment = expense.receipts.isNotEmpty(),
              isSelected = isSelected,
              isRejected = expense.workflowState == "R",
              hasError = shouldShowErrors && (expense.hasInvalidDescription || expense.accounting
                  .hasSubmitError),
              isEdited = isEdited
          )
      }
    }

    /**
     * Quantity-based types take precedence over amount-based ones. A mileage type with quantity
     * 12.5 gives "12.50", a space and the mileage unit name; an amount type with 40 gives "40.00"
     * plus the currency code; an unknown type, or one that uses neither, gives "".
     */
    private fun getNumberText(context: Context, expenseTypeId: String, quantity: Double, amount:
    Double, currencyCode: String): String {
      return if (isQuantity(context, expenseTypeId)) {
        if (isMileage(context, expenseTypeId)) getNumberText(quantity) + " " + mMileageData
            .mileageUnitName else getNumberText(quantity)
      } else if (isAmount(context, expenseTypeId)) {
        getNumberText(amount) + " " + currencyCode
      } else {
        ""
      }
    }

    /**
     * Always prints exactly two decimals and at most eleven integer digits, using the default
     * locale's separators, so 1234.5 can render as "1,234.50".
     */
    private fun getNumberText(number: Double): String {
      val format = NumberFormat.getInstance()
      format.maximumFractionDigits = 2
      format.minimumFractionDigits = 2
      format.maximumIntegerDigits = 11
      return format.format(number)
    }

    private fun isQuantity(context: Context, expenseTypeId: String): Boolean {
      val expenseType = getExpenseType(context, expenseTypeId)
      return expenseType != null && expenseType.usesQuantity
    }

    private fun isAmount(context: Context, expenseTypeId: String): Boolean {
      val expenseType = getExpenseType(context, expenseTypeId)
      return expenseType != null && expenseType.usesAmount
    }

    /**
     * Checks the id of the looked-up type, not the raw argument, against the cached mileage type
     * ids, so mMileageData must already be loaded.
     */
    private fun isMileage(context: Context, expenseTypeId: String): Boolean {
      val expenseType = getExpenseType(context, expenseTypeId)
      return (mMileageData.mileageExpenseTypeIds).contains(expenseType?.expenseTypeId)
    }

    private fun getExpenseType(context: Context, expenseTypeId: String): ExpenseType? {
      return ExpensesDynamicPreference.getExpenseType(context, expenseTypeId)
    }

    /**
     * Each step writes its part of the view in both of its states, so a reused row view does not
     * keep the previous expense's icon, background or status.
     */
    private fun updateExpenseRowView(
        context: Context,
        view: View,
        expenseTypeId: String,
        shouldShowAttachment: Boolean,
        isSelected: Boolean,
        isRejected: Boolean = false,
        hasError: Boolean = false,
        isEdited: Boolean = false
    ) {
      updateExpenseAttachedIcon(shouldShowAttachment, view)
      updateExpenseTypeIcon(context, expenseTypeId, view)
      updateExpenseBackground(context, isSelected, view)
      updateStatusIcon(isRejected, isEdited, hasError, view)
    }

    private fun updateExpenseAttachedIcon(shouldShowAttachment: Boolean, view: View) {
      view.findViewById<ImageView>(R.id.expense_child_attachment)
          .visibility = if (shouldShowAttachment) View.VISIBLE else View.GONE
    }

    private fun updateExpenseTypeIcon(context: Context, expenseTypeId: String, view: View) {
      val expenseType = ExpensesDynamicPreference.getExpenseType(context, expenseTypeId)
      view.findViewById<TextView>(R.id.expense_child_type)
          .setCompoundDrawablesRelativeWithIntrinsicBounds(ExpenseTypesAdapter.getIconId
          (expenseType?.iconFileName ?: "", true), 0, 0, 0);
    }

    /**
     * Both branches are needed: the selected color replaces the ripple drawable, so an unselected
     * row has to get the drawable back.
     */
    private fun updateExpenseBackground(context: Context, isSelected: Boolean, view: View) {
      if (isSelected) {
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.blueSelected))
      } else {
        view.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_selector))
      }
    }

    private fun updateStatusIcon(
        isRejected: Boolean,
        isEdited: Boolean,
        hasError: Boolean,
        view: View
    ) {
      // The icon is made visible first and hidden only in the last branch. At most one status
      // shows, with edited taking precedence over rejected, and rejected over error.
      view.findViewById<ImageView>(R.id.expense_child_error).visibility = View.VISIBLE
      if (isEdited) {
        view.findViewById<ImageView>(R.id.expense_child_error).setImageResource(R.drawable.ic_edited)
      } else if (isRejected) {
        view.findViewById<ImageView>(R.id.expense_child_error).setImageResource(R.drawable.ic_rejected)
      } else if (hasError) {
        view.findViewById<ImageView>(R.id.expense_child_error).setImageResource(R.drawable.ic_error)
      } else {
        view.findViewById<ImageView>(R.id.expense_child_error).visibility = View.GONE
      }
    }

    private fun putDataChild(
        context: Context,
        date: Date?,
        expenseTypeId: String,
        description: String,
        amount: Double,
        currencyAmount: Double,
        quantity: Double,
        currencyCode: String,
        defaultToAmount: Boolean
    ): HashMap<String, String> {
      val expenseType = ExpensesDynamicPreference.getExpenseType(context, expenseTypeId)
      val map = HashMap<String, String>()
      // Reloaded here so that getNumberText, called below through isMileage, sees the current
      // mileage settings.
      mMileageData = ExpensesDynamicPreference.getMileageData(context)
      // A null date blanks all three date columns instead of failing.
      map.put(EXPENSE_LINE_DAY_OF_WEEK, if (date != null) DateUtils
          .formatDateTime(context, date
              .time,
              sWEEK_DAY_STYLE) else "")
      map.put(EXPENSE_LINE_DAY_OF_MONTH, if (date != null) DataFormatFunctionality
          .formatDateValue(date,
              sDAY_FORMAT) else "")
      map.put(EXPENSE_LINE_MONTH, if (date != null) DateUtils.formatDateTime(context, date.time,
          sMONTH_STYLE) else "")
      map.put(EXPENSE_LINE_EXPENSE_TYPE, expenseType?.description ?: "")
      // With defaultToAmount, the base amount and the default currency code are shown whatever the
      // expense type. Otherwise getNumberText uses the currency amount and the expense's own
      // currency code.
      map.put(EXPENSE_LINE_NUMBER,
          if (defaultToAmount)
            DataFormatFunctionality.formatDecimalValue(amount, false) + " " +
                ExpensesDynamicPreference.getDefaultCurrencyCode(context)
          else getNumberText(context, expenseTypeId, quantity, currencyAmount, currencyCode))
      map.put(EXPENSE_LINE_DESCRIPTION, description)
      return map
    }
  }
}

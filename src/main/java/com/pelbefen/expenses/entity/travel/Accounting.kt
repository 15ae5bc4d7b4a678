/*
 * Holds an expense's account and nine accounting elements: seven dimensions, a tax code and a tax
 * system. Every lookup walks these nine in the same fixed order and matches on attributeId.
 * getCostCategories combines each element's own shouldBeShown flag with the hidden flags of
 * "EditExpense" window options found in the app setup. It then returns copies that keep only the
 * element identity and flags.
 */
package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import com.pelbefen.entity.AppSetup
import com.pelbefen.expenses.interfaces.IAppSetup
import kotlinx.android.parcel.Parcelize
import java.io.Serializable

@Parcelize
data class Accounting(
    val account: String,
    var dim1: AccountingElement,
    var dim2: AccountingElement,
    var dim3: AccountingElement,
    var dim4: AccountingElement,
    var dim5: AccountingElement,
    var dim6: AccountingElement,
    var dim7: AccountingElement,
    var taxCode: AccountingElement,
    var taxSystem: AccountingElement
) : Parcelable, Serializable {

    /**
     * True when any of the nine elements reports a submit error; the account string plays no part.
     */
    val hasSubmitError: Boolean
        get() = dim1.hasSubmitError || dim2.hasSubmitError || dim3.hasSubmitError || dim4.hasSubmitError ||
                dim5.hasSubmitError || dim6.hasSubmitError || dim7.hasSubmitError || taxCode.hasSubmitError ||
                taxSystem.hasSubmitError

    /**
     * Builds the elements to show when editing, in dim1 to dim7, taxCode, taxSystem order, which
     * the linked set preserves. If browseExpenses or its EditExpense child is missing, the option
     * list is null and no element is hidden by options.
     */
    fun getCostCategories(appSetup: IAppSetup): LinkedHashSet<AccountingElement> {
        val accountingList = linkedSetOf<AccountingElement>()

        val browseExpenses = appSetup.browseExpenses
        val editExpenseWindowOptions = AppSetup.getAppSetupFromList(
            browseExpenses?.children, "EditExpense"
        )
        val editExpenseMobileList: List<AppSetup>? = editExpenseWindowOptions?.children

        listOf(dim1, dim2, dim3, dim4, dim5, dim6, dim7, taxCode, taxSystem)
            .filter {
                it.shouldBeShown && !isAccountingElementHiddenByWindowOptions(
                    editExpenseMobileList, getEditAccountingString(it.attributeId)
                )
            }
            .forEach {
                // The copy keeps id, description and the active, read-only and required flags. It
                // passes empty strings and null for the remaining arguments, so no entered values
                // of this record are carried over.
                accountingList.add(AccountingElement(
                    it.attributeId, it.attributeIdDescription, "", "", it.isActive, it.isReadOnly, it.isRequired, null
                ))
            }

        return accountingList
    }

    fun hasCostCategory(key: String): Boolean {
        return listOf(dim1, dim2, dim3, dim4, dim5, dim6, dim7, taxCode, taxSystem).any { it.attributeId == key }
    }

    fun getAccountingElement(key: String): AccountingElement? {
        return listOf(dim1, dim2, dim3, dim4, dim5, dim6, dim7, taxCode, taxSystem).firstOrNull { it.attributeId == key }
    }

    /**
     * Branches are checked top to bottom, so if two elements share an attributeId, the earlier
     * slot name wins; an unmatched key returns null.
     */
    fun getAccountingName(key: String): String? {
        return when(key) {
            dim1.attributeId -> "dim1"
            dim2.attributeId -> "dim2"
            dim3.attributeId -> "dim3"
            dim4.attributeId -> "dim4"
            dim5.attributeId -> "dim5"
            dim6.attributeId -> "dim6"
            dim7.attributeId -> "dim7"
            taxCode.attributeId -> "taxCode"
            taxSystem.attributeId -> "taxSystem"
            else -> null
        }
    }


    /* -------------------------- Private helper functions ------------------------ */

    private fun isAccountingElementHiddenByWindowOptions(
        editExpenseMobileList: List<AppSetup>?,
        accountingElement: String?
    ): Boolean {
        // A null option list, or an id that maps to no option name, counts as not hidden.
        return if (editExpenseMobileList == null || accountingElement == null) {
            false
        } else {
            val accountingElementOption = AppSetup.getAppSetupFromList(
                editExpenseMobileList, accountingElement
            )
            // If no option with that name exists, the element stays visible.
            accountingElementOption?.hidden ?: false
        }
    }

    /**
     * Turns an attributeId into the window option name for its slot, using the same first-match
     * order as getAccountingName.
     */
    private fun getEditAccountingString(key: String?): String? {
        return when(key) {
            dim1.attributeId -> "EditExpense_Dim1"
            dim2.attributeId -> "EditExpense_Dim2"
            dim3.attributeId -> "EditExpense_Dim3"
            dim4.attributeId -> "EditExpense_Dim4"
            dim5.attributeId -> "EditExpense_Dim5"
            dim6.attributeId -> "EditExpense_Dim6"
            dim7.attributeId -> "EditExpense_Dim7"
            taxCode.attributeId -> "EditExpense_TaxCode"
            taxSystem.attributeId -> "EditExpense_TaxSystem"
            else -> null
        }
    }
}

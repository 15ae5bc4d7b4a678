/*
 * Keeps an editable working copy of one claim, together with the patch operations that describe
 * the edits made to it, in a single shared object. Call init first: until then, and again after
 * close, getClaim and every method that uses it throw. Claim-level operations are kept in order in
 * a list. Expense-line operations are kept in a map keyed by line id, so each line holds at most
 * one operation. Edits are applied to the working copy as they are recorded, and
 * getPendingPatchOperations returns the collected operations.
 */
package com.pelbefen.expenses.service

import com.pelbefen.expenses.entity.travel.AttributeValue
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.ClaimPatchOperation
import com.pelbefen.expenses.entity.travel.ExpenseLine
import com.pelbefen.expenses.entity.travel.ExpenseLinePatchOperation
import com.pelbefen.expenses.entity.travel.PatchOperation
import com.pelbefen.expenses.exception.ServiceNotInitializedException

import java.util.Date

object PendingClaimChangesService {

    private var mModifiedClaim: Claim? = null
    private val mExpenseLinePatchOperations = HashMap<Int, ExpenseLinePatchOperation>()
    private val mClaimPatchOperations = ArrayList<ClaimPatchOperation>()

    fun init(claim: Claim) {
        // The working copy is whatever deepClone returns, or an empty Claim if that is null;
        // pending operations are not cleared here, so operations left from a previous claim remain
        // unless close or clearPendingChanges ran.
        mModifiedClaim = claim.deepClone() ?: Claim()
    }

    fun close() {
        mModifiedClaim = null
        clearPendingChanges()
    }

    /**
     * Throws ServiceNotInitializedException before init and after close.
     */
    fun getClaim(): Claim = mModifiedClaim ?:
        throw ServiceNotInitializedException("Service not initialized")


    fun getExpenseLine(expenseLineId: Int): ExpenseLine? {
        return this.getClaim().expenseLines.firstOrNull { it.expenseLineId == expenseLineId }
    }

    /**
     * Claim operations come first, in the order they were added, followed by line operations in
     * HashMap iteration order, which is not insertion order.
     */
    fun getPendingPatchOperations(): List<PatchOperation> {
        val list = ArrayList<PatchOperation>()
        list.addAll(getClaimPatchOperations())
        list.addAll(getExpenseLinePatchOperations().values)
        return list
    }

    /**
     * Returns the internal list itself rather than a copy.
     */
    fun getClaimPatchOperations(): List<ClaimPatchOperation> = mClaimPatchOperations

    fun getExpenseLinePatchOperations(): java.util.HashMap<Int, ExpenseLinePatchOperation> =
            mExpenseLinePatchOperations

    fun getExpenseLinePatchOperation(expenseLineId: Int): ExpenseLinePatchOperation? =
            mExpenseLinePatchOperations[expenseLineId]

    fun addClaimPatchOperation(patchOperation: ClaimPatchOperation) {
        val claim = getClaim()
        mClaimPatchOperations.add(patchOperation)
        // Only "purpose" and "expenseDate" change the working copy; other paths are only recorded.
        // A value of the wrong type throws ClassCastException after the operation has already been
        // added.
        when (patchOperation.path) {
            "purpose" -> claim.purpose = patchOperation.value as String
            "expenseDate" -> claim.expenseDate = patchOperation.value as Date
        }
    }

    fun addExpenseLinePatchOperation(expenseLineId: Int, patchOperation: ExpenseLinePatchOperation,
                                     expenseLine: ExpenseLine? = null) {
        val claim = getClaim()
        // If the id is not found, the working copy is left alone, but the operation is still
        // stored.
        val index = claim.expenseLines.indexOfFirst { it.expenseLineId == expenseLineId }
        if (index >= 0) {
            if (patchOperation.op == "RemoveById") {
                claim.expenseLines.removeAt(index)
            } else if (expenseLine != null) {
                claim.expenseLines[index] = expenseLine
            }
        }
        // Storing by id replaces any earlier operation for the same line, so only the latest
        // operation per line is kept.
        mExpenseLinePatchOperations[expenseLineId] = patchOperation

    }

    fun hasPendingChanges(): Boolean = hasPendingClaimChanges() || hasPendingExpenseLinesChanges()

    fun hasPendingClaimChanges(): Boolean = mClaimPatchOperations.isNotEmpty()

    fun hasPendingExpenseLineChanges(expenseLineId: Int): Boolean =
            mExpenseLinePatchOperations.containsKey(expenseLineId)

    private fun hasPendingExpenseLinesChanges(): Boolean = mExpenseLinePatchOperations.isNotEmpty()

    fun clearPendingChanges() {
        mClaimPatchOperations.clear()
        mExpenseLinePatchOperations.clear()
    }

    fun clearPendingExpenseLineChanges(expenseLineId: Int) {
        mExpenseLinePatchOperations.remove(expenseLineId)
    }

    fun applyToAll(attributeKey: String, attributeValue: AttributeValue) {
        val claim = getClaim()
        // Only lines whose accounting has a cost category for this key are changed.
        val lines = claim.expenseLines.filter { it.accounting.hasCostCategory(attributeKey) }

        lines.forEach { line: ExpenseLine ->
            line.accounting.getAccountingElement(attributeKey)?.also { accounting ->
                accounting.dimValue = attributeValue.attributeValue
                accounting.dimValueDescription = attributeValue.description
            }

            // An existing operation for the line is reused so that accounting elements added
            // earlier stay on it; otherwise a new "ReplaceById" operation is created, carrying the
            // line id as its parameter.
            mExpenseLinePatchOperations[line.expenseLineId] =
                    mExpenseLinePatchOperations[line.expenseLineId] ?:
                    ExpenseLinePatchOperation("ReplaceById",
                            hashMapOf("ExpenseLineId" to line.expenseLineId as Any))

            mExpenseLinePatchOperations[line.expenseLineId]?.also {
                it.addAccountingElement(line.accounting.getAccountingName(attributeKey)!!, attributeValue)
            }
        }
    }
}

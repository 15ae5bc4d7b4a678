/*
 * Models a travel expense claim that can be parcelled and deep-copied through Java serialization.
 * Total, error ids and cost categories are recomputed from expenseLines on every read, so they
 * always match the list's current contents. The status combines isReady with each line's
 * workflowState code, and the default transactionNumber of -1 makes isNewClaim true.
 */
package com.pelbefen.expenses.entity.travel

import android.content.Context
import android.os.Parcelable
import com.pelbefen.expenses.interfaces.IAppSetup
import com.pelbefen.util.DataFormatFunctionality
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.text.DateFormat
import java.util.Date
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Claim(
    val transactionNumber: Long = -1,
    var purpose: String = "",
    val travelType: String = "",
    var expenseDate: Date = Date(),
    val expenseLines: MutableList<ExpenseLine> = mutableListOf(),
    val isReady: Int = 0,
    var workflowMessage: WorkflowMessage? = null
) : Parcelable, Serializable {

    val totalAmount: Double
        get() = expenseLines.map { it.amount }.sum()

    val formattedDate: String
        get() = DataFormatFunctionality.formatDateValue(expenseDate, DateFormat.SHORT)

    val formattedWorkflowMessage: String
        get() = workflowMessage?.getFormattedMessage() ?: ""

    val status: ClaimState
        get() = when {
            // Checks run in order, so a claim with isReady 0 stays DRAFT even with rejected lines;
            // with isReady 1 and lines in states "T" and "", neither all-check matches, giving
            // IN_PROGRESS.
            isReady == 0 -> ClaimState.DRAFT
            expenseLines.any { it.workflowState == "R" } -> ClaimState.REJECTED
            // all is true on an empty list, so a ready claim with no lines is APPROVED here.
            expenseLines.all { it.workflowState == "T" || it.workflowState == "C" } -> ClaimState.APPROVED
            expenseLines.all { it.workflowState == "" } -> ClaimState.APPROVED
            else -> ClaimState.IN_PROGRESS
        }

    val expenseLinesIdsWithError: List<Int>
        get() = expenseLines.filter { it.accounting.hasSubmitError || it.hasInvalidDescription }.map { it.expenseLineId }

    val isNewClaim: Boolean
        get() = transactionNumber == -1L

    /**
     * Writes the whole object graph to a byte array and reads it back; returns null if either step
     * throws IOException or ClassNotFoundException.
     */
    fun deepClone(): Claim? {
        var clone: Claim? = null

        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val oos = ObjectOutputStream(byteArrayOutputStream)
            oos.writeObject(this)

            val byteArrayInputStream = ByteArrayInputStream(byteArrayOutputStream.toByteArray())
            val ois = ObjectInputStream(byteArrayInputStream)
            clone = ois.readObject() as Claim

        } catch (e: IOException) {
            // Do nothing
        } catch (e: ClassNotFoundException) {
            // Do nothing
        }

        return clone
    }

    fun expensesWithCalculableAmount(context: Context): List<Int> {
        return expenseLines.filter { it.hasCalculableAmount(context) }.map { it.expenseLineId }
    }

    /**
     * toSet drops categories repeated across lines, and the order in which each category first
     * appears is kept.
     */
    fun getCostCategories(appSetup: IAppSetup): LinkedHashSet<AccountingElement> {
        return LinkedHashSet(
            expenseLines
                .flatMap { it.accounting.getCostCategories(appSetup) }
                .toSet()
        )
    }
}

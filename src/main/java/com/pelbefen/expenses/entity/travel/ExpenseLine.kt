/*
 * Holds one travel expense line with its amounts, currency, type, date, receipts, accounting and
 * workflow state, and can be passed as a Parcel or through Java serialization. Read-only
 * properties derive a combined accounting error text, a bracket check on the description and the
 * workflow message text. hasCalculableAmount asks ExpensesDynamicPreference about the expense type
 * and currency. deepClone copies the whole line by writing it out and reading it back.
 */
package com.pelbefen.expenses.entity.travel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Date
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class ExpenseLine(val expenseLineId: Int,
                       var amount: Double,
                       var currencyAmount: Double,
                       var numberBase: Double,
                       var currencyCode: String,
                       var expenseType: String,
                       var description: String,
                       var expenseDate: Date,
                       val receipts: MutableList<Receipt>,
                       val accounting: Accounting,
                       var workflowState: String,
                       var workflowMessage: WorkflowMessage? = null,
                       var notificationMessages: ObjectMessages? = null) : Parcelable, Serializable {

    /**
     * Keeps only the non-empty error texts of the seven dimensions, the tax system and the tax
     * code, one per line; for example, dim2 "A" and taxCode "B" give "A\nB", and no errors give
     * "".
     */
    val error: String
        get() = listOf(accounting.dim1.error,
                accounting.dim2.error,
                accounting.dim3.error,
                accounting.dim4.error,
                accounting.dim5.error,
                accounting.dim6.error,
                accounting.dim7.error,
                accounting.taxSystem.error,
                accounting.taxCode.error).filter { it.isNotEmpty() }.joinToString(separator = "\n")

    val hasInvalidDescription: Boolean
        get() {
            // True if the description holds either an opening or a closing square bracket.
            return description.contains("[") || description.contains("]")
        }

    val formattedWorkflowMessage: String
        get() = workflowMessage?.getFormattedMessage() ?: ""

    fun hasCalculableAmount(context: Context): Boolean {
        val expenseTypeEntity = ExpensesDynamicPreference.getExpenseType(context, expenseType)
        // An expense type that is not found gives false, as does a currency that is not the
        // default one.
        return expenseTypeEntity?.usesAmount == true && ExpensesDynamicPreference.isDefaultCurrency(context, currencyCode)
    }

    /**
     * The serialization round trip also gives nested receipts and accounting new instances. Null
     * is returned when writing or reading fails, including NotSerializableException, which is an
     * IOException.
     */
    fun deepClone(): ExpenseLine? {
        var clonedObject: ExpenseLine? = null
        try {
            val baos = ByteArrayOutputStream()
            val oos = ObjectOutputStream(baos)
            oos.writeObject(this)
            val bais = ByteArrayInputStream(baos.toByteArray())
            val ois = ObjectInputStream(bais)
            clonedObject = ois.readObject() as ExpenseLine
        } catch (ignored: IOException) {
        } catch (ignored: ClassNotFoundException) {
        }
        return clonedObject
    }

}

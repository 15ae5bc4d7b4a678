/*
 * Holds one workflow message with its sender and time stamp, and turns it into a chat-style text
 * block for display.
 */
package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import com.pelbefen.util.DataFormatFunctionality
import kotlinx.android.parcel.Parcelize
import java.io.Serializable
import java.util.Date

@Parcelize
data class WorkflowMessage(
        val message: String,
        val timeStamp: Date,
        val user: String
) : Parcelable, Serializable {
    /**
     * Puts the formatted date and time of timeStamp in brackets, then a line break and "user:
     * message", giving a shape like "[date, time]\nuser: text".
     */
    fun getFormattedMessage(): String {
        return "[${DataFormatFunctionality.formatDateValue(timeStamp, 2)}, " +
                "${DataFormatFunctionality.formatTimeValue(timeStamp, 3)}]" +
                "\n$user: $message"
    }
}

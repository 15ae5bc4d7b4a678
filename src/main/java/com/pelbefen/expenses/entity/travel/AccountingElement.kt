/*
 * Models one accounting dimension: its attribute, the chosen value and its description, plus
 * flags. The derived properties decide visibility, submit validation and error text; it can be
 * parcelled or serialized.
 */
package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AccountingElement(
    var attributeId: String,
    var attributeIdDescription: String?,
    var dimValue: String,
    var dimValueDescription: String,
    var isActive: Boolean,
    var isReadOnly: Boolean,
    var isRequired: Boolean,
    var notificationMessages: ObjectMessages?
) : Parcelable, Serializable {

    /**
     * Shown only when active, editable and required, so a required read-only element stays hidden.
     */
    val shouldBeShown: Boolean
        get() {
            return isActive && !isReadOnly && isRequired
        }

    // Non-empty notification messages, each prefixed with the attribute description
    val error: String
        get() = notificationMessages?._objectMessages?.filter { it.message.isNotEmpty() }?.joinToString { "$attributeIdDescription: ${it.message}" } ?: ""

    /**
     * Builds on shouldBeShown, so hidden elements never report a submit error even when empty.
     */
    val hasSubmitError: Boolean
        get() {
            return shouldBeShown && (dimValue.isEmpty() || dimValueDescription.isEmpty())
        }

    /**
     * A null attribute description becomes "", and messages start null, so error is "".
     */
    constructor(accountingElement: WSAccountingElement, attributeValue: AttributeValue) : this(
        accountingElement.attributeId,
        accountingElement.attributeIdDescription ?: "",
        attributeValue.attributeValue,
        attributeValue.description,
        accountingElement.isActive,
        accountingElement.isReadOnly,
        accountingElement.isRequired,
        null
    )
}

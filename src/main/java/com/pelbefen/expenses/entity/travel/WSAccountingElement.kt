/*
 * Describes an accounting attribute with its active, read-only and required flags.
 */
package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class WSAccountingElement(
    val attributeId: String,
    val attributeIdDescription: String?,
    val isActive: Boolean,
    val isReadOnly: Boolean,
    val isRequired: Boolean
) : Parcelable {
    /**
     * Recomputed on each read; true only when the element is active, not read-only and required.
     */
    val shouldBeShown: Boolean
        get() = isActive && !isReadOnly && isRequired
}

/*
 * Holds a value-and-description pair that can be parcelled.
 */
package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AttributeValue(
    var attributeValue: String,
    var description: String
) : Parcelable {

    /**
     * Copies dimValue and dimValueDescription back out of an AccountingElement.
     */
    constructor(element: AccountingElement) : this(element.dimValue, element.dimValueDescription)
}

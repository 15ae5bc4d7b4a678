/*
 * Groups message lists; the main list is required, while the description and currencyCode lists
 * default to null.
 */
package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class  ObjectMessages(
    val _objectMessages : List<ObjectMessage>,
    val description : List<ObjectMessage>? = null,
    val currencyCode: List<ObjectMessage>? = null

): Parcelable, Serializable

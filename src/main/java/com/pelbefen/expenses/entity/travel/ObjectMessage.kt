/*
 * Holds a numeric code with its message text, parcelable and serializable.
 */
package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class  ObjectMessage(
    val code : Long,
    val message : String
):Parcelable,Serializable

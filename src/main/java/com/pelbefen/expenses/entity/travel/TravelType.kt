package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

//Data class to get the supported travel types
@Parcelize
data class TravelType(
    val travelRuleId: String,
    val description: String,
    val workflow: WorkFlow
) :
    Parcelable, Serializable

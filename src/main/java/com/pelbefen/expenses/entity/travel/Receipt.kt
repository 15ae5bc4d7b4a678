package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

/* data class for Expense receipt */
@Parcelize
data class Receipt(
    val documentId: String,
    val documentType: String
) :
    Parcelable, Serializable

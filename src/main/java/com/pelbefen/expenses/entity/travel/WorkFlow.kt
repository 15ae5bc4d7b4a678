/*
 * Carries one workflow flag, and is Parcelable and Serializable so it can be handed between
 * Android components or serialized.
 */
package com.pelbefen.expenses.entity.travel

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.io.Serializable

@Parcelize
data class WorkFlow(
        val noAmendmentsWhenSentToWorkflow: Boolean
) : Parcelable, Serializable

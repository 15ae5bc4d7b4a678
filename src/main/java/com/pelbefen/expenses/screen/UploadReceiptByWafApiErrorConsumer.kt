/*
 * Cancels the given progress dialog when an Rx error arrives, ignoring the error value.
 */
package com.pelbefen.expenses.screen

import com.pelbefen.screen.dialog.ProgressDialog

import io.reactivex.functions.Consumer

internal class UploadReceiptByWafApiErrorConsumer<T> (private val dialog: ProgressDialog) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        dialog.cancel()
    }
}

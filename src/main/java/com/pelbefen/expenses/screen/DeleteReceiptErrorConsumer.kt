/*
 * Closes the given progress dialog on an Rx error; the Throwable itself is ignored.
 */
package com.pelbefen.expenses.screen

import com.pelbefen.screen.dialog.ProgressDialog

import io.reactivex.functions.Consumer

internal class DeleteReceiptErrorConsumer<T> (private val dialog: ProgressDialog) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        dialog.cancel()
    }
}

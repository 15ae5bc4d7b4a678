/*
 * RxJava error consumer that cancels the given progress dialog and otherwise ignores the
 * throwable.
 */
package com.pelbefen.expenses.screen

import com.pelbefen.screen.dialog.ProgressDialog
import io.reactivex.functions.Consumer

internal
class DeleteClaimErrorHandler(private val progressDialog: ProgressDialog) : Consumer<Throwable> {
    override fun accept(it: Throwable) = progressDialog.cancel()
}

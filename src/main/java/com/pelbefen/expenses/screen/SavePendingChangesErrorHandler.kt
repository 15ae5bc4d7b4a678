/*
 * RxJava error consumer that always cancels the given progress dialog and does nothing with the
 * throwable.
 */
package com.pelbefen.expenses.screen

import com.pelbefen.screen.dialog.ProgressDialog
import io.reactivex.functions.Consumer

internal
class SavePendingChangesErrorHandler(private val progressDialog: ProgressDialog) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        progressDialog.cancel()
    }
}

/*
 * RxJava error consumer that cancels the progress dialog only while its dialog is showing, and
 * ignores the throwable.
 */
package com.pelbefen.expenses.screen

import com.pelbefen.screen.dialog.ProgressDialog
import io.reactivex.functions.Consumer

internal
class SubmitClaimErrorHandler(private val progressDialog: ProgressDialog) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        if (progressDialog.dialog.isShowing)
            progressDialog.cancel()
    }
}

/*
 * Removes one expense line from a claim by sending a delete patch for it, and records the line as
 * an external transaction in the local database. unlinkExpenseLine starts an asynchronous lookup
 * of the line's first uploadable document and then returns the claim update observable. An emitted
 * document is saved with the record, and completion saves a record without one.
 */
package com.pelbefen.expenses.manager

import android.app.Activity
import android.util.Log
import com.pelbefen.expenses.database.ExpensesDatabaseManager
import com.pelbefen.expenses.entity.DocumentUpload
import com.pelbefen.expenses.entity.ExternalTransactionBase
import com.pelbefen.expenses.entity.ExternalTransactionUploadData
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.DeleteExpenseLinePatchOperation
import com.pelbefen.expenses.entity.travel.ExpenseLine
import com.pelbefen.expenses.service.UploadableDocumentLoader
import com.pelbefen.expenses.webservice.TravelExpensesService
import com.pelbefen.interfaces.IError
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Class used to unlink expense lines from a claim.
 */
class UnlinkExpenseLineManager(private val mActivity: Activity, private val mCallBackIError: IError, private val mTransactionNumber: Long, private val mExpenseLine: ExpenseLine) {

    private var mDbManager = ExpensesDatabaseManager(mActivity)


    fun unlinkExpenseLine(): Observable<Claim> {
        val expenseLinePatchOperation = DeleteExpenseLinePatchOperation(mExpenseLine.expenseLineId)

        // The database write starts here whether or not the returned observable is ever
        // subscribed, since the lookup has its own subscription.
        createExternalTransactionData()

        return TravelExpensesService.updateClaim(mActivity, mTransactionNumber, listOf(expenseLinePatchOperation), mCallBackIError)
    }

    private fun createExternalTransactionData() {
        val transaction = ExternalTransactionBase(mActivity, mExpenseLine)
        UploadableDocumentLoader(mActivity, mExpenseLine).getFirstUploadableDocument()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    saveTransaction(transaction, it)
                }, {
                    // A loading failure only logs, so no record is stored in that case.
                    Log.e(javaClass.name, "Error loading the receipts")
                }, {
                    saveTransaction(transaction, null)
                })
    }

    private fun saveTransaction(externalTransaction: ExternalTransactionBase, documentToAdd: DocumentUpload?) {
        val externalTransactionUploadData = ExternalTransactionUploadData(externalTransaction, "", documentToAdd)

        // The row id returned by the store becomes uploadId, which then clears any stored upload
        // error under that id.
        externalTransactionUploadData.uploadId = mDbManager.storeExternalTransactionUploadData(externalTransactionUploadData)
        mDbManager.deleteUploadError(externalTransactionUploadData.uploadId)
    }
}

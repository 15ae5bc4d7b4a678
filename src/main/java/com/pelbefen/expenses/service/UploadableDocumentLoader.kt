/*
 * Goes through an expense line's receipts one at a time and publishes the first one that can be
 * uploaded. Each receipt is loaded on the io scheduler and its result is handled on the Android
 * main thread. A receipt that cannot be uploaded, or that fails to load, moves the search on to
 * the next index. The search stops when a DocumentUpload is emitted or when the last receipt has
 * been tried.
 */
package com.pelbefen.expenses.service

import android.app.Activity
import android.util.Log

import com.pelbefen.expenses.entity.DocumentUpload
import com.pelbefen.expenses.entity.travel.DocumentLoaded
import com.pelbefen.expenses.entity.travel.ExpenseLine

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class UploadableDocumentLoader(private val mActivity: Activity,
                               private val mExpenseLine: ExpenseLine) {
    /**
     * A PublishSubject only passes items to observers that are subscribed at the moment they are
     * emitted.
     */
    private val mPublishSubject: PublishSubject<DocumentUpload> = PublishSubject.create()

    /**
     * With no receipts, the subject is completed before it is returned, so subscribers get only
     * the completion.
     */
    fun getFirstUploadableDocument(): Observable<DocumentUpload> = if(mExpenseLine.receipts.isEmpty()) {
        mPublishSubject.onComplete()
        mPublishSubject
    } else
        loadReceipt(0)

    private fun loadReceipt(index: Int) : PublishSubject<DocumentUpload> {
        val receipt = mExpenseLine.receipts[index]
        DocumentLoader(mActivity, receipt.documentType, receipt.documentId).loadDocument()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ documentLoaded: DocumentLoaded ->
                    if (documentLoaded.isUploadable()) {
                        val upload = documentLoaded.createDocumentUploadable(mActivity)
                        // If no upload is created, the stream completes without trying the
                        // remaining receipts.
                        if(upload != null)
                            mPublishSubject.onNext(upload)
                        else
                            mPublishSubject.onComplete()
                    }
                    else
                        loadNextOrFinish(index)
                }, {
                    // An error is logged and the next receipt is tried, or the stream completes.
                    Log.e(javaClass.name, "Error loading the receipts")
                    loadNextOrFinish(index)
                })
        // Every call returns the same subject, so the recursive calls made through
        // loadNextOrFinish feed the observable that was returned first.
        return mPublishSubject
    }

    private fun loadNextOrFinish(position: Int) {
        // With 3 receipts, index 2 gives 2 + 1 == 3, so the stream completes; otherwise the next
        // index is loaded.
        if(position + 1 == mExpenseLine.receipts.size)
            mPublishSubject.onComplete()
        else
            loadReceipt(position + 1)
    }
}

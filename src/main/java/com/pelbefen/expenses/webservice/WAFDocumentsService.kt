package com.pelbefen.expenses.webservice

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.MimeTypeMap
import com.pelbefen.expenses.entity.DocumentUpload
import com.pelbefen.expenses.entity.waf.DocumentAPIResponse
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.screen.MainApplication
import com.pelbefen.util.ImageFunctionality
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * WAF document services
 */
object WAFDocumentsService {

    /**
     * Save document to transaction
     *
     * @param context: Context
     * @param externalTransactionId: transaction id
     * @param documentToAdd: to add
     * @param documentIdsToRemove: documents ids to remove
     *
     * @returns result as Observable<DocumentAPIResponse>
     */
    @SuppressLint("CheckResult")
    @JvmOverloads
    fun saveExternalTransactionDocument(context: Context, externalTransactionId: String, documentToAdd: DocumentUpload, documentIdsToRemove: List<String>? = null): Observable<DocumentAPIResponse> {

        // share() makes the internal subscription below and the caller's subscription use one
        // upstream request while both are subscribed.
        val result = WAFDocumentsPublicAPI
                .create(context)
                .saveDocument(externalTransactionId, getDocIdToRemove(documentIdsToRemove), getMultipartDocument(documentToAdd))
                .share()

        // This subscription sends the request without the caller subscribing, and fills the bitmap
        // cache on success.
        result.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe({
                    // Copies the uploaded content onto the response, because updateBitmapCache
                    // decodes the cached image from response.data.fileContent.
                    it.data.fileContent = documentToAdd.fileContent
                    updateBitmapCache(context, it)
                }, {
                    // Errors are only logged here; the caller sees the same error through the
                    // returned Observable.
                    Log.e(this.javaClass.name, "Error saving document")
                })

        return result
    }

    /**
     * Save expense line document
     *
     * @param context: Application context
     * @param transactionNumber: Transaction number
     * @param expenseLineId: Expense line id
     * @param documentToAdd: To add
     * @param path: File path of the document
     *
     * @returns result as Observable<DocumentAPIResponse>
     *
     */
    fun saveExpenseLineDocument(context: Context, transactionNumber: String, expenseLineId: String, documentToAdd: com.pelbefen.expenses.entity.travel.DocumentUpload? = null, path: String?): Observable<DocumentAPIResponse> {

        val result = WAFDocumentsPublicAPI
                .create(context)
                .saveExpenseLineDocument(transactionNumber, expenseLineId, getExpenseLineMultipartDocument(documentToAdd, path))
                .share()

        // The empty handlers make sure the request is sent and that errors on this subscription
        // are consumed.
        result.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe({ }, { })

        return result
    }

    /**
     * Extract the document id from the first id to remove
     *
     * @param receiptIdsToRemove: ids
     *
     * @returns document id part of the first id, or null
     */
    private fun getDocIdToRemove(receiptIdsToRemove: List<String>?): String? {
        // Ids use the buildDocId layout "client;docType;id;1", so index 2 is the id. For example,
        // "C1;R;42;1" gives "42". A null or empty list, or an id with fewer than three parts,
        // gives null.
        return receiptIdsToRemove?.getOrNull(0)?.split(";")?.getOrNull(2)
    }

    /**
     * Convert to MultipartBody.Part documents to save
     *
     * @param documentToAdd: plain data
     * @param path: File path of the document
     */
    private fun getExpenseLineMultipartDocument(documentToAdd: com.pelbefen.expenses.entity.travel.DocumentUpload?, path: String?) : MultipartBody.Part? {

        // A null documentToAdd yields no part at all. The path comes from the argument, not from
        // documentToAdd.
        return documentToAdd?.let {
            val expenseLineDocumentUpload = DocumentUpload(it.fileName, it.fileContent, path)
            getMultipartDocument(expenseLineDocumentUpload)
        }
    }

    /**
     * Convert to MultipartBody.Part documents to save
     *
     * @param documentToAdd: plain data
     */
    private fun getMultipartDocument(documentToAdd: DocumentUpload) : MultipartBody.Part {

        val file = File(documentToAdd.filePath)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        // An unknown or missing extension leaves mimeType null, which falls back to an empty type
        // string.
        val requestBody = RequestBody.create(MediaType.parse(mimeType ?: ""), file)

        // "upload" is the form field name the part is sent under.
        return MultipartBody.Part.createFormData("upload", file.name, requestBody)

    }

    /**
     * Update in memory repository when adding a new document
     *
     * @param context: Application context
     * @param response: document data to update
     */
    internal fun updateBitmapCache(context: Context, response: DocumentAPIResponse) {

        val encodedImage: String? = response.data.fileContent

        val imageToStoreInMemory = encodedImage?.let {
            ImageFunctionality.decodeBase64StringToBitmap(encodedImage)
        }
        val docID = buildDocId(context, response)
        // The bitmap is null when the response has no fileContent. It is still stored under the
        // id.
        MainApplication.getBitmapMemoryCache().addBitmap(docID, imageToStoreInMemory)
    }

    /**
     * Build docId to put in memory repository
     *
     * @param context: Application context
     * @param response: document data to use for build id
     */
    private fun buildDocId(context: Context, response: DocumentAPIResponse): String {
        // The trailing 1 is always appended, so every key ends in ";1".
        return ExpensesDynamicPreference.getEnvironment(context).user.client + ";" + response.data.docType + ";" + response.data.id + ";" + 1
    }

}

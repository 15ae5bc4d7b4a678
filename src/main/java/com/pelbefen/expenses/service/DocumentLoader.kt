/*
 * Gets a document from the app's cache directory or, when no cached copy exists, from a web
 * service. It hands the document out as a DocumentLoaded holding a Bitmap: the decoded image for
 * image MIME types, otherwise an icon for the file type. loadDocument picks the route by checking
 * whether an info file named after the document id exists. The server route runs
 * GetDocumentFromWebserviceAsyncTask with this object as its IShowDocument callback. The
 * six-argument setDocument then writes the info and content files and emits on the PublishSubject
 * that loadDocument returned.
 */
package com.pelbefen.expenses.service

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.webkit.MimeTypeMap

import com.pelbefen.expenses.R
import com.pelbefen.expenses.asynctask.GetDocumentFromWebserviceAsyncTask
import com.pelbefen.expenses.entity.Document
import com.pelbefen.expenses.entity.DocumentInfo
import com.pelbefen.expenses.entity.travel.DocumentLoaded
import com.pelbefen.expenses.interfaces.IShowDocument
import com.pelbefen.expenses.util.CompanyIdUtil
import com.pelbefen.expenses.util.ExpensesFileFunctionality

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter

import kotlin.text.Charsets

import org.apache.commons.io.IOUtils

class DocumentLoader(
        override val activity: Activity,
        private val documentType: String,
        private val serverDocumentId: String
) : IShowDocument {
    /**
     * The loader only reacts to the six-argument setDocument; these callbacks do nothing.
     */
    override fun updateSpinnerVisibility(visibility: Int) { }

    override fun setFileContent(documentContent: String?) { }

    override fun setDocument(documentContent: String?) { }

    /**
     * Keyed by document id. An entry is added on each write and each cache load, and none is ever
     * removed.
     */
    private val mDocuments = HashMap<String, Document>()
    private lateinit var mPublishSubject: PublishSubject<DocumentLoaded>

    override fun setDocument(documentId: String, documentContent: String?, name: String?,
                             mimeType: String, label: String, dataSize: Long) {

        // Null content emits nothing, so the subscriber receives no item.
        if (documentContent != null) {
            writeDocumentIntoFile(documentId, documentContent, mimeType, label, dataSize)
            if (ExpensesFileFunctionality.isMimeTypeImage(mimeType)) {
                mPublishSubject.onNext(DocumentLoaded(
                    documentId, getDocumentPath(documentId, mimeType), label, mimeType, true, getImage(documentId, mimeType)))
            } else {
                mPublishSubject.onNext(DocumentLoaded(documentId, getDocumentPath(documentId, mimeType),
                    label, mimeType, false, getFileIcon(mimeType)))
            }
        }
    }

    fun loadDocument(): Observable<DocumentLoaded> {
        val docId = getDocumentId(activity, documentType, serverDocumentId)
        val infoFile = File(activity.cacheDir, "$docId-info")
        // Only the info file is checked; the content file is expected beside it under the name
        // getDocumentPath gives.
        if (infoFile.exists()) {
            return loadDocumentFromFile(infoFile, docId)
        } else {
            return loadDocumentFromServer(docId)
        }

    }

    private fun loadDocumentFromFile(infoFile: File, docId: String): Observable<DocumentLoaded> {
        val documentInfoList = readDocumentInfoFromFile(infoFile)
        // The info file holds "mimeType;label", so the first two parts of the split are the MIME
        // type and the label.
        val mimeType = documentInfoList[0]
        val label = documentInfoList[1]
        // The info file stores no size, so a cached document is recorded with size 0.
        mDocuments[docId] = Document(docId, mimeType, 0, label, false, "")
        if (ExpensesFileFunctionality.isMimeTypeImage(mimeType)) {
            return Observable.just(DocumentLoaded(docId, getDocumentPath(docId, mimeType), label,
                mimeType, true, getImage(docId, mimeType)))
        } else {
            return Observable.just(DocumentLoaded(docId, getDocumentPath(docId, mimeType), label,
                mimeType, false, getFileIcon(mimeType)))
        }
    }

    private fun loadDocumentFromServer(docId: String): PublishSubject<DocumentLoaded> {
        val task = GetDocumentFromWebserviceAsyncTask(
            activity,
            this,
            DocumentInfo(docId, "", 0, "", false)
        )
        task.execute()
        mPublishSubject = PublishSubject.create<DocumentLoaded>()
        return mPublishSubject
    }

    private fun readDocumentInfoFromFile(file: File): List<String> {
        val inputStream = FileInputStream(file)
        val content = IOUtils.toByteArray(inputStream)
        val contentString = String(content, Charsets.UTF_8)
        return contentString.split(";")
    }

    fun writeDocumentIntoFile(documentId: String, documentContent: String, mimeType: String, label: String,
                              dataSize: Long = 0) {
        // The Document must be in mDocuments before the two writes, because both look it up by id
        // and write nothing when it is absent. dataSize is narrowed to Int here.
        mDocuments[documentId] = Document(documentId, mimeType, dataSize.toInt(), label, false, "")
        writeDocumentInfo(documentId)
        writeDocumentDecoded(documentId, documentContent)
    }

    private fun writeDocumentInfo(docId: String) {

        val document = mDocuments[docId]

        if (document != null) {
            val file = File(activity.cacheDir, "$docId-info")

            val fileWriter = FileWriter(file, true)

            fileWriter.append("${document.mimeType};${document.label}")

            fileWriter.flush()
            fileWriter.close()
        }
    }

    private fun writeDocumentDecoded(docId: String, documentContent: String) {
        val document = mDocuments[docId]
        if (document != null) {
            val file = File(activity.cacheDir, getDocumentPath(docId, document.mimeType))

            // The content arrives as Base64 text. The decoded bytes replace any earlier file,
            // because the stream is opened without append.
            val decodedBytes = Base64.decode(documentContent, Base64.DEFAULT)

            val fileOutputStream = FileOutputStream(file, false)

            fileOutputStream.write(decodedBytes)

            fileOutputStream.flush()
            fileOutputStream.close()
        }
    }

    private fun getImage(docId: String, mimeType: String): Bitmap {
        val file = File(activity.cacheDir, getDocumentPath(docId, mimeType))

        return BitmapFactory.decodeFile(file.path)
    }

    private fun getFileIcon(mimeType: String): Bitmap {
        // Branches are tested in order and the first substring match wins. For example,
        // "application/vnd.ms-excel" gives the xls icon, and anything unmatched gets the generic
        // preview icon.
        return when {
            mimeType.contains("pdf") -> (ContextCompat.getDrawable(activity,
                    R.drawable.ic_pdf_preview) as BitmapDrawable).bitmap
            mimeType.contains("excel") -> (ContextCompat.getDrawable(activity,
                    R.drawable.ic_xls_preview) as BitmapDrawable).bitmap
            mimeType.contains("msword") || mimeType.contains("vnd.openxmlformats-officedocument.wordprocessingml" +
                            ".document") -> (ContextCompat.getDrawable(activity, R.drawable.ic_doc_preview) as
                    BitmapDrawable).bitmap
            mimeType.contains("powerpoint") -> (ContextCompat.getDrawable(activity,
                    R.drawable.ic_ppt_preview) as BitmapDrawable).bitmap
            else -> (ContextCompat.getDrawable(activity, R.drawable.ic_other_preview) as BitmapDrawable).bitmap
        }
    }

    companion object {
        fun getDocumentId(context: Context, documentType: String, documentId: String): String {
            // The id joins company id, document type, server id and version with ';'. For example,
            // company "C", type "T" and id "42" give "C;T;42;1", which also names both cached
            // files.
            val versionId = 1
            return listOf<String>(
                CompanyIdUtil(context).getCompanyId(),
                documentType,
                documentId,
                "$versionId"
            ).joinToString(";")
        }

        private fun getDocumentPath(docId: String, mimeType: String): String {
            // The extension comes from Android's MIME map, so "image/png" turns "C;T;42;1" into
            // "C;T;42;1.png". For an unknown type the map returns null, which the concatenation
            // turns into the text "null".
            return docId + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        }
    }
}

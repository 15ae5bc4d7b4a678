/*
 * Converts a loaded document into an upload object whose content is base64. PDFs, or any type when
 * the environment enables the documents API, are read from the cached file at path through a
 * FileProvider URI. Other images are encoded from the in-memory bitmap under a size cap. Both
 * branches write the content to storage before building the upload.
 */
package com.pelbefen.expenses.entity.travel

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.content.FileProvider
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.util.ExpensesFileFunctionality
import com.pelbefen.util.ImageFunctionality
import java.io.File
import java.io.FileNotFoundException

data class DocumentLoaded(
        val documentId: String,
        val path: String,
        val label: String,
        val mimeType: String,
        val isImage: Boolean,
        val bitmap: Bitmap?) {

    /**
     * True for image MIME types and for any type containing "pdf", such as "application/pdf".
     */
    fun isUploadable(): Boolean {
        return ExpensesFileFunctionality.isMimeTypeImage(mimeType) || mimeType.contains("pdf")
    }

    @Throws(FileNotFoundException::class)
    fun createDocumentUploadable(context: Context): com.pelbefen.expenses.entity.DocumentUpload? {
        var documentUpload: com.pelbefen.expenses.entity.DocumentUpload? = null
        // The upload's extension comes from mimeType, not from the label.
        val fileName = ExpensesFileFunctionality.removeFileExtension(label)
        // PDFs and the documents API read the cached file; other types are encoded from the bitmap
        if (mimeType == "application/pdf" || ExpensesDynamicPreference.getEnvironment(context).system.useDocumentsAPI) {
            val contentResolver = context.contentResolver
            if (contentResolver != null) {
                // path is resolved inside the app cache directory. If openInputStream cannot open
                // it, FileNotFoundException reaches the caller.
                val localFile = File(context.cacheDir, path)
                val fileUri = FileProvider.getUriForFile(context,
                        ExpensesFileFunctionality.getPath(),
                        localFile)
                val contentStream = contentResolver.openInputStream(fileUri)
                val base64String = ExpensesFileFunctionality.getInstance().getBase64FromInputStream(contentStream)
                ExpensesFileFunctionality.getInstance().createFileInStorage(context, fileName, mimeType, base64String)
                // This upload keeps the cache file's path, not the stored copy.
                documentUpload = com.pelbefen.expenses.entity.DocumentUpload(fileName + "." + ExpensesFileFunctionality.getExtensionFromMimeType(mimeType),
                        base64String,
                        localFile.path)
            }
        } else if (mimeType.contains("image/") && bitmap != null) {
            val base64String = bitMapToBase64(context, bitmap!!)
            val newCreatedFile = ExpensesFileFunctionality.getInstance().createFileInStorage(context, fileName, mimeType, base64String)
            // Here the upload points at the newly stored file instead.
            documentUpload = com.pelbefen.expenses.entity.DocumentUpload(fileName + "." + ExpensesFileFunctionality.getExtensionFromMimeType(mimeType),
                    base64String, newCreatedFile.path)
        }
        // Null for a non-image type with the documents API off, an image without a bitmap, or a
        // null content resolver.
        return documentUpload
    }

    private fun bitMapToBase64(context: Context, bitmap: Bitmap): String {
        // The preference is multiplied by 1024, so 500 gives a 512000 limit.
        return ImageFunctionality.encodeBitmapToBase64(bitmap,
                ExpensesDynamicPreference.getMaxFileSize(context) * 1024)
    }
}

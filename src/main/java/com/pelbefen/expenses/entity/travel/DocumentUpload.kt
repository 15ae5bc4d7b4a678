/*
 * Holds a file's name, MIME type and content.
 */
package com.pelbefen.expenses.entity.travel

data class DocumentUpload(
        val fileName: String,
        val mimeType: String,
        val fileContent: String) {

}

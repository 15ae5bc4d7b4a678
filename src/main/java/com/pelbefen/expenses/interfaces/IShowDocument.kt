package com.pelbefen.expenses.interfaces

import android.app.Activity

/**
 * Interface for managing the receipt.
 */
interface IShowDocument {

    /**
     * Sets the document information and content.
     *
     * @param documentId The document identifier.
     * @param documentContent The content of the document.
     * @param name The name of the document.
     * @param mimeType The MIME type of the document.
     * @param label The label of the document.
     * @param dataSize The size of the document.
     */
    fun setDocument(documentId: String, documentContent: String?, name: String?, mimeType: String, label: String, dataSize: Long)

    /**
     * Sets content of the file to be displayed in the UI.
     *
     * @param documentContent
     * The document content.
     */
    fun setDocument(documentContent: String?)

    /**
     * Sets the content of the file.
     *
     * @param documentContent
     * The document content.
     */
    fun setFileContent(documentContent: String?)

    /**
     * Defines the visibility of the spinner.
     *
     * @param visibility
     * The new visibility state.
     */
    fun updateSpinnerVisibility(visibility: Int)

    /**
     * @return The current activity.
     */
    val activity: Activity
}

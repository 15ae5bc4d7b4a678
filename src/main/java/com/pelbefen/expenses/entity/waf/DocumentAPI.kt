/*
 * Describes one document's page URLs, index values and metadata. fileContent is the only mutable
 * and nullable field, so content can be set later or stay absent.
 */
package com.pelbefen.expenses.entity.waf

data class DocumentAPI(
        val pageUrls: List<String>,
        val indexesValues: List<String>,
        val lastUpdatedBy: String,
        val id : String,
        val name: String,
        val thumbnail: String,
        val mimeType: String,
        val docType: String,
        var fileContent: String?
)

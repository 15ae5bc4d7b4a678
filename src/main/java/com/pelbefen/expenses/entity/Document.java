package com.pelbefen.expenses.entity;

/**
 * A downloaded attachment: its metadata plus the content as received (Base64 text, not decoded).
 */
public class Document extends DocumentInfo {
    public String fileContent;

    public Document(String documentId, String mimeType, int dataSize, String label, boolean hasThumbnail, String fileContent) {
        super(documentId, mimeType, dataSize, label, hasThumbnail);
        this.fileContent = fileContent;
    }

    /**
     * Copies the metadata fields of info; info itself is not kept.
     */
    public Document(DocumentInfo info, String fileContent) {
        // A null info throws NullPointerException here, before any field is set.
        this(info.documentId, info.mimeType, info.dataSize, info.label, info.hasThumbnail, fileContent);
    }
}

/*
 * Carries one document's name, content and optional path, and can be passed between Android
 * components as a Parcelable. It writes and reads the three strings in the same order.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DocumentUpload implements Parcelable {

    /**
     * Used by Android to rebuild instances from a Parcel.
     */
    public static final Creator<DocumentUpload> CREATOR = new Creator<DocumentUpload>() {
        @Override
        public DocumentUpload createFromParcel(Parcel in) {
            return new DocumentUpload(in);
        }

        @Override
        public DocumentUpload[] newArray(int size) {
            return new DocumentUpload[size];
        }
    };

    public String fileName;
    public String fileContent;
    public String filePath;

    public DocumentUpload(String fileName, String fileContent, String filePath) {
        this.fileName = fileName;
        this.fileContent = fileContent;
        this.filePath = filePath;
    }

    /**
     * Leaves filePath null.
     */
    public DocumentUpload(String fileName, String fileContent) {
        this(fileName, fileContent, null);
    }

    /**
     * Copies the three field references. They are immutable Strings, so the two objects cannot
     * change each other's values.
     */
    public DocumentUpload(DocumentUpload copy) {
        this(copy.fileName, copy.fileContent, copy.filePath);
    }

    /**
     * Reads fileName, fileContent and filePath in exactly the order writeToParcel writes them.
     * Changing one order without the other swaps field values.
     */
    public DocumentUpload(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(fileContent);
        dest.writeString(filePath);
    }
}

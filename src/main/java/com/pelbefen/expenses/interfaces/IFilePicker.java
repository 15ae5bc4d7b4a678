/*
 * Three entry points for choosing a file: camera, file chooser or gallery.
 */
package com.pelbefen.expenses.interfaces;

public interface IFilePicker {

    void launchCamera();

    void launchFileChooser();

    void launchGallery();
}

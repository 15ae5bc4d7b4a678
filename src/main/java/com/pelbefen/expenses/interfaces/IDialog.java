/*
 * Single-method contract for any component that can display a dialog.
 */
package com.pelbefen.expenses.interfaces;

public interface IDialog {

    void showDialog();
}

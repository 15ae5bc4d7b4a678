/*
 * Callback that passes the chosen VAT value as a string.
 */
package com.pelbefen.expenses.interfaces;

public interface IVat {

    void updateSelectedVat(String value);

}

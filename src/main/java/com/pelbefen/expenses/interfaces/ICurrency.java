/*
 * Callback that passes a selected Currency to its implementer.
 */
package com.pelbefen.expenses.interfaces;

import com.pelbefen.expenses.entity.Currency;

public interface ICurrency {

    void updateSelectedCurrency(Currency currency);

}

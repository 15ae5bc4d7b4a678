/*
 * Holds one default currency and its own list of currencies. The constructor copies the given
 * list, and a null list becomes an empty one.
 */
package com.pelbefen.expenses.entity;

import java.util.ArrayList;
import java.util.List;

public class CurrencyData {
    public Currency defaultCurrency; // NOPMD
    public List<Currency> currencies;

    public CurrencyData(Currency defaultCurrency, List<Currency> currencies) { // NOPMD
        this.defaultCurrency = defaultCurrency;
        // A new list, so later changes to the caller's list do not affect this one. The Currency
        // objects themselves are shared.
        this.currencies = new ArrayList<>();

        if (currencies != null) {
            for (Currency currency : currencies) {
                this.currencies.add(currency);
            }
        }
    }
}

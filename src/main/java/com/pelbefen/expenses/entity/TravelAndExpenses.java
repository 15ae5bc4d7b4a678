/*
 * Pairs a travel list with an external-transaction list; @Key lets the Google API client parser
 * fill both by field name.
 */
package com.pelbefen.expenses.entity;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class TravelAndExpenses implements Serializable {
    @Key
    public List<TravelData> travels;
    @Key
    public List<ExternalTransactionData> externalTransactions;
}

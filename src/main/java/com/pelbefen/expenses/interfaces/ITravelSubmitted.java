/*
 * Callback notified with the transaction id of a submitted travel.
 */
package com.pelbefen.expenses.interfaces;

public interface ITravelSubmitted {
    void travelWasSubmitted(String transactionId);
}

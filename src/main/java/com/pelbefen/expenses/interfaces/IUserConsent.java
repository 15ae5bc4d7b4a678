/*
 * Passes the current consent choice and whether the previous request used consent.
 */
package com.pelbefen.expenses.interfaces;

public interface IUserConsent {

    void updateUserConsent(boolean userConsent, boolean userConsentUsedInPreviousRequest);

}

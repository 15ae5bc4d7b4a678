/*
 * Handles a certificate error during the login URL step, given the alert text.
 */
package com.pelbefen.interfaces;

public interface ILoginUrlFragmentManager {
    void manageCertificateError(String alertMessage);
}

/*
 * Callback an implementer receives when a certificate is requested, with no arguments.
 */
package com.pelbefen.interfaces;

public interface ICertificate {
    void onCertificateRequested();
}

/*
 * Carries two device policy flags: whether rooted devices are allowed and whether untrusted server
 * certificates are accepted.
 */
package com.pelbefen.entity;

public class MobileDiagnostics {

    public boolean allowRootedDevices;
    public boolean allowUntrustedServerCertificates;

    public MobileDiagnostics(boolean allowRootedDevices, boolean allowUntrustedServerCertificates){
        this.allowRootedDevices = allowRootedDevices;
        this.allowUntrustedServerCertificates = allowUntrustedServerCertificates;
    }
}

/*
 * Holds display strings for a server certificate's subject, issuer and validity dates, plus a flag
 * marking it untrusted. Dates are stored as text, not parsed.
 */
package com.pelbefen.entity;

/**
 * Various information about server certificate
 */
public class ServerCertificateInfo {
    /**
     * Delegates with eight empty strings, so every text field is non-null even when no certificate
     * data is known.
     */
    public ServerCertificateInfo() {
        this("", "", "", "", "", "", "", "");
    }

    public ServerCertificateInfo(String issuedToCommonName,
                                 String issuedToOrganizationalUnit,
                                 String issuedToOrganization,
                                 String issuedByCommonName,
                                 String issuedByOrganizationalUnit,
                                 String issuedByOrganization,
                                 String expiresOn,
                                 String validFrom) {
        this.issuedToCommonName = issuedToCommonName;
        this.issuedToOrganizationalUnit = issuedToOrganizationalUnit;
        this.issuedToOrganization = issuedToOrganization;

        this.issuedByCommonName = issuedByCommonName;
        this.issuedByOrganizationalUnit = issuedByOrganizationalUnit;
        this.issuedByOrganization = issuedByOrganization;

        this.expiresOn = expiresOn;
        this.validFrom = validFrom;

        // Every new instance starts trusted; the public flag must be set afterwards to mark the
        // certificate untrusted.
        isUntrustedCertificate = false;
    }

    //Subject
    public String issuedToCommonName;
    public String issuedToOrganizationalUnit;
    public String issuedToOrganization;

    //Issuer
    public String issuedByCommonName;
    public String issuedByOrganizationalUnit;
    public String issuedByOrganization;

    //Validity
    public String expiresOn;
    /**
     * validFrom and expiresOn keep whatever format the caller supplies; nothing here compares
     * them.
     */
    public String validFrom;

    //Other
    public boolean isUntrustedCertificate;
}

/*
 * Holds the settings of one expense system: flags that switch travel, travel submission, receipt
 * upload, expense-type suggestions, external travel links, accounting data, the documents API and
 * claims on or off, plus receipt-service values and the public API base URI and version. All
 * fields are public and mutable. The constructor copies its sixteen arguments into them in
 * declaration order, with no checks, so nulls and any confidence value are stored as given.
 */
package com.pelbefen.expenses.entity;

/**
 * Inside this package the simple name System resolves to this class rather than java.lang.System,
 * so code here needs java.lang.System spelled out to reach the platform class.
 */
public class System {
    public String systemType;
    public String label;
    public boolean supportsTravelFunctionality;
    public boolean supportsReceiptUploadFunctionality;
    public String receiptServiceSourceProduct;
    public boolean supportsSubmitTravelFunctionality;
    public boolean supportsExpenseTypeSuggestions;
    public boolean supportsExternalTravelLink;
    public boolean supportsAccountingInformation;
    public boolean useDocumentsAPI;
    public boolean useClaims;
    /**
     * Stored exactly as passed; nothing in this class limits it to a range.
     */
    public double receiptAcceptedSuggestionsConfidenceLevel;
    public String receiptServiceCustomerToken;
    public ReceiptServiceUserConsentInfo receiptServiceUserConsentInfo;
    public String publicApiBaseUri;
    public String publicApiVersion;

    /**
     * Argument order matches field order, and several neighbouring arguments share a type, so
     * swapped booleans or strings compile without error.
     */
    public System(String systemType, String label, boolean supportsTravelFunctionality, boolean supportsReceiptUploadFunctionality,
                  String receiptServiceSourceProduct, boolean supportsSubmitTravelFunctionality, boolean supportsExpenseTypeSuggestions,
                  boolean supportsExternalTravelLink, boolean supportsAccountingInformation, boolean useDocumentsAPI, boolean useClaims,
                  double receiptAcceptedSuggestionsConfidenceLevel, String receiptServiceCustomerToken,
                  ReceiptServiceUserConsentInfo receiptServiceUserConsentInfo, String publicApiBaseUri, String publicApiVersion) {
        this.systemType = systemType;
        this.label = label;
        this.supportsTravelFunctionality = supportsTravelFunctionality;
        this.supportsReceiptUploadFunctionality = supportsReceiptUploadFunctionality;
        this.receiptServiceSourceProduct = receiptServiceSourceProduct;
        this.supportsSubmitTravelFunctionality = supportsSubmitTravelFunctionality;
        this.supportsExpenseTypeSuggestions = supportsExpenseTypeSuggestions;
        this.supportsExternalTravelLink=supportsExternalTravelLink;
        this.supportsAccountingInformation=supportsAccountingInformation;
        this.useDocumentsAPI = useDocumentsAPI;
        this.useClaims = useClaims;
        this.receiptAcceptedSuggestionsConfidenceLevel = receiptAcceptedSuggestionsConfidenceLevel;
        this.receiptServiceCustomerToken = receiptServiceCustomerToken;
        this.receiptServiceUserConsentInfo = receiptServiceUserConsentInfo;
        this.publicApiBaseUri = publicApiBaseUri;
        this.publicApiVersion = publicApiVersion;
    }
}

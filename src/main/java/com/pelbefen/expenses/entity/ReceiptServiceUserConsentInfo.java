package com.pelbefen.expenses.entity;

/**
 * Consent state from the server, with the dialog text to show the user.
 */
public class ReceiptServiceUserConsentInfo {
    public ReceiptServiceUserConsentInfo(boolean aSupportsUserConsentAction, int aStatus,
            InfoDialog aInfoDialog) {
        supportsUserConsentAction = aSupportsUserConsentAction;
        status = aStatus;
        infoDialog = aInfoDialog;
    }
    
    // User representation from server
    public boolean supportsUserConsentAction;
    public int status;
    
    // dynamic text what should be presented to user
    public InfoDialog infoDialog;
}

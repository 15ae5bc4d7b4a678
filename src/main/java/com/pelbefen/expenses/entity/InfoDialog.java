/*
 * Plain holder for the texts of an informational dialog: a link, a title, a message and the
 * captions of the open-link, OK and deny actions, each stored as given by the constructor with no
 * checks.
 */
package com.pelbefen.expenses.entity;

public class InfoDialog {
    
    public InfoDialog(String aAcceptanceLink, String aMessageTitle, String aMessageText,
            String aOpenLinkActionTitle, String aOkActionTitle, String aDenyActionTitle) {
        acceptanceLink = aAcceptanceLink;
        messageTitle = aMessageTitle;
        messageText = aMessageText;
        openLinkActionTitle = aOpenLinkActionTitle;
        okActionTitle = aOkActionTitle;
        denyActionTitle = aDenyActionTitle;
    }
    
    public String acceptanceLink;
    public String messageTitle;
    public String messageText;
    public String openLinkActionTitle;
    public String okActionTitle;
    public String denyActionTitle;
}

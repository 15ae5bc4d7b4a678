/*
 * Contract for the controller behind an add-account screen: it sets up views, values and text
 * listeners, reads and checks fields, starts or cancels credential verification, receives
 * webservice results through callbacks, and saves the account or shows status in a snackbar.
 */
package com.pelbefen.interfaces;

import android.text.TextWatcher;

import com.pelbefen.util.NotificationHelper;

public interface IAddAccountManager {
    public void initializeManager();

    public void initializeViews();

    public void initializeValues();

    public void addTextListeners();

    public void updateTitles();

    public void updateLogInButtonAvailability();

    public void startCredentialsVerification();

    public void hideViews();

    public void checkAndUpdateStatus(String status);

    public void addLogInButtonListener();

    public void verifyStep();

    public void readFields();

    public void showSnackBar(String message, NotificationHelper.SnackBarColor color);

    public void hideSnackBar();

    public void doGetHybridFlowSettingsRequest(boolean url);

    public void onFirstStepVerificationFinished();

    /**
     * The result arrives as a plain Object, so an implementation must cast it to the type it
     * expects.
     */
    public void onGetIDSParametersFinished(Object o);

    public void saveAccount();

    public TextWatcher createTextWatcher();

    public void clearTokens();

    public void updateLogInButtonText();

    void onGetHybridFlowSettingsFinished(Object o);

    void cancelVerification();
}

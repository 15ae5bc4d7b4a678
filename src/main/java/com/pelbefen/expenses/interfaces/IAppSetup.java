/*
 * Initializes app setup and returns the AppSetup entry for each feature or option, such as
 * mileage, tracking, image resolution and Wi-Fi-only sync.
 */
package com.pelbefen.expenses.interfaces;

import com.pelbefen.entity.AppSetup;

public interface IAppSetup {
    void initAppSetup();
    AppSetup getAddExpense();
    AppSetup getBrowseExpenses();
    AppSetup getMileage();
    AppSetup getCamera();
    AppSetup getFindRoute();
    AppSetup getTracking();
    AppSetup getImageAttachmentMaxResolution();
    AppSetup getSyncOverWifiOnly();
}

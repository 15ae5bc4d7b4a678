/*
 * Contract for filling an activity with implementer-specific about details and returning the
 * strings and int values it needs.
 */
package com.pelbefen.interfaces;

import android.app.Activity;
import android.content.Context;

public interface IAbout {
    void updateSpecificAboutInfo(Activity activity);
    
    int getBackendStringId();

    String getThirdPartyUri();

    String getWebserviceName(Context context);

    String getProductName(Context context);

	int getIconResource();
}

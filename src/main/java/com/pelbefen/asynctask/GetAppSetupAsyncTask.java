/*
 * Fetches the app setup from the web service, stores the parsed AppSetup list through the given
 * IAppSetupPreference, and then broadcasts that the app setup was updated.
 */
package com.pelbefen.asynctask;

import android.content.Context;
import android.content.Intent;

import com.pelbefen.entity.AppSetup;
import com.pelbefen.interfaces.IAppSetupPreference;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

public abstract class GetAppSetupAsyncTask extends WebserviceAsyncTaskBase {

    private IAppSetupPreference mPreference;

    public GetAppSetupAsyncTask(Context context, IAppSetupPreference preference) {
        super(context, null);
        mPreference = preference;
    }

    @Override
    protected Object getDataFromWebservice() {
        WebserviceTransport webservice = getWebservice();
        Object response = null;
        // A null web service makes the method return null without making any call.
        if (webservice != null) {
            response = webservice.getAppSetup();
            // The response is cast to SoapObject only after CommonParser accepts it; the raw
            // response is returned whether or not parsing succeeded.
            if (CommonParser.isPossibleToParseResponse(response)) {
                List<AppSetup> appSetup = CommonParser.parseGetAppSetupResult((SoapObject) response);
                if (context != null && appSetup != null) {
                    mPreference.setAppSetup(appSetup);
                }
            }
        }
        return response;
    }

    @Override
    protected void notifyUpdate(Object object) {
        // The broadcast is sent whatever object is passed in.
        context.sendBroadcast(new Intent("com.pelbefen.UPDATE_APP_SETUP"));
    }

}

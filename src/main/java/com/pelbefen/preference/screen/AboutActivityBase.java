package com.pelbefen.preference.screen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pelbefen.R;
import com.pelbefen.interfaces.IAbout;
import com.pelbefen.preference.AboutManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.ToolbarActivityBase;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.util.UIFunctionality;

/**
 * This activity class will show all data related to the about screen.
 */
public abstract class AboutActivityBase extends ToolbarActivityBase {
    private AboutManager mManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(UIFunctionality.isXLargeScreen(this) ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 33 is the dynamic title id of the about screen
        this.setTitle(DynamicPreference.getTitle(this, 33));
    }

    /**
     * @return The interface IAbout to show the other extensions that are included in this screen
     */
    protected abstract IAbout getAboutCallback();

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The manager is rebuilt on every resume so the about data reflects any change made
            // while the screen was away; a failure is only logged and the screen stays up.
            mManager = new AboutManager(AboutActivityBase.this, getAboutCallback());
            mManager.updateAboutInformation();
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), e.toString());
        }

        // The pass code check runs after the about data is loaded and on every resume, so
        // returning from the background can route to the pass code input activity.
        Intent intent = new Intent(AboutActivityBase.this, getPassCodeLockInputActivity());
        GeneralFunctionality.managePassCode(AboutActivityBase.this, intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.about_base;
    }
}

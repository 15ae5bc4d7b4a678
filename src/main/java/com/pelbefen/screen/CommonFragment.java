package com.pelbefen.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;

/**
 * This is the general fragment class. Subclasses get one attach hook, performOnAttach, across API
 * levels.
 */
public class CommonFragment extends Fragment {

    /*
     * performOnAttach is called only once: from onAttach(Context) on API 23 and above, from
     * onAttach(Activity) below that.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads are called on newer platforms; the SDK checks make sure
        // performOnAttach runs exactly once per attach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A subclass that overrides this method must call super, otherwise performOnAttach is
            // not run on API 23 and above.
            performOnAttach(context);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 this is the only call. The activity is passed as the context.
            performOnAttach(activity);
        }
    }

    /**
     * Method created to manage fragment attachment according to different API versions, please override
     * it if you need some logic and use it, do not override onAttach by deprecation reasons
     */
    protected void performOnAttach(Context context) {
    }
}

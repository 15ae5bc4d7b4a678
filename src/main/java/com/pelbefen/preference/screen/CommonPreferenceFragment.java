package com.pelbefen.preference.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * This is the general preference fragment class. This will be used to represent whatever of this
 * type fragment.
 */
public abstract class CommonPreferenceFragment extends PreferenceFragmentCompat {

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // nothing to do on this method
  }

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
      performOnAttach(context);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      performOnAttach(activity);
    }
  }

  /**
   * Method created to manage fragment attachment according to different API versions, please override
   * it if you need some logic and use it, do not override onAttach by deprecation reasons
   */
  protected void performOnAttach(Context context) {
  }

  /**
   * Override this if screen needs to remove data
   */
  protected void removeData() {
    // nothing to do for this implementation

  }
}

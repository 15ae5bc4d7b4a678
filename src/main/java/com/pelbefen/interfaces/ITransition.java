/*
 * Pushes a fragment under a path, goes back a level, and reports fragment levels.
 */
package com.pelbefen.interfaces;

import android.support.v4.app.Fragment;

public interface ITransition {
    public void addFragment(Fragment fragment, String path);

    public void goLevelBack();

    public int getLevelOfFragmentShown(Fragment fragment);
}

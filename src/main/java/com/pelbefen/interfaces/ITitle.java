/*
 * Sets a title for a given level and reports a fragment's title path level.
 */
package com.pelbefen.interfaces;

import android.support.v4.app.Fragment;

public interface ITitle {
    public void setTitleFromFragment(String title, int level);

    public int getTitlePathLevel(Fragment fragment);
}

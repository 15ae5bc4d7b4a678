/*
 * Mirrors the fragment pause and destroy lifecycle calls as an interface.
 */
package com.pelbefen.interfaces;

public interface IFragment {
    public void onPause();

    public void onDestroy();
}

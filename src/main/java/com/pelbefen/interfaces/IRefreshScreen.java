/*
 * Single no-argument call asking an implementer to refresh its screen.
 */
package com.pelbefen.interfaces;

public interface IRefreshScreen {
    public void refreshScreen();
}

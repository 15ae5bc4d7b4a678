/*
 * Single no-argument call that tells an implementer to update its menu.
 */
package com.pelbefen.interfaces;

public interface IMenu {

    public void updateMenu();
}

/*
 * Switches the add-account flow to its extra-step or credentials screen.
 */
package com.pelbefen.interfaces;

public interface IAddAccount {
    public void moveToExtraStepScreen();

    public void moveToCredentialsScreen();
}

/*
 * Switches the toolbar's selected mode according to the boolean edit flag.
 */
package com.pelbefen.interfaces;

public interface IToolbar {
	public void setToolbarToSelectedMode(boolean edit);
}

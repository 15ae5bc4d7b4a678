package com.pelbefen.expenses.interfaces

import com.pelbefen.view.fab.FloatingActionButton
import com.pelbefen.view.fab.FloatingActionsMenu

/**
 * Interface to define the floating button configuration of a fragment.
 */
interface IFragmentFloatingButton {

    /**
     * Updates the configuration when the [FloatingActionsMenu] is shown.
     * @param fabMenu The main button on the UI.
     */
    fun updateFloatingButtonConfiguration(fabMenu: FloatingActionsMenu?)

    /**
     * Updates the configuration when the [FloatingActionButton] is shown.
     * @param fabButton The main button on the UI.
     */
    fun updateFloatingButtonConfiguration(fabButton: FloatingActionButton?)

    /**
     * Gets the layout reference for a certain fragment.
     * @return The layout reference for instantiating the floating button.
     */
    fun getFloatingButtonLayout(): Int

    /**
     * Gets if the button should be visible or not in the current fragment.
     * @return True if it should be visible and false otherwise.
     */
    fun getFloatingButtonVisibility(): Boolean
}

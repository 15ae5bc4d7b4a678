/*
 * Contract for a host that inflates a floating action button, optionally with a layout behavior,
 * or a menu of them into a coordinator by id, then sets their visibility and configuration.
 */
package com.pelbefen.interfaces;

import android.support.design.widget.CoordinatorLayout;

import com.pelbefen.view.fab.FloatingActionButton;

public interface IFloatingActionButton {

    FloatingActionButton getFloatingActionButton();

    void inflateFloatingActionButton(int coordinatorId, int drawable);

    void inflateFloatingActionButton(int coordinatorId, int drawable, CoordinatorLayout.Behavior behavior);

    void inflateFloatingActionMenu(int coordinatorId, int menuDrawableButton);

    void setFloatingActionLayoutVisibility(boolean isBothFABsHidden);

    void setFloatingActionMenuButtonsConfiguration();
}

/*
 * Keeps a floating action menu, held as the first child of a FrameLayout in a CoordinatorLayout,
 * clear of other views. When a Snackbar moves, the menu is shifted up above it, and it is shifted
 * back when the Snackbar is removed. Vertical nested scrolls hide the menu as content scrolls
 * forward and show it again as content scrolls back. Every callback casts child.getChildAt(0) to
 * FloatingActionsMenu, so the layout must put that menu first.
 */
package com.pelbefen.view.fab;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FrameLayoutMenuBehaviour extends CoordinatorLayout.Behavior<FrameLayout> {

    public FrameLayoutMenuBehaviour(final Context context) {
        this(context, null);
    }

    /**
     * CoordinatorLayout uses this two-argument form to create a behaviour named in layout XML;
     * neither argument is stored.
     */
    public FrameLayoutMenuBehaviour(final Context context, final AttributeSet attrs) {

    }


    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final FrameLayout child, final View dependency) {
        // RecyclerView counts as a dependency, but onDependentViewChanged returns false for it, so
        // only a Snackbar moves the menu.
        return dependency instanceof Snackbar.SnackbarLayout || dependency instanceof RecyclerView;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final FrameLayout child, final View dependency) {
        if (!(dependency instanceof Snackbar.SnackbarLayout)) {
            return false;
        }
        FloatingActionsMenu fab = (FloatingActionsMenu) child.getChildAt(0);
        // For a Snackbar 48 tall with translationY 48 (hidden below), 48 - 48 = 0 leaves the menu
        // in place; at translationY 0 (fully shown) it is lifted by -48. Math.min stops the menu
        // from ever moving down.
        fab.setTranslationY(Math.min(0, dependency.getTranslationY()-dependency.getHeight()));
        return true;
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent, final FrameLayout child, final View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        FloatingActionsMenu fab = (FloatingActionsMenu) child.getChildAt(0);
        // When the child's bottom sits on the parent's bottom this gives 0 and puts the menu back
        // in place; Math.min again stops any downward offset.
        fab.setTranslationY(Math.min(0, parent.getBottom() - child.getBottom()));
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FrameLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only a scroll whose axes equal exactly SCROLL_AXIS_VERTICAL is accepted here; any other
        // case is left to the base class.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FrameLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        FloatingActionsMenu fab = (FloatingActionsMenu) child.getChildAt(0);
        // A positive dyConsumed means the content moved toward its end. The visibility checks stop
        // hide() or show() from being called again when the menu is already in that state.
        if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE) {
            fab.hide();
        } else if (dyConsumed < 0 && fab.getVisibility() != View.VISIBLE ) {
            fab.show();
        }
    }
}

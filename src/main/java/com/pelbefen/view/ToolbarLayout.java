package com.pelbefen.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelbefen.R;

/**
 * <p>
 * Layout that hosts a toolbar
 * </p>
 */
public class ToolbarLayout extends RelativeLayout {

    private View mToolbarLayout; // View to keep toolbar layout
    public Toolbar toolbar; // Toolbar

    /**
     * Constructor
     *
     * @param context
     *            The current context
     */
    public ToolbarLayout(final Context context) {
        super(context);
        inflateToolbar(context);
    }

    /**
     * Constructor
     *
     * @param context
     *            The current context
     * @param attributeSet
     *            The attributes coming from the layout
     */
    public ToolbarLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateToolbar(context);
    }

    /**
     * Inflate child layout on specified activity
     */
    public void inflateChild(final Activity activity, final int layoutId) {
        // mToolbarLayout is set in both constructors, so this check only fails if inflation
        // failed.
        if (mToolbarLayout != null) {
            // The activity's layout must contain a FrameLayout with the container_layout id, or
            // this throws.
            FrameLayout frameLayout = (FrameLayout) activity.findViewById(R.id.container_layout);
            frameLayout.addView(View.inflate(activity, layoutId, null));
        }
    }

    /**
     * Set the title to be displayed in toolbar
     */
    public void setTitle(CharSequence title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Inflate the toolbar layout
     * @param context the context used to get the layout inflater
     */
    private void inflateToolbar(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the toolbar, and inflate returns this view, not the
        // toolbar.
        mToolbarLayout = inflater.inflate(R.layout.toolbar, this);
        toolbar = (Toolbar) mToolbarLayout.findViewById(R.id.toolbar);
        requestLayout();
        invalidate();
    }
}

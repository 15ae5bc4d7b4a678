package com.pelbefen.view.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * <p>
 * Round floating action button with an optional title. Inside a FloatingActionsMenu the title is
 * shown as a label next to the button.
 * </p>
 */
public class FloatingActionButton extends ImageButton {

    /**
     * At density 2 this gives a 112 px minimum side; the cast truncates, so at density 2.625 it is
     * 147 px.
     */
    private static final int SIZE_DP = 56;
    private static final int ELEVATION_DP = 6;
    /* Used when the theme has no accent colour */
    private static final int DEFAULT_COLOR = 0xFF2196F3;

    private String mTitle;
    private TextView mLabel; // label shown by the menu, null outside a menu

    /**
     * Constructor
     *
     * @param context
     *            The current context
     */
    public FloatingActionButton(final Context context) {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context
     *            The current context
     * @param attributeSet
     *            The attributes coming from the layout
     */
    public FloatingActionButton(final Context context, final AttributeSet attributeSet) {
        // No default style, so a background comes only from the layout.
        super(context, attributeSet, 0);
        float density = context.getResources().getDisplayMetrics().density;
        // A background from the layout wins; the oval in the accent colour is only the fallback.
        if (getBackground() == null) {
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(getAccentColor(context));
            setBackground(background);
        }
        setScaleType(ScaleType.CENTER);
        setMinimumWidth((int) (SIZE_DP * density));
        setMinimumHeight((int) (SIZE_DP * density));
        setElevation(ELEVATION_DP * density);
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Sets the title of the button. It is the content description of the button, and the text of
     * its label when the button is in a FloatingActionsMenu.
     */
    public void setTitle(String title) {
        mTitle = title;
        // The title is also the accessibility description, so it is set even when the button is
        // not in a menu.
        setContentDescription(title);
        updateLabel();
    }

    /**
     * A hidden button must not leave its label showing, so every visibility change is passed on to
     * the label.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateLabel();
    }

    /**
     * Sets the label that FloatingActionsMenu shows next to this button.
     */
    void setLabel(TextView label) {
        mLabel = label;
        updateLabel();
    }

    /**
     * The label shows the title, and only while the button is visible and has a title.
     */
    private void updateLabel() {
        // mLabel is null outside a menu, and also when the superclass constructor sets visibility
        // before setLabel can run.
        if (mLabel != null) {
            mLabel.setText(mTitle);
            // A null or empty title hides the label instead of showing an empty box, and INVISIBLE
            // counts as hidden.
            mLabel.setVisibility(getVisibility() == VISIBLE && !TextUtils.isEmpty(mTitle) ? VISIBLE : GONE);
        }
    }

    private static int getAccentColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
        int color = attributes.getColor(0, DEFAULT_COLOR);
        // The array must be recycled once the colour is read.
        attributes.recycle();
        return color;
    }
}

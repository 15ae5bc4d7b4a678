package com.pelbefen.view.fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Floating action menu: a main button that expands and collapses the FloatingActionButtons given
 * as children in the layout. Each of those buttons is shown above the main button, with its title
 * as a label on its left. The menu starts collapsed.
 * </p>
 */
public class FloatingActionsMenu extends LinearLayout {

    private static final int SPACING_DP = 16;
    private static final int LABEL_PADDING_DP = 8;
    /**
     * Rotation of the main button while expanded; collapsing sets it back to 0.
     */
    private static final float EXPANDED_ROTATION = 45f;

    /**
     * Created in code, not inflated, and added last in onFinishInflate, so it always sits below
     * the rows.
     */
    private final FloatingActionButton mMainButton;
    /**
     * Holds the rows, not the buttons; expanding and collapsing toggle these.
     */
    private final List<View> mRows = new ArrayList<>(); // one row per action button
    private boolean mExpanded;

    /**
     * Constructor
     *
     * @param context
     *            The current context
     */
    public FloatingActionsMenu(final Context context) {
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
    public FloatingActionsMenu(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
        // In a vertical layout this aligns each row and the main button to the end edge.
        setGravity(Gravity.END);
        mMainButton = new FloatingActionButton(context);
        mMainButton.setImageResource(android.R.drawable.ic_input_add);
        mMainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExpanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
    }

    /**
     * Puts each action button of the layout in a row with its label, and adds the main button
     * below them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are copied first because removeAllViews empties the list being read, and a
        // view must lose its parent before a row can take it.
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            children.add(getChildAt(i));
        }
        removeAllViews();
        int spacing = dpToPx(SPACING_DP);
        for (View child : children) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            // Rows are end-aligned, so the label sits at the start side of its button.
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            // Children that are not FloatingActionButtons get a row with no label.
            if (child instanceof FloatingActionButton) {
                FloatingActionButton button = (FloatingActionButton) child;
                TextView label = createLabel(button);
                LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                labelParams.setMarginEnd(spacing);
                labelParams.bottomMargin = spacing;
                row.addView(label, labelParams);
                // Each button updates its own label from now on, including on later title and
                // visibility changes.
                button.setLabel(label);
            }
            // The spacing is the child's own margin, so a gone button leaves no gap.
            LayoutParams childParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            childParams.bottomMargin = spacing;
            row.addView(child, childParams);
            // Every row starts hidden, which matches mExpanded starting false.
            row.setVisibility(GONE);
            addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mRows.add(row);
        }
        addView(mMainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the action buttons.
     */
    public void expand() {
        setExpanded(true);
    }

    /**
     * Hides the action buttons, leaving the main button.
     */
    public void collapse() {
        setExpanded(false);
    }

    /**
     * Hides the whole menu; it is collapsed first.
     */
    public void hide() {
        collapse();
        // Collapsing first means show() brings the menu back collapsed.
        setVisibility(GONE);
    }

    /**
     * Shows the menu again, collapsed.
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    private void setExpanded(boolean expanded) {
        mExpanded = expanded;
        for (View row : mRows) {
            row.setVisibility(expanded ? VISIBLE : GONE);
        }
        mMainButton.setRotation(expanded ? EXPANDED_ROTATION : 0f);
    }

    /**
     * Creates the label of an action button; a click on it clicks the button.
     */
    private TextView createLabel(final FloatingActionButton button) {
        TextView label = new TextView(getContext());
        int padding = dpToPx(LABEL_PADDING_DP);
        // Vertical padding is half the horizontal one: at density 2, 16 px on the sides and 8 px
        // above and below.
        label.setPadding(padding, padding / 2, padding, padding / 2);
        label.setTextColor(Color.BLACK);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(padding / 2f);
        label.setBackground(background);
        label.setElevation(padding / 2f);
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the label runs the button's own listener.
                button.performClick();
            }
        });
        return label;
    }

    private int dpToPx(int dp) {
        // Truncates: 16 dp at density 1.5 gives 24 px, and at 2.625 gives 42 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}

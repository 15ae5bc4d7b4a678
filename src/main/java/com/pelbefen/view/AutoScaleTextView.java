package com.pelbefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.pelbefen.util.CommonLog;

/**
 * Shrinks its text one pixel at a time until it fits the width, stopping at a floor of 16px unless
 * setMinTextSize changes it.
 */
public class AutoScaleTextView extends TextView {

    // Minimum text size for this text view
    private static final float sMIN_TEXT_SIZE_ALLOWED = 16;
    // Min and Max text size
    private float mMinTextSize;
    private float mMaxTextSize;

    public AutoScaleTextView(Context context) {
        super(context);
        init();
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Refits against the current width; before the first layout the width is 0 and refitText
        // does nothing.
        refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a width change can change whether the text fits, so height-only changes skip the
        // refit.
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Get the width of the text view
        int width = MeasureSpec.getSize(widthMeasureSpec);
        try {
            // The width comes from the measure spec, so in UNSPECIFIED mode it may be 0 and the
            // refit is skipped.
            refitText(this.getText().toString(), width);
        } catch (final NullPointerException e) {
            CommonLog.error(this.getClass().getName(), e.toString());
        }
    }

    /**
     * Initialize the text view
     */
    private void init() {
        // Get the current text size
        mMaxTextSize = this.getTextSize();
        // Set the min text size to avoid an Auto Resize that the
        // text gets too smaller than we want
        mMinTextSize = sMIN_TEXT_SIZE_ALLOWED;
    }

    private void refitText(final String text, final int textWidth) {
        try {
            if (textWidth > 0) {
                // Paint.measureText returns the text width without padding, so padding is taken
                // off first; e.g. 300 wide with 10 each side leaves 280.
                final int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
                // Get the max text size
                float textSize = mMaxTextSize;
                // Set the text size
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // Shrink the text until it fits
                while (textSize > mMinTextSize && getPaint().measureText(text) > availableWidth) {
                    // Decrement by 1
                    textSize--;
                    // Clamping here means the loop never sets a size below the minimum, even when
                    // the text still does not fit at that size.
                    if (textSize <= mMinTextSize) {
                        // Set the text size
                        textSize = mMinTextSize;
                        break;
                    }
                    // Set the text size
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                // Set the texts size
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        } catch (final IndexOutOfBoundsException e) {
            CommonLog.error(this.getClass().getName(), e.toString());
        }
    }

    /**
     * Get and set the min text size
     */
    public float getMinTextSize() {
        return mMinTextSize;
    }

    /**
     * Takes an int in pixels; it only affects the next refit, not the current text size.
     */
    public void setMinTextSize(final int minimalTextSize) {
        mMinTextSize = minimalTextSize;
    }

    /**
     * Get and set the max text size
     */
    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    /**
     * Refits always restart from this value, so raising it lets text grow back after it was
     * shrunk.
     */
    public void setMaxTextSize(final int maxTextSize) {
        mMaxTextSize = maxTextSize;
    }
}

package com.pelbefen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelbefen.R;

/**
 * <p>
 * FontFitButtonView
 * </p>
 */
public class FontFitButtonView extends Button {

    // Maximum and minimum text sizes
    private int mMinTextSize = 45;
    /**
     * Defaults in pixels; the layout attributes maxTextSize and minTextSize override them.
     */
    private int mMaxTextSize = 56;
    // Default text size and paint used for measuring
    private float mDefaultTextSize;
    private Paint mTextPaint;
    private int mWeightSum;

    /**
     * Constructor
     * @param context the context
     */
    public FontFitButtonView(final Context context) {
        super(context);
        initialize();
    }

    /**
     * Main constructor of the button
     */
    public FontFitButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
        final TypedArray typedAttributeArray = context.obtainStyledAttributes(attrs, R.styleable.FontFitButtonView,
            0, 0);
        mMaxTextSize = typedAttributeArray.getDimensionPixelSize(R.styleable.FontFitButtonView_maxTextSize,
            mMaxTextSize);
        mMinTextSize = typedAttributeArray.getDimensionPixelSize(R.styleable.FontFitButtonView_minTextSize,
            mMinTextSize);
        typedAttributeArray.recycle();
    }

    /**
     * Auto resize
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        mWeightSum = getWeightSum();
        refitText(this.getText().toString(), parentWidth);
        // Forces the measured width to the full spec size, so the button takes all the width
        // offered.
        setMeasuredDimension(parentWidth, height);
    }

    /**
     * Text changed
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        refitText(text.toString(), this.getWidth());
    }

    /**
     * Size changed
     */
    @Override
    protected void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight) {
        if ((width != oldwidth) || (height != oldheight)) {
            refitText(this.getText().toString(), width);
        }
    }

    /**
     * Init paint object
     */
    private void initialize() {
        mTextPaint = new Paint();
        mTextPaint.set(this.getPaint());
        mDefaultTextSize = this.getTextSize();
    }

    /**
     * Get weight sum of the parent
     */
    private int getWeightSum() {
        int weightSum = -1;
        // Only a LinearLayout parent provides a weight sum; any other parent uses the
        // fallback below.
        LinearLayout layout = getParent() instanceof LinearLayout ? (LinearLayout) getParent() : null;
        if (layout != null) {
            weightSum = Math.round(layout.getWeightSum());
        }
        // A weight sum of 0 or less falls back to 1, so the width is never divided by zero.
        return weightSum > 0 ? weightSum : 1; // Prevent 0 divisor
    }

    /**
     * Resize the text size with specified width and height
     * @param text       the text to adjust font
     * @param textWidth  the width of the text
     */
    private void refitText(final String text, final int textWidth) {
        if ((textWidth > 0) && !text.isEmpty()) {
            // With a weight sum of 3 and a width of 900 the target is 300 minus the padding.
            int targetWidth = getTargetWidth(textWidth);
            // Only refit when there is usable width
            if (targetWidth > 2) {
                mTextPaint.set(getPaint());
                mTextPaint.setTextSize(mMaxTextSize);
                if (mTextPaint.measureText(text) > targetWidth) {
                    float high = mMaxTextSize;
                    float low = 2;
                    // Binary search for the largest size that fits, to within 0.5px
                    while ((high - low) > 0.5f && high > mMinTextSize) {
                        float nextSize = (high + low) / 2;
                        mTextPaint.setTextSize(nextSize);
                        if (mTextPaint.measureText(text) >= targetWidth) {
                            high = nextSize;
                        } else {
                            low = nextSize;
                        }
                    }
                    // Do MAX(low, MIN_TEXT_SIZE) so the text never gets smaller than the minimum
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, getMaxValue(low, mMinTextSize));
                } else {
                    // Set the text size as original if it fits
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
                }
            }
        }
    }

    /**
     * Return target width
     * @param textWidth the width of the text button
     */
    private int getTargetWidth(final int textWidth) {
        return (textWidth / mWeightSum) - this.getPaddingLeft() - this.getPaddingRight();
    }

    /**
     * Return max value
     * @param low first number
     * @param high second number
     */
    private float getMaxValue(final float low, final float high) {
        return (high > low) ? high : low;
    }
}

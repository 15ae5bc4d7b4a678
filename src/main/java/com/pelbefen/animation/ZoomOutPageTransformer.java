package com.pelbefen.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9f;
    private static final float MIN_ALPHA = 0.7f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) { // left of the position, carry on
            view.setAlpha(0);

        } else if (position <= 1) { // changing page

            // Scale falls from 1 at the centre to MIN_SCALE at distance 0.1 or more; for example,
            // position 0.05 gives 0.95.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
            float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                // Shifts the shrunken page back toward the centre to close part of the gap left by
                // scaling.
                view.setTranslationX(horizontalMargin - verticalMargin / 2);
            } else {
                view.setTranslationX(-horizontalMargin + verticalMargin / 2);
            }

            // Alpha follows scale linearly: scale 0.95 gives 0.7 + 0.5 * 0.3 = 0.85, and scale 0.9
            // gives 0.7.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            // alpha property translates in a range of minAlpha ... 1.0 in the scale factor range (minScale ... 1.0)
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        } else { // right from the position, carry on
            view.setAlpha(0);
        }
    }

}

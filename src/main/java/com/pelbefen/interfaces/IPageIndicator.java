/*
 * Indicator bound to a ViewPager, optionally at a start position; extending OnPageChangeListener,
 * it can also be registered for page events.
 */
package com.pelbefen.interfaces;

import android.support.v4.view.ViewPager;

public interface IPageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void notifyDataSetChanged();

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}

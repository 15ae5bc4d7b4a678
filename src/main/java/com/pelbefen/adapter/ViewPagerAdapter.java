/*
 * Serves a list of ready-built views as ViewPager pages, adding a page's view to the container
 * when it is instantiated and removing it when it is destroyed.
 */
package com.pelbefen.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ViewPager showing a list of views as pages
 */
public class ViewPagerAdapter extends PagerAdapter {

    private List<View> pages;

    public ViewPagerAdapter(List<View> pages) {
        // The pages are copied into a list of its own, so later changes to the caller's list are
        // not seen until updatePages is called.
        this.pages = new ArrayList<View>();
        updatePages(pages);
    }

    public void updatePages(List<View> pages) {
        this.pages.clear();
        if (pages != null) {
            for (View view : pages) {
                this.pages.add(view);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager treat every page as gone after
        // notifyDataSetChanged, so pages replaced by updatePages are rebuilt.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        // The view itself serves as the page key, which isViewFromObject compares against.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

}

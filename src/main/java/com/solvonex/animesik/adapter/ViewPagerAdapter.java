/*
 * PagerAdapter base where subclasses build each page with getView. instantiateItem adds that view
 * to the ViewPager and returns the view itself as the page key, so isViewFromObject matches by
 * identity and destroyItem removes the same view.
 */
package com.solvonex.animesik.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class ViewPagerAdapter extends PagerAdapter {
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        View view = (View) object;
        viewPager.removeView(view);
    }

    public abstract View getView(int pos, ViewPager container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager pager = (ViewPager) container;
        View view = getView(position, pager);
        pager.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}

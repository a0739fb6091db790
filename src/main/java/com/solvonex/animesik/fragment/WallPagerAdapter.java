/*
 * Feeds the wall's ViewPager a fixed number of pages, each a new MemePostsFragment whose arguments
 * are its position as "page_num" and "show_likes" set to true. Because it extends
 * FragmentStatePagerAdapter, pages can be destroyed and recreated from saved state, and getItem
 * builds each one from scratch.
 */
package com.solvonex.animesik.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class WallPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page count fixed at construction; WallFragment passes its tab count.
     */
    private int count;

    public WallPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        try {
            Bundle args = new Bundle();
            args.putInt("page_num", position);
            args.putBoolean("show_likes", true);
            // Created through reflection; if that fails, the exception is printed and null is
            // returned as the page.
            fragment = MemePostsFragment.class.newInstance();
            fragment.setArguments(args);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }
}

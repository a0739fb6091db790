/*
 * Pager adapter that fills a fixed number of pages with fresh instances of one ImageFragment
 * subclass, telling each its page index through the "page_num" argument.
 */
package com.solvonex.animesik.adapter;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvonex.animesik.fragment.ImageFragment;

public class BasePagerAdapter extends FragmentPagerAdapter {
    private int size;
    private Class<? extends ImageFragment> fragmentClass;

    public BasePagerAdapter(FragmentManager fm,int size,Class<? extends ImageFragment> fragmentClass) {
        super(fm);
        this.size = size;
        this.fragmentClass = fragmentClass;
    }

    @Override
    public int getCount() {
        // The count is fixed at construction and never changes.
        return size;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("page_num", position);
            Log.d("sss","pos="+position);
            // newInstance needs an accessible no-argument constructor; on failure the method
            // returns null. For example, position 2 yields a fragment whose arguments hold
            // page_num = 2.
            fragment = fragmentClass.newInstance();
            fragment.setArguments(bundle);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }

}

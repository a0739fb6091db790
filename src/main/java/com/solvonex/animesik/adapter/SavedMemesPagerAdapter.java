/*
 * A pager of count SavedPostsFragment pages that share one type value and differ only in page
 * index; count and type are fixed at construction.
 */
package com.solvonex.animesik.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvonex.animesik.fragment.SavedPostsFragment;

/**
 * count pages of SavedPostsFragment, each given its index as "page_num" and the meme type as
 * "type".
 */
public class SavedMemesPagerAdapter extends FragmentPagerAdapter {
    private int count;
    private int type;

    public SavedMemesPagerAdapter(FragmentManager fm, int count, int type) {
        super(fm);
        this.count = count;
        this.type = type;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // FragmentPagerAdapter calls getItem only when its manager holds no fragment for that
        // position, and each call builds a fresh fragment with new arguments.
        args.putInt("page_num", position);
        args.putInt("type", type);
        Fragment fragment = new SavedPostsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}

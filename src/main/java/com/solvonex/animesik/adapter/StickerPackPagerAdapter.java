/*
 * A fixed three-page pager of StickerPackFragment instances, each told apart only by its tab index
 * in "page_num".
 */
package com.solvonex.animesik.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvonex.animesik.fragment.StickerPackFragment;

/**
 * The three sticker pack tabs: 0 all packs, 1 new packs, 2 favorite packs.
 */
public class StickerPackPagerAdapter extends FragmentPagerAdapter {

    public StickerPackPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Positions run 0 to 2, the range getCount allows.
        args.putInt("page_num", position);
        Fragment fragment = new StickerPackFragment();
        fragment.setArguments(args);
        return fragment;
    }
}

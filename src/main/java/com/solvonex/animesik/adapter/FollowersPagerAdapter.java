/*
 * Supplies a two-page pager in which both pages are FollowersFragment instances for the same
 * account, told apart only by the "page_num" argument.
 */
package com.solvonex.animesik.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvonex.animesik.fragment.FollowersFragment;

/**
 * Two pages of the account's FollowersFragment: 0 its followers, 1 the accounts it follows.
 */
public class FollowersPagerAdapter extends FragmentPagerAdapter {
    private int accountId;

    public FollowersPagerAdapter(FragmentManager fm, int accountId) {
        super(fm);
        this.accountId = accountId;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // FragmentPagerAdapter asks only for positions below getCount, so "page_num" is 0 or 1
        // here, and "id" carries the account.
        args.putInt("page_num", position);
        args.putInt("id", accountId);
        Fragment fragment = new FollowersFragment();
        fragment.setArguments(args);
        return fragment;
    }
}

/*
 * Builds the four page hosts for a fragment pager: the wall, then three tabs that show a login
 * screen when no account with a Firebase uid is stored, or notifications, messages and profile
 * otherwise. Each page is a HostFragment wrapping a content fragment. logoutProfile and
 * replaceProfile swap the content of tabs 1 to 3 inside the existing hosts, so the pager keeps the
 * same pages. The prefs field is set in initializeTabs and read by putBundle, which therefore
 * needs initializeTabs to have run; the constructor ensures that.
 */
package com.solvonex.animesik.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvonex.animesik.fragment.HostFragment;
import com.solvonex.animesik.fragment.LoginFragment;
import com.solvonex.animesik.fragment.MessagesFragment;
import com.solvonex.animesik.fragment.NotificationsFragment;
import com.solvonex.animesik.fragment.ProfileFragment;
import com.solvonex.animesik.fragment.WallFragment;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class NavigationAdapter extends FragmentPagerAdapter {
    private Context context;
    private AppPreferences prefs;
    /**
     * After successful setup this holds four hosts, in order wall, notifications, messages and
     * profile; logoutProfile and replaceProfile address indices 1 to 3.
     */
    private List<HostFragment> tabs = new ArrayList<>();

    public NavigationAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        initializeTabs();
    }

    /**
     * If a newInstance call throws, the catch only prints the trace, and tabs keeps just the hosts
     * added before the failure.
     */
    private void initializeTabs() {
        try {
            prefs = new AppPreferences(context.getApplicationContext());
            tabs.add(HostFragment.withContent(WallFragment.class.newInstance()));
            // The logged-out test is no stored account, or an account without a Firebase uid. It
            // is read again from prefs for each tab.
            if (prefs.getAccount() == null || prefs.getAccount().getFirebase_uid() == null)
                tabs.add(HostFragment.withContent(LoginFragment.class.newInstance()));
            else
                tabs.add(HostFragment.withContent(NotificationsFragment.class.newInstance()));
            if (prefs.getAccount() == null || prefs.getAccount().getFirebase_uid() == null)
                tabs.add(HostFragment.withContent(LoginFragment.class.newInstance()));
            else
                tabs.add(HostFragment.withContent(MessagesFragment.class.newInstance()));
            // The profile tab, unlike the others, puts the argument bundle on both the inner
            // fragment and its host.
            if (prefs.getAccount() == null || prefs.getAccount().getFirebase_uid() == null)
                tabs.add((HostFragment) putBundle(HostFragment.withContent(putBundle(LoginFragment.class.newInstance()))));
            else
                tabs.add((HostFragment) putBundle(HostFragment.withContent(putBundle(ProfileFragment.class.newInstance()))));
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the fragment's arguments with the stored account and with show_back and
     * show_side_menu both set to true, then returns the same fragment so calls can be chained.
     */
    private Fragment putBundle(Fragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("account", prefs.getAccount());
        bundle.putBoolean("show_back", true);
        bundle.putBoolean("show_side_menu", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    /**
     * Returns the content fragment inside the host at pos, not the host itself, or null when there
     * are no tabs.
     */
    public Fragment getFragmentFromHost(int pos) {
        if (tabs != null && tabs.size() > 0)
            return tabs.get(pos).getContent();
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        if (tabs.get(position) == null) {
            initializeTabs();
        }
        return tabs.get(position);
    }

    /**
     * Puts fresh login fragments into tabs 1 to 3 without an argument bundle. The hosts stay in
     * place, so the pager's page count and pages do not change.
     */
    public void logoutProfile() {
        try {
            tabs.get(1).showContent(LoginFragment.class.newInstance(), false);
            tabs.get(2).showContent(LoginFragment.class.newInstance(), false);
            tabs.get(3).showContent(LoginFragment.class.newInstance(), false);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses logoutProfile: each host shows its signed-in fragment with an account bundle read
     * from prefs at call time.
     */
    public void replaceProfile() {
        try {
            tabs.get(1).showContent(putBundle(NotificationsFragment.class.newInstance()), false);
            tabs.get(2).showContent(putBundle(MessagesFragment.class.newInstance()), false);
            tabs.get(3).showContent(putBundle(ProfileFragment.class.newInstance()), false);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }
}

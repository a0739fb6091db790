package com.solvonex.animesik.fragment;

import com.solvonex.animesik.util.prefs.AppPreferences;

/**
 * Base of the fragments that show images and accounts (search, notifications, settings, posts).
 */
public class ImageFragment extends BaseFragment {

    /**
     * True when an account is stored and signed in.
     */
    public static boolean checkSignedIn(AppPreferences prefs) {
        return prefs.getAccount() != null && prefs.getAccount().isSignedIn();
    }
}

/*
 * Checked-change listener for the subscribe toggle on a profile. It captures the view holder,
 * host, preferences, login data, callbacks and the account shown, and forwards each change to the
 * view holder's onSubscribeToggle.
 */
package com.solvonex.animesik.fragment;

import android.widget.CompoundButton;

import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

public final class ProfileCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final ProfileFragment.ProfileViewHolder viewHolder;
    public final BaseMediaActivity host;
    public final AppPreferences prefs;
    public final LoginData loginData;
    public final ItemCallback callbacks;
    /**
     * The account whose subscription the toggle controls, fixed when the listener is built.
     */
    public final AccountResponse account;

    public ProfileCheckedListener(ProfileFragment.ProfileViewHolder viewHolder,
                           BaseMediaActivity host,
                           AppPreferences prefs,
                           LoginData loginData,
                           ItemCallback callbacks,
                           AccountResponse account) {
        this.viewHolder = viewHolder;
        this.host = host;
        this.prefs = prefs;
        this.loginData = loginData;
        this.callbacks = callbacks;
        this.account = account;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This fires on programmatic setChecked calls as well as user taps, so code that sets the
        // toggle's state while this listener is attached also triggers onSubscribeToggle.
        viewHolder.onSubscribeToggle(host, prefs, loginData, callbacks, account, buttonView, isChecked);
    }
}

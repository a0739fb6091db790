/*
 * Reads device state: whether the current configuration is in night mode, and which accounts the
 * account manager exposes.
 */
package com.solvonex.animesik.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Configuration;

public class SystemInfo {

    /**
     * uiMode is masked to its night bits. Only UI_MODE_NIGHT_YES gives "Dark", so both night-no
     * and undefined give "White".
     */
    public static String getUiTheme(Context context) {
        int nightModeFlags =
                context.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? "Dark" : "White";
    }

    public static Account[] getAccounts(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(
                Context.ACCOUNT_SERVICE);
        return accountManager.getAccounts();
    }
}

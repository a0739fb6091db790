package com.solvonex.animesik.util;

import android.content.Context;
import android.content.res.Configuration;

import com.solvonex.animesik.util.prefs.AppPreferences;

/**
 * Gives a context whose resources use the app locale chosen in the settings.
 */
public class LocaleWrapper {
    public static Context wrap(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new AppPreferences(context).getAppLocale());
        return context.createConfigurationContext(configuration);
    }
}

/*
 * Picks a locale from the device's available ones, limited to a list of allowed language codes,
 * and reads the user's primary country and language.
 */
package com.solvonex.animesik.util;

import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleUtils {

    public static Locale resolveLocale(Locale def, String[] allowedLanguages) {
        Locale[] availableLocales = Locale.getAvailableLocales();
        List<Locale> searchResult = new ArrayList<>();
        List<Locale> availableList = new ArrayList<Locale>(Arrays.asList(availableLocales));
        // Keeps only the first available locale for each allowed code, and codes must be lowercase
        // to match.
        for (String lang : allowedLanguages) {
            for (Locale locale : availableList) {
                if (lang.equals(locale.getLanguage().toLowerCase().trim())) {
                    searchResult.add(locale);
                    break;
                }
            }
        }
        // Stays null unless "en" is both allowed and available.
        Locale englishLocale = null;
        for (Locale locale : searchResult) {
            if (locale.getLanguage().toLowerCase().trim().equals("en")) {
                englishLocale = locale;
            }
        }
        boolean foundAllowedLocale = false;
        for (Locale locale : searchResult) {
            if (locale.getLanguage().toLowerCase().equals(def.getLanguage().toLowerCase())) {
                foundAllowedLocale = true;
            }
        }
        // Example: def de_DE with allowed {"en","ru"} has no match and no variant, so the English
        // locale found above is returned, or null without one.
        if (foundAllowedLocale) {
            return def;
        } else {
            if (def.getDisplayVariant().isEmpty() == false) {
                return def;
            } else {
                return englishLocale;
            }
        }
    }

    public static String getCountry() {
        // From API 24 the first entry of the user's locale list is used instead of the default
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0).getCountry();
        } else {
            return Locale.getDefault().getCountry();
        }
    }

    public static String getLanguage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0).getLanguage();
        } else {
            return Locale.getDefault().getLanguage();
        }
    }
}

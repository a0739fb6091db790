/*
 * Converts dp to pixels and reads screen size using densityDpi / 160 as the scale, taken from the
 * system-wide Resources except in dpToPxWithContext.
 */
package com.solvonex.animesik.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    /**
     * Example: densityDpi 480 gives scale 3, so 16dp becomes 48px.
     */
    public static float dpToPx(float dpValue) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dpValue * (metrics.densityDpi / 160f);
    }

    /**
     * Uses the given context's display metrics instead of the system-wide ones.
     */
    public static float dpToPxWithContext(float dpValue, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dpValue * (metrics.densityDpi / 160f);
    }

    public static float getDensity() {
        return getDisplayMetrics().densityDpi / 160f;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * The cast truncates: 10.5dp at scale 3 gives 31.5, which becomes 31px.
     */
    public static int dpToPxInt(float dpValue) {
        return (int) (dpValue * getDensity());
    }
}

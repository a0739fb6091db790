/*
 * Hides the soft keyboard through InputMethodManager, either for the focused view of an activity's
 * window or for a given view.
 */
package com.solvonex.animesik.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideKeyboard(final Context context) {
        if (context == null) {
            return;
        }
        // A non-null context must be an Activity for this cast; with no focused view nothing
        // happens.
        final View focus = ((Activity) context).getWindow().getCurrentFocus();
        if (focus != null) {
            hideKeyboardFor(focus);
        }
    }

    public static void hideKeyboardFor(final View focus) {
        final InputMethodManager iim = (InputMethodManager) focus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (iim != null) {
            iim.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}

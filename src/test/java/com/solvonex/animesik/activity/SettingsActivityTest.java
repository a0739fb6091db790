/*
 * Tests the settings screen the way the main screen opens it. open taps the settings item and
 * builds SettingsActivity from the captured start-for-result intent; close hands its result back
 * to the main screen and returns whatever that starts next, from which a new main screen is built.
 * The first test covers night mode, the page links, the once-only nickname change, both languages
 * and logout. The second covers deactivating, a refused second attempt and deleting. The fields
 * main and request carry state between the helpers, so close needs an earlier open on the same
 * main screen.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Locale;

/** J36: the settings screen opened from the main screen's menu. */
public class SettingsActivityTest extends AppTest {
    /**
     * The current main screen; reassigned each time a restart intent rebuilds it, so the next open
     * taps the screen in use.
     */
    NewNavigationActivity main;
    /**
     * The intent captured by the last open; close needs it to deliver the result to the matching
     * request.
     */
    Intent request;

    SettingsActivity open() {
        main.findViewById(R.id.settings).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clearing keeps this settings intent from being what close later reads as the main
        // screen's next start.
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
    }

    /** The settings screen closed: its result goes back to the main screen, which may start itself again. */
    Intent close(SettingsActivity s) {
        assertTrue(s.isFinishing());
        // The result code and intent the settings screen set go to the main screen as the answer
        // to the same request.
        shadowOf(main).receiveResult(request, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // Null when the main screen starts nothing after the result.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Answers the language screen the settings opened. */
    static void pickLanguage(SettingsActivity s, Locale locale) {
        // The language screen is never built; its answer goes straight back as an OK result with
        // the chosen locale under the extra locale.
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(LanguageActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("locale", locale));
        // Cleared so a later check on the settings screen finds no leftover start.
        shadowOf(s).clearNextStartedActivities();
    }

    /** Picks an option (or none, -1) in the latest choice dialog and confirms. */
    static void choose(int option) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A negative option confirms with nothing selected: the first dialog of the delete flow
        // refuses that with a toast, while its second dialog accepts it.
        if (option >= 0) ((RadioGroup) d.findViewById(R.id.radio_group)).getChildAt(option).performClick();
        d.findViewById(R.id.dialog_ok).performClick();
    }

    static void forgetScreens() throws Exception {
        // Empties AppCompat's static set of live delegates by reflection, so a night-mode change
        // has no screens left to recreate; the static field is read with a null receiver.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void changesThemeLanguagesNicknameOpensPagesAndLogsOut() throws Exception {
        signIn("sue.settings@example.com", "suesue");
        main = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        AppPreferences prefs = new AppPreferences(main);
        SettingsActivity s = open();
        assertEquals("@suesue", text(s, R.id.tv_user_nickname));
        assertEquals("EN", text(s, R.id.tv_current_app));

        // Screens of earlier tests stay alive under Robolectric and a night-mode change would recreate
        // them all: only the mode is applied here, and the settings opened again show it.
        forgetScreens();
        s.findViewById(R.id.sw_theme).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // MODE_NIGHT_YES is 2, and it is stored under night_mode_int in ConfigPrefs.
        assertEquals(2, s.getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE).getInt("night_mode_int", 0));
        // A newly opened settings screen reads the stored mode, so its switch shows on.
        assertTrue(((CompoundButton) open().findViewById(R.id.sw_theme)).isChecked());
        forgetScreens();
        // Forgetting the screens again first lets the mode be reset without recreating any of
        // them.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        s.findViewById(R.id.tv_privacy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(s).getNextStartedActivity().getAction());
        s.findViewById(R.id.tv_rules).performClick();
        Intent rules = shadowOf(s).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals(s.getString(R.string.Rules), rules.getStringExtra("header_text"));
        // checkActivities(true) makes a start with no matching activity fail, so the terms link
        // finds no browser and the toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        s.findViewById(R.id.tv_terms).performClick();
        assertEquals(s.getString(R.string.Unable_find_browser), ShadowToast.getTextOfLatestToast());

        // The nickname can be changed once: the first time the nickname screen, after a change the dialog.
        s.findViewById(R.id.cl_nickname).performClick();
        assertEquals(NicknameActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Adding old_nickname through a JSON round trip of the stored account marks the nickname
        // as already changed, so the next tap starts nothing and shows the dialog.
        JsonObject changed = new Gson().toJsonTree(prefs.getAccount()).getAsJsonObject();
        changed.addProperty("old_nickname", "sue");
        prefs.setAccount(new Gson().fromJson(changed, AccountResponse.class));
        s.findViewById(R.id.cl_nickname).performClick();
        assertNull(shadowOf(s).getNextStartedActivity());
        assertEquals(s.getString(R.string.You_already_changed_nickname), AgeActivityTest.dialogText());

        // Wall language: the main screen starts again with the new post language.
        s.findViewById(R.id.cl_language_wall).performClick();
        pickLanguage(s, new Locale("uk"));
        Intent restart = close(s);
        assertEquals("uk", prefs.getPostLocale().getLanguage());
        // The wall-language result finishes the main screen, and close returned its restart
        // intent, from which the new main screen is built.
        assertTrue(main.isFinishing());
        main = Robolectric.buildActivity(NewNavigationActivity.class, restart).setup().get();

        // App language: applied to every screen started afterwards.
        s = open();
        // The wall language is shown upper-case.
        assertEquals("UK", text(s, R.id.tv_current_wall));
        s.findViewById(R.id.cl_language_app).performClick();
        pickLanguage(s, Locale.GERMAN);
        main = Robolectric.buildActivity(NewNavigationActivity.class, close(s)).setup().get();
        // The rebuilt main screen's configuration carries the new app locale.
        assertEquals("de", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        s = open();
        assertEquals("DE", text(s, R.id.tv_current_app));

        // Log out: wiped here, the main screen shows the login tabs again.
        s.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // Logout clears the stored token at once, and the rebuilt main screen shows
        // sign_in_register again.
        assertNull(prefs.getAccount().getToken());
        main = Robolectric.buildActivity(NewNavigationActivity.class, close(s)).setup().get();
        assertNotNull(main.findViewById(R.id.sign_in_register));
    }

    @Test
    public void deactivatesThenIsRefusedTooSoonAndDeletesWithAReason() throws Exception {
        String token = signIn("tom.settings@example.com", "tomtom");
        main = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        AppPreferences prefs = new AppPreferences(main);
        SettingsActivity s = open();
        s.findViewById(R.id.tv_delete_account).performClick();
        // In the first dialog nothing selected brings a toast and option 0 is taken; the second
        // dialog is confirmed empty and option 5 is picked in the third; this path ends in
        // account_deactivated.
        choose(-1);
        assertEquals(s.getString(R.string.Select_one_field), ShadowToast.getTextOfLatestToast());
        choose(0);
        choose(-1);
        choose(5);
        waitFor(() -> s.getString(R.string.account_deactivated).equals(AgeActivityTest.dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // The screen sets result code 1122 after the confirmed dialog, the token is cleared, and
        // the server marks the account disabled.
        assertEquals(1122, shadowOf(s).getResultCode());
        assertNull(prefs.getAccount().getToken());
        assertTrue(call("GET", "account/me", token, "").getAsJsonObject("account").get("disabled").getAsBoolean());

        // Signed in again the same week: deactivating is refused.
        prefs.setAccount(new Gson().fromJson(call("POST", "account/login/firebase/stub-id:tom.settings@example.com", token, "{}"), AccountResponse.class));
        SettingsActivity again = open();
        again.findViewById(R.id.tv_delete_account).performClick();
        choose(0);
        choose(-1);
        choose(0);
        // A second deactivation right after the first is refused with a Too_much_attempts toast,
        // not a dialog.
        waitFor(() -> again.getString(R.string.Too_much_attempts).equals(ShadowToast.getTextOfLatestToast()));

        // Deleting goes through.
        again.findViewById(R.id.tv_delete_account).performClick();
        // Option 1 in the first dialog takes the delete path, which ends in account_deleted.
        choose(1);
        choose(-1);
        choose(6);
        waitFor(() -> again.getString(R.string.account_deleted).equals(AgeActivityTest.dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        assertEquals(1122, shadowOf(again).getResultCode());
        // After deletion the old token only gets an error from account/me.
        assertTrue(call("GET", "account/me", token, "").has("error"));
    }
}

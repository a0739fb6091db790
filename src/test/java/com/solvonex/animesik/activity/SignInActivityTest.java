/*
 * Drives SignInActivity in its register and sign-in modes through tap, which fills e-mail and
 * password and clicks a button. It checks the validation toasts, the server's answers and the
 * hand-off to the main screen. A registration is first checked on the server. Preferences are then
 * cleared and the same e-mail signs in, which must give back the registered account's token, and
 * the forgotten-password button ends the test.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J33: e-mail registration, sign-in and password reset on SignInActivity. */
public class SignInActivityTest extends AppTest {
    /**
     * register_type picks the mode: 2 hides the sign-in button and 1 hides the register button, as
     * the assertions show.
     */
    static SignInActivity open(int type) {
        return Robolectric.buildActivity(SignInActivity.class, new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra("register_type", type)).setup().get();
    }

    static void tap(SignInActivity a, String email, String password, int button) {
        ((TextView) a.findViewById(R.id.sign_in_email)).setText(email);
        ((TextView) a.findViewById(R.id.sign_in_password)).setText(password);
        a.findViewById(button).performClick();
    }

    static void toast(SignInActivity a, int text) throws InterruptedException {
        // Only the latest toast is compared, so the wait ends as soon as the latest one has this
        // text.
        waitFor(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    static void home(SignInActivity a) throws InterruptedException {
        // peek leaves the intent queued, so getNextStartedActivity can take it next and check that
        // it targets the main screen.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(NewNavigationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registersSignsInAndResetsPasswordByEmail() throws Exception {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        SignInActivity reg = open(2);
        assertEquals(reg.getString(R.string.Register), ((TextView) reg.findViewById(R.id.sign_in_title)).getText().toString());
        assertEquals(View.GONE, reg.findViewById(R.id.sign_in_button).getVisibility());
        TextView coins = reg.findViewById(R.id.activity_sign_in_coins_amount);
        // The registration reward of 50 is shown before any tap.
        waitFor(() -> "50".equals(coins.getText().toString()));
        // Five characters fail the six-character minimum, and an address with no dot after the at
        // sign fails the e-mail check.
        tap(reg, "carl.mail@example.com", "12345", R.id.sign_in_register);
        toast(reg, R.string.password_should_be_at_least_6_characters);
        tap(reg, "carl.mail@example", "secret1", R.id.sign_in_register);
        toast(reg, R.string.please_enter_valid_email);
        tap(reg, "carl.mail@example.com", "secret1", R.id.sign_in_register);
        home(reg);
        String token = prefs.getAccount().getToken();
        JsonObject account = call("GET", "account/me", token, "").getAsJsonObject("account");
        assertEquals("carl.mail@example.com", account.get("email").getAsString());
        // The new account holds the 50-coin reward, and its firebase_uid matches the stored
        // account.
        assertEquals(50, account.get("cash").getAsDouble(), 0.01);
        assertEquals(account.get("firebase_uid").getAsString(), prefs.getAccount().getFirebase_uid());

        // Signed out, then back in with the same e-mail: a fresh anonymous account logs in to the registered one.
        prefs.clearAll();
        SignInActivity in = open(1);
        assertEquals(View.GONE, in.findViewById(R.id.sign_in_register).getVisibility());
        tap(in, "carl.mail@example.com", "", R.id.sign_in_button);
        toast(in, R.string.The_password_shouldnt_be);
        tap(in, "carl.mail@example.com", "wrong12", R.id.sign_in_button);
        // A wrong password reaches the server and comes back as a toast starting with Login
        // failed; String.valueOf keeps the check working before any toast exists.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login failed"));
        tap(in, "carl.mail@example.com", "secret1", R.id.sign_in_button);
        home(in);
        // The token from registration comes back, so the sign-in reached the registered account
        // rather than keeping a fresh one.
        assertEquals(token, prefs.getAccount().getToken());

        // Forgot password: checked e-mail, then the instructions dialog.
        tap(in, "carl", "", R.id.sign_in_forgot_password);
        toast(in, R.string.please_enter_valid_email);
        tap(in, "carl.mail@example.com", "", R.id.sign_in_forgot_password);
        waitFor(() -> in.getString(R.string.Restore_password_instructions).equals(AgeActivityTest.dialogText()));
    }
}

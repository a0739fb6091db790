/*
 * Signs in with a Google account through NewNavigationActivity, first from the register dialog
 * with an unregistered address, which is refused, then from the login tab with a registered one.
 * Instead of a real Google sign-in, pickGoogleAccount answers the activity's pending GOOGLE_LOGIN
 * request with an intent holding an email and a name. After the successful login the test checks
 * the stored account and the push token the server received. It then checks that a screen started
 * from the resulting intent shows the signed-in tabs.
 */
package com.solvonex.animesik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J32: logging in with Google from the login tab and from the register dialog. */
public class LoginFragmentTest extends AppTest {
    /**
     * Takes the pending start-for-result request, checks it is the Google login request and
     * delivers RESULT_OK with the chosen email; clearing afterwards lets later checks see only
     * activities started from then on.
     */
    static void pickGoogleAccount(Activity activity, String email) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BaseMediaActivity.GOOGLE_LOGIN, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("email", email).putExtra("name", "Bob"));
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void logsInWithGoogleAndShowsSignedInTabs() throws Exception {
        // The account must exist on the server for the second login to succeed.
        register("bob.login@example.com", "bobby");
        NewNavigationActivity main = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();

        // From the register dialog an unknown Google account is refused.
        main.checkSignedIn(new AppPreferences(main), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in_button).performClick();
        pickGoogleAccount(main, "nobody.login@example.com");
        waitFor(() -> main.getString(R.string.account_not_register).equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the stored account without a firebase uid.
        assertNull(new AppPreferences(main).getAccount().getFirebase_uid());

        // From the login tab the registered one signs in.
        main.findViewById(R.id.sign_in_button).performClick();
        pickGoogleAccount(main, "bob.login@example.com");
        // A successful login starts the home screen again; this polls until that start is
        // recorded.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(NewNavigationActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("bobby", new AppPreferences(main).getAccount().getNickname());
        // Login also sends the device's push token, which the server stores on the account.
        assertEquals("stub-push-token", call("GET", "account/me", new AppPreferences(main).getAccount().getToken(), "")
                .getAsJsonObject("account").get("android_push_token").getAsString());

        NewNavigationActivity signedIn = Robolectric.buildActivity(NewNavigationActivity.class, home).setup().get();
        // Started signed in, the screen starts nothing further and lacks the sign-in/register view
        // that the signed-out screen still has.
        assertNull(shadowOf(signedIn).getNextStartedActivity());
        assertNull(signedIn.findViewById(R.id.sign_in_register));
        assertNotNull(main.findViewById(R.id.sign_in_register));
    }
}

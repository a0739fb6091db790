/*
 * Stores an account with one subscription of type 0 that ends in a minute and one of type 2 that
 * ended a minute ago. It then reads the preferences back through a new instance. Some subscription
 * should count as active, while type 1 (none saved) and type 2 (expired) should not.
 */
package com.solvonex.animesik.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppPreferencesTest {

    @Test
    public void subscriptionCountsOnlyForItsTypeUntilItExpires() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // Clearing first keeps an account saved by an earlier run from leaving a subscription
        // behind.
        prefs.clearAll();
        assertFalse(prefs.hasActiveSubscription());
        long now = System.currentTimeMillis();
        // Expiry times sit a minute either side of now, so a slow run cannot flip either one.
        prefs.setAccount(new Gson().fromJson("{\"subscriptions\":["
                + "{\"type\":0,\"expirity_time_ms\":" + (now + 60_000) + "},"
                + "{\"type\":2,\"expirity_time_ms\":" + (now - 60_000) + "}]}", AccountResponse.class));
        // Reading through a second instance checks that the account outlives the object that saved
        // it.
        AppPreferences reread = new AppPreferences(RuntimeEnvironment.getApplication());
        assertTrue(reread.hasActiveSubscription());
        assertFalse(reread.hasSubscription(1));
        assertFalse(reread.hasSubscription(2));
    }
}

/*
 * Checks the premium screen's plans and purchases against the test server, with TestBilling
 * setting what billing reports. open waits until the store's yearly price is shown. The first test
 * moves from the monthly to the yearly plan, subscribes once without payment and once with it, and
 * checks the stored and server-side subscription state. The second seeds an owned monthly purchase
 * and an expired stored subscription, then expects opening the screen to restore an active one.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.TestBilling;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Subscription;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** J40: the premium screen's plans, a subscription bought with Play, and one restored from the history. */
public class PremiumActivityTest extends AppTest {
    /**
     * Shared by both tests to read and seed the stored account and purchase.
     */
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    @After
    public void unpaid() {
        // Resetting after each test keeps one test's billing state out of the next.
        TestBilling.reset();
    }

    private PremiumActivity open() throws Exception {
        PremiumActivity activity = open(PremiumActivity.class, new Intent());
        TextView year = activity.findViewById(R.id.tv_year_price);
        // The screen counts as loaded once the yearly price from the store is shown.
        waitFor(() -> "$19.99".equals(year.getText().toString()));
        return activity;
    }

    @Test
    public void subscribesYearlyCreatingTheAccountFirst() throws Exception {
        PremiumActivity activity = open();
        assertEquals("$2.99", ((TextView) activity.findViewById(R.id.tv_month_price)).getText().toString());
        // The yearly plan per month is 19.99 / 12 ≈ 1.67, followed by the currency code and the
        // lowercased month word.
        assertEquals("1.67USD/" + activity.getString(R.string.Month_str).toLowerCase(), ((TextView) activity.findViewById(R.id.tv_year_month)).getText().toString());
        // The monthly plan is selected when the screen opens.
        assertTrue(activity.findViewById(R.id.ll_month).isSelected());
        activity.findViewById(R.id.ll_year).performClick();
        assertTrue(activity.findViewById(R.id.ll_year).isSelected() && !activity.findViewById(R.id.ll_month).isSelected());

        // unpaid: the account is created, the store flow is cancelled, nothing is bought
        pause();
        activity.findViewById(R.id.ll_subscribe).performClick();
        // Subscribing with no token first creates the account. Without payment the flow then ends
        // with the screen open and no purchase or subscription stored.
        waitFor(() -> prefs.getAccount().getToken() != null);
        pause();
        assertFalse(activity.isFinishing());
        assertNull(prefs.getPurchase());
        assertFalse(prefs.hasActiveSubscription());

        TestBilling.pay();
        pause();
        activity.findViewById(R.id.ll_subscribe).performClick();
        // With payment the screen finishes with RESULT_OK, and the subscription is stored as
        // active. The pending purchase is cleared, TestBilling.owned() drops to 0, and the server
        // account holds a premium_subscription object.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(prefs.hasActiveSubscription());
        assertNull(prefs.getPurchase());
        waitFor(() -> TestBilling.owned() == 0);
        assertTrue(call("GET", "account/me", prefs.getAccount().getToken(), "").getAsJsonObject("account").get("premium_subscription").isJsonObject());

        // the premium screen now only congratulates
        assertEquals(activity.getString(R.string.congrats_you_have_premium),
                ((TextView) open().findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void restoresAnExpiredSubscriptionFromTheHistory() throws Exception {
        String token = signIn("ann@example.com", "ann");
        TestBilling.bought("monthly_premium");
        Subscription expired = new Subscription();
        // An expiry 1000 ms after the epoch lies long in the past, so the stored subscription
        // counts as expired.
        expired.setExpirity_time_ms(1000);
        AccountResponse account = prefs.getAccount();
        account.setSubsciptions(Collections.singletonList(expired));
        prefs.setAccount(account);

        PremiumActivity activity = open();
        // Opening the screen alone must make the subscription active without finishing, and the
        // server then lists exactly one subscription.
        waitFor(prefs::hasActiveSubscription);
        assertFalse(activity.isFinishing());
        assertEquals(1, call("GET", "account/me", token, "").getAsJsonObject("account").getAsJsonArray("subscriptions").size());
    }
}

/*
 * Walks the send-coins screen through its local checks, the server's refusals and a successful
 * transfer. The amount, nickname and purpose fields are set directly, and send taps the button
 * only after time has passed, so every tap counts. Outcomes are read from the error view, a toast,
 * AppPreferences and account/me for both accounts.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J42: sending coins to another user by nickname, with commission and the server's refusals. */
public class SendCoinsActivityTest extends AppTest {
    /** A tap after the double-tap guard's 800 ms. */
    static void send(SendCoinsActivity activity) {
        // Without this wait a tap inside the guard's window is dropped, and the awaited outcome
        // after it never comes.
        pause();
        activity.findViewById(R.id.send_coins_send).performClick();
    }

    @Test
    public void sendsCoinsWithCommissionAndShowsServerRefusals() throws Exception {
        // The recipient account is created straight on the server and given the nickname the
        // screen sends to.
        String bob = call("POST", "account/create", null, "{}").get("token").getAsString();
        call("PUT", "account/update", bob, "{\"nickname\":\"bobby\"}");
        // registration reward: 50 coins
        String me = signIn("ann@example.com", "ann");
        AppPreferences session = new AppPreferences(RuntimeEnvironment.getApplication());

        SendCoinsActivity activity = Robolectric.buildActivity(SendCoinsActivity.class).setup().get();
        EditText amount = activity.findViewById(R.id.send_coins_amount);
        TextView nick = activity.findViewById(R.id.send_coins_nickname);
        TextView purpose = activity.findViewById(R.id.send_coins_purpose);
        TextView error = activity.findViewById(R.id.send_coins_error);
        TextView balance = activity.findViewById(R.id.send_coins_balance);

        amount.setText("10");
        assertEquals(activity.getString(R.string.Minimum_coins_amount), error.getText().toString());
        // A huge amount clears the minimum error at once; whether the balance covers an amount is
        // not checked while typing, as the server refusal at the end shows.
        amount.setText("99999999999");
        assertEquals("", error.getText().toString());
        // Commission is 5 %: an amount of 20 gives 1.0 and a total of 21.0.
        amount.setText("20");
        assertEquals(activity.getString(R.string.Commission_str) + " 1.0", ((TextView) activity.findViewById(R.id.send_coins_commission)).getText().toString());
        assertEquals(activity.getString(R.string.Total_str) + " 21.0", ((TextView) activity.findViewById(R.id.send_coins_total)).getText().toString());
        send(activity);
        assertEquals(activity.getString(R.string.Nickname_is_empty), error.getText().toString());

        // a new account is below the level that may send
        nick.setText("bobby");
        purpose.setText("thanks");
        send(activity);
        // The sender's level is too low here; the rank raise on the server just below lets the
        // next requests past that check.
        waitFor(() -> activity.getString(R.string.You_should_be_at_least_level).equals(error.getText().toString()));

        call("POST", "account/rank/up", me, "{}");
        nick.setText("nobody");
        send(activity);
        waitFor(() -> activity.getString(R.string.nickname_not_found).equals(error.getText().toString()));

        nick.setText("bobby");
        send(activity);
        // The nickname field being emptied marks a completed transfer.
        waitFor(() -> nick.getText().length() == 0);
        assertEquals("20 " + activity.getString(R.string.Memecoins_sent_to) + " bobby", ShadowToast.getTextOfLatestToast());
        // 50 minus the 21 total leaves 29, and the balance view shows the same text as the stored
        // account; the recipient gets 20, without the commission.
        assertEquals(29, session.getAccount().getCash(), 0.01);
        assertEquals(session.getCashText(), balance.getText().toString());
        assertEquals(20, call("GET", "account/me", bob, "").getAsJsonObject("account").get("cash").getAsDouble(), 0.01);

        // 29 coins do not cover 28 plus the 5 % commission
        amount.setText("28");
        nick.setText("bobby");
        purpose.setText("more");
        // 28 plus 1.4 is 29.4, above the 29 held, so the server refuses with not_enough_memecoins.
        send(activity);
        waitFor(() -> activity.getString(R.string.not_enough_memecoins).equals(error.getText().toString()));
    }
}

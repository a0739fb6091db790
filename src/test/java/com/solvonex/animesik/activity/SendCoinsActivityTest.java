package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** J42: sending coins to another user by nickname, with commission and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SendCoinsActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start().apply();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app's preferences are static: no account is left to the next test. */
    @After
    public void wipePreferences() {
        new AppPreferences(RuntimeEnvironment.getApplication()).clearAll();
    }

    static JsonObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", token);
        if (!method.equals("GET")) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean ok = c.getResponseCode() < 400;
        try (Scanner s = new Scanner(ok ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            return new Gson().fromJson(s.next(), JsonObject.class);
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A tap after the double-tap guard's 800 ms. */
    static void send(SendCoinsActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.send_coins_send).performClick();
    }

    @Test
    public void sendsCoinsWithCommissionAndShowsServerRefusals() throws Exception {
        String bob = call("POST", "account/create", null, "{}").get("token").getAsString();
        call("PUT", "account/update", bob, "{\"nickname\":\"bobby\"}");
        String me = call("POST", "account/create", null, "{}").get("token").getAsString();
        // registration reward: 50 coins
        call("POST", "account/register/firebase/stub-id:ann@example.com", me, "{}");
        AppPreferences session = new AppPreferences(RuntimeEnvironment.getApplication());
        session.setAccount(new Gson().fromJson(call("GET", "account/me", me, "").get("account"), AccountResponse.class));

        SendCoinsActivity activity = Robolectric.buildActivity(SendCoinsActivity.class).setup().get();
        EditText amount = activity.findViewById(R.id.send_coins_amount);
        TextView nick = activity.findViewById(R.id.send_coins_nickname);
        TextView purpose = activity.findViewById(R.id.send_coins_purpose);
        TextView error = activity.findViewById(R.id.send_coins_error);
        TextView balance = activity.findViewById(R.id.send_coins_balance);

        amount.setText("10");
        assertEquals(activity.getString(R.string.Minimum_coins_amount), error.getText().toString());
        amount.setText("20");
        assertEquals(activity.getString(R.string.Commission_str) + " 1.0", ((TextView) activity.findViewById(R.id.send_coins_commission)).getText().toString());
        assertEquals(activity.getString(R.string.Total_str) + " 21.0", ((TextView) activity.findViewById(R.id.send_coins_total)).getText().toString());
        send(activity);
        assertEquals(activity.getString(R.string.Nickname_is_empty), error.getText().toString());

        // a new account is below the level that may send
        nick.setText("bobby");
        purpose.setText("thanks");
        send(activity);
        waitFor(() -> activity.getString(R.string.You_should_be_at_least_level).equals(error.getText().toString()));

        call("POST", "account/rank/up", me, "{}");
        nick.setText("nobody");
        send(activity);
        waitFor(() -> activity.getString(R.string.nickname_not_found).equals(error.getText().toString()));

        nick.setText("bobby");
        send(activity);
        waitFor(() -> nick.getText().length() == 0);
        assertEquals("20 " + activity.getString(R.string.Memecoins_sent_to) + " bobby", ShadowToast.getTextOfLatestToast());
        assertEquals(29, session.getAccount().getCash(), 0.01);
        assertEquals(session.getCashText(), balance.getText().toString());
        assertEquals(20, call("GET", "account/me", bob, "").getAsJsonObject("account").get("cash").getAsDouble(), 0.01);

        // 29 coins do not cover 28 plus the 5 % commission
        amount.setText("28");
        nick.setText("bobby");
        purpose.setText("more");
        send(activity);
        waitFor(() -> activity.getString(R.string.not_enough_memecoins).equals(error.getText().toString()));
    }
}

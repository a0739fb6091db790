package com.solvonex.animesik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvonex.animesik.api.RequestManager;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer;

/**
 * Base of the job tests: the stub server runs in process for each test class and the app points at
 * it; the app's preferences (static) are wiped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start().apply();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** A screen started as the app starts it; destroyed after the test, so that it leaves the application's
     * shared events (billing) to the screens of the next test. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void wipePreferences() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        // a reply still on its way (the account, say) lands in no later test
        RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
        new AppPreferences(RuntimeEnvironment.getApplication()).clearAll();
        server.apply();
    }

    /** Points the app at a closed loopback port, so that its requests fail as with no connection; {@code server.apply()} undoes it. */
    protected static void offline() {
        System.setProperty("animesik.api.url", "http://127.0.0.1:1/");
    }

    /** One call to the stub server as another client would make it; the JSON answer, error bodies included. */
    protected static JsonObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", token);
        if (!method.equals("GET") && !method.equals("DELETE")) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean ok = c.getResponseCode() < 400;
        try (Scanner s = new Scanner(ok ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            String text = s.hasNext() ? s.next() : "{}";
            return text.startsWith("{") ? new Gson().fromJson(text, JsonObject.class) : new JsonObject();
        }
    }

    /** A registered account with a nickname; its token. */
    protected static String register(String email, String nickname) throws Exception {
        String token = call("POST", "account/create", null, "{}").get("token").getAsString();
        call("POST", "account/register/firebase/stub-id:" + email, token, "{}");
        call("PUT", "account/update", token, "{\"nickname\":\"" + nickname + "\"}");
        return token;
    }

    /** Registers an account and stores it in the app as the signed-in user; its token. */
    protected static String signIn(String email, String nickname) throws Exception {
        String token = register(email, nickname);
        new AppPreferences(RuntimeEnvironment.getApplication()).setAccount(
                new Gson().fromJson(call("GET", "account/me", token, "").get("account"), AccountResponse.class));
        return token;
    }

    /** Coins bought with Play for the account (a purchase signed as the billing stand-in signs it); the app's stored account follows. */
    protected static void buyCoins(String token, String sku) throws Exception {
        String json = "{\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.nanoTime() + "}";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("stub-billing-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        JsonObject body = new JsonObject();
        body.addProperty("originalJson", json);
        body.addProperty("signature", String.format("%064x", new BigInteger(1, mac.doFinal(json.getBytes(StandardCharsets.UTF_8)))));
        call("POST", "account/replenish", token, body.toString());
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        if (token.equals(prefs.getAccount().getToken()))
            prefs.setAccount(new Gson().fromJson(call("GET", "account/me", token, "").get("account"), AccountResponse.class));
    }

    /** Runs the main looper (where Volley delivers) until the condition holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the screens' double-tap guard (800 ms) pass before the next tap. */
    protected static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Pulls a SwipeRefreshLayout to refresh, as the gesture does. */
    protected static void refresh(View swipeRefresh) throws Exception {
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
    }

    /** Every visible text below the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

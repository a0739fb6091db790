package com.solvonex.animesik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.SignInActivity;
import com.solvonex.animesik.activity.SingleFragmentActivity;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** J38: the coin shop, signed out, with the billing stand-in unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ShopFragmentTest {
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

    static String createAccount() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "account/create").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{}".getBytes());
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void listsPlayProductsAndVipPlansAndBuysNothingUnpaid() throws Exception {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setAccount(new Gson().fromJson(createAccount(), AccountResponse.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleFragmentActivity.class).putExtra("fragment", "shop");
        SingleFragmentActivity activity = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.coin_market_recycler_view);

        // premium, three coin packs (billing stand-in) and the two VIP plans (server)
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        List<String> shown = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("$0.99") && shown.contains("$9.99"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.please_sign_in).getVisibility());
        String balance = ((TextView) activity.findViewById(R.id.coin_market_balance)).getText().toString();

        // a coin pack: the unpaid billing flow is cancelled, nothing is stored or credited
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> !prefs.isPurchaseVerified());
        assertEquals(null, prefs.getPurchase());
        assertEquals(balance, ((TextView) activity.findViewById(R.id.coin_market_balance)).getText().toString());

        activity.findViewById(R.id.please_sign_in).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

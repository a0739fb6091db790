package com.solvonex.animesik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestBilling;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.SignInActivity;
import com.solvonex.animesik.activity.SingleFragmentActivity;
import com.solvonex.animesik.api.RequestManager;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** J38 the coin shop, J39 buying coins with Play, J41 VIP bought with coins. */
public class ShopFragmentTest extends AppTest {
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    @After
    public void unpaid() {
        TestBilling.reset();
    }

    private SingleFragmentActivity shop() throws Exception {
        // The screen asks for the VIP plans once for each product list it gets. All those answers land before the
        // shop is used, so that a late one does not send a stored purchase to the server a second time.
        AtomicInteger plans = new AtomicInteger();
        RequestQueue queue = RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        RequestQueue.RequestEventListener asked = (request, event) -> {
            if (request.getUrl().contains("subscriptions/plans"))
                plans.addAndGet(event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1 : event == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0);
        };
        queue.addRequestEventListener(asked);
        SingleFragmentActivity activity = open(SingleFragmentActivity.class, new Intent().putExtra("fragment", "shop"));
        RecyclerView list = activity.findViewById(R.id.coin_market_recycler_view);
        // premium, three coin packs (billing stand-in) and the two VIP plans (server)
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && plans.get() == 0);
        queue.removeRequestEventListener(asked);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        pause();
        return activity;
    }

    private static void tap(SingleFragmentActivity activity, int position) {
        pause();
        ((RecyclerView) activity.findViewById(R.id.coin_market_recycler_view)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String balance(SingleFragmentActivity activity) {
        return ((TextView) activity.findViewById(R.id.coin_market_balance)).getText().toString();
    }

    @Test
    public void listsPlayProductsAndVipPlansAndBuysNothingUnpaid() throws Exception {
        prefs.setAccount(new Gson().fromJson(call("POST", "account/create", null, "{}"), AccountResponse.class));
        SingleFragmentActivity activity = shop();
        List<String> shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("$0.99") && shown.contains("$9.99"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.please_sign_in).getVisibility());
        String balance = balance(activity);

        // a coin pack: the unpaid billing flow is cancelled, nothing is stored or credited
        tap(activity, 1);
        waitFor(() -> !prefs.isPurchaseVerified());
        assertEquals(null, prefs.getPurchase());
        assertEquals(balance, balance(activity));

        activity.findViewById(R.id.please_sign_in).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.coin_market_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidCoinsAreCreditedOnceThenBuyVip() throws Exception {
        String token = signIn("ann@example.com", "ann");
        SingleFragmentActivity activity = shop();
        assertEquals(View.GONE, activity.findViewById(R.id.please_sign_in).getVisibility());

        // 50 coins do not buy a week of VIP (150): refused before the server is asked
        tap(activity, 4);
        Dialog confirm = ShadowDialog.getLatestDialog();
        String text = ((TextView) confirm.findViewById(R.id.ok_dialog_description)).getText().toString();
        assertTrue(text, text.startsWith(activity.getString(R.string.Are_you_sure_you_want_vip)) && text.endsWith(" 150 " + activity.getString(R.string.Memecoins_str)));
        confirm.findViewById(R.id.ok_dialog_ok).performClick();
        assertEquals(activity.getString(R.string.not_enough_memecoins), ShadowToast.getTextOfLatestToast());

        TestBilling.pay();
        tap(activity, 2);
        waitFor(() -> prefs.getPurchase() == null && ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.You_have_purchased)));
        assertEquals(activity.getString(R.string.You_have_purchased) + " 500 " + activity.getString(R.string.Memecoins_str), ShadowToast.getTextOfLatestToast());
        waitFor(() -> "550".equals(balance(activity)));
        assertEquals(0, TestBilling.owned());
        assertEquals(550, call("GET", "account/me", token, "").getAsJsonObject("account").get("cash").getAsDouble(), 0.01);

        // a purchase the server cannot check (here: a token it does not know) stays stored, and
        // a second purchase is refused while it does
        AccountResponse account = prefs.getAccount();
        account.setToken("unknown");
        prefs.setAccount(account);
        tap(activity, 1);
        waitFor(() -> activity.getString(R.string.please_check_your_internet).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("coins_small_amount", prefs.getPurchase().getSku());
        tap(activity, 3);
        assertEquals(activity.getString(R.string.Problem_uccurred), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestBilling.owned());
        // the stored purchase was tried again, and failed again
        waitFor(() -> activity.getString(R.string.please_check_your_internet).equals(ShadowToast.getTextOfLatestToast()));

        // back to the real token: VIP for a month (500)
        account.setToken(token);
        prefs.setAccount(account);
        tap(activity, 5);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok)).performClick();
        waitFor(() -> activity.getString(R.string.congratulations_you_are_vip).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "50".equals(balance(activity)));
        assertTrue(prefs.getAccount().getSubscriptionExpiration(1) > System.currentTimeMillis());
        assertEquals(1, call("GET", "account/me", token, "").getAsJsonObject("account").getAsJsonArray("subscriptions").size());
    }
}

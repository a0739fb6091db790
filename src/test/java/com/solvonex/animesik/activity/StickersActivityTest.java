/*
 * Drives a StickersActivity against the test server that AppTest provides. It opens a free pack by
 * id and checks the grid's mix of headers and stickers. It then adds and removes the pack from the
 * signed-in account's favourites, including after a failed request, and copies the pack's share
 * link. Last, it opens a premium pack handed over as a whole Pack object, fails to buy it, then
 * buys it. Every button change is checked against the server's favourites list through
 * favourite(), and the steps must run in this order because each relies on the favourites and coin
 * balance the previous one left.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.StickersShopAdapter;
import com.solvonex.animesik.api.response.Pack;
import com.solvonex.animesik.api.response.Sticker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J45: one pack's examples and stickers, add / remove, buying a premium pack, copying its link. */
public class StickersActivityTest extends AppTest {
    /**
     * Reads the current text of the TextView with the given id in the activity.
     */
    private static String text(StickersActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the packs the server lists as the account's favourites, so a label change on the
     * button is backed by what was stored.
     */
    private static int favourite(String token) throws Exception {
        return call("GET", "packs/favourites", token, "").getAsJsonArray("packs").size();
    }

    @Test
    public void showsAPackAddsRemovesBuysAndCopiesItsLink() throws Exception {
        String token = signIn("ann@example.com", "ann");
        StickersActivity basics = open(StickersActivity.class, new Intent().putExtra("pack_id", 1));
        RecyclerView grid = basics.findViewById(R.id.stickers_activity_recycler);
        // The adapter is only set once the pack has loaded asynchronously, so reading it earlier
        // would find null.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals("Basics", text(basics, R.id.stickers_activity_pack_name));
        // Copied so later adapter updates can't change the list being checked.
        List<Object> items = new ArrayList<>(((StickersShopAdapter) grid.getAdapter()).getList());
        // The adapter list mixes header strings and stickers: index 0 is the examples header, 1 a
        // list of example stickers, 2 the stickers header, and the rest single Sticker items.
        assertEquals(Arrays.asList(basics.getString(R.string.Usage_Examples), basics.getString(R.string.Stickers)), Arrays.asList(items.get(0), items.get(2)));
        // Five items: two headers, one list of examples and two stickers.
        assertEquals(5, items.size());
        // Sticker 103 is the first usage example; 101 and 102 follow the stickers header in that
        // order.
        assertEquals(Arrays.asList(103, 101, 102), Arrays.asList(((Sticker) ((List<?>) items.get(1)).get(0)).getId(), ((Sticker) items.get(3)).getId(), ((Sticker) items.get(4)).getId()));

        TextView action = basics.findViewById(R.id.stickers_add_remove_pack);
        assertEquals(basics.getString(R.string.Download_str), action.getText().toString());
        // The first tap adds the pack; the label becomes Remove only once the request succeeds.
        action.performClick();
        waitFor(() -> basics.getString(R.string.Remove).equals(action.getText().toString()));
        assertEquals(1, favourite(token));
        action.performClick();
        waitFor(() -> basics.getString(R.string.Download_str).equals(action.getText().toString()));
        assertEquals(0, favourite(token));
        // a failed add or remove says so and leaves the pack as it was: the next tap tries the same again
        for (int expected : new int[]{1, 0}) {
            // Reset so the wait below only matches a toast shown in this round.
            ShadowToast.reset();
            offline();
            action.performClick();
            waitFor(() -> basics.getString(R.string.Problem_uccurred).equals(ShadowToast.getTextOfLatestToast()));
            // With the server back, the same tap is repeated, so the failed tap must not have
            // flipped the button's state.
            server.apply();
            action.performClick();
            waitFor(() -> basics.getString(expected == 1 ? R.string.Remove : R.string.Download_str).equals(action.getText().toString()));
            assertEquals(expected, favourite(token));
        }

        basics.findViewById(R.id.sticker_copy).performClick();
        // Copying puts the pack's share link, which ends in its id 1, on the clipboard.
        assertEquals("https://memeapp.example/stickerpack/1", ((ClipboardManager) basics.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(basics.getString(R.string.Copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        // a premium pack handed over whole: its price, too few coins, then bought and kept
        Pack anime = new Gson().fromJson(call("GET", "packs/byId/2", token, ""), Pack.class);
        // Here the activity is handed the whole pack fetched from the server as an extra, instead
        // of a pack_id.
        StickersActivity premium = open(StickersActivity.class, new Intent().putExtra("pack", anime));
        assertEquals("120", text(premium, R.id.stickers_price_text));
        // An unbought premium pack hides the add/remove button and shows its price of 120 instead.
        assertEquals(View.GONE, premium.findViewById(R.id.stickers_add_remove_pack).getVisibility());
        premium.findViewById(R.id.stickers_price_text).performClick();
        // Confirming in the dialog with too few coins ends in the not-enough-coins toast and no
        // purchase.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        assertEquals(premium.getString(R.string.not_enough_memecoins), ShadowToast.getTextOfLatestToast());
        buyCoins(token, "coins_small_amount");
        premium.findViewById(R.id.stickers_price_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // After the purchase the add/remove button comes back as Remove and the price is hidden.
        waitFor(() -> premium.getString(R.string.Remove).equals(text(premium, R.id.stickers_add_remove_pack)));
        assertEquals(View.GONE, premium.findViewById(R.id.stickers_price_text).getVisibility());
        // 30 is the cash left once the 120 price has been paid.
        assertEquals(30, call("GET", "account/me", token, "").getAsJsonObject("account").get("cash").getAsDouble(), 0.01);
        assertEquals(1, favourite(token));
        // the first tap on Remove after buying removes the pack
        premium.findViewById(R.id.stickers_add_remove_pack).performClick();
        waitFor(() -> premium.getString(R.string.Download_str).equals(text(premium, R.id.stickers_add_remove_pack)));
        assertEquals(0, favourite(token));
    }
}

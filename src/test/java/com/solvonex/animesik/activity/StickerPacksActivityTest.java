/*
 * Tests the sticker-pack screen's three tabs, told apart by page_num: tabs 0 and 1 list the packs
 * in two orders and tab 2 holds the favourites. rows lays out a tab's list and maps pack names to
 * rows, button finds a control in a tab-0 row, and page returns a tab's view or null. The tests
 * cover failed loads offline, adding and removing a favourite, buying a premium pack after coins
 * are bought, opening a pack, sending locally kept packs, the show_new extra, and kept packs used
 * when no account can be created.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.Pack;
import com.solvonex.animesik.api.response.PacksResponse;
import com.solvonex.animesik.fragment.ProfileFragmentTest;
import com.solvonex.animesik.fragment.StickerPackFragment;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** J44: the sticker pack tabs, favourites in a row, a premium pack bought with coins, a tap to the pack. */
public class StickerPacksActivityTest extends AppTest {
    /**
     * Shared with each screen opened here, so values put before open are what it reads.
     */
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    /** The laid-out rows of a tab by pack name, in order. */
    private static Map<String, View> rows(StickerPacksActivity activity, int page) {
        // LinkedHashMap keeps on-screen order for the order assertions; a repeated name keeps its
        // first place with the later row.
        Map<String, View> rows = new LinkedHashMap<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only StickerPackFragment pages with this page_num are read, so a tab not yet added
            // gives an empty map.
            if (!(f instanceof StickerPackFragment) || f.getArguments().getInt("page_num") != page) continue;
            RecyclerView list = f.getView().findViewById(R.id.sticker_pack_recycler_view);
            list.measure(0, 0);
            // Only laid-out children are read, so rows below 5000 pixels would be missed.
            list.layout(0, 0, 1080, 5000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.pack_name);
                // Children without pack_name are not pack rows and are left out.
                if (name != null) rows.put(name.getText().toString(), list.getChildAt(i));
            }
        }
        return rows;
    }

    private static TextView button(StickerPacksActivity activity, String pack, int id) {
        // Always reads tab 0; a pack not there gives a NullPointerException.
        return rows(activity, 0).get(pack).findViewById(id);
    }

    /** Offline with an account and no favourites kept: each tab's failed load stops its progress overlay. */
    @Test
    public void failedLoadsStopTheProgress() throws Exception {
        signIn("ann@example.com", "anna");
        offline();
        StickerPacksActivity activity = open(StickerPacksActivity.class, new Intent());
        // Both tabs must exist before their views are inspected, since page returns null until
        // their fragments are added.
        waitFor(() -> page(activity, 0) != null && page(activity, 2) != null);
        waitFor(() -> page(activity, 0).findViewById(R.id.no_connection).getVisibility() == View.VISIBLE
                && page(activity, 2).findViewById(R.id.loading_packs).getVisibility() == View.GONE);
        waitFor(() -> !ProfileFragmentTest.progressShown(page(activity, 2)));
    }

    /**
     * Unlike the helper in SearchActivityTest, a missing tab gives null instead of failing, which
     * the waits above rely on.
     */
    private static View page(StickerPacksActivity activity, int page) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof StickerPackFragment && f.getArguments().getInt("page_num") == page) return f.getView();
        return null;
    }

    @Test
    public void browsesTabsKeepsFavouritesAndBuysAPremiumPack() throws Exception {
        // signed out: an account is created first
        StickerPacksActivity activity = open(StickerPacksActivity.class, new Intent());
        // Opening signed out still yields an account, whose token is read once the first two tabs
        // each have three packs.
        waitFor(() -> rows(activity, 0).size() == 3 && rows(activity, 1).size() == 3);
        String token = prefs.getAccount().getToken();
        // the next page (offset 3) is empty: nothing is added twice
        pause();
        assertEquals(Arrays.asList("English jokes", "Basics", "Anime faces"), Arrays.asList(rows(activity, 0).keySet().toArray()));
        assertEquals(Arrays.asList("English jokes", "Anime faces", "Basics"), Arrays.asList(rows(activity, 1).keySet().toArray()));
        assertEquals(0, rows(activity, 2).size());
        TextView balance = activity.findViewById(R.id.sticker_packs_balance);
        // The new account has 0 coins.
        assertEquals("0", balance.getText().toString());

        // Adding moves the pack into the favourites tab and relabels its button Remove; the second
        // tap undoes both.
        button(activity, "Basics", R.id.add_remove_pack).performClick();
        waitFor(() -> rows(activity, 2).keySet().equals(Collections.singleton("Basics")));
        assertEquals(activity.getString(R.string.Remove), button(activity, "Basics", R.id.add_remove_pack).getText().toString());
        button(activity, "Basics", R.id.add_remove_pack).performClick();
        waitFor(() -> rows(activity, 2).isEmpty());
        assertEquals(activity.getString(R.string.Download_str), button(activity, "Basics", R.id.add_remove_pack).getText().toString());

        // a premium pack: its price instead of the button; too few coins, then bought
        assertEquals("120", button(activity, "Anime faces", R.id.price_text).getText().toString());
        button(activity, "Anime faces", R.id.price_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // At 0 coins the confirmed purchase of the 120-coin pack is refused with a toast.
        assertEquals(activity.getString(R.string.not_enough_memecoins), ShadowToast.getTextOfLatestToast());
        buyCoins(token, "coins_medium_amount");
        button(activity, "Anime faces", R.id.price_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        waitFor(() -> rows(activity, 2).containsKey("Anime faces"));
        // The balance after buying is 380, so the bought coins came to 500 before the 120 was
        // paid.
        assertEquals("380", balance.getText().toString());
        assertEquals(View.GONE, button(activity, "Anime faces", R.id.price_text).getVisibility());
        // The server's first favourite is the bought pack, id 2.
        assertEquals(2, call("GET", "packs/favourites", token, "").getAsJsonArray("packs").get(0).getAsJsonObject().get("id").getAsInt());

        rows(activity, 0).get("English jokes").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickersActivity.class.getName(), next.getComponent().getClassName());
        // Pack id 3 is the one later kept locally.
        assertEquals(3, ((Pack) next.getSerializableExtra("pack")).getId());

        // packs kept on the device before there was an account are sent once, then forgotten
        prefs.putObject("local_packs_v2", new Gson().fromJson("{\"packs\":[{\"id\":3}]}", PacksResponse.class));
        StickerPacksActivity again = open(StickerPacksActivity.class, new Intent());
        // The kept pack, id 3, was not yet a favourite, so the favourites grow from one to two.
        waitFor(() -> rows(again, 2).size() == 2);
        assertNull(prefs.get("local_packs_v2", PacksResponse.class));
        assertEquals(2, call("GET", "packs/favourites", token, "").getAsJsonArray("packs").size());

        // "show_new" opens the New tab
        StickerPacksActivity newTab = open(StickerPacksActivity.class, new Intent().putExtra("show_new", true));
        // pause() gives the pager time to settle before its item is read; item 1 is the New tab.
        pause();
        assertEquals(1, ((ViewPager) newTab.findViewById(R.id.sticker_packs_view_pager)).getCurrentItem());
    }

    @Test
    public void keptPacksOpenTheTabsWhenTheAccountCannotBeCreated() throws Exception {
        // Nothing is signed in and the app is offline, so only the list kept under all_packs_v2 is
        // there; an adapter appearing shows the tabs were built from it.
        prefs.putObject("all_packs_v2", new Gson().fromJson("{\"packs\":[{\"id\":3}]}", PacksResponse.class));
        offline();
        ViewPager pager = open(StickerPacksActivity.class, new Intent()).findViewById(R.id.sticker_packs_view_pager);
        waitFor(() -> pager.getAdapter() != null);
    }
}

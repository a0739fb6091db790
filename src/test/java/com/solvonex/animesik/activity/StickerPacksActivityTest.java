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
import com.solvonex.animesik.fragment.StickerPackFragment;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J44: the sticker pack tabs, favourites in a row, a premium pack bought with coins, a tap to the pack. */
public class StickerPacksActivityTest extends AppTest {
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    /** The rows of a tab, laid out: pack names in order. */
    private static List<View> rows(StickerPacksActivity activity, int page) {
        List<View> rows = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof StickerPackFragment) || f.getArguments().getInt("page_num") != page) continue;
            RecyclerView list = f.getView().findViewById(R.id.sticker_pack_recycler_view);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 5000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.pack_name) != null) rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> names(StickerPacksActivity activity, int page) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity, page)) names.add(((TextView) row.findViewById(R.id.pack_name)).getText().toString());
        return names;
    }

    private static View row(StickerPacksActivity activity, String name) {
        return rows(activity, 0).get(names(activity, 0).indexOf(name));
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void browsesTabsKeepsFavouritesAndBuysAPremiumPack() throws Exception {
        // signed out: an account is created first
        StickerPacksActivity activity = Robolectric.buildActivity(StickerPacksActivity.class).setup().get();
        waitFor(() -> names(activity, 0).size() == 3 && names(activity, 1).size() == 3);
        String token = prefs.getAccount().getToken();
        // the next page (offset 3) is empty: nothing is added twice
        pause();
        assertEquals(Arrays.asList("English jokes", "Basics", "Anime faces"), names(activity, 0));
        assertEquals(Arrays.asList("English jokes", "Anime faces", "Basics"), names(activity, 1));
        assertEquals(0, names(activity, 2).size());
        assertEquals("0", ((TextView) activity.findViewById(R.id.sticker_packs_balance)).getText().toString());

        row(activity, "Basics").findViewById(R.id.add_remove_pack).performClick();
        waitFor(() -> names(activity, 2).equals(Arrays.asList("Basics")));
        assertEquals(activity.getString(R.string.Remove), label(row(activity, "Basics"), R.id.add_remove_pack));
        row(activity, "Basics").findViewById(R.id.add_remove_pack).performClick();
        waitFor(() -> names(activity, 2).isEmpty());
        assertEquals(activity.getString(R.string.Download_str), label(row(activity, "Basics"), R.id.add_remove_pack));

        // a premium pack: its price instead of the button; too few coins, then bought
        assertEquals("120", label(row(activity, "Anime faces"), R.id.price_text));
        row(activity, "Anime faces").findViewById(R.id.price_text).performClick();
        assertEquals(activity.getString(R.string.Do_you_want_to_buy_stickerpack_for) + " 120 " + activity.getString(R.string.Memecoins_str) + " ?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_description)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        assertEquals(activity.getString(R.string.not_enough_memecoins), ShadowToast.getTextOfLatestToast());
        buyCoins(token, "coins_medium_amount");
        row(activity, "Anime faces").findViewById(R.id.price_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        waitFor(() -> names(activity, 2).equals(Arrays.asList("Anime faces")));
        assertEquals("380", ((TextView) activity.findViewById(R.id.sticker_packs_balance)).getText().toString());
        assertEquals(View.GONE, row(activity, "Anime faces").findViewById(R.id.price_text).getVisibility());
        assertEquals(2, call("GET", "packs/favourites", token, "").getAsJsonArray("packs").get(0).getAsJsonObject().get("id").getAsInt());

        row(activity, "English jokes").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, ((Pack) next.getSerializableExtra("pack")).getId());

        // packs kept on the device before there was an account are sent once, then forgotten
        prefs.putObject("local_packs_v2", new Gson().fromJson("{\"packs\":[{\"id\":3}]}", PacksResponse.class));
        StickerPacksActivity again = Robolectric.buildActivity(StickerPacksActivity.class).setup().get();
        waitFor(() -> names(again, 2).size() == 2);
        assertNull(prefs.get2("local_packs_v2", PacksResponse.class));
        assertEquals(2, call("GET", "packs/favourites", token, "").getAsJsonArray("packs").size());

        // "show_new" opens the New tab
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerPacksActivity.class).putExtra("show_new", true);
        StickerPacksActivity newTab = Robolectric.buildActivity(StickerPacksActivity.class, intent).setup().get();
        pause();
        assertEquals(1, ((ViewPager) newTab.findViewById(R.id.sticker_packs_view_pager)).getCurrentItem());
    }
}

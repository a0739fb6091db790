/*
 * Builds a followed account with 41 generated fans plus the signed-in account, then opens the
 * followers screen on it. It checks the tab counts, paging through a failed load and its retry,
 * following from a row, search and opening a profile. It also checks the following tab, the counts
 * handed back on leaving and the rows shown when signed out. The open helper passes the account
 * and the first tab; page reaches a tab's fragment view by its index in the fragment manager. The
 * second test opens the screen with no account.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.FollowersAdapter;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Follower;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J24: a user's followers and following with counts, search, paging by 40, follow from a row, open a profile. */
public class FollowersActivityTest extends AppTest {
    static FollowersActivity open(AccountResponse account) {
        // Selected 0 starts on the followers tab.
        return Robolectric.buildActivity(FollowersActivity.class,
                new Intent().putExtra("account", account).putExtra("selected", 0)).setup().get();
    }

    static View page(FollowersActivity a, int index) {
        // Relies on the order of fragments in the manager, which the test takes as 0 for followers
        // and 1 for following.
        Fragment f = a.getSupportFragmentManager().getFragments().get(index);
        return f.getView();
    }

    @Test
    public void followersListSearchesPagesFollowsAndOpensProfiles() throws Exception {
        String bob = register("bob@example.com", "bobby");
        int bobId = call("GET", "account/me", bob, "").getAsJsonObject("account").get("id").getAsInt();
        for (int i = 0; i < 41; i++) {
            String fan = call("POST", "account/create", null, "{}").get("token").getAsString();
            // Nicknames are padded to two digits, fan05 rather than fan5, so a search for fan3
            // matches only fan30 to fan39.
            call("PUT", "account/update", fan, "{\"nickname\":\"fan" + (i < 10 ? "0" : "") + i + "\"}");
            call("POST", "acct_subscriptions/subscribe/" + bobId, fan, "{}");
        }
        String ann = signIn("ann@example.com", "annie");
        call("POST", "acct_subscriptions/subscribe/" + bobId, ann, "{}");
        // bob follows fan05, which gives the single Following entry.
        call("POST", "acct_subscriptions/subscribe/" + call("GET", "account/details/fan05", ann, "").get("id").getAsInt(), bob, "{}");
        // Fetched with the signed-in token, so the account is seen as that user sees it.
        AccountResponse bobSeen = new Gson().fromJson(call("GET", "account/details/by_id/" + bobId, ann, ""), AccountResponse.class);

        FollowersActivity a = open(bobSeen);
        assertEquals("bobby", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // 42 followers are the 41 fans plus the signed-in account; 1 following is fan05.
        assertEquals("[42 Followers, 1 Following]", texts(a.findViewById(R.id.follow_tabview)).toString());
        RecyclerView list = page(a, 0).findViewById(R.id.follow_recycler_view);
        FollowersAdapter adapter = (FollowersAdapter) list.getAdapter();
        // Newest first: 40 rows, then the spinner row asks for the rest; that ask fails, the retry view fetches it.
        waitFor(() -> adapter.getList().size() == 40);
        // The signed-in account subscribed last, so it heads the newest-first list.
        assertEquals("annie", adapter.getList().get(0).getNickname());
        offline();
        list.scrollToPosition(40);
        View retry = page(a, 0).findViewById(R.id.no_connection);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        server.apply();
        retry.performClick();
        waitFor(() -> adapter.getList().size() == 42);
        // The last of the 42 rows is the first fan to subscribe.
        assertEquals("fan00", adapter.getList().get(41).getNickname());

        // The own row has no follow button; another row follows its user.
        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Row 0 is the signed-in account itself.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_follow).getVisibility());
        TextView follow = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_follow);
        // Row 1 is fan40, the newest fan.
        assertEquals(a.getString(R.string.Follow), follow.getText().toString());
        follow.performClick();
        waitFor(() -> adapter.getList().get(0) != null && adapter.getList().get(1).isSubscribed());
        // Following fan40 from the row gives it one follower on the server.
        assertEquals(1, call("GET", "account/details/fan40", ann, "").get("followers_count").getAsInt());

        // The search restarts the list with the matches only.
        ((EditText) page(a, 0).findViewById(R.id.search_text)).setText("fan3");
        // Ten matches, fan30 to fan39, newest first so fan39 leads.
        waitFor(() -> adapter.getList().size() == 10);
        assertEquals("fan39", adapter.getList().get(0).getNickname());
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileFragmentActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the Follower from the tapped row under the account key.
        assertEquals(adapter.getList().get(0).getId(), ((Follower) profile.getSerializableExtra("account")).getId());
        // a search with a space is matched whole
        String club = register("club@example.com", "fan club");
        call("POST", "acct_subscriptions/subscribe/" + bobId, club, "{}");
        ((EditText) page(a, 0).findViewById(R.id.search_text)).setText("fan c");
        // The space stays in the query, so only fan club matches, not every fan nickname.
        waitFor(() -> adapter.getList().size() == 1);
        assertEquals("fan club", adapter.getList().get(0).getNickname());

        // The following tab lists fan05; leaving hands the counts back.
        RecyclerView following = page(a, 1).findViewById(R.id.follow_recycler_view);
        // Two items though bob follows only fan05, so the adapter counts one row beyond its list.
        waitFor(() -> following.getAdapter().getItemCount() == 2);
        assertEquals("fan05", ((FollowersAdapter) following.getAdapter()).getList().get(0).getNickname());
        a.findViewById(R.id.follow_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The counts come back as long extras, so -1 would mean one is missing.
        assertEquals(42, shadowOf(a).getResultIntent().getLongExtra("followers", -1));
        assertEquals(1, shadowOf(a).getResultIntent().getLongExtra("following", -1));

        // Signed out, no row offers to follow.
        new AppPreferences(RuntimeEnvironment.getApplication()).clearAll();
        // Clearing the stored preferences signs the app out before the screen opens again.
        FollowersActivity out = open(bobSeen);
        RecyclerView rows = page(out, 0).findViewById(R.id.follow_recycler_view);
        // Waits for at least two laid-out children, so the loop below has a row to check.
        waitFor(() -> rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 1);
        // The last laid-out child is left out of the check.
        for (int i = 0; i < rows.getChildCount() - 1; i++) {
            assertTrue(rows.getChildAt(i).findViewById(R.id.tv_follow).getVisibility() == View.GONE);
        }
    }

    @Test
    public void opensWithoutAccountWithBareTabs() {
        FollowersActivity a = Robolectric.buildActivity(FollowersActivity.class, new Intent()).setup().get();
        // Without an account extra the tabs show their titles with no counts.
        assertEquals("[Followers, Following]", texts(a.findViewById(R.id.follow_tabview)).toString());
    }
}

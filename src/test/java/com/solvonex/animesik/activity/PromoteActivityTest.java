/*
 * Tests the screen that spends coins to promote one's own post. open passes the post wrapped in
 * WrappedPost, and promote spends coins through the API to set up competing or earlier promotions.
 * The first test reaches the screen from a tag feed, then checks the suggested amount, the
 * predicted place after each edit, and a promotion paid from a balance of 50. The second covers
 * refusals: amounts below 10 or above the balance, the input length cap, a server-side balance
 * lower than the stored one, and the limit on running promotions.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.WrappedPost;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J16: promoting one's own post with coins: suggestion, prediction on every edit, the checks. */
public class PromoteActivityTest extends AppTest {
    static PromoteActivity open(Post post) {
        // The post goes under the post extra wrapped in WrappedPost, as the screen expects.
        return Robolectric.buildActivity(PromoteActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PromoteActivity.class).putExtra("post", new WrappedPost(post))).setup().get();
    }

    static void promote(String token, Post post, int coins) throws Exception {
        // Promotes through the API, with no screen involved.
        call("POST", "posts/promote-post/", token, "{\"coins\":" + coins + ",\"post_id\":" + post.getId() + "}");
    }

    static String text(PromoteActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void suggestsPredictsAndPromotes() throws Exception {
        String bob = register("bob@example.com", "bobby");
        // A competing 30-coin promotion from another account on a post made with the same
        // argument.
        promote(bob, EditTagsActivityTest.post(bob, "\"promo\""), 30);
        String ann = signIn("ann@example.com", "annie");
        Post post = EditTagsActivityTest.post(ann, "\"promo\"");
        // the promote view of one's own post in a feed opens the screen
        RecyclerView feed = ExploreActivityTest.feed(post.getTags().get(0), 2);
        ExploreActivityTest.row(feed, 0).findViewById(R.id.promote).performClick();
        // The click came from a feed view, so the started intent is read from the application
        // shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PromoteActivity a = Robolectric.buildActivity(PromoteActivity.class, next).setup().get();

        // one coin more than bob's promotion takes first place
        EditText coins = a.findViewById(R.id.et_coins);
        // The suggestion is the top competing amount plus one: 30 + 1 = 31.
        waitFor(() -> coins.getText().toString().equals("31"));
        assertEquals("50", text(a, R.id.promote_balance));
        assertEquals("You are on place 0", text(a, R.id.tv_current_place));
        waitFor(() -> text(a, R.id.tv_promote_place).equals("1 Place"));
        // At 20 coins the prediction falls behind the 30-coin promotion to second place.
        coins.setText("20");
        waitFor(() -> text(a, R.id.tv_promote_place).equals("2 Place"));
        coins.setText("5");
        waitFor(() -> a.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE);
        // 5 is under the minimum of 10, so the error view shows.
        assertEquals("Minimum coin amount 10", text(a, R.id.tv_error));

        coins.setText("31");
        a.findViewById(R.id.promote).performClick();
        waitFor(a::isFinishing);
        assertEquals("Your post in promotion now", ShadowToast.getTextOfLatestToast());
        // The balance drops from 50 to 50 - 31 = 19, both in preferences and on the server, and
        // the best list now starts with this post.
        assertEquals(19, new AppPreferences(a).getCash(), 0.01);
        assertEquals(19, call("GET", "account/me", ann, "").getAsJsonObject("account").get("cash").getAsDouble(), 0.01);
        JsonObject first = call("GET", "posts/list?sort_by=best&limit=1&offset=0", ann, "").getAsJsonArray("posts").get(0).getAsJsonObject();
        assertEquals(post.getId(), first.get("id").getAsInt());
    }

    @Test
    public void refusesLowAmountsMissingCoinsAndMonopoly() throws Exception {
        String ann = signIn("ann2@example.com", "ann2");
        Post post = EditTagsActivityTest.post(ann, "");
        PromoteActivity a = open(post);
        EditText coins = a.findViewById(R.id.et_coins);
        waitFor(() -> coins.length() > 0);
        // below the minimum or above the balance: the shop opens
        for (String amount : new String[]{"5", "60"}) {
            // Clearing toasts keeps the check from seeing the previous loop's toast.
            ShadowToast.reset();
            coins.setText(amount);
            a.findViewById(R.id.promote).performClick();
            assertEquals("Not enough memecoins", ShadowToast.getTextOfLatestToast());
            assertEquals("shop", shadowOf(a).getNextStartedActivity().getStringExtra("fragment"));
        }
        // more digits than an amount can have
        coins.setText("99999999999");
        // The field keeps at most nine digits, so eleven nines become nine.
        assertEquals("999999999", coins.getText().toString());
        // the balance opens the shop too
        a.findViewById(R.id.promote_balance).performClick();
        assertEquals("shop", shadowOf(a).getNextStartedActivity().getStringExtra("fragment"));

        // coins spent elsewhere: the stored balance is stale and the server refuses
        promote(ann, EditTagsActivityTest.post(ann, ""), 45);
        ShadowToast.reset();
        coins.setText("20");
        a.findViewById(R.id.promote).performClick();
        waitFor(() -> "Not enough memecoins".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());

        // three running promotions allow no fourth
        String bob = signIn("bob2@example.com", "bob2");
        // Three running promotions by one account make the screen for a fourth post show the
        // antimonopoly error.
        for (int i = 0; i < 3; i++) promote(bob, EditTagsActivityTest.post(bob, ""), 10);
        PromoteActivity b = open(EditTagsActivityTest.post(bob, ""));
        waitFor(() -> b.findViewById(R.id.antimonopoly_error_text).getVisibility() == View.VISIBLE);

        // a post handed over without its author's account
        Post bare = EditTagsActivityTest.post(bob, "");
        // With no author account attached, the nickname view falls back to the No_Name string.
        bare.setAccount(null);
        PromoteActivity c = open(bare);
        assertEquals(c.getString(R.string.No_Name), text(c, R.id.post_profile_nickname));
    }
}

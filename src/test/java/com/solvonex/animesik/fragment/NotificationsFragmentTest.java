/*
 * Drives the notifications tab against the test server: one account upvotes, comments, mentions,
 * ranks up and sends coins to another, which is then stored as signed in before
 * NewNavigationActivity starts. Rows are read through row, text and styled, which scroll a
 * position into view, take its notification_text and cut out the first bold span, so assertions
 * check both the wording and which part is bold. Taps on rows and their images are checked through
 * the next started intent, and a last reload checks that a notification arriving while the tab
 * shows leaves the badge hidden.
 */
package com.solvonex.animesik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.activity.ProfileFragmentActivity;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.CustomTypefaceSpan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import com.google.gson.Gson;
import com.solvonex.animesik.util.prefs.AppPreferences;

/** J29: the notifications tab lists each kind with its coin styling, pages, opens the post or sender, drives its badge. */
public class NotificationsFragmentTest extends AppTest {
    /**
     * Post body left open inside the image_link value, so the caller appends a URL and the closing
     * quote and brace.
     */
    static final String LIST = "{\"language\":\"en\",\"tags\":[],\"description\":\"Meme\",\"image_link\":\"";

    @Test
    public void listsEachKindPagesAndOpensPostOrSender() throws Exception {
        String bob = register("bob@example.com", "bobby");
        String ann = signIn("ann@example.com", "anna"); // 50 coins for the account
        // Ann's own post; every later vote and comment targets it so that they notify her.
        int post = call("POST", "posts/create", ann, LIST + server.baseUrl() + "s3/media/p.png\"}").get("id").getAsInt();
        call("POST", "posts/vote/up/" + post, bob, "{}");
        for (int i = 0; i < 5; i++) call("POST", "posts/comment/" + post, bob, "{\"text\":\"nice " + i + "\"}");
        call("POST", "posts/comment/" + post, bob, "{\"text\":\"look @anna\"}");
        call("POST", "account/reward", ann, "{}");
        call("POST", "account/rank/up", bob, "{}");
        call("POST", "account/send/coins", bob, "{\"nickname\":\"anna\",\"amount\":20,\"message\":\"hi\"}");
        // Fetched only after the calls above, so the stored account already carries the balance
        // they produced.
        signedIn(ann);

        NewNavigationActivity activity = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.notifications_recycler_view);
        // The first page must be in before the badge and rows are checked; the registration reward
        // arrives later with page two.
        waitFor(() -> list.getAdapter().getItemCount() >= 10);
        View badge = activity.findViewById(R.id.navigation_notifications_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        activity.findViewById(R.id.navigation_notifications_layout).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        // 50 for the account, plus the 10 from account/reward, plus the 20 bob sent, gives 80.
        assertEquals("80", ((TextView) activity.findViewById(R.id.notifications_balance)).getText().toString());

        // Newest first: the coin transfer is the last call made, so it is row 0.
        assertEquals("bobby " + activity.getString(R.string.sent_you) + " 20 " + activity.getString(R.string.Memecoins_str), text(list, 0).toString());
        // For coin rows the bold span covers the amount with the currency word, not the sender.
        assertEquals("20 " + activity.getString(R.string.Memecoins_str), styled(text(list, 0)));
        assertEquals(activity.getString(R.string.Youve_got) + " 10 " + activity.getString(R.string.Memecoins_str), text(list, 1).toString());
        assertEquals("bobby " + activity.getString(R.string.mentioned_you_in_a_comment), text(list, 2).toString());
        // For a comment row the bold span is the sender's nickname.
        assertEquals("bobby", styled(text(list, 3)));
        // Row 9 is the upvote, the oldest item of the first page.
        assertEquals(activity.getString(R.string.you_have_like, "1"), text(list, 9).toString());
        // binding the last row fetched the second page: the registration reward
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        assertEquals(activity.getString(R.string.You_received) + " 50 " + activity.getString(R.string.Memecoins_str) + " "
                + activity.getString(R.string.for_creating_account), text(list, 10).toString());
        assertEquals("50 " + activity.getString(R.string.Memecoins_str), styled(text(list, 10)));

        // a coin row has no post: a tap opens nothing
        row(list, 10).performClick();
        // Null here means no activity was started by the tap.
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(list, 3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(post, next.getIntExtra("post_id", -1));
        // On a comment row the image opens the sender's profile, unlike the row itself, which
        // opens the post.
        row(list, 3).findViewById(R.id.notification_image).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bobby", ((AccountResponse) next.getSerializableExtra("account")).getNickname());
        // On the upvote row the image opens the post instead of a profile.
        row(list, 9).findViewById(R.id.notification_image).performClick();
        assertEquals(post, shadowOf(activity).getNextStartedActivity().getIntExtra("post_id", -1));

        // a reload while the tab shows counts the new notification as seen: no badge
        call("POST", "posts/comment/" + post, bob, "{\"text\":\"again\"}");
        activity.sendMessage("update_ui");
        // Row 0 changing to the new comment proves the reload ran before the badge is read.
        waitFor(() -> text(list, 0).toString().endsWith(activity.getString(R.string.commented_your_post)));
        assertEquals(View.GONE, badge.getVisibility());
    }

    /** The account as the server now holds it, stored as the signed-in one. */
    static void signedIn(String token) throws Exception {
        new AppPreferences(RuntimeEnvironment.getApplication()).setAccount(
                new Gson().fromJson(call("GET", "account/me", token, "").get("account"), AccountResponse.class));
    }

    /** The row at that position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // A row far down is not bound until scrolled to, so its holder is null until then.
        list.scrollToPosition(position);
        try {
            waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        } catch (InterruptedException e) {
            // Wrapped so that row, and text built on it, can be called inside waitFor lambdas
            // without a checked exception.
            throw new RuntimeException(e);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The notification_text of the row, with its spans kept so styled can read them.
     */
    static CharSequence text(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.notification_text)).getText();
    }

    /** The text under the row's first bold (CustomTypefaceSpan) span. */
    static String styled(CharSequence text) {
        Spanned s = (Spanned) text;
        // Only the first span is used; a row without one throws here and fails the test.
        CustomTypefaceSpan span = s.getSpans(0, s.length(), CustomTypefaceSpan.class)[0];
        return s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
    }
}

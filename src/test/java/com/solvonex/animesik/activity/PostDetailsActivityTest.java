/*
 * Exercises the post details screen, and the wall where it starts, against the test server. Static
 * helpers create posts and comments through the API, open the screen and wait for its adapter to
 * load, and find rows, menu entries and dialogs. The adapter list holds the post at index 0, then
 * comments, then a trailing Boolean that the tests read as more pages to load (TRUE) or paging
 * ended (FALSE). Each test registers or signs in its own accounts, acts through views, and checks
 * the outcome both in the UI and with direct server calls.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Comment;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.fragment.MemesPostYoutubeFragment;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9-J13: a post's details with its comments, likes, menus and profiles. */
public class PostDetailsActivityTest extends AppTest {
    /**
     * Application context used for intents, preferences and string lookups.
     */
    private static final Context APP = RuntimeEnvironment.getApplication();

    /**
     * The json fragment is placed after fixed language and tags fields, so it must be one or more
     * complete key-value pairs with no leading comma. The new post's id is read from the reply.
     */
    static int post(String token, String json) throws Exception {
        return call("POST", "posts/create", token, "{\"language\":\"en\",\"tags\":[]," + json + "}").get("id").getAsInt();
    }

    /** An image post with that description. */
    static int image(String token, String description) throws Exception {
        // The description is inserted into the JSON as is, so it must hold no quotes or
        // backslashes.
        return post(token, "\"image_link\":\"" + server.baseUrl() + "s3/media/i.png\",\"description\":\"" + description + "\"");
    }

    static void comment(String token, int post, String text) throws Exception {
        // As with descriptions, the text is inserted into the JSON unescaped.
        call("POST", "posts/comment/" + post, token, "{\"text\":\"" + text + "\"}");
    }

    static PostDetailsActivity open(int post) throws Exception {
        PostDetailsActivity a = Robolectric.buildActivity(PostDetailsActivity.class,
                new Intent(APP, PostDetailsActivity.class).putExtra("post_id", post)).setup().get();
        // Ready means more than two entries (post, at least one comment, marker) or a last entry
        // of Boolean.FALSE. A post with no comments satisfies only the second case. The null check
        // keeps adapter(a) from being dereferenced before the adapter is set.
        waitFor(() -> adapter(a) != null && (adapter(a).getList().size() > 2 || Boolean.FALSE.equals(last(a))));
        return a;
    }

    static BindAdapter adapter(PostDetailsActivity a) {
        return (BindAdapter) ((RecyclerView) a.findViewById(R.id.post_details_recycler_view)).getAdapter();
    }

    static Object last(PostDetailsActivity a) {
        // Reads the paging marker. It throws on an empty list, which open never returns.
        return adapter(a).getList().get(adapter(a).getList().size() - 1);
    }

    /** The row view at an adapter position, scrolled into view. */
    static View row(PostDetailsActivity a, int position) {
        return row((RecyclerView) a.findViewById(R.id.post_details_recycler_view), position);
    }

    static JsonObject details(int post, String token) {
        try {
            // Checked exceptions are wrapped, so this can be used inside the conditions passed to
            // waitFor.
            return call("GET", "posts/details/" + post, token, "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the entry of the open popup menu with that label; every label shown, in order. */
    static String menu(String label) {
        // The popup's content is expected to wrap a ViewGroup whose children are all TextViews,
        // one per entry; any other child would fail the cast.
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i);
            all.append(item.getText()).append('|');
            // The loop does not stop at the match, so the result lists every label in order, each
            // followed by a bar. For example, three entries give "Copy link|Report|Save to
            // favourite|". If no label matches, nothing is clicked.
            if (item.getText().toString().equals(label)) item.performClick();
        }
        return all.toString();
    }

    /** Picks "spam" in the open report dialog and sends it. */
    static void reportSpam() {
        // Works on the most recently shown dialog, so the report dialog must be the last one
        // opened.
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) d.findViewById(R.id.report_spam)).setChecked(true);
        d.findViewById(R.id.report_send).performClick();
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Idling the main looper lets RecyclerView lay out the target row. Without it,
        // findViewHolderForAdapterPosition returns null and the next line throws. Scrolling near
        // the end also lets the screen request another page.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The wall page list that holds posts. */
    static RecyclerView filled(View v) {
        // Depth-first search of the view tree that returns the first meme list already holding
        // items, so it stays null until a page has loaded.
        if (v instanceof RecyclerView && v.getId() == R.id.meme_posts_recycler_view && ((RecyclerView) v).getAdapter().getItemCount() > 0) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = filled(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    static String s(int id) {
        return APP.getString(id);
    }

    @Test
    public void likesAndUnlikesOnWallAndInDetails() throws Exception {
        String bob = register("bob9@example.com", "bob9");
        int first = image(bob, "Nine A");
        String me = signIn("ann9@example.com", "ann9");
        int mine = image(me, "Nine B");

        // On the wall (Best): like another's post, then refused on one's own.
        NewNavigationActivity wall = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        RecyclerView[] best = new RecyclerView[1];
        // The array cell carries the found list out of the lambda, since a lambda cannot assign a
        // local variable.
        waitFor(() -> (best[0] = filled(wall.getWindow().getDecorView())) != null);
        java.util.List<Object> posts = ((BindAdapter) best[0].getAdapter()).getList();
        // Both positions stay 0 if a post is not in the list.
        int his = 0, own = 0;
        for (int i = 0; i < posts.size(); i++) {
            if (((Post) posts.get(i)).getId() == first) his = i;
            if (((Post) posts.get(i)).getId() == mine) own = i;
        }
        // his is reassigned in the loop and is not effectively final, so this copy is what the
        // lambdas below capture.
        int at = his;
        View row = row(best[0], at);
        assertEquals("Nine A", ((TextView) row.findViewById(R.id.post_text)).getText().toString());
        row.findViewById(R.id.post_like).performClick();
        // The like is checked on the server first, then on the row, which is fetched again by
        // position because rebinding can hand out a different view.
        waitFor(() -> details(first, me).get("upvotes_count").getAsInt() == 1);
        waitFor(() -> "1".equals(((TextView) row(best[0], at).findViewById(R.id.post_like_count)).getText().toString()));
        row(best[0], own).findViewById(R.id.post_like).performClick();
        // Liking one's own post is refused with a toast, and the server count stays 0.
        assertEquals(s(R.string.Self_like_prohibitet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, details(mine, me).get("upvotes_count").getAsInt());

        // In the details: unlike again.
        PostDetailsActivity a = open(first);
        // Opened after the wall like, the post comes back marked as upvoted by this account.
        assertTrue(((Post) adapter(a).getList().get(0)).isUpvotedByOwn());
        row(a, 0).findViewById(R.id.post_like).performClick();
        waitFor(() -> details(first, me).get("upvotes_count").getAsInt() == 0);
        waitFor(() -> "0".equals(((TextView) a.findViewById(R.id.post_like_count)).getText().toString()));

        // The post is gone on the server: the like flips back.
        call("DELETE", "posts/remove/" + first, bob, "");
        // The post was removed on the server, so the like first turns on locally. The failed
        // request then turns it off again, and the count stays 0.
        row(a, 0).findViewById(R.id.post_like).performClick();
        assertTrue(((Post) adapter(a).getList().get(0)).isUpvotedByOwn());
        waitFor(() -> !((Post) adapter(a).getList().get(0)).isUpvotedByOwn());
        assertEquals("0", ((TextView) row(a, 0).findViewById(R.id.post_like_count)).getText().toString());
    }

    @Test
    public void postMenuCopiesReportsSavesSharesEditsAndRemoves() throws Exception {
        String bob = register("bob10@example.com", "bob10");
        int his = image(bob, "Ten A");
        String me = signIn("ann10@example.com", "ann10");
        int mine = image(me, "Ten B");
        int gone = image(me, "Ten C");

        PostDetailsActivity a = open(his);
        View dots = a.findViewById(R.id.post_details_dots);
        dots.performClick();
        // Another account's post offers three entries. Copy link puts the post link on the
        // clipboard and confirms with a toast.
        assertEquals("Copy link|Report|Save to favourite|", menu(s(R.string.Copy_link)));
        assertEquals("https://memeapp.example/p/" + his, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(s(R.string.Copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        dots.performClick();
        menu(s(R.string.Save_to_favourite));
        assertEquals(s(R.string.Saved), ShadowToast.getTextOfLatestToast());
        dots.performClick();
        // A second save is refused as already added, and the stored favourites hold this post
        // first.
        menu(s(R.string.Save_to_favourite));
        assertEquals(s(R.string.Already_added), ShadowToast.getTextOfLatestToast());
        assertEquals(his, new AppPreferences(APP).getFavouritePosts().getFavouritePosts().get(0).getId());
        // Report: no reason picked, then spam, then again.
        dots.performClick();
        menu(s(R.string.Report_str));
        // Sending with no reason picked only shows a toast; the same dialog is then used by
        // reportSpam.
        ShadowDialog.getLatestDialog().findViewById(R.id.report_send).performClick();
        assertEquals(s(R.string.Select_one_field), ShadowToast.getTextOfLatestToast());
        reportSpam();
        waitFor(() -> s(R.string.Report_Submitted).equals(ShadowToast.getTextOfLatestToast()));
        dots.performClick();
        menu(s(R.string.Report_str));
        reportSpam();
        // Reporting the same post twice gives the error toast, and a direct report call confirms
        // the server's already_reported code.
        waitFor(() -> s(R.string.report_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("already_reported", call("POST", "reports/create", me, "{\"type\":\"spam\",\"post_id\":" + his + "}").getAsJsonObject("error").get("code").getAsString());
        // Share the link.
        row(a, 0).findViewById(R.id.post_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped intent carries the post link in EXTRA_TEXT.
        assertEquals("https://memeapp.example/p/" + his, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Own post: edit tags opens the editor; removal fails once the server lost the post.
        PostDetailsActivity own = open(gone);
        own.findViewById(R.id.post_details_dots).performClick();
        // One's own post adds Remove and Edit tags. Edit tags starts EditTagsActivity with the
        // post in the intent.
        assertEquals("Copy link|Remove|Edit tags|Save to favourite|", menu(s(R.string.Edit_tags)));
        Intent edit = shadowOf(own).getNextStartedActivity();
        assertEquals(EditTagsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(gone, ((Post) edit.getSerializableExtra("post")).getId());
        // The post is deleted behind the screen, so the Remove below fails: the progress bar
        // shows, hides again, and the screen stays open.
        call("DELETE", "posts/remove/" + gone, me, "");
        own.findViewById(R.id.post_details_dots).performClick();
        menu(s(R.string.Remove));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        assertEquals(View.VISIBLE, own.progressBar.getVisibility());
        waitFor(() -> own.progressBar.getVisibility() == View.GONE);
        assertTrue(!own.isFinishing());

        PostDetailsActivity del = open(mine);
        del.findViewById(R.id.post_details_dots).performClick();
        menu(s(R.string.Remove));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        waitFor(del::isFinishing);
        // A successful removal finishes with remove set to true in the result intent, and the
        // server then answers post_not_found.
        assertTrue(shadowOf(del).getResultIntent().getBooleanExtra("remove", false));
        assertEquals("post_not_found", details(mine, me).getAsJsonObject("error").get("code").getAsString());
    }

    @Test
    public void opensProfilesOfAuthorCommenterAndMention() throws Exception {
        String bob = register("bob11@example.com", "bob11");
        int p = image(bob, "Eleven");
        // The commenter's token is used only for this comment, which mentions one existing
        // nickname and one unknown one.
        comment(register("carl11@example.com", "carl11"), p, "hi @bob11 and @nobody11");
        signIn("ann11@example.com", "ann11");
        PostDetailsActivity a = open(p);
        pause();
        // The author's nickname starts an activity carrying that author's AccountResponse under
        // account.
        row(a, 0).findViewById(R.id.post_profile_nickname).performClick();
        assertEquals("bob11", ((AccountResponse) shadowOf(a).getNextStartedActivity().getSerializableExtra("account")).getNickname());
        row(a, 1).findViewById(R.id.comment_nickname).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("carl11", ((AccountResponse) next.getSerializableExtra("account")).getNickname());
        // Mentions: an unknown nickname opens nothing, a known one its profile from the server.
        TextView text = row(a, 1).findViewById(R.id.comment_text);
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        android.text.style.ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
        // Spans follow the text order, so index 1 is the unknown mention.
        assertEquals("@nobody11", spanned.subSequence(spanned.getSpanStart(spans[1]), spanned.getSpanEnd(spans[1])).toString());
        // The unknown mention is clicked first, so any activity started afterwards must come from
        // the known one, which is looked up on the server.
        spans[1].onClick(text);
        spans[0].onClick(text);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("bob11", ((AccountResponse) next.getSerializableExtra("account")).getNickname());
        // Only one activity was started, so the unknown mention opened nothing.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void detailsShowImageVideoAndYoutubePostsWithPagedComments() throws Exception {
        String bob = register("bob12@example.com", "bob12");
        int p = image(bob, "Twelve");
        for (int i = 1; i <= 12; i++) comment(bob, p, "c" + i);
        signIn("ann12@example.com", "ann12");
        PostDetailsActivity a = open(p);
        // Twelve entries (the post, ten comments and the TRUE marker) show that the first page
        // holds ten comments.
        assertEquals(12, adapter(a).getList().size());
        assertEquals(Boolean.TRUE, last(a));
        assertEquals("Twelve", ((TextView) row(a, 0).findViewById(R.id.post_text)).getText().toString());
        assertEquals("12", ((TextView) row(a, 0).findViewById(R.id.post_comment_count)).getText().toString());
        assertEquals("c1", ((TextView) row(a, 1).findViewById(R.id.comment_text)).getText().toString());
        // The last comment shown asks for the next page, a short one that ends paging.
        row(a, 10);
        waitFor(() -> adapter(a).getList().size() == 14 && Boolean.FALSE.equals(last(a)));
        // Comments sit at positions 1 to 12, so index 12 is the last one.
        assertEquals("c12", ((Comment) adapter(a).getList().get(12)).getText());
        // Pull to refresh shows a comment made since.
        comment(bob, p, "c13");
        refresh(a.findViewById(R.id.post_details_swipe_refresh));
        // Refresh reloads from the first page, so the list is back to 12 entries while the header
        // counts 13 comments.
        waitFor(() -> adapter(a).getList().size() == 12 && "13".equals(((TextView) row(a, 0).findViewById(R.id.post_comment_count)).getText().toString()));

        int video = post(bob, "\"video_link\":\"" + server.baseUrl() + "s3/media/v.mp4\",\"description\":\"Clip\"");
        PostDetailsActivity v = open(video);
        PlayerView player = row(v, 0).findViewById(R.id.post_video);
        // The video row's player is loaded with the post's video URL.
        assertEquals(server.baseUrl() + "s3/media/v.mp4", player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());

        // An image post whose description holds a YouTube watch link must bind the YouTube view
        // holder and attach the YouTube fragment in yt_player_view.
        int yt = image(bob, "See https://www.youtube.com/watch?v=abc123&t=5");
        PostDetailsActivity y = open(yt);
        row(y, 0);
        assertTrue(((RecyclerView) y.findViewById(R.id.post_details_recycler_view)).findViewHolderForAdapterPosition(0) instanceof MemesPostYoutubeFragment.PostViewHolder);
        waitFor(() -> y.getSupportFragmentManager().findFragmentById(R.id.yt_player_view) instanceof com.google.android.youtube.player.YouTubePlayerSupportFragment);
    }

    @Test
    public void commentsInlineVotesMenusAndReplies() throws Exception {
        String carl = register("carl13@example.com", "carl13");
        String me = signIn("ann13@example.com", "ann13");
        int p = image(me, "Thirteen");
        comment(carl, p, "first");
        PostDetailsActivity a = open(p);
        AppPreferences prefs = new AppPreferences(APP);
        int carlId = ((Comment) adapter(a).getList().get(1)).getAccount().getId();

        // An empty field opens the comment composer.
        pause();
        // With the field empty, send opens the composer with type 1, the post id, and the set of
        // mentionable nicknames.
        a.findViewById(R.id.send_comment).performClick();
        Intent compose = shadowOf(a).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(1, compose.getIntExtra("type", 0));
        assertEquals(p, compose.getIntExtra("post_id", 0));
        assertTrue(((java.util.Set<?>) compose.getSerializableExtra("post_nicknames")).contains("@carl13"));
        // Muted: only the muted dialog.
        AccountResponse account = prefs.getAccount();
        // A mute date far in the future makes send show only the muted dialog. Clearing the mute
        // lets the same text go out on the next tap.
        account.setMuteUntil("2999-01-01T00:00:00.000Z");
        prefs.setAccount(account);
        ((EditText) a.findViewById(R.id.comment_text)).setText("Nice one");
        a.findViewById(R.id.send_comment).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        account.setMuteUntil(null);
        prefs.setAccount(account);
        a.findViewById(R.id.send_comment).performClick();
        // The list grows from 3 to 4 entries (post, two comments, marker). The new comment sits at
        // index 2, and the field is cleared.
        waitFor(() -> adapter(a).getList().size() == 4);
        assertEquals("Nice one", ((Comment) adapter(a).getList().get(2)).getText());
        assertEquals("", ((EditText) a.findViewById(R.id.comment_text)).getText().toString());

        // Votes: like, then dislike carl's comment; one's own is refused.
        // Each vote shows at once; the server's copy then replaces the row's comment.
        Object shown = adapter(a).getList().get(1);
        row(a, 1).findViewById(R.id.comment_like).performClick();
        assertEquals("1", ((TextView) row(a, 1).findViewById(R.id.comment_like_count)).getText().toString());
        // The count changes on the row at once. The entry is later replaced by a different object,
        // the server's copy, which is why identity is compared rather than equality.
        waitFor(() -> adapter(a).getList().get(1) != shown);
        Object liked = adapter(a).getList().get(1);
        row(a, 1).findViewById(R.id.comment_dislike).performClick();
        waitFor(() -> adapter(a).getList().get(1) != liked);
        // A dislike moves the vote, so the dislike count becomes 1 and the like count returns to
        // 0.
        assertEquals("1", ((TextView) row(a, 1).findViewById(R.id.comment_dislike_count)).getText().toString());
        assertEquals("0", ((TextView) row(a, 1).findViewById(R.id.comment_like_count)).getText().toString());
        // Row 2 is the signed-in account's own comment, so its like is refused with a toast.
        row(a, 2).findViewById(R.id.comment_like).performClick();
        assertEquals(s(R.string.Self_like_prohibitet), ShadowToast.getTextOfLatestToast());

        // Reply names the commenter.
        row(a, 1).findViewById(R.id.comment_reply).performClick();
        assertEquals("carl13", shadowOf(a).getNextStartedActivity().getStringExtra("post_reply"));

        // The post author's menu on carl's comment: block, unblock, report and block, remove.
        row(a, 1).findViewById(R.id.comment_dots).performClick();
        // As post author, this account sees Remove and Block user on another's comment. Once the
        // user is blocked, the menu offers Unblock user instead.
        assertEquals("Remove|Block user|Report and block|", menu(s(R.string.Block_user)));
        waitFor(() -> s(R.string.The_user_is_blocked).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call("GET", "account/details/carl13", me, "").get("is_blocked_by_you").getAsBoolean());
        row(a, 1).findViewById(R.id.comment_dots).performClick();
        menu(s(R.string.Unblock_user));
        waitFor(() -> s(R.string.The_user_is_unblocked).equals(ShadowToast.getTextOfLatestToast()));
        row(a, 1).findViewById(R.id.comment_dots).performClick();
        menu(s(R.string.Report_and_block));
        // Report and block sends a spam report through the dialog and blocks again, which the
        // server confirms.
        reportSpam();
        waitFor(() -> s(R.string.The_user_is_blocked).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call("GET", "account/details/carl13", me, "").get("is_blocked_by_you").getAsBoolean());
        row(a, 1).findViewById(R.id.comment_dots).performClick();
        menu(s(R.string.Remove));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // Removing carl's comment leaves 3 entries with the own comment at index 1, and the server
        // counts one comment.
        waitFor(() -> adapter(a).getList().size() == 3);
        assertEquals("Nice one", ((Comment) adapter(a).getList().get(1)).getText());
        assertEquals(1, details(p, me).get("comments_count").getAsInt());

        // Signed out, sending is refused.
        prefs.clearAll();
        a.findViewById(R.id.send_comment).performClick();
        // clearAll drops the stored account, so send shows the not-authorized toast.
        assertEquals(s(R.string.No_authorized), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Exercises ProfileFragmentActivity, and the profile tab of NewNavigationActivity, against the
 * test server. Helpers create accounts, posts and server states through call, then open the screen
 * with an account or nickname extra and read its RecyclerView, whose item 0 is the header holding
 * the account and whose later items are posts. Taps, the popup menu through pick, the swipe
 * listener through refresh, and dialogs and toasts through Robolectric shadows drive each test,
 * which then checks both the screen and what account/me or account/details report. Some waits hold
 * until the screen's own requests finish, so a late answer cannot overwrite a change a test just
 * made.
 */
package com.solvonex.animesik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.FollowersActivity;
import com.solvonex.animesik.activity.MessagesActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.activity.PremiumActivity;
import com.solvonex.animesik.activity.ProfileFragmentActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.RequestManager;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** J21-J23, J25, J26: a profile screen, its header, posts, follow, menu and avatar. */
public class ProfileFragmentTest extends AppTest {
    /** Posts "Post first".."Post first+n-1" as the account, paying for those over the hourly limit. */
    static void posts(String token, int first, int n) throws Exception {
        // The purchase token joins the account token and the first index, so each call to posts
        // replenishes with a distinct token.
        String buy = "{\"productId\":\"coins_medium_amount\",\"purchaseToken\":\"" + token + first + "\"}";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("stub-billing-key".getBytes(), "HmacSHA256"));
        // The 32-byte HMAC-SHA256 is shown as hex; %064x pads with leading zeros that BigInteger
        // drops, keeping it at 64 digits.
        String sig = String.format("%064x", new BigInteger(1, mac.doFinal(buy.getBytes())));
        // toJson turns the purchase JSON into one escaped string, as originalJson is sent as text,
        // not as an object.
        call("POST", "account/replenish", token, "{\"originalJson\":" + new Gson().toJson(buy) + ",\"signature\":\"" + sig + "\"}");
        for (int i = first; i < first + n; i++) {
            String body = "{\"image_link\":\"" + server.baseUrl() + "s3/media/p.png\",\"description\":\"Post " + i + "\",\"language\":\"en\",\"tags\":[]}";
            // A post the server refuses with an error is sent again with pay=true, spending the
            // coins bought above.
            if (call("POST", "posts/create", token, body).has("error")) call("POST", "posts/create?pay=true", token, body);
        }
    }

    static ProfileFragmentActivity open(String extra, Serializable value) {
        // Strings go through the String overload of putExtra, anything else through the
        // Serializable one.
        Intent i = value instanceof String ? new Intent().putExtra(extra, (String) value) : new Intent().putExtra(extra, value);
        return Robolectric.buildActivity(ProfileFragmentActivity.class, i).setup().get();
    }

    static BindAdapter adapter(Activity a) {
        // The cast assumes the profile list is backed by BindAdapter.
        return (BindAdapter) ((RecyclerView) a.findViewById(R.id.profile_recycler_view)).getAdapter();
    }

    static void refresh(Activity a) throws Exception {
        // The private mListener field is read by reflection, so onRefresh runs exactly as a pull
        // would call it, without a gesture; this depends on the library keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.profile_swipe_refresh))).onRefresh();
    }

    @Test
    public void profileByNicknameShowsHeaderPagesRefreshesAndOpensPost() throws Exception {
        String bob = register("bobone@example.com", "bobone");
        // Eleven posts: one page of ten plus one left for the second page.
        posts(bob, 0, 11);
        signIn("annone@example.com", "annone");
        ProfileFragmentActivity a = open("nickname", "bobone");
        RecyclerView list = a.findViewById(R.id.profile_recycler_view);
        BindAdapter adapter = adapter(a);
        // 11 items are the header and the first ten posts; a laid-out child is needed before the
        // header is read.
        waitFor(() -> adapter.getItemCount() == 11 && list.getChildCount() > 0);
        assertEquals("bobone", ((TextView) a.findViewById(R.id.tv_profile_title)).getText().toString());
        // The follower count 0 and the Follow label both appear among the header's texts.
        assertTrue(texts(list.getChildAt(0)).toString(), texts(list.getChildAt(0)).containsAll(Arrays.asList("0", "Follow")));
        // Newest first: item 1, the first post after the header, is the last one created.
        assertEquals("Post 10", ((Post) adapter.getList().get(1)).getDescription());

        list.scrollToPosition(10);
        // Reaching the last row loads page two, adding the one remaining post, Post 0.
        waitFor(() -> adapter.getItemCount() == 12);
        assertEquals("Post 0", ((Post) adapter.getList().get(11)).getDescription());

        posts(bob, 11, 1);
        refresh(a);
        // After the refresh the new Post 11 must sit first, right after the header.
        waitFor(() -> adapter.getItemCount() > 1 && "Post 11".equals(((Post) adapter.getList().get(1)).getDescription()));

        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        pause();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The opened post id must match the item tapped.
        assertEquals(((Post) adapter.getList().get(1)).getId(), next.getIntExtra("post_id", -1));
    }

    /** Offline, a profile by account, by nickname and one's own: the failed load stops the overlay, then the pulled refresh. */
    @Test
    public void failedLoadsStopProgressAndRefresh() throws Exception {
        String bob = register("bobseven@example.com", "bobseven");
        String ann = signIn("annseven@example.com", "annseven");
        // Both accounts are fetched before going offline, because opening by account needs them
        // already loaded.
        AccountResponse bobSeen = account(id(bob), ann), annSeen = account(id(ann), ann);
        offline();
        // Three ways to open the screen: another user by account, by nickname, and the viewer's
        // own account.
        for (ProfileFragmentActivity a : new ProfileFragmentActivity[]{open("account", bobSeen), open("nickname", "bobseven"), open("account", annSeen)}) {
            // Each load fails offline, and the progress overlay must still go away.
            waitFor(() -> !progressShown(a.findViewById(R.id.profile_activity_root)));
            SwipeRefreshLayout swipe = a.findViewById(R.id.profile_swipe_refresh);
            swipe.setRefreshing(true); // as the pull gesture does before it calls the listener
            refresh(a);
            // The failed refresh must also clear the swipe spinner the test turned on.
            waitFor(() -> !swipe.isRefreshing());
        }
    }

    /** Whether a progress spinner shows below the view. */
    public static boolean progressShown(View view) {
        // A hidden or gone view hides its whole subtree, so its children are not searched.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof android.widget.ProgressBar) return true;
        // Depth-first over children; the instanceof test in the condition ends the loop at once
        // for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (progressShown(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    static JsonObject me(String token) throws Exception {
        return call("GET", "account/me", token, "").getAsJsonObject("account");
    }

    static int id(String token) throws Exception {
        return me(token).get("id").getAsInt();
    }

    /** The account as the viewer's client gets it. */
    static JsonObject details(int id, String viewer) throws Exception {
        // A null viewer gives the answer a signed-out client would get.
        return call("GET", "account/details/by_id/" + id, viewer, "");
    }

    static AccountResponse account(int id, String viewer) throws Exception {
        return new Gson().fromJson(details(id, viewer), AccountResponse.class);
    }

    static String avatar(String token) throws Exception {
        JsonElement image = me(token).get("profile_image");
        // A missing field and an explicit JSON null both count as no avatar.
        return image == null || image.isJsonNull() ? null : image.getAsString();
    }

    static View header(Activity a) {
        // Child 0 is the header only while the list is scrolled to the top; before any layout
        // getChildAt returns null, which the waits check.
        return ((RecyclerView) a.findViewById(R.id.profile_recycler_view)).getChildAt(0);
    }

    static String text(Activity a, int id) {
        return ((TextView) header(a).findViewById(id)).getText().toString();
    }

    /** Taps the entry of the open popup menu that has the label. */
    static void pick(String label) {
        // The popup's content view wraps the list of entries as its first child, and each entry is
        // read as a TextView.
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every entry whose label matches is clicked, not just the first.
            if (((TextView) items.getChildAt(i)).getText().toString().equals(label)) items.getChildAt(i).performClick();
        }
    }

    @Test
    public void followUnfollowAndPostSubscription() throws Exception {
        String bob = register("bobtwo@example.com", "bobtwo");
        String ann = signIn("anntwo@example.com", "anntwo");
        int bobId = id(bob);
        ProfileFragmentActivity a = open("account", account(bobId, ann));
        // Waits for the header to show bob's count from the server before following.
        waitFor(() -> header(a) != null && "0".equals(text(a, R.id.profile_followers)));
        // The posts switch stays hidden while ann does not follow bob.
        assertEquals(View.GONE, header(a).findViewById(R.id.profile_rss).getVisibility());

        header(a).findViewById(R.id.profile_follow).performClick();
        waitFor(() -> "1".equals(text(a, R.id.profile_followers)));
        assertEquals(a.getString(R.string.Unfollow), text(a, R.id.profile_follow));
        // The server, not just the screen, must record the follow.
        assertTrue(details(bobId, ann).get("you_subscribed").getAsBoolean());
        // Checked means the followed user's posts are not subscribed; unchecking subscribes them.
        androidx.appcompat.widget.SwitchCompat rss = header(a).findViewById(R.id.profile_rss);
        assertTrue(rss.getVisibility() == View.VISIBLE && rss.isChecked());
        rss.setChecked(false);
        // Waits until the header account reflects the new setting before the server is checked.
        waitFor(() -> adapter(a).getList().size() > 0 && ((AccountResponse) adapter(a).getList().get(0)).getSubscriptionSettings().isSubscribePosts());
        assertTrue(details(bobId, ann).getAsJsonObject("subscription_settings").get("subscribe_to_posts").getAsBoolean());

        header(a).findViewById(R.id.ll_followers).performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(FollowersActivity.class.getName(), list.getComponent().getClassName());
        // Tapping the followers count opens FollowersActivity with selected 0.
        assertEquals(0, list.getIntExtra("selected", -1));

        header(a).findViewById(R.id.profile_follow).performClick();
        waitFor(() -> "0".equals(text(a, R.id.profile_followers)));
        assertEquals(a.getString(R.string.Follow), text(a, R.id.profile_follow));
        // Unfollowing brings bob's count on the server back to 0.
        assertEquals(0, me(bob).get("followers_count").getAsInt());

        // Signed out, Follow asks to register and follows no one.
        new AppPreferences(RuntimeEnvironment.getApplication()).clearAll();
        // The account is fetched without a token, as a signed-out client sees it.
        ProfileFragmentActivity out = open("account", account(bobId, null));
        waitFor(() -> header(out) != null && "0".equals(text(out, R.id.profile_followers)));
        header(out).findViewById(R.id.profile_follow).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The registration dialog stands in for the follow, so the count stays 0.
        assertEquals(0, me(bob).get("followers_count").getAsInt());
    }

    @Test
    public void menuBlocksUnblocksCopiesLinkAndSendsMessage() throws Exception {
        String bob = register("bobthree@example.com", "bobthree");
        String ann = signIn("annthree@example.com", "annthree");
        int bobId = id(bob);
        // The screen's own loading (the details answer, then its posts request) ends before the menu is used,
        // so that a late details answer does not put back the state from before the block.
        List<String> loaded = new CopyOnWriteArrayList<>();
        RequestQueue queue = RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // Records the URL of each finished request in order of completion.
        RequestQueue.RequestFinishedListener<Object> done = request -> loaded.add(request.getUrl());
        queue.addRequestFinishedListener(done);
        ProfileFragmentActivity a = open("account", account(bobId, ann));
        waitFor(() -> header(a) != null && "0".equals(text(a, R.id.profile_followers))
                && String.join(" ", loaded).matches(".*account/details/by_id/" + bobId + " .*posts/list.*"));
        // Removed once loading is seen, so the menu's own requests are not recorded.
        queue.removeRequestFinishedListener(done);
        View dots = a.findViewById(R.id.profile_dots);

        dots.performClick();
        pick(a.getString(R.string.Block_user));
        waitFor(() -> a.getString(R.string.The_user_is_blocked).equals(ShadowToast.getTextOfLatestToast()));
        // The server must also report bob as blocked by ann, then unblocked below.
        assertTrue(details(bobId, ann).get("is_blocked_by_you").getAsBoolean());
        dots.performClick();
        pick(a.getString(R.string.Unblock_user));
        waitFor(() -> a.getString(R.string.The_user_is_unblocked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, details(bobId, ann).get("is_blocked_by_you").getAsBoolean());

        dots.performClick();
        pick(a.getString(R.string.Copy_link));
        // The copied link ends with the nickname, not the id.
        assertEquals("https://profiles.example/u/bobthree", ((ClipboardManager) a.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.Copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        header(a).findViewById(R.id.profile_send).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens for the shown account, identified by its id.
        assertEquals(bobId, ((AccountResponse) chat.getSerializableExtra("account")).getId());
    }

    /** Disabled and deleted accounts show their notice and no posts; a ban wins over a mute. */
    @Test
    public void disabledDeletedBannedAndMutedStates() throws Exception {
        String ann = signIn("annfour@example.com", "annfour");
        String[] who = {"dora", "dean", "bert", "mute"};
        // Filled in the order of who and compared at the end with the expected notices.
        String[] shown = {"", "", "", ""};
        for (int i = 0; i < 4; i++) {
            String t = register(who[i] + "@example.com", who[i] + "x");
            int user = id(t);
            // Each user gets one post, so a profile that shows posts has exactly two items.
            posts(t, 0, 1);
            // User 0 turns itself off and user 1 deletes itself.
            if (i == 0) call("POST", "account/disable/me", t, "{}");
            if (i == 1) call("POST", "account/delete/me", t, "{}");
            // Users 2 and 3 both get the third argument's date; only user 2 gets the fourth too,
            // and the expected notices are BANNED for user 2 and MUTED for user 3.
            if (i >= 2) server.setState(user, null, "2099-01-01T00:00:00.000Z", i == 2 ? "2099-01-01T00:00:00.000Z" : null);
            ProfileFragmentActivity a = open("account", account(user, ann));
            // n copies i because the lambda below can only capture effectively final locals; that
            // wait asks users 0 and 1 to show the disabled notice with the menu dots gone, and
            // users 2 and 3 to reach two items, the header and their post.
            int n = i;
            // The passed account already shows the notice; the menu hides when the fetched details arrive.
            waitFor(() -> header(a) != null && (n < 2 ? header(a).findViewById(R.id.profile_account_disabled).getVisibility() == View.VISIBLE
                    && a.findViewById(R.id.profile_dots).getVisibility() == View.GONE : adapter(a).getItemCount() == 2));
            // Disabled and deleted users use the disabled notice, banned and muted ones the
            // not-activated notice.
            shown[i] = n < 2 ? text(a, R.id.profile_account_disabled) : text(a, R.id.profile_account_not_activated);
            if (n < 2) {
                // Only the header: no posts are shown for a disabled or deleted account.
                assertEquals(1, adapter(a).getItemCount());
                assertEquals(View.GONE, a.findViewById(R.id.profile_dots).getVisibility());
            }
            if (n == 3) { // the MUTED notice tells the shown user's mute end, not the viewer's
                header(a).findViewById(R.id.profile_account_not_activated).performClick();
                // The date is formatted in the device's default zone, so the expected text follows
                // it.
                assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).startsWith(a.getString(R.string.You_account_is_muted_until) + " "
                        + PostFormatter.formatDate(PostFormatter.parseIsoDate("2099-01-01T00:00:00.000Z"), "dd.MM.yyyy HH:mm", TimeZone.getDefault())));
            }
        }
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Order matches who: disabled, deleted, banned, muted.
        assertEquals(Arrays.asList(c.getString(R.string.account_deactivated), c.getString(R.string.this_account_deleted),
                c.getString(R.string.BANNED_str), c.getString(R.string.MUTED_str)), Arrays.asList(shown));
    }

    @Test
    public void avatarPhotoUploadGifForPremiumOnlyAndRemove() throws Exception {
        String ann = signIn("annfive@example.com", "annfive");
        ProfileFragmentActivity a = open("account", account(id(ann), ann));
        // The avatar editor appears once the header shows the viewer's own account.
        waitFor(() -> header(a) != null && header(a).findViewById(R.id.edit_profile_image).getVisibility() == View.VISIBLE);
        // Storage permissions are granted up front, so the pick flow is not stopped by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A small 8x8 PNG, enough for a decodable image to upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        header(a).findViewById(R.id.edit_profile_image).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(a.getString(R.string.Gallery_str), menu.getItems()[1].toString());
        // Item 1 is Gallery; it starts a picker whose result is fed back next.
        menu.clickOnItem(1);
        Intent picker = shadowOf(a).getNextStartedActivity();
        // The picker's answer is the file written above, returned as if the user chose it.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Waits for the header account to carry the uploaded image URL.
        waitFor(() -> ((AccountResponse) adapter(a).getList().get(0)).getProfileImage() != null);
        String url = avatar(ann);
        // The upload lands under the server's made-by-users media path, and the header shows the
        // same URL.
        assertTrue(url, url.startsWith(server.baseUrl() + "s3/media/made-by-users/"));
        assertEquals(url, ((AccountResponse) adapter(a).getList().get(0)).getProfileImage());

        // GIF avatars are for premium users: the others are sent to the premium screen.
        header(a).findViewById(R.id.edit_profile_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Ann is not premium, so item 2, the GIF choice, leads to PremiumActivity.
        assertEquals(PremiumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        header(a).findViewById(R.id.edit_profile_image).performClick();
        // Item 3 removes the avatar, clearing it both on screen and on the server.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> ((AccountResponse) adapter(a).getList().get(0)).getProfileImage() == null);
        assertEquals(null, avatar(ann));
    }

    /** J26 from the profile tab: the notice of an account not activated resends the verification. */
    @Test
    public void notActivatedNoticeResendsVerification() throws Exception {
        String ann = register("annsix@example.com", "annsix");
        // Marks the account as not activated on the server.
        server.setState(id(ann), false, null, null);
        // Stored from account/me after the change, so the profile tab starts with the
        // not-activated state.
        new AppPreferences(RuntimeEnvironment.getApplication()).setAccount(new Gson().fromJson(me(ann), AccountResponse.class));
        NewNavigationActivity a = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        a.findViewById(R.id.navigation_profile_layout).performClick();
        // The profile tab builds its list after the tap, so both the view and its header are
        // awaited.
        waitFor(() -> a.findViewById(R.id.profile_recycler_view) != null && header(a) != null);
        TextView notice = header(a).findViewById(R.id.profile_account_not_activated);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(a.getString(R.string.not_activated), notice.getText().toString());
        assertEquals("annsix", ((TextView) a.findViewById(R.id.tv_profile_title)).getText().toString());

        notice.performClick();
        // The dialog names the address the code was sent to.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(a.getString(R.string.verification_code_sent_to_your_email) + " annsix@example.com"));
        // After the dialog the server reports the account as activated.
        assertTrue(me(ann).get("activated").getAsBoolean());
    }
}

/*
 * Drives the main navigation screen with view links and notification-style extras, each delivered
 * through newIntent to the one running activity, and checks which screen each intent starts and
 * with which extras. One controller is built after sign-in and shared by both open helpers. Each
 * call therefore reads only the start left by that intent. Some links switch the view pager
 * instead of starting anything, and the pager position carries over between checks, so the order
 * of the assertions matters.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J4: links and notification extras handed to the running main screen open the right screens. */
public class DeepLinkTest extends AppTest {
    /**
     * Set by the test before any open call; both helpers read it, so calling open earlier would
     * fail on a null controller.
     */
    private ActivityController<NewNavigationActivity> controller;

    /** Hands the intent to the running main screen (singleTask) and returns what it started. */
    private Intent open(Intent intent) {
        controller.newIntent(intent);
        // Consumes the recorded start, so a null result means this intent started nothing, not
        // that an earlier start is still waiting.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private Intent open(String link) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static String screen(Intent started) {
        // Throws if the intent is null or has no explicit component, so it is only used where a
        // start is expected.
        return started.getComponent().getClassName();
    }

    @Test
    public void linksAndPushExtrasOpenTheirScreens() throws Exception {
        String bob = register("bob@example.com", "bobby");
        signIn("annie@example.com", "annie");
        controller = Robolectric.buildActivity(NewNavigationActivity.class).setup();
        NewNavigationActivity a = controller.get();
        // Drains whatever the screen started during setup, so the first link below is not compared
        // against it.
        shadowOf(a).getNextStartedActivity();

        Intent post = open("https://memeapp.example/p/42-some-title");
        assertEquals(PostDetailsActivity.class.getName(), screen(post));
        // The id comes from the number before the dash in the path slug: "42-some-title" yields
        // 42.
        assertEquals(42, post.getIntExtra("post_id", 0));
        assertEquals("bobby", open("memeapp://u/bobby").getStringExtra("nickname"));
        assertEquals(PremiumActivity.class.getName(), screen(open("http://www.memeapp.example/premium")));
        assertEquals(PremiumActivity.class.getName(), screen(open("https://memeapp.example/open/shop")));
        Intent rules = open("https://memeapp.example/open/rules");
        assertEquals(a.getString(R.string.Rules), rules.getStringExtra("header_text"));
        assertEquals("https://memeapp.example/rules/en.html", rules.getStringExtra("url"));
        assertEquals(SignInActivity.class.getName(), screen(open("memeapp://open/registration")));
        assertEquals(NicknameActivity.class.getName(), screen(open("memeapp://open/enter_nickname")));
        assertEquals(Intent.ACTION_CHOOSER, open("memeapp://open/shareapp").getAction());
        ViewPager pager = a.findViewById(R.id.navigation_view_pager);
        // The notifications and dialogs pages start no activity; they move the pager to items 1
        // and 2.
        assertNull(open("memeapp://open/notifications"));
        assertEquals(1, pager.getCurrentItem());
        assertNull(open("memeapp://open/dialogs"));
        assertEquals(2, pager.getCurrentItem());
        // an unknown page opens nothing
        assertNull(open("memeapp://open/nowhere"));
        // A link with nothing after open is ignored too, and the pager stays on item 2 from the
        // dialogs link.
        assertNull(open("https://memeapp.example/open"));
        assertEquals(2, pager.getCurrentItem());
        // an empty link (a news push without one) opens nothing
        assertNull(open(new Intent().putExtra("link", "")));

        // notification extras: a post, a chat with the sender
        Intent upvoted = open(new Intent().putExtra("type", "post_commented").putExtra("post_id", "7"));
        // The post id was sent as the string "7" and reads back as the int 7, so the screen
        // converts it before passing it on.
        assertEquals(7, upvoted.getIntExtra("post_id", 0));
        String bobId = call("GET", "account/me", bob, "").getAsJsonObject("account").get("id").getAsString();
        // Sent straight through the controller because the chat start is not immediate; the wait
        // below polls for it, then the account extra is checked for the nickname the server holds
        // for that id.
        controller.newIntent(new Intent().putExtra("account_id", bobId).putExtra("text", "hi"));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), screen(chat));
        assertEquals("bobby", ((AccountResponse) chat.getSerializableExtra("account")).getNickname());

        // back from sign-in: where the user was going before
        LoginData reply = new LoginData();
        // A pending export of type 1 opens the export screen with the reply nickname and post id
        // copied from the login data.
        reply.typeExport = 1;
        reply.replyExport = "bobby";
        reply.postIdExport = 9;
        Intent export = open(new Intent().putExtra("login_data", reply));
        assertEquals(ExportActivity.class.getName(), screen(export));
        assertEquals(9, export.getIntExtra("post_id", 0));
        assertEquals("bobby", export.getStringExtra("post_reply"));
        LoginData profile = new LoginData();
        // Login data holding only an account fetched from the server leads to that account's
        // profile.
        profile.account = new Gson().fromJson(call("GET", "account/details/bobby", null, ""), AccountResponse.class);
        assertEquals(ProfileFragmentActivity.class.getName(), screen(open(new Intent().putExtra("login_data", profile))));

        // show_nickname asks for a nickname only while the account has none
        assertNull(open(new Intent().putExtra("show_nickname", true)));
        // The signed-in account still had its nickname for the check above, so nothing started;
        // clearing it in the stored account is what makes the same extra open the nickname screen.
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        AccountResponse account = prefs.getAccount();
        account.setNickname(null);
        prefs.setAccount(account);
        assertEquals(NicknameActivity.class.getName(), screen(open(new Intent().putExtra("show_nickname", true))));
    }
}

/*
 * Robolectric tests of NewNavigationActivity's bottom tabs, back handling and drawer entries.
 * Shared helpers reach the fragment hosted in a pager tab, check which tab icon is tinted, tap a
 * view and return the activity it started, and find the wall's visible post list. The tab test
 * checks switching, back to the wall, and a second back that scrolls the wall to the top. The
 * drawer test checks each entry signed out and signed in, including the storage-permission step
 * for saved memes and the copy-link entry.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.fragment.HostFragment;
import com.solvonex.animesik.fragment.MessagesFragment;
import com.solvonex.animesik.fragment.NotificationsFragment;
import com.solvonex.animesik.fragment.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2 tabs and back, J3 the drawer entries of the main screen. */
public class NavigationTest extends AppTest {
    /**
     * BUTTONS and IMAGES are parallel by index: 0 wall, 1 notifications, 2 market, 3 profile. Tab
     * index i uses BUTTONS[i] and IMAGES[i].
     */
    static final int[] BUTTONS = {R.id.navigation_wall_layout, R.id.navigation_notifications_layout, R.id.navigation_market_layout, R.id.navigation_profile_layout};
    static final int[] IMAGES = {R.id.navigation_wall_image, R.id.navigation_notifications_image, R.id.navigation_market_image, R.id.navigation_profile_image};

    static Object tab(ViewPager pager, int i) {
        // Each pager page is a HostFragment, and getContent gives the fragment shown inside it.
        return ((HostFragment) pager.getAdapter().instantiateItem(pager, i)).getContent();
    }

    /** Only the image of the selected tab is tinted. */
    static void assertHighlighted(Activity a, int tab) {
        // A tab counts as highlighted when its image has a colour filter. Exactly the given tab
        // must have one.
        for (int i = 0; i < 4; i++) assertEquals(i == tab, ((ImageView) a.findViewById(IMAGES[i])).getColorFilter() != null);
    }

    @Test
    public void bottomButtonsSwitchTabsAndBackReturnsToWallTop() throws Exception {
        // Two anonymous accounts post four memes each, giving the wall 8 posts.
        String token = call("POST", "account/create", null, "{}").get("token").getAsString();
        String other = call("POST", "account/create", null, "{}").get("token").getAsString();
        for (int i = 0; i < 8; i++) {
            call("POST", "posts/create", i < 4 ? token : other, "{\"image_link\":\"" + server.baseUrl() + "s3/media/" + i + ".png\",\"description\":\"Meme " + i + "\",\"language\":\"en\",\"tags\":[]}");
        }
        signIn("cara@example.com", "cara");
        NewNavigationActivity a = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.navigation_view_pager);
        assertHighlighted(a, 0);
        assertTrue(tab(pager, 1) instanceof NotificationsFragment);
        assertTrue(tab(pager, 2) instanceof MessagesFragment);
        assertTrue(tab(pager, 3) instanceof ProfileFragment);
        // The order 3, 1, 2 makes every click move away from the previous tab.
        for (int i : new int[]{3, 1, 2}) {
            a.findViewById(BUTTONS[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertHighlighted(a, i);
        }
        // Back from another tab returns to the wall instead of leaving or starting anything.
        a.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertHighlighted(a, 0);
        assertNull(shadowOf(a).getNextStartedActivity());

        // back on the wall scrolls the shown posts back to the first
        waitFor(() -> shownList(a) != null && shownList(a).getAdapter().getItemCount() == 8);
        RecyclerView list = shownList(a);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        // The list is scrolled to the last post, so the first visible position leaves 0.
        list.scrollToPosition(7);
        waitFor(() -> lm.findFirstVisibleItemPosition() > 0);
        // Back pressed while already on the wall scrolls to the first post and keeps the activity
        // open.
        a.onBackPressed();
        waitFor(() -> lm.findFirstVisibleItemPosition() == 0);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(!a.isFinishing());
    }

    static Intent tap(Activity a, int id) {
        pause();
        a.findViewById(id).performClick();
        // The result is null when the tap started no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        // signed out, sending coins asks to register first
        NewNavigationActivity out = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        // Signed out, sending coins starts nothing and shows a dialog with the Google registration
        // button.
        assertNull(tap(out, R.id.send_memecoins));
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.register_google) != null);
        out.finish();

        signIn("annie@example.com", "annie");
        NewNavigationActivity a = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        // Any activity recorded at launch is discarded, so each later tap reads only what it
        // started itself.
        shadowOf(a).getNextStartedActivity();

        pause();
        a.findViewById(R.id.open_profile_button).performClick();
        // Opening the profile starts its activity asynchronously, so the test waits before reading
        // it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileFragmentActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("annie", ((AccountResponse) profile.getSerializableExtra("account")).getNickname());

        assertEquals(PremiumActivity.class.getName(), tap(a, R.id.shop).getComponent().getClassName());
        Intent share = tap(a, R.id.share_app);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing the app wraps a text intent in a chooser, and the shared text is the
        // share_app_text string.
        assertEquals(a.getString(R.string.share_app_text), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(SettingsActivity.class.getName(), tap(a, R.id.settings).getComponent().getClassName());
        assertEquals(SendCoinsActivity.class.getName(), tap(a, R.id.send_memecoins).getComponent().getClassName());
        assertEquals(StickerPacksActivity.class.getName(), tap(a, R.id.sticker_packs_menu).getComponent().getClassName());
        // The games entry opens a Play Store developer page by URL.
        assertTrue(tap(a, R.id.menu_games).getData().toString().startsWith("https://play.google.com/store/apps/dev?id="));

        // saved memes first ask for the storage permission, then open once it is granted
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tap(a, R.id.saved).getAction());
        assertEquals(2343, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once the permissions are granted, the same tap starts SavedMemeActivity.
        assertEquals(SavedMemeActivity.class.getName(), tap(a, R.id.saved).getComponent().getClassName());

        // Copy link starts no activity. It puts the user's profile link on the clipboard and shows
        // a toast.
        assertNull(tap(a, R.id.copy_link));
        assertEquals("https://memeapp.example/u/annie", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.Copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    /** The posts list of the wall page in front. */
    static RecyclerView shownList(Activity a) {
        ViewPager wall = a.findViewById(R.id.memes_wall_view_pager);
        // Before the wall's pager exists there is no list to return.
        if (wall == null) return null;
        for (int i = 0; i < wall.getChildCount(); i++) {
            RecyclerView list = wall.getChildAt(i).findViewById(R.id.meme_posts_recycler_view);
            // The page in front is the one whose left edge equals the pager's scroll offset. Only
            // pages with a non-empty list qualify.
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && wall.getChildAt(i).getLeft() == wall.getScrollX()) return list;
        }
        return null;
    }
}

/*
 * Covers the conversations list in NewNavigationActivity against the test server: paging with
 * archived dialogs hidden, opening a chat and coming back with its result, archiving by swipe
 * after confirmation, reloading on the "IntentMessage" local broadcast, and dropping that receiver
 * when the screen finishes. send posts a message and returns the dialog id, swipe calls the list's
 * ItemTouchHelper callback directly, and names collects the first text of every row. Each test
 * registers its own senders, and the asserted orders follow send order, since a dialog with a
 * later message sorts higher.
 */
package com.solvonex.animesik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.solvonex.animesik.fragment.NotificationsFragmentTest.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.MessagesActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.DialogResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J27: the conversations tab: pages newest first, hides archived dialogs, opens one, archives by swipe, reloads on a new message. */
public class MessagesFragmentTest extends AppTest {

    /**
     * The reply's id is what the tests use as the dialog id, both to archive it and to match the
     * chat that opens.
     */
    static long send(String token, int to, String text) throws Exception {
        return call("POST", "chat/send/message", token, "{\"account_id\":" + to + ",\"text\":\"" + text + "\"}").get("id").getAsLong();
    }

    /** Swipes the row away as the list's ItemTouchHelper reports a swipe. */
    static void swipe(RecyclerView list, RecyclerView.ViewHolder holder) throws Exception {
        // The callback field is private, so it is read by reflection; the list's first item
        // decoration is cast to ItemTouchHelper, so the swipe helper must be the first decoration
        // added.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(holder, ItemTouchHelper.LEFT);
    }

    @Test
    public void listsPagesOpensArchivesAndReloads() throws Exception {
        String ann = signIn("ann@example.com", "anna");
        int annId = new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getId();
        List<String> tokens = new ArrayList<>();
        List<Long> dialogs = new ArrayList<>();
        // Twelve senders each start a dialog with the signed-in account; dialogs.get(i) is sender
        // i's dialog.
        for (int i = 0; i < 12; i++) {
            tokens.add(register("u" + i + "@example.com", "user" + i));
            dialogs.add(send(tokens.get(i), annId, "hi from user" + i));
        }
        // archived by ann: u5 stays hidden, u1 comes back with a newer message
        call("POST", "chat/dialog/archive/" + dialogs.get(5), ann, "{}");
        call("POST", "chat/dialog/archive/" + dialogs.get(1), ann, "{}");
        // A newer message in sender 1's archived dialog brings it back into the list.
        send(tokens.get(1), annId, "again");

        NewNavigationActivity activity = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.messages_recycler_view);
        // Waits for the first page: at least nine rows, with sender 5's dialog hidden.
        waitFor(() -> list.getAdapter().getItemCount() >= 9);
        View badge = activity.findViewById(R.id.navigation_market_badge);
        // Unread messages show the badge on this tab, and tapping the tab clears it.
        assertEquals(View.VISIBLE, badge.getVisibility());
        activity.findViewById(R.id.navigation_market_layout).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("[user1, again]", texts(row(list, 0)).subList(0, 2).toString());
        // the hidden u5 still counts for the next page's offset: u2 and u0 follow, nothing twice
        row(list, 8);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        // Newest message first: sender 1 leads because of "again", then senders 11 down to 0, with
        // 5 missing.
        assertEquals("[user1, user11, user10, user9, user8, user7, user6, user4, user3, user2, user0]", names(list).toString());

        // open u9's chat, answer, come back: the row shows the answer and moves to the top
        pause();
        row(list, 3).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        // The chat screen gets the dialog id and the other account in its extras.
        assertEquals(dialogs.get(9).longValue(), open.getLongExtra("dialog_id", -1));
        assertEquals("user9", ((AccountResponse) open.getSerializableExtra("account")).getNickname());
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, open).setup().get();
        RecyclerView messages = chat.findViewById(R.id.messages_recycler_view);
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        ((EditText) chat.findViewById(R.id.message_text)).setText("thanks user9");
        chat.findViewById(R.id.send_message).performClick();
        waitFor(() -> messages.getAdapter().getItemCount() == 2);
        chat.onBackPressed();
        // The chat's result intent comes back as this screen's activity result, which updates the
        // row and moves it to the top.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(chat).getResultIntent());
        assertEquals("[user9, thanks user9]", texts(row(list, 0)).subList(0, 2).toString());

        // swipe u11 away and confirm: the row goes, the server marks the dialog archived for ann
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(2);
        assertEquals("user11", texts(holder.itemView).get(0));
        swipe(list, holder);
        // Nothing is archived until OK is pressed in the confirm dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertFalse(names(list).contains("user11"));
        int u11 = call("GET", "account/me", tokens.get(11), "").getAsJsonObject("account").get("id").getAsInt();
        // The server's dialog record now has archived_2_at set.
        assertNotNull(call("GET", "chat/dialog/messages?accountId=" + u11, ann, "").getAsJsonObject("dialog").get("archived_2_at"));

        // a new message broadcast reloads the list: the new sender is on top
        String u12 = register("u12@example.com", "user12");
        send(u12, annId, "news");
        // The broadcast carries the message text and the sender's account id as a string.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("IntentMessage")
                .putExtra("text", "news").putExtra("account_id", "" + call("GET", "account/me", u12, "").getAsJsonObject("account").get("id")));
        waitFor(() -> "user12".equals(texts(row(list, 0)).get(0)));
        // Reaching the last row loads the rest again, back to 11 rows.
        row(list, list.getAdapter().getItemCount() - 1);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        // Sender 11 is gone, and sender 10 now sits below 1 because the reply to 9 and the message
        // from 12 are newer.
        assertEquals("[user12, user9, user1, user10, user8, user7, user6, user4, user3, user2, user0]", names(list).toString());

        // swipe user10; a new message reloads the list while the question is open: the confirmed archive takes user10
        row(list, 3);
        holder = list.findViewHolderForAdapterPosition(3);
        assertEquals("user10", texts(holder.itemView).get(0));
        swipe(list, holder);
        String u13 = register("u13@example.com", "user13");
        send(u13, annId, "hello");
        // While the confirm dialog is open the reload puts sender 13 on top and moves every row
        // down one, so OK must archive the swiped dialog, not whatever now sits at position 3.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("IntentMessage")
                .putExtra("text", "hello").putExtra("account_id", "" + call("GET", "account/me", u13, "").getAsJsonObject("account").get("id")));
        waitFor(() -> "user13".equals(texts(row(list, 0)).get(0)));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // Matches by dialog id in the adapter's list instead of waiting on the row count, since
        // both the reload and the archive change it.
        waitFor(() -> ((BindAdapter) list.getAdapter()).getList().stream().noneMatch(d -> d instanceof DialogResponse && ((DialogResponse) d).getId() == dialogs.get(10)));
        assertFalse(names(list).contains("user10"));
        assertEquals("[user13, user12, user9, user1, user8, user7, user6, user4, user3, user2, user0]", names(list).toString());
        int u10 = call("GET", "account/me", tokens.get(10), "").getAsJsonObject("account").get("id").getAsInt();
        assertNotNull(call("GET", "chat/dialog/messages?accountId=" + u10, ann, "").getAsJsonObject("dialog").get("archived_2_at"));
    }

    /** Archived dialogs on a later page, a dialog archived by swipe, and the last row bound twice before its page came: no dialog is skipped or shown twice. */
    @Test
    public void pagingKeepsItsPlaceAroundArchivedDialogs() throws Exception {
        String ann = signIn("annp@example.com", "annp");
        int annId = new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getId();
        List<String> expected = new ArrayList<>();
        // 23 senders; the dialogs of pal8 to pal12 are archived at once, and expected gathers the
        // rest newest first except pal22, which is archived by swipe below.
        for (int i = 0; i < 23; i++) {
            long dialog = send(register("p" + i + "@example.com", "pal" + i), annId, "hi");
            if (i >= 8 && i <= 12) call("POST", "chat/dialog/archive/" + dialog, ann, "{}");
            else if (i < 22) expected.add(0, "pal" + i);
        }
        NewNavigationActivity activity = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.messages_recycler_view);
        // The first page shows 10 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("pal22", texts(first.itemView).get(0));
        swipe(list, first);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // Swiping pal22 away leaves 9.
        waitFor(() -> list.getAdapter().getItemCount() == 9);
        // the last row shows (a frame drawn at once), is scrolled away and back, all before its page arrives
        list.scrollToPosition(8);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        // The following pages take the list to 14, then 17 rows: 23 senders minus 5 archived at
        // once minus pal22.
        waitFor(() -> list.getAdapter().getItemCount() == 14);
        row(list, 13);
        waitFor(() -> list.getAdapter().getItemCount() == 17);
        // Every remaining dialog appears exactly once, newest first.
        assertEquals(expected.toString(), names(list).toString());
    }

    /** A screen left normally (finishing) stops listening for new-message broadcasts. */
    @Test
    public void finishedScreenStopsListening() throws Exception {
        signIn("annf@example.com", "annf");
        // LocalBroadcastManager keeps its receivers per action in the private mActions map, read
        // here by reflection to count the "IntentMessage" registrations.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()));
        // Counted first, since screens from earlier steps may still have receivers for this
        // action.
        int before = receivers.containsKey("IntentMessage") ? ((List<?>) receivers.get("IntentMessage")).size() : 0;
        ActivityController<NewNavigationActivity> screen = Robolectric.buildActivity(NewNavigationActivity.class).setup();
        // Setting up the screen adds exactly one receiver.
        assertEquals(before + 1, ((List<?>) receivers.get("IntentMessage")).size());
        // finish() comes first so that the screen is finishing while it is paused, stopped and
        // destroyed, the normal way of leaving it.
        screen.get().finish();
        screen.pause().stop().destroy();
        // After destroy the count is back to what it was before.
        assertEquals(before, receivers.containsKey("IntentMessage") ? ((List<?>) receivers.get("IntentMessage")).size() : 0);
    }

    /**
     * Collects the first text of every row in adapter order.
     */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.add(texts(row(list, i)).get(0));
        return names;
    }
}

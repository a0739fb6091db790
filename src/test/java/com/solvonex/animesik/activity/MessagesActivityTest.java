/*
 * Robolectric tests of MessagesActivity against the stub server. The helpers read an account id,
 * open a chat with or without a dialog id, read the server's view of a dialog, type and send a
 * message, and open the dots popup menu. The first test covers an @nick link, text and image
 * sending, saving an image on long press, and the block, unblock, report and delete menu entries.
 * The second covers refusals: a muted account, being blocked, and the limit on new dialogs per
 * hour. Server state is checked with direct calls next to the UI checks.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** J28: a chat: messages, text and image sending, the dots menu, saving an image, @nick links. */
public class MessagesActivityTest extends AppTest {

    static int id(String token) throws Exception {
        // The id is read from the account object in the "account/me" response for that token.
        return call("GET", "account/me", token, "").getAsJsonObject("account").get("id").getAsInt();
    }

    static MessagesActivity open(String me, int other, long dialogId) throws Exception {
        // The other account's details are fetched as the caller sees them and passed as the
        // "account" extra.
        AccountResponse account = new Gson().fromJson(call("GET", "account/details/by_id/" + other, me, ""), AccountResponse.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("account", account);
        // A negative dialogId leaves out the "dialog_id" extra, which is how a chat opened from a
        // profile is started.
        if (dialogId >= 0) intent.putExtra("dialog_id", dialogId);
        return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
    }

    static JsonObject dialog(String token, int other) throws Exception {
        // The dialog is looked up by the other account's id from the token owner's side.
        return call("GET", "chat/dialog/messages?accountId=" + other, token, "").getAsJsonObject("dialog");
    }

    static void send(MessagesActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_text)).setText(text);
        chat.findViewById(R.id.send_message).performClick();
    }

    /** Opens the dots menu and taps the entry at that index (none if negative); the entries shown. */
    static String menu(MessagesActivity chat, int option) {
        chat.findViewById(R.id.messages_dots).performClick();
        // The popup's content view wraps the entries in its first child. That child holds one view
        // per entry, in display order.
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        // The entry texts are read before any tap, because the tap can dismiss the popup.
        String all = texts(items).toString();
        if (option >= 0) items.getChildAt(option).performClick();
        return all;
    }

    @Test
    public void chatsSendsTextAndImageAndUsesTheMenu() throws Exception {
        register("carl@example.com", "carla");
        String bob = register("bob@example.com", "bobby");
        String ann = signIn("ann@example.com", "anna");
        // Bob writes first, so the dialog exists with one message before the chat opens, and its
        // id comes from this send.
        long dialogId = call("POST", "chat/send/message", bob, "{\"account_id\":" + id(ann) + ",\"text\":\"meet @carla\"}").get("id").getAsLong();
        MessagesActivity chat = open(ann, id(bob), dialogId);
        RecyclerView list = chat.findViewById(R.id.messages_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("bobby", ((TextView) chat.findViewById(R.id.message_name)).getText().toString());

        // @carl opens carl's profile
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_msg);
        assertEquals("meet @carla", first.getText().toString());
        ((Spanned) first.getText()).getSpans(0, 11, ClickableSpan.class)[0].onClick(first);
        // The profile lookup behind the link is asynchronous, so the test waits until an activity
        // start is recorded.
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileFragmentActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("carla", ((AccountResponse) profile.getSerializableExtra("account")).getNickname());

        send(chat, "hi bob");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The server lists messages newest first, so index 0 is the message just sent.
        assertEquals("hi bob", dialog(bob, id(ann)).getAsJsonArray("messages").get(0).getAsJsonObject().get("text").getAsString());

        // an image from the gallery: compressed, uploaded to media storage, sent as a link
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A 600x400 red bitmap is written as a PNG into the cache directory to serve as the picked
        // file.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.findViewById(R.id.gallery).performClick();
        // Tapping the second item of the source dialog starts the picker intent read below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        // The picker's result is fed back with the file's URI, and the chat shows the image
        // preview before sending.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_image).getVisibility());
        chat.findViewById(R.id.send_message).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        String link = dialog(bob, id(ann)).getAsJsonArray("messages").get(0).getAsJsonObject().get("link").getAsString();
        // The sent message carries a link under the stub server's s3 path rather than the image
        // data itself.
        assertTrue(link, link.startsWith(server.baseUrl() + "s3/"));
        // After a send the preview is hidden again.
        assertEquals(View.GONE, chat.findViewById(R.id.rl_image).getVisibility());

        // a long press saves the image to Pictures
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat_image).performLongClick();
        waitFor(() -> chat.getString(R.string.Image_saved).equals(ShadowToast.getTextOfLatestToast()));

        // opened from the list: block, unblock, report and block, delete
        assertEquals("[Block user, Delete dialog, Report and block]", menu(chat, 0));
        waitFor(() -> chat.getString(R.string.The_user_is_blocked).equals(ShadowToast.getTextOfLatestToast()));
        // Besides the toast, the server also has to report bob as blocked by ann.
        assertTrue(new Gson().fromJson(call("GET", "account/details/by_id/" + id(bob), ann, ""), AccountResponse.class).isBlockedByYou());
        // Entry 0 now unblocks, since the user is blocked.
        menu(chat, 0);
        waitFor(() -> chat.getString(R.string.The_user_is_unblocked).equals(ShadowToast.getTextOfLatestToast()));
        // Entry 2 opens the report dialog; sending it with spam checked reports and blocks.
        menu(chat, 2);
        View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((RadioButton) report.findViewById(R.id.report_spam)).setChecked(true);
        report.findViewById(R.id.report_send).performClick();
        waitFor(() -> chat.getString(R.string.The_user_is_blocked).equals(ShadowToast.getTextOfLatestToast()));
        // The report was stored on the server, so a second report of the same dialog comes back
        // with the "already_reported" error.
        assertEquals("already_reported", call("POST", "reports/create/dialog", ann, "{\"type\":\"spam\",\"dialog_id\":" + dialogId + "}").getAsJsonObject("error").get("code").getAsString());
        menu(chat, 1);
        // Entry 1, delete, asks for confirmation first, and the activity finishes after OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        waitFor(chat::isFinishing);
        // The result carries the deleted dialog's id under "id".
        assertEquals(dialogId, shadowOf(chat).getResultIntent().getLongExtra("id", -1));
        // After the delete, the server's dialog has "archived_2_at" set.
        assertNotNull(dialog(ann, id(bob)).get("archived_2_at"));
    }

    @Test
    public void refusesWhenMutedBlockedOrOverTheHourlyLimit() throws Exception {
        String dan = register("dan@example.com", "dana");
        String eve = signIn("eve@example.com", "evan");
        // opened from a profile: no report entry
        MessagesActivity chat = open(eve, id(dan), -1);
        // Without a dialog id the menu lacks the report entry. An option of -1 only reads the
        // entries.
        assertEquals("[Block user, Delete dialog]", menu(chat, -1));

        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        AccountResponse me = prefs.getAccount();
        // The mute date is set only on the locally stored account, so the refusal comes from a
        // check in the app before any request is sent.
        me.setMuteUntil("2999-01-01T00:00:00.000Z");
        prefs.setAccount(me);
        send(chat, "hi");
        // The refusal appears as a dialog whose first text starts with the muted-until message.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).startsWith(chat.getString(R.string.You_account_is_muted_until)));
        // The mute is cleared so that the later sends reach the server.
        me.setMuteUntil(null);
        prefs.setAccount(me);

        // Dan blocks eve on the server. Eve's send is then refused with a toast and no message is
        // stored.
        call("POST", "account/v2/block/" + id(eve), dan, "{}");
        send(chat, "hi");
        waitFor(() -> chat.getString(R.string.The_user_blocked_you).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, dialog(eve, id(dan)).getAsJsonArray("messages").size());

        // ten new dialogs this hour use up the limit
        for (int i = 0; i < 10; i++)
            call("POST", "chat/send/message", eve, "{\"account_id\":" + id(register("x" + i + "@example.com", "xuser" + i)) + ",\"text\":\"hey\"}");
        MessagesActivity other = open(eve, id(register("fay@example.com", "faye")), -1);
        // The eleventh new dialog is refused with the limit toast.
        send(other, "one");
        waitFor(() -> other.getString(R.string.Messages_limit_exeeded).equals(ShadowToast.getTextOfLatestToast()));
    }
}

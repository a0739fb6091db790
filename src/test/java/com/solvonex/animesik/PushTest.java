/*
 * Feeds push payloads straight into the app's messaging listener and checks what the notification
 * manager then holds: title, text, and the screen a tap opens. Every push is read back under the
 * single id 1001010, so a null result means the app posted nothing for it. One test also checks
 * that a refreshed push token reaches the stored account and the server once a user is signed in.
 * Another checks that the come-back reminder receiver posts only for the BACK_SOON action.
 */
package com.solvonex.animesik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.solvonex.animesik.activity.MessagesActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.request.UserMessage;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J5 push messages shown and opened, J6 the come-back reminder. */
public class PushTest extends AppTest {
    /**
     * Per-instance fields, so each test gets a fresh listener bound to the same Robolectric
     * application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /** What Flurry hands every push to (the app builds one in onCreate). */
    private final MessagingNotificationListener listener = new MessagingNotificationListener(app);

    /**
     * Arguments alternate key, value, key, value; an odd count throws on keyValues[i + 1].
     */
    private Notification push(String... keyValues) {
        // Clearing first means a null result can only come from this push being suppressed, never
        // from an earlier notification left under the same id.
        manager.cancelAll();
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        listener.onNonFlurryNotificationReceived(new RemoteMessage(data));
        return shadowOf(manager).getNotification(1001010);
    }

    /**
     * Throws a NullPointerException when the notification has no body text.
     */
    private static String text(Notification n) {
        return n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString();
    }

    /** Taps the notification: the main screen starts with its intent; what it opens next. */
    private static Intent tap(Notification n) throws InterruptedException {
        // The intent saved in the notification's PendingIntent; starting the main screen with it
        // reproduces a tap.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        NewNavigationActivity a = Robolectric.buildActivity(NewNavigationActivity.class, intent).setup().get();
        // The main screen may forward only after work delivered on the main looper, so the test
        // waits for a started activity instead of reading it at once.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Unlike the peek above, this removes the intent from the shadow's queue, so the next tap
        // reads a fresh one.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void pushesShowTheirTextAndOpenTheirScreen() throws Exception {
        // This user is registered on the server but not signed in; the next account is the one the
        // app stores as its user.
        String bob = register("bob@example.com", "bobby");
        String bobId = call("GET", "account/me", bob, "").getAsJsonObject("account").get("id").getAsString();
        String annieId = call("GET", "account/me", signIn("annie@example.com", "annie"), "").getAsJsonObject("account").get("id").getAsString();
        // This one chat message is what the chat screen opened later loads, hence the count of 1
        // awaited there.
        call("POST", "chat/send/message", bob, "{\"account_id\":" + annieId + ",\"text\":\"hello\"}");

        Notification liked = push("type", "post_upvoted", "post_id", "12", "nickname", "bobby", "post_likes_count", "5");
        assertEquals(app.getString(R.string.app_name), liked.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Your post has 5 likes", text(liked));
        // A count of 1 takes the singular wording, while 5 above took the plural.
        assertEquals("Your post has 1 like", text(push("type", "post_upvoted", "post_id", "12", "nickname", "bobby", "post_likes_count", "1")));
        Intent post = tap(liked);
        assertEquals(PostDetailsActivity.class.getName(), post.getComponent().getClassName());
        // The post id travels as the string "12" in the push data and reaches the post screen as
        // the int extra 12.
        assertEquals(12, post.getIntExtra("post_id", 0));

        Notification mention = push("type", "mention_in_comment", "post_id", "13", "nickname", "bobby");
        assertEquals("bobby mentioned you in a comment", text(mention));
        assertEquals(13, tap(mention).getIntExtra("post_id", 0));
        assertEquals("bobby commented on your post", text(push("type", "post_commented", "post_id", "14", "nickname", "bobby")));
        // own comments and other languages' news are not shown
        assertNull(push("type", "post_commented", "post_id", "14", "nickname", "annie"));
        // The same payload with language "en" is shown just below, so only the language value
        // differs between the suppressed and the shown push.
        assertNull(push("language", "xx", "gcm.notification.body", "Nouvelles", "link", "https://example.com"));
        Notification news = push("language", "en", "gcm.notification.body", "Big news", "link", "https://example.com/news");
        assertEquals("Big news", text(news));
        // Tapping a news push opens an intent whose data is the push's link.
        assertEquals("https://example.com/news", tap(news).getDataString());
        assertEquals("bobby sent you 20 Memecoins with the message thanks", text(push("type", "send_coins", "nickname", "bobby", "coins", "20", "message", "thanks")));
        // a push with only a notification body shows it and opens the main screen
        Notification plain = push("gcm.notification.body", "Hello from the team");
        assertEquals("Hello from the team", text(plain));
        // Only the saved intent is checked here; no tap is simulated.
        assertEquals(NewNavigationActivity.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());

        // a private message: a notification that opens the chat, or straight into the open chat
        Notification message = push("type", "private_message", "nickname", "bobby", "text", "hello", "link", "", "account_id", bobId, "createdAt", "2026-01-01T10:00:00.000Z");
        assertEquals("bobby sent you", message.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("hello", text(message));
        Intent chat = tap(message);
        assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
        // Building the chat from the tapped intent makes it load the conversation from the server.
        ActivityController<MessagesActivity> open = Robolectric.buildActivity(MessagesActivity.class, chat).setup();
        RecyclerView list = open.get().findViewById(R.id.messages_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // While the chat is resumed, a message from its partner posts no notification and is
        // appended to the open list instead.
        assertNull(push("type", "private_message", "nickname", "bobby", "text", "are you there", "link", "", "account_id", bobId, "createdAt", "2026-01-01T10:01:00.000Z"));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The newest message sits at index 0 of the adapter's list.
        assertEquals("are you there", ((UserMessage) ((BindAdapter) list.getAdapter()).getList().get(0)).getText());
        // Once paused, the chat no longer takes messages, so the next push posts a notification
        // again; empty text with an image link shows the Image string.
        open.pause();
        assertEquals(app.getString(R.string.Image), text(push("type", "private_message", "nickname", "bobby", "text", "", "link", "https://example.com/a.png", "account_id", bobId, "createdAt", "")));
    }

    @Test
    public void newPushTokenGoesToTheServerOnlyWhenSignedIn() throws Exception {
        // A token refreshed while signed out is not checked directly; only the token sent after
        // sign-in must reach the server.
        listener.onTokenRefresh("token-before-sign-in");
        String token = signIn("cara@example.com", "cara");
        listener.onTokenRefresh("token-1");
        // The upload goes through Volley, so the stored account is polled until it carries the new
        // token.
        waitFor(() -> "token-1".equals(new AppPreferences(app).getAccount().getAndroid_push_token()));
        assertEquals("token-1", call("GET", "account/me", token, "").getAsJsonObject("account").get("android_push_token").getAsString());
    }

    @Test
    public void reminderIsPostedOnlyForBackSoon() {
        // Calling the receiver directly with another action must post nothing.
        new AlarmReceiver().onReceive(app, new Intent("SOMETHING_ELSE"));
        assertEquals(0, shadowOf(manager).size());
        // Setting the package makes the broadcast reach the app's own receiver; idling the main
        // looper delivers it.
        app.sendBroadcast(new Intent("BACK_SOON").setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification n = shadowOf(manager).getNotification(1001010);
        assertEquals(app.getString(R.string.Create_your_first_meme), text(n));
        // The reminder's tap intent keeps the BACK_SOON action and targets the main screen.
        assertEquals("BACK_SOON", shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals(NewNavigationActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

/*
 * Drives the export screen through publishing a picked image with caption, tags and language, and
 * through downsampling a wide image. It also covers publishing a link found in the caption,
 * commenting on a post with an image and sharing to an installed app. Refusals are checked for an
 * empty canvas, an oversized file, a long video, the hourly post limit and a mute. Media comes in
 * through pick, which taps the content area, chooses a menu entry by its text and answers the
 * picker with a file URI, and post taps the post button. Results are checked against the server's
 * post and comment lists and against dialogs, toasts and log entries.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.ApplicationSelectorReceiver;
import com.solvonex.animesik.R;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/** J18-J20: publishing a meme, commenting with an image and sharing from the export screen. */
public class ExportActivityTest extends AppTest {

    @Before
    public void grant() {
        // On a device Pictures lies inside the external storage root; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Both storage permissions are granted before each test, so picking and saving files never
        // reach a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static File file(String name, long size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A positive size makes a file of just that length with no real content, enough for size
        // checks; zero or less writes a small 40 by 30 PNG that decodes as an image.
        if (size > 0) {
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
                r.setLength(size);
            }
        } else {
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return f;
    }

    /** Taps the content area, picks the menu entry and hands the file back as the picker's result. */
    static void pick(ExportActivity a, int entry, File file) {
        pause();
        a.findViewById(R.id.container).performClick();
        // The menu is the latest alert dialog, so the tap on the container must open it first.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Every entry whose text matches is clicked; if none matches, no picker starts and the
        // next lookup fails on a null result.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(a.getString(entry))) list.performItemClick(null, i, i);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The file URI goes back as the picker's result data.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void post(ExportActivity a) {
        pause();
        a.findViewById(R.id.tv_post).performClick();
    }

    /** The message of the dialog on top. */
    static String dialogText() {
        List<String> texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Takes the first text in the dialog's view tree, or an empty string when it has none.
        return texts.isEmpty() ? "" : texts.get(0);
    }

    static ExportActivity open(Intent intent) {
        return Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
    }

    static int status(String url) throws Exception {
        // Opens a plain GET connection and returns only its status, for example 200 when an
        // uploaded file is served.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void publishesPickedImageWithTagsAndLanguage() throws Exception {
        String bob = register("bob@example.com", "bobby");
        // This earlier post puts cats on the server, so typing "ca" yields two suggestions: the
        // typed text and cats.
        call("POST", "posts/create", bob, "{\"image_link\":\"x.png\",\"tags\":[\"cats\"]}");
        String me = signIn("ann@example.com", "annie");
        ExportActivity a = open(new Intent());
        pick(a, R.string.Gallery_str, file("cat.png", 0));
        // The preview is set only after the picked file is processed, so the wait comes before
        // editing.
        waitFor(() -> a.previewImage.getDrawable() != null);

        ((TextView) a.findViewById(R.id.tv_caption)).setText("my cat");
        AutoCompleteTextView tags = a.findViewById(R.id.tv_tags);
        tags.setText("ca");
        waitFor(() -> tags.getAdapter().getCount() == 2);
        tags.getOnItemClickListener().onItemClick(null, null, 1, 1); // "cats" from the server, after the typed "ca"
        tags.setText("funny ");
        assertTrue(texts(a.findViewById(R.id.flex_layout)).containsAll(List.of("#cats", "#funny")));

        pause();
        a.findViewById(R.id.export_language).performClick();
        Intent language = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LanguageActivity.class.getName(), language.getComponent().getClassName());
        shadowOf(a).receiveResult(language, Activity.RESULT_OK, new Intent().putExtra("locale", new Locale("es", "ES")));
        // The language button shows the chosen locale upper-cased, es_ES as ES_ES, while the
        // server stores es_ES.
        assertEquals("ES_ES", ((TextView) a.findViewById(R.id.export_language)).getText().toString());

        post(a);
        waitFor(a::isFinishing);
        JsonObject mine = call("GET", "posts/list?limit=10&offset=0&account_id=" + new AppPreferences(a).getAccount().getId(), me, "")
                .getAsJsonArray("posts").get(0).getAsJsonObject();
        assertEquals("my cat", mine.get("description").getAsString());
        assertEquals("es_ES", mine.get("language").getAsString());
        // Two tags: cats picked from the suggestions and funny made by the trailing space.
        assertEquals(2, mine.getAsJsonArray("tags").size());
        String link = mine.get("image_link").getAsString();
        // The link must point into the test server's storage path under made-by-users, so the
        // image was uploaded rather than linked.
        assertTrue(link, link.startsWith(server.baseUrl() + "s3/") && link.contains("/made-by-users/"));
        assertEquals(200, status(link)); // the upload reached the media store
        JsonArray wall = call("GET", "posts/list?limit=10&offset=0&sort_by=new", bob, "").getAsJsonArray("posts");
        // The wall sorted by new, read by the other account, starts with the post just published.
        assertEquals(mine.get("id"), wall.get(0).getAsJsonObject().get("id"));
    }

    @Test
    public void downsamplesLargePickedImage() throws Exception {
        signIn("hal@example.com", "halhal");
        ExportActivity a = open(new Intent());
        File wide = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(wide)) {
            Bitmap.createBitmap(4000, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(a, R.string.Gallery_str, wide);
        // A 4000 by 10 image ends up 2000 pixels wide, half its width.
        assertEquals(2000, a.bitmap.getWidth());
    }

    @Test
    public void publishesLinkFromCaptionAsItsPreview() throws Exception {
        String me = signIn("gus@example.com", "gusgus");
        ExportActivity a = open(new Intent());
        String link = server.baseUrl() + "catalogue/meme.png";
        ((TextView) a.findViewById(R.id.tv_caption)).setText("look " + link);
        // The link in the caption becomes the thumbnail URL only after a delay, and the preview is
        // drawn from it.
        waitFor(() -> link.equals(a.thumbnailUrl));
        assertTrue(a.previewImage.getDrawable() != null);
        post(a);
        waitFor(a::isFinishing);
        // With no picked file, the published image link is the caption's link itself.
        assertEquals(link, call("GET", "posts/list?limit=10&offset=0&account_id=" + new AppPreferences(a).getAccount().getId(), me, "")
                .getAsJsonArray("posts").get(0).getAsJsonObject().get("image_link").getAsString());
    }

    @Test
    public void refusesEmptyCanvasOversizedMediaMuteAndHourlyLimit() throws Exception {
        String me = signIn("cid@example.com", "cidney");
        ExportActivity a = open(new Intent());
        post(a);
        // Posting with nothing picked only shows a toast.
        assertEquals(a.getString(R.string.The_canvas_is_empty), ShadowToast.getTextOfLatestToast());

        // 11 MiB is 11,534,336 bytes, just over the 10 MB limit named in the dialog.
        pick(a, R.string.Gif_str, file("big.gif", 11L * 1024 * 1024));
        assertEquals(a.getString(R.string.File_size_limit, 10), dialogText());
        File clip = file("clip.mp4", 1000);
        // The metadata gives 61000 ms, one second over the 60-second limit.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a, Uri.fromFile(clip)), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        pick(a, R.string.Video_str, clip);
        assertEquals(a.getString(R.string.Video_duration_limit, 60), dialogText());
        // Neither refused file is kept for posting.
        assertEquals(null, a.pendingFile);

        // Five posts made directly use up the hourly allowance, so the next one from the screen is
        // refused.
        for (int i = 0; i < 5; i++) call("POST", "posts/create", me, "{\"image_link\":\"p" + i + ".png\"}");
        pick(a, R.string.Gallery_str, file("dog.png", 0));
        post(a);
        waitFor(() -> dialogText().contains(a.getString(R.string.post_limit)));
        // The refused post did not reach the server: the account still has five.
        assertEquals(5, call("GET", "posts/list?limit=10&offset=0&account_id=" + new AppPreferences(a).getAccount().getId(), me, "").getAsJsonArray("posts").size());

        AppPreferences prefs = new AppPreferences(a);
        // The mute date goes on the account returned by getAccount, which is then stored again, so
        // the next post finds the account muted.
        prefs.setAccount(prefs.getAccount());
        prefs.getAccount().setMuteUntil("2099-01-01T00:00:00.000Z");
        prefs.setAccount(prefs.getAccount());
        post(a);
        assertTrue(dialogText(), dialogText().contains(a.getString(R.string.You_account_is_muted_until)));
    }

    @Test
    public void commentsWithImageAndRefusesEmptyComment() throws Exception {
        String bob = register("dan@example.com", "danny");
        int postId = call("POST", "posts/create", bob, "{\"image_link\":\"x.png\"}").get("id").getAsInt();
        signIn("eve@example.com", "evelyn");
        // Type 1 with a post id opens the screen in comment mode; posting with no text and no
        // image there shows a toast.
        ExportActivity empty = open(new Intent().putExtra("type", 1).putExtra("post_id", postId));
        post(empty);
        assertEquals(empty.getString(R.string.The_comment_is_empty), ShadowToast.getTextOfLatestToast());

        java.util.HashSet<String> nicks = new java.util.HashSet<>(List.of("danny"));
        ExportActivity a = open(new Intent().putExtra("type", 1).putExtra("post_id", postId)
                .putExtra("post_reply", "danny").putExtra("post_nicknames", nicks));
        // The reply nickname is prefilled as a mention.
        assertEquals("@danny", ((TextView) a.findViewById(R.id.tv_caption)).getText().toString());
        pick(a, R.string.Gallery_str, file("reply.png", 0));
        post(a);
        waitFor(a::isFinishing);
        // The comments endpoint answers with a bare JSON array, so it is read raw rather than
        // through call.
        JsonArray list = new com.google.gson.Gson().fromJson(rawGet("posts/comments/" + postId + "?limit=10&offset=0"), JsonArray.class);
        assertEquals("@danny", list.get(0).getAsJsonObject().get("text").getAsString());
        // The comment's image link is served, so the picked image was uploaded with it.
        assertEquals(200, status(list.get(0).getAsJsonObject().get("image_link").getAsString()));
    }

    static String rawGet(String path) throws Exception {
        try (java.util.Scanner s = new java.util.Scanner(new URL(server.baseUrl() + path).openStream(), "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // as one token; an empty body would throw.
            return s.next();
        }
    }

    @Test
    public void sharesComposedImageThroughChooserAndReportsPickedApp() throws Exception {
        signIn("fay@example.com", "fayfay");
        ExportActivity a = open(new Intent());
        pause();
        a.findViewById(R.id.iv_whats).performClick();
        // With the target app not installed, tapping its share button only shows a dialog.
        assertEquals(a.getString(R.string.App_not_installed), dialogText());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new android.content.pm.ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        whatsapp.applicationInfo.nonLocalizedLabel = "WhatsApp";
        // Registers a package with that name and label so the share button finds it.
        shadowOf(a.getPackageManager()).installPackage(whatsapp);
        pick(a, R.string.Gallery_str, file("share.png", 0));
        a.findViewById(R.id.iv_whats).performClick();
        // The chooser is started for a result only after the image is saved, so the test waits for
        // it.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, not a file URI.
        assertEquals("com.solvonex.animesik.com.solvonex.animesik.provider", uri.getAuthority());
        // The shared file lies under Pictures/Memasik and can be read through the content
        // resolver.
        assertTrue(uri.getPath(), uri.getPath().contains("/Pictures/Memasik/") && a.getContentResolver().openInputStream(uri).read() >= 0);

        // the chooser hands the picked app to the PendingIntent the app gave it
        PendingIntent picked = PendingIntent.getBroadcast(a, 0, new Intent(a, ApplicationSelectorReceiver.class), PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a result here shows the screen
        // created it for the chooser; without one this would fail on null.
        Intent broadcast = shadowOf(picked).getSavedIntent();
        assertEquals(ApplicationSelectorReceiver.class.getName(), broadcast.getComponent().getClassName());
        // Calls the receiver as the chooser would, adding the chosen component to a copy of the
        // saved intent.
        new ApplicationSelectorReceiver().onReceive(a, new Intent(broadcast).putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.whatsapp", "com.whatsapp.Main")));
        // The receiver reports the choice as an analytics event whose log line names both the
        // event and the app label.
        waitFor(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("share_social_click") && l.msg.contains("WhatsApp")));
    }
}

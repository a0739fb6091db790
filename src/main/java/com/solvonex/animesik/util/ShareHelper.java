/*
 * Opens the system share chooser for images, video files and plain text, and opens URLs in a
 * viewer. Bitmap sharing writes a PNG under the public Pictures directory on a background thread
 * and asks the media scanner to index it. It then wraps the file in a FileProvider content URI and
 * starts the chooser back on the UI thread. Path-based sharing skips the writing. Both media paths
 * call the callback as soon as the chooser starts; on API 22 and later, the app the user picks is
 * reported separately by a broadcast to ApplicationSelectorReceiver.
 */
package com.solvonex.animesik.util;

import androidx.core.content.FileProvider;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.solvonex.animesik.ApplicationSelectorReceiver;
import com.solvonex.animesik.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ShareHelper {

    /**
     * Works like shareImageToPackage with no target, so the user picks from all matching apps.
     */
    public static void shareImage(final Bitmap bitmap, final Activity activity, final ResponseCallback callback) {
        shareImageToPackage(bitmap, null, activity, callback);
    }

    /**
     * The bitmap is read on the background thread after this method returns, so it must not be
     * recycled before then. A non-null destPackage narrows the share to that app.
     */
    public static void shareImageToPackage(final Bitmap bitmap, final String destPackage, final Activity activity, final ResponseCallback callback) {
        Thread t = new Thread(() -> {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");

            // The name is the current UTC time to the second plus ".png", so two shares within the
            // same second reuse one name and the second overwrites the first.
            String name = PostFormatter.formatUtc(System.currentTimeMillis(), "yyyy_MM_dd_HH_mm_ss") + ".png";

            File localDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/Memasik");
            // mkdir creates only the last directory level and its result is not checked, so a
            // failure shows up as the write error below.
            if (!localDir.exists()) {
                localDir.mkdir();
            }
            File downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Memasik/" + name);
            // A write error is printed and shown as an error toast, and nothing is shared.
            try {
                OutputStream fOut = new FileOutputStream(downloadFile);
                // The quality value 100 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.close();

            } catch (Exception e) {
                System.err.println(e.toString());
                activity.runOnUiThread(() -> Toast.makeText(activity, activity.getResources().getString(R.string.Error_str), Toast.LENGTH_LONG).show());
                return;
            }
            // The scan runs asynchronously with no callback, and sharing goes ahead without
            // waiting for it.
            new MediaScanner(activity, downloadFile);

            // The authority is the app package name plus ".com.solvonex.animesik.provider". For
            // package com.solvonex.animesik it is "com.solvonex.animesik.com.solvonex.animesik.provider".
            Uri u = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".com.solvonex.animesik.provider", downloadFile);

            if (destPackage != null) {
                // This package is sent to a named activity component rather than to the package as
                // a whole.
                if (destPackage.equals("com.snapchat.android")) {
                    shareIntent.setComponent(new ComponentName("com.snapchat.android", "com.snapchat.android.LandingPageActivity"));
                } else {
                    shareIntent.setPackage(destPackage);
                }
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, u);
            shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.share_text));

            // The chooser is started on the UI thread. The PendingIntent sends its broadcast to
            // ApplicationSelectorReceiver when the user picks a target.
            activity.runOnUiThread(() -> {
                Intent broadcastIntent = new Intent(activity, ApplicationSelectorReceiver.class);
                PendingIntent intent =
                        PendingIntent.getBroadcast(activity, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The createChooser form that takes an IntentSender exists from API 22, so older
                // devices get a plain chooser and no selection broadcast.
                if (Build.VERSION.SDK_INT >= 22) {
                    activity.startActivityForResult(Intent.createChooser(shareIntent, "Share Image", intent.getIntentSender()), 1020);

                    callback.onResponse(null);
                } else {
                    activity.startActivityForResult(Intent.createChooser(shareIntent, "Share Image"), 1020);
                    callback.onResponse(null);
                }

            });
        });

        t.start();
    }


    public static void shareImagePath(final String path, final Activity activity, final ResponseCallback callback) {
        shareMediaFile(path, false, null, activity, callback);
    }

    /**
     * The file at path is shared as it is, with no copy. It must lie under a directory configured
     * for the FileProvider, or getUriForFile throws on the background thread.
     */
    public static void shareMediaFile(final String path, final boolean video, final String destPackage, final Activity activity, final ResponseCallback callback) {
        Thread t = new Thread(() -> {
            // Share the content to your preferred app
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (video) {
                shareIntent.setType("video/*");
            } else {
                shareIntent.setType("image/*");
            }

            if (destPackage != null) {
                if (destPackage.equals("com.snapchat.android")) {
                    shareIntent.setComponent(new ComponentName("com.snapchat.android", "com.snapchat.android.LandingPageActivity"));
                } else {
                    shareIntent.setPackage(destPackage);
                }
            }
            // Temp permission for receiving app to read this file
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ContentValues values = new ContentValues();
            if (video) {
                values.put(MediaStore.Images.Media.MIME_TYPE, "video/*");
            } else {
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
            }
            File downloadFile = new File(path);

            Uri u = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".com.solvonex.animesik.provider", downloadFile);

            shareIntent.putExtra(Intent.EXTRA_STREAM, u);
            shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.share_text));
            activity.runOnUiThread(() -> {
                Intent broadcastIntent = new Intent(activity, ApplicationSelectorReceiver.class);
                PendingIntent intent =
                        PendingIntent.getBroadcast(activity, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT >= 22) {
                    activity.startActivityForResult(Intent.createChooser(shareIntent, "Share Image", intent.getIntentSender()), 1020);
                    callback.onResponse(null);
                } else {
                    activity.startActivityForResult(Intent.createChooser(shareIntent, "Share Image"), 1020);
                    callback.onResponse(null);
                }

            });
        });
        t.start();
    }


    /**
     * Opens a chooser for plain text, and with no package every app that accepts text is offered.
     */
    public static void shareText(Context context, String text) {
        shareTextToPackage(context, null, text);
    }

    /**
     * Unlike the media paths, this runs on the caller's thread and treats every destination
     * package the same way through setPackage.
     */
    public static void shareTextToPackage(Context context, String destPackage, String text) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (destPackage != null) {
            sharingIntent.setPackage(destPackage);
        }
        context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.Share_Link)));
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, and shows a toast saying no browser was
     * found when no app can handle it.
     */
    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getResources().getString(R.string.Unable_find_browser), Toast.LENGTH_LONG).show();
        }

    }
}

package com.solvonex.animesik.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {
    /**
     * The path of a file Uri, the media store's path of a content Uri, or else the path of a copy
     * of the content in the cache folder. Null when the content can't be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                if (path != null) return path;
            }
        } catch (RuntimeException ignored) {
            // Providers without a DATA column: fall back to a copy.
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File copy = new File(context.getCacheDir(), "picked_" + StorageUtils.hashName(uri.toString()) + (extension == null ? "" : "." + extension));
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException | NullPointerException e) {
            return null;
        }
        return copy.getPath();
    }
}

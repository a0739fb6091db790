/*
 * Asks the system media scanner to index one file. The constructor connects, the connected
 * callback starts the scan, and on completion the connection is closed and the scanned path goes
 * to the optional callback.
 */
package com.solvonex.animesik.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private ResponseCallback<String> callback;

    private MediaScannerConnection mConnection;
    private File mFile;

    public MediaScanner(Context context, File downloadFile) {
        mFile = downloadFile;
        mConnection = new MediaScannerConnection(context, this);
        mConnection.connect();
    }

    public MediaScanner(Context context, File file, ResponseCallback<String> callback) {
        mFile = file;
        mConnection = new MediaScannerConnection(context, this);
        mConnection.connect();
        this.callback = callback;
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        mConnection.scanFile(mFile.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        mConnection.disconnect();
        if (callback != null) {
            callback.onResponse(path);
        }

    }

}

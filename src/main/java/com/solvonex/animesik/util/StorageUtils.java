/*
 * Saves bitmaps as timestamped JPEGs, either into the app's private files directory or the public
 * Pictures folder. Private copies are then shrunk through ImageFileCompressor. It also deletes app
 * directories recursively. saveForUpload writes through saveJpegToCache into the "/MemUpload"
 * cache that deleteUploadCache clears. Both callback-based save helpers work on a new background
 * thread.
 */
package com.solvonex.animesik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageUtils {
    /**
     * These public storage paths are computed once, when the class loads.
     */
    public static final String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    public static final String cameraPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    public static final String memasikPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Memasik";

    static {
        hashName(downloadPath);
        hashName(cameraPath);
        hashName(memasikPath);
    }

    public static void deleteAppDir(Context context, String path) {
        // path is appended directly to the files directory, so it needs a leading slash, as in
        // "/MemUpload".
        File dir = new File(context.getFilesDir().getAbsolutePath() + path);
        if (dir.exists()) {
            deleteRecursively(dir);
        }
    }

    public static void deleteUploadCache(Context context) {
        deleteAppDir(context, "/MemUpload");
    }

    /**
     * Children are deleted depth-first before the directory itself. The first failure returns
     * false at once, so whatever was already removed stays gone and the rest remains.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Case-insensitive: the lowercased text's hashCode as a decimal string, which can be negative
     * and can be the same for different inputs.
     */
    public static String hashName(String url) {
        return String.valueOf(url.toLowerCase().hashCode());
    }

    public static File saveJpegToCache(Context context,int qualityPercent, String path, Bitmap imageBitmap) throws IOException {
        return saveJpegWithSuffix(context, qualityPercent, path, "", imageBitmap);
    }

    public static File saveJpegWithSuffix(Context context,int qualityPercent, String path, String suffix, Bitmap imageBitmap) throws IOException {
        // Names use UTC time to the second. Two saves with the same suffix within one second share
        // a name, and the later one replaces the earlier.
        String imageFileName = PostFormatter.formatUtc(System.currentTimeMillis(),"yyyy_MM_dd_HH_mm_ss")+ suffix + ".jpeg";
        File outputDir = new File(context.getFilesDir().getAbsolutePath() + path);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        File fo = new File(outputDir.getAbsolutePath() + "/" + imageFileName);
        if (fo.exists() && fo.isFile()) {
            fo.delete();
        }
        fo.createNewFile();
        FileOutputStream fos = new FileOutputStream(outputDir.getAbsolutePath() + "/" + imageFileName);
        // The JPEG is encoded fully in memory before it is written, and the logged sizes are whole
        // kilobytes.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, qualityPercent, bs);
        try {
            fos.write(bs.toByteArray());
        } finally {
            fos.close();
        }
        Log.d("sssss", "size image="+fo.length()/1024);
        ImageFileCompressor imageCompressor = new ImageFileCompressor(context);
        imageCompressor.setMaxHeight(1350);
        imageCompressor.setMaxWidth(1080);
        imageCompressor.setFormat(Bitmap.CompressFormat.JPEG);
        imageCompressor.setQuality(70);
        // The file returned is whatever the compressor hands back after limiting the image to
        // 1080x1350 at quality 70.
        fo = imageCompressor.compress(fo);
        Log.d("sssss", "size image compress="+fo.length()/1024);
        return fo;
    }

    public static void saveToPictures(Bitmap imageBitmap, ResponseCallback<File> cb) {
        // The callback runs on this worker thread, not the main thread, and is never called if
        // saving throws; saveForUpload behaves the same way.
        new Thread(()->{
            String imageFileName = PostFormatter.formatUtc(System.currentTimeMillis(),"yyyy_MM_dd_HH_mm_ss") + ".jpeg";
            File outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Memasik");
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            File fo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Memasik/" + imageFileName);
            try{
                OutputStream fOut = new FileOutputStream(fo);
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();
                cb.onResponse(fo);
            }catch (Exception e){
                e.printStackTrace();
            }
        }).start();
    }

    public static void saveForUpload(Context context,Bitmap imageBitmap, ResponseCallback<File> cb) {
        new Thread(()->{
            try {
                File f = StorageUtils.saveJpegToCache(context, 100, "/MemUpload", imageBitmap);
                cb.onResponse(f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }
}

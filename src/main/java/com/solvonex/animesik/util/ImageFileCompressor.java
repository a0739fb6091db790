/*
 * Compresses an image file into an "images" folder under the app cache directory by handing
 * bounds, format and quality to BitmapDecoder.compressToFile. The defaults are 612 by 816, JPEG
 * and quality 80. The setters return the same instance so they can be chained, and each compress
 * call uses the values set at that moment.
 */
package com.solvonex.animesik.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

public class ImageFileCompressor {

    private int maxWidth = 612;
    private int maxHeight = 816;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private int quality = 80;
    private String imageDir;


    public ImageFileCompressor(Context context) {
        // Resolved once here, so every output of this instance lands under the same folder.
        this.imageDir = context.getCacheDir().getPath() + File.separator + "images";
    }

    public File compress(File imageFile) throws IOException {
        // The output keeps the source name, so two sources with the same name from different
        // folders target the same path.
        return compressTo(imageFile, imageFile.getName());
    }

    public File compressTo(File imageFile, String targetFileName) throws IOException {
        return BitmapDecoder.compressToFile(imageFile, maxWidth, maxHeight, format, quality, imageDir + File.separator + targetFileName);
    }

    public ImageFileCompressor setFormat(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }

    public ImageFileCompressor setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public ImageFileCompressor setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public ImageFileCompressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }
}

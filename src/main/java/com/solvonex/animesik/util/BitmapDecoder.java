/*
 * Loads an image file at reduced size and turns it upright by its EXIF orientation. It can also
 * write the result out as a compressed file. compressToFile calls decodeRotated, which reads the
 * image bounds, asks calculateSampleSize for a power-of-two step, then decodes and rotates.
 */
package com.solvonex.animesik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class BitmapDecoder {
    /**
     * Doubles the step while both half sides, divided by it, still reach the request, so the
     * decoded image is never smaller than asked. Example: 4000x3000 against 1080x1350 gives halves
     * 2000x1500; step 1 passes, step 2 gives 1000x750 and fails, so 2 is returned.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;

        if (width > reqWidth || height > reqHeight) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;

            while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    static File compressToFile(File sourceFile, int compressWidth, int compressHeight, Bitmap.CompressFormat compressFormat, int compressQuality, String destinationPath) throws IOException {
        FileOutputStream fileOutputStream = null;
        File file = new File(destinationPath).getParentFile();

        if (!file.exists()) {
            file.mkdirs();
        }

        try {
            fileOutputStream = new FileOutputStream(destinationPath);
            decodeRotated(sourceFile, compressWidth, compressHeight).compress(compressFormat, compressQuality, fileOutputStream);
        } finally {
            // Runs even when decoding or compressing throws, so the stream is always closed.
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }

        return new File(destinationPath);
    }

    static Bitmap decodeRotated(File file, int compressWidth, int compressHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills outWidth and outHeight without allocating pixels, so the sample size can
        // be set before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateSampleSize(options, compressWidth, compressHeight);
        options.inJustDecodeBounds = false;

        Bitmap scaledBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // A missing tag reads as 0 and leaves the matrix as identity.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

        Matrix matrix = new Matrix();

        // 6, 3 and 8 are the EXIF orientation values for 90, 180 and 270 degree rotation.
        if (orientation == 6) {
            matrix.postRotate(90);
        } else if (orientation == 3) {
            matrix.postRotate(180);
        } else if (orientation == 8) {
            matrix.postRotate(270);
        }

        return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
    }
}

// Stand-in for the e-paper reader library's bitmap helpers: image files decoded with
// BitmapFactory, sampled down to about the requested size and kept in the ImageCache. Files are
// read into memory and decoded from there (BitmapFactory.decodeFile's file descriptor handling
// fails on Java 17 under Robolectric's native graphics).
package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.IntSize;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class BitmapUtils {
    public static IntSize decodeSizeFromBitmapFile(String path) throws IOException {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not a readable image: " + path);
        return new IntSize(bounds.outWidth, bounds.outHeight);
    }

    /**
     * Halves the image while it stays at least reqWidth x reqHeight; optionsTemplate may give the
     * bitmap config. Null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, ImageCache cache,
                                                     BitmapFactory.Options optionsTemplate) {
        String key = path + '@' + reqWidth + 'x' + reqHeight;
        Bitmap bitmap = cache != null ? cache.get(key) : null;
        if (bitmap != null) return bitmap;
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        if (optionsTemplate != null && optionsTemplate.inPreferredConfig != null) {
            options.inPreferredConfig = optionsTemplate.inPreferredConfig;
        }
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap != null && cache != null) cache.put(key, bitmap);
        return bitmap;
    }
}

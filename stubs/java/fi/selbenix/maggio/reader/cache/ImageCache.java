// Stand-in for the e-paper reader library's image cache: decoded page bitmaps by file and size.
package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {
    private final LruCache<String, Bitmap> cache;

    /** maxBytes: how many bytes of bitmaps are kept. */
    public ImageCache(int maxBytes) {
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}

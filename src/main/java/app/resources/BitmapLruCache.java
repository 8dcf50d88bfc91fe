/*
 * Volley image cache backed by an LRU map whose capacity and entry sizes are both counted in
 * kilobytes, so the least recently used bitmaps are evicted once their summed sizes pass the
 * limit.
 */
package app.resources;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    /**
     * With a 256 MB heap limit this gives 262144 / 8 = 32768 KB.
     */
    public static int defaultCacheSize() {
        // One eighth of the maximum available memory, in kilobytes
        return (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // The cache size is measured in Kilobytes
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap value) {
        put(key, value);
    }

}

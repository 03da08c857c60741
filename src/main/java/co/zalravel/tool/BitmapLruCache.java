/*
 * Bitmap cache for Volley's ImageLoader backed by an LruCache whose budget is counted in bytes,
 * since each entry weighs what its pixel rows occupy, so maxSize must be given in bytes.
 */
package co.zalravel.tool;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmapSize(key, bitmap);

    }

    protected int bitmapSize(String key, Bitmap bitmap) {
        // A bitmap 100 pixels tall with 400 row bytes counts as 40,000 toward maxSize.
        return (bitmap.getRowBytes() * bitmap.getHeight());
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }
}

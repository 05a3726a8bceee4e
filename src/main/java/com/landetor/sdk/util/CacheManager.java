/*
 * Keeps one process-wide in-memory bitmap cache, keyed by string, whose size is capped at one
 * eighth of the VM's maximum heap, measured in kilobytes. Init must run first. Until it does,
 * mMemoryCache is null and every call on it throws; the exception is caught and printed, so
 * GetBitmap returns null, IsBitmapExists returns false, and AddBitmap and Resize do nothing.
 * AddBitmap never overwrites an existing key, while Resize replaces an entry with a half-scale
 * copy.
 */
package com.landetor.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.util.LruCache;

public class CacheManager {

    private static final String TAG = "GOW.CacheManager";

    private static LruCache<String, Bitmap> mMemoryCache;


    public static void Init() {
        try {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Example: a 256 MB heap gives maxMemory 262144 and a cacheSize of 32768 KB.
            final int cacheSize = maxMemory / 8;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Reports each entry in KB so it uses the same unit as cacheSize; a 1000x1000
                    // ARGB_8888 bitmap counts as 3906.
                    return bitmap.getByteCount() / 1024;
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void Resize(String key) {
        try {
            Bitmap image = GetBitmap(key);
            if (image != null) {
                int width = image.getWidth();
                int height = image.getHeight();

                Matrix matrix = new Matrix();
                matrix.postScale(0.5f, 0.5f);

                // With the 0.5 scale, a 200x100 image becomes 100x50.
                Bitmap newImage = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);

                // Replaces the old entry under the same key; if the cache is over its limit, least
                // recently used entries may be evicted.
                mMemoryCache.put(key, newImage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void AddBitmap(Bitmap bitmap, String key) {
        try {
            if (IsBitmapExists(key)) {
                Log.e(TAG, "Bitmap already exists: key: " + key);
            } else {
                mMemoryCache.put(key, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap GetBitmap(String key) {

        Bitmap res = null;
        try {
            res = mMemoryCache.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public static boolean IsBitmapExists(String key) {

        boolean res = false;
        try {
            res = mMemoryCache.get(key) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


}

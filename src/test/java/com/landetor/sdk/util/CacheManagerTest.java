/*
 * Exercises CacheManager's static bitmap store, keyed by campaign: lookup before and after adding,
 * and resizing.
 */
package com.landetor.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void bitmapIsAddedOnceFoundAndHalved() {
        CacheManager.Init();
        Bitmap banner = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        assertFalse(CacheManager.IsBitmapExists("camp"));

        CacheManager.AddBitmap(banner, "camp");
        // A second bitmap under the same key does not replace the first, as assertSame checks.
        CacheManager.AddBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "camp");
        assertTrue(CacheManager.IsBitmapExists("camp"));
        assertSame(banner, CacheManager.GetBitmap("camp"));

        // Resize halves both sides: 200 by 100 becomes 100 by 50.
        CacheManager.Resize("camp");
        assertEquals(100, CacheManager.GetBitmap("camp").getWidth());
        assertEquals(50, CacheManager.GetBitmap("camp").getHeight());
    }
}

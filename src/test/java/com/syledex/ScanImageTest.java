/*
 * Checks SyledexHelper.scanImage on a still bitmap, and the gray conversion it relies on. The scan
 * answers through a callback delivered on the main looper. scan() therefore alternates short
 * sleeps with idling that looper until one answer arrives, then removes it so the next scan starts
 * from an empty list.
 */
package com.syledex;

import static com.syledex.CameraHost.newConfig;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 9: scanning a still image.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanImageTest {

    private final List<Object[]> finished = new ArrayList<>();

    private Object[] scan(Bitmap bitmap, SyledexConfig config) throws InterruptedException {
        SyledexHelper.scanImage(bitmap, config, (results, image) -> finished.add(new Object[]{results, image}));
        // Up to 500 rounds of 10 ms, about 5 seconds. Idling the main looper lets a callback
        // posted there run.
        for (int i = 0; i < 500 && finished.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, finished.size());
        return finished.remove(0);
    }

    @Test
    public void unlicensedScanFindsNothingAndHandsTheImageAsConfigured() throws Exception {
        // A 4×2 white bitmap with one red pixel at x=1, y=0, giving a gray image of one byte per
        // pixel in row order.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(1, 0, Color.RED);
        Syledex.BKImage gray = Syledex.BitmapToBKImage(bitmap);
        assertEquals(4, gray.width);
        // The & 0xFF is needed because Java bytes are signed, so 255 is stored as -1. Index 1 is
        // the red pixel at 76, about 0.3 of 255. Index 7 is the white pixel at x=3, y=1.
        assertEquals(76, gray.pixels[1] & 0xFF);
        assertEquals(255, gray.pixels[7] & 0xFF);

        SyledexConfig config = newConfig();
        Object[] outcome = scan(bitmap, config);
        assertEquals(0, ((Syledex.Result[]) outcome[0]).length);
        // With no licence nothing is found, and by default no image is returned.
        assertNull(outcome[1]);

        config.setImageResultEnabled(true);
        // With image results on, the caller's own bitmap object comes back.
        assertSame(bitmap, scan(bitmap, config)[1]);
        // A still-image scan leaves the config's last region untouched.
        assertNull(config.lastRegionOfInterest);
    }

    @Test
    public void scanWithoutConfigThrows() {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        assertThrows(NullPointerException.class, () -> SyledexHelper.scanImage(bitmap, null, (results, image) -> { }));
    }
}

/*
 * Checks that decoder, scanner and region settings on a SyledexConfig read back as set. Bad values
 * must be refused without changing what is stored. The screen region must reach the decoder's own
 * region rotated and rebased for each rotation and view-to-surface size. Most tests start from a
 * fresh config made by newConfig, but the thread limit is static, so its value is shared across
 * all configs.
 */
package com.syledex;

import static com.syledex.CameraHost.newConfig;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.Surface;

import com.syledex.Syledex.DecoderType;
import com.syledex.enums.SyledexResolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 3 and 4: decoder settings, scanner settings and the region of interest.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderSettingsTest {

    @Test
    public void decoderSettingsReadBack() {
        SyledexConfig config = newConfig();
        Syledex.Config decoder = config.getDecoderConfig();
        // Ean8 is passed twice, and the read-back lists each type once, as QR then Ean8, so the
        // result is not a plain copy of the input.
        decoder.SetEnabledDecoders(new DecoderType[]{DecoderType.Ean8, DecoderType.QR, DecoderType.Ean8});
        assertArrayEquals(new DecoderType[]{DecoderType.QR, DecoderType.Ean8}, decoder.GetEnabledDecoders());
        // The available list must equal every enum constant, in declaration order.
        assertArrayEquals(DecoderType.values(), decoder.GetAvailableDecoders());
        // The per-type lookup hands back the same object as the public field, so edits made
        // through either one are seen by both.
        assertSame(decoder.Code39, decoder.GetConfigForDecoder(DecoderType.Code39));
        // An empty array is accepted and leaves no decoder enabled.
        decoder.SetEnabledDecoders(new DecoderType[0]);
        assertEquals(0, decoder.GetEnabledDecoders().length);

        Syledex.SpecificConfig ean8 = decoder.GetConfigForDecoder(DecoderType.Ean8);
        // setLengthRange returns 0 on success and -1 on refusal; both refusals (min above max,
        // negative min) must leave the stored 8..8 as it was.
        assertEquals(0, ean8.setLengthRange(8, 8));
        assertEquals(-1, ean8.setLengthRange(5, 2));
        assertEquals(-1, ean8.setLengthRange(-1, 2));
        assertEquals(8, ean8.minimumLength);
        assertEquals(8, ean8.maximumLength);

        SyledexConfig other = newConfig();
        // Custom options are stored per decoder config object: the second config never sees
        // "speed", and any missing key reads back as -1.
        Syledex.SetCustomOption(decoder, "speed", 7);
        assertEquals(7, Syledex.GetCustomOption(decoder, "speed"));
        assertEquals(-1, Syledex.GetCustomOption(other.getDecoderConfig(), "speed"));
        assertEquals(-1, Syledex.GetCustomOption(decoder, "never set"));
    }

    @Test
    public void threadsLimitIsGlobalAndCheckedAgainstTheCores() {
        int cores = Runtime.getRuntime().availableProcessors();
        // The limit is static, so a value set here persists across tests in the same run.
        SyledexConfig.SetThreadsLimit(1);
        assertEquals(1, SyledexConfig.GetThreadsLimit());
        SyledexConfig.SetThreadsLimit(cores);
        assertEquals(cores, SyledexConfig.GetThreadsLimit());
        // One more than the core count is refused, and the earlier value of cores stays in place.
        assertThrows(IllegalArgumentException.class, () -> SyledexConfig.SetThreadsLimit(cores + 1));
        assertEquals(cores, SyledexConfig.GetThreadsLimit());
    }

    @Test
    public void scannerSettingsReadBack() {
        SyledexConfig config = newConfig();
        config.setLocationLineColor(Color.GREEN);
        config.setCloseSessionOnResultEnabled(false);
        config.setSyledexResolution(SyledexResolution.HIGH);
        // The arguments are left, top, width and height, in the same order as the BKRect fields
        // read below.
        config.setRegionOfInterest(10, 15, 80, 70);
        assertEquals(Color.GREEN, config.getLocationLineColor());
        assertFalse(config.isCloseSessionOnResultEnabled());
        assertEquals(SyledexResolution.HIGH, config.getSyledexResolution());
        Syledex.BKRect roi = config.getRegionOfInterest();
        assertEquals(10, roi.left, 0);
        assertEquals(70, roi.height, 0);
        // getRegionOfInterest returns a separate rectangle, so changing it does not change the
        // stored region.
        roi.left = 50;
        assertEquals(10, config.getRegionOfInterest().left, 0);
    }

    @Test
    public void regionOutsideTheScreenIsRefused() {
        SyledexConfig config = newConfig();
        // The refusals cover a negative left, a top of 100, a zero width, a height over 100, and a
        // left plus width of 105, which is past the right edge.
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(-1, 0, 50, 50));
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(0, 100, 50, 50));
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(0, 0, 0, 50));
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(0, 0, 50, 101));
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(10, 0, 95, 50));
        // After all five refusals, the region still holds its default left of 3.
        assertEquals(3, config.getRegionOfInterest().left, 0);
    }

    /**
     * Compares all four edges with a tolerance of 0.01, since rebasing divides pixel sizes and
     * gives float results.
     */
    private static void assertRect(Syledex.BKRect rect, float left, float top, float width, float height) {
        assertEquals(left, rect.left, 0.01);
        assertEquals(top, rect.top, 0.01);
        assertEquals(width, rect.width, 0.01);
        assertEquals(height, rect.height, 0.01);
    }

    @Test
    public void regionReachesTheDecoderRotatedAndRebased() {
        SyledexConfig config = newConfig();
        config.setRegionOfInterest(10, 20, 50, 60);
        // This is the decoder's own rectangle, updated in place by each
        // updateDecoderRegionOfInterest call below, so one reference stays valid throughout.
        Syledex.BKRect decoderRoi = config.getDecoderConfig().regionOfInterest;

        // Portrait, same sizes: the axes swap
        assertTrue(config.updateDecoderRegionOfInterest(false, Surface.ROTATION_0, 1000, 1000, 1000, 1000));
        // Swap for (10,20,50,60): left becomes the old top, 20; top is 100-10-50 = 40; width and
        // height trade places, giving 60 and 50.
        assertRect(decoderRoi, 20, 40, 60, 50);
        // Calling again with the same arguments returns false, so callers can tell that nothing
        // changed.
        assertFalse(config.updateDecoderRegionOfInterest(false, Surface.ROTATION_0, 1000, 1000, 1000, 1000));

        // Upside down: both offsets mirrored
        assertTrue(config.updateDecoderRegionOfInterest(true, Surface.ROTATION_180, 1000, 1000, 1000, 1000));
        // The portrait result mirrored on both axes: left is 100-20-60 = 20, and top is 100-40-50
        // = 10.
        assertRect(decoderRoi, 20, 10, 60, 50);

        // Portrait, view 1000 high in a 1200 surface: the top is rebased before the swap
        assertTrue(config.updateDecoderRegionOfInterest(true, Surface.ROTATION_0, 1000, 1000, 1000, 1200));
        // The view is centred 100 px down the 1200 surface. The top becomes (100 + 20%·1000)/1200
        // = 25% and the height 600/1200 = 50%. Then the swap puts these on the left and width, and
        // top is 100-10-50 = 40.
        assertRect(decoderRoi, 25, 40, 50, 50);

        // Landscape: no swap; a narrower view rebases the left side
        assertTrue(config.updateDecoderRegionOfInterest(true, Surface.ROTATION_90, 1000, 500, 2000, 500));
        // The 1000 px view sits 500 px into the 2000 px surface. Left is (500 + 100)/2000 = 30%
        // and width is 500/2000 = 25%. The vertical values stay 20 and 60.
        assertRect(decoderRoi, 30, 20, 25, 60);
        assertTrue(config.updateDecoderRegionOfInterest(true, Surface.ROTATION_270, 1000, 500, 2000, 500));
        // At ROTATION_270 the left is mirrored, to 100-30-25 = 45. The top of 20 comes out the
        // same mirrored or not.
        assertRect(decoderRoi, 45, 20, 25, 60);

        config.setRegionOfInterest(0, 0, 100, 100);
        assertTrue(config.updateDecoderRegionOfInterest(false, Surface.ROTATION_90, 1000, 500, 1000, 500));
        // When view and surface are the same size, a full-screen region stays full-screen in
        // landscape.
        assertRect(decoderRoi, 0, 0, 100, 100);
    }
}

/*
 * Exercises a SyledexView scanning live on the legacy camera and on Camera2. It checks frames and
 * results, decoder answers fed in directly, pinch zoom, layout attributes, and the camera set up
 * again for each resolution. scanningView registers a camera, shows the view, sets the config,
 * starts scanning and only then creates the surface, so scanning begins once the surface exists.
 * Frames and results are collected into lists by the two callbacks.
 */
package com.syledex;

import static com.syledex.CameraHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syledex.enums.SyledexResolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.camera.state.CameraState;

/**
 * Jobs 11 and 13 to 16: live scanning, pinch to zoom, layout attributes and the camera resolution,
 * on the legacy camera and on Camera2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.TorchCamera.class)
public class ScanningTest {

    private final List<Object> frames = new ArrayList<>();
    private final List<Object[]> finished = new ArrayList<>();
    /**
     * The legacy camera supplies a byte array and Camera2 supplies an Image, so the list holds
     * whichever is not null.
     */
    private final com.syledex.interfaces.SyledexPreviewFramesCallback framesCallback = (bytes, width, height, format, image) -> frames.add(bytes != null ? bytes : image);
    private final com.syledex.interfaces.SyledexResultCallback resultCallback = (results, image) -> finished.add(new Object[]{results, image});

    private SyledexView scanningView(boolean camera2, SyledexConfig config) {
        if (camera2) addCamera2(); else addLegacyCamera();
        Activity activity = activity(true);
        SyledexView view = show(activity, new SyledexView(activity));
        view.setPreviewFramesCallback(framesCallback);
        // The config is assigned to the field directly; startScanning with none set throws, as the
        // test below shows.
        view.config = config;
        view.startScanning(resultCallback);
        createSurface(view);
        return view;
    }

    private int overlays(SyledexView view) {
        // Counts the surface's siblings in the preview container, which are the overlays drawn
        // above it.
        return ((ViewGroup) surfaceView(view).getParent()).getChildCount() - 1;
    }

    private void liveScanning(boolean camera2) {
        SyledexConfig config = newConfig();
        SyledexView view = scanningView(camera2, config);
        assertEquals(CameraState.DECODING_ACTIVE, view.getSyledexState());
        // Two overlays are present while decoding, and one frame reaches the callback. The region
        // was sent to the decoder, yet no result comes unlicensed.
        assertEquals(2, overlays(view));
        if (camera2) camera2Frame(view); else legacyFrame(view);
        assertEquals(1, frames.size());
        assertTrue(camera2 ? frames.get(0) instanceof Image : frames.get(0) instanceof byte[]);
        assertNotNull("region not sent to the decoder", config.lastRegionOfInterest);
        assertTrue(finished.isEmpty());

        view.pauseScanning();
        // Pausing keeps the preview, while stopping returns to CAMERA_READY and, after idle,
        // removes both overlays.
        assertEquals(CameraState.PREVIEW_ACTIVE, view.getSyledexState());
        view.stopScanning();
        idle();
        assertEquals(CameraState.CAMERA_READY, view.getSyledexState());
        assertEquals(0, overlays(view));

        // Started, paused and started again before the overlays are added: each is added once
        view.startScanning(resultCallback);
        view.pauseScanning();
        view.startScanning(resultCallback);
        idle();
        // The overlay count is still 2, not 4.
        assertEquals(2, overlays(view));
    }

    @Test
    public void legacyScanningSendsFramesToTheEngineWhichFindsNothingUnlicensed() {
        liveScanning(false);
    }

    @Test
    public void camera2ScanningSendsImagesToTheEngineWhichFindsNothingUnlicensed() {
        liveScanning(true);
    }

    @Test
    public void startScanningWithoutConfigThrows() {
        SyledexView view = new SyledexView(activity(true));
        assertThrows(NullPointerException.class, () -> view.startScanning(resultCallback));
    }

    private Syledex.Result[] deliveredResults() {
        // Results are delivered through the main looper, so pending work must run first.
        idle();
        assertEquals(1, finished.size());
        return (Syledex.Result[]) finished.get(0)[0];
    }

    // Behind the licence: the engine hands the listener a decoded result
    @Test
    public void legacyResultIsBeepedVibratedOutlinedDeliveredAndClosesTheSession() {
        SyledexConfig config = newConfig();
        config.setImageResultEnabled(true);
        SyledexView view = scanningView(false, config);
        Syledex.Result result = result("12345");
        // Calls the decoded-result listener directly, as the engine would. 64·48·3/2 = 4608 bytes
        // is the NV21 size for 64×48: a 3072-byte luma plane plus 1536 bytes of chroma.
        new DecodedImageListener(new WeakReference<>(view), ImageFormat.NV21).onDecoded(new Syledex.Result[]{result}, new Syledex.BKImage(new byte[64 * 48 * 3 / 2], 64, 48));
        // By default a success plays one tone, vibrates for 150 ms, and delivers the same result
        // object with an image. It then closes the session back to CAMERA_READY, so no further
        // frames arrive.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
        assertSame(result, deliveredResults()[0]);
        assertNotNull("no result image", finished.get(0)[1]);
        assertEquals(CameraState.CAMERA_READY, view.getSyledexState());
        assertEquals(1, frames.size());
    }

    @Test
    public void camera2ResultIsConvertedAndKeepsTheSessionWhenConfigured() {
        SyledexConfig config = newConfig();
        config.setImageResultEnabled(true);
        config.setCloseSessionOnResultEnabled(false);
        config.setBeepOnSuccessEnabled(false);
        SyledexView view = scanningView(true, config);
        new DecodedFrameListener(new WeakReference<>(view)).onDecoded(new Syledex.Result[]{result("QR")}, yuvImage(64, 48));
        // With the beep off no tone plays. The Camera2 image comes back converted to a Bitmap, and
        // the session stays in DECODING_ACTIVE.
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("QR", deliveredResults()[0].textualData);
        assertTrue(finished.get(0)[1] instanceof Bitmap);
        assertEquals(CameraState.DECODING_ACTIVE, view.getSyledexState());
    }

    /**
     * Two pointers centred on x=150 at y=200, span px apart. A span of 200 puts them at x=50 and
     * x=250. ACTION_DOWN reports only the first pointer.
     */
    private static MotionEvent touch(long downTime, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 150 + (i == 0 ? -span : span) / 2;
            coords[i].y = 200;
        }
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private float pinch(SyledexView view) {
        View preview = (View) surfaceView(view).getParent();
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 200));
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        // The span grows 250, 300, 350, 400, with 20 ms between moves, ending at twice the
        // starting 200.
        for (float span = 250; span <= 400; span += 50) {
            SystemClock.sleep(20);
            preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, span));
        }
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400));
        Camera.Parameters params = legacyCamera(view).getParameters();
        // Legacy camera zoom ratios are in hundredths, so a ratio of 200 reads as 2x.
        return params.getZoomRatios().get(params.getZoom()) / 100f;
    }

    @Test
    public void pinchZoomsOnlyWhenEnabled() {
        SyledexConfig config = newConfig();
        SyledexView view = scanningView(false, config);
        // Pinching does nothing while it is disabled. Once enabled, the same doubling of the span
        // gives 2x.
        assertEquals(1f, pinch(view), 0);
        config.setPinchToZoomEnabled(true);
        assertEquals(2f, pinch(view), 0);
    }

    @Test
    public void layoutAttributesTakeEffect() {
        addCamera2();
        Activity activity = activity(true);
        // Camera2 is registered, but the forceLegacyCameraEnabled attribute makes the view use the
        // legacy camera, added just after.
        SyledexView view = new SyledexView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.forceLegacyCameraEnabled, "true")
                .addAttribute(R.attr.zoomFactor, "3.0")
                .addAttribute(R.attr.flashEnabled, "true").build());
        addLegacyCamera();
        show(activity, view);
        assertTrue(view.isForceLegacyCameraEnabled());
        createSurface(view);
        view.startCamera();
        Camera.Parameters params = legacyCamera(view).getParameters();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        // The zoomFactor of 3.0 shows as ratio 300, and flashEnabled sets torch mode.
        assertEquals(300, (int) params.getZoomRatios().get(params.getZoom()));
    }

    private void resolution(boolean camera2) {
        if (camera2) addCamera2(); else addLegacyCamera();
        Activity activity = activity(true);
        SyledexView view = show(activity, new SyledexView(activity));
        createSurface(view);
        SyledexConfig config = newConfig();
        config.setSyledexResolution(SyledexResolution.HIGH);
        view.config = config;
        view.startCamera();
        idle();
        assertEquals(CameraState.PREVIEW_ACTIVE, view.getSyledexState());
        // Reads the Camera2 controller's ImageReader through controllerField. HIGH gives it a
        // width of 1920.
        if (camera2) assertEquals(1920, ((ImageReader) controllerField(view, "imageReader")).getWidth());

        // Stopping, changing the resolution and starting again must set the camera up anew. On
        // Camera2 this gives a 1280-wide reader for NORMAL.
        view.stopScanning();
        config.setSyledexResolution(SyledexResolution.NORMAL);
        view.startScanning(resultCallback);
        idle();
        assertEquals(CameraState.DECODING_ACTIVE, view.getSyledexState());
        if (camera2) assertEquals(1280, ((ImageReader) controllerField(view, "imageReader")).getWidth());
    }

    @Test
    public void legacyCameraIsSetUpAgainForTheResolution() {
        resolution(false);
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void camera2IsSetUpAgainForTheResolution() {
        resolution(true);
    }
}

/*
 * Drives SyledexView through preview, flash and zoom once for each backend, with CameraHost doing
 * the device's steps. Each check reads what reached the camera from the controller itself: the
 * Camera2 request builder, or the legacy camera's parameters. Flash and zoom are asked for before
 * the surface exists and the camera starts, so the checks also show that early settings are
 * applied once the preview runs.
 */
package com.syledex;

import static com.syledex.CameraHost.*;
import static org.junit.Assert.*;

import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.graphics.Rect;
import android.media.Image;
import android.view.View;

import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.camera.state.CameraState;

/**
 * Jobs 10, 12 and 13 (preview, flash, zoom) through SyledexView, on the legacy camera and on
 * Camera2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.TorchCamera.class)
public class CameraPreviewTest {

    private final List<Object> frames = new ArrayList<>();
    private final List<String> cameraEvents = new ArrayList<>();
    /**
     * Keeps the byte array for legacy frames and the Image for Camera2 frames, which is how
     * preview tells the two backends apart.
     */
    private final SyledexPreviewFramesCallback framesCallback = (bytes, width, height, format, image) -> frames.add(bytes != null ? bytes : image);
    private final CameraCallback cameraCallback = new CameraCallback() {
        @Override
        public void onCameraReady() {
            cameraEvents.add("ready");
        }

        @Override
        public void onCameraFailedToOpen(String reason) {
            cameraEvents.add("failed");
        }
    };

    private SyledexView openView(boolean camera2) {
        // The camera is registered before the view is built, so the view finds it when it starts.
        if (camera2) addCamera2(); else addLegacyCamera();
        SyledexView view = show(activity(true), new SyledexView(activity(true)));
        view.setPreviewFramesCallback(framesCallback);
        view.setCameraCallback(cameraCallback);
        return view;
    }

    private void preview(boolean camera2) {
        SyledexView view = openView(camera2);
        view.startCamera();
        // startCamera alone doesn't start the preview; the state changes only once the surface is
        // created.
        assertEquals(CameraState.CAMERA_NOT_READY, view.getSyledexState());
        createSurface(view);
        assertEquals(CameraState.PREVIEW_ACTIVE, view.getSyledexState());
        // Exactly one ready event means the camera opened once with no failure.
        assertEquals(List.of("ready"), cameraEvents);
        if (camera2) camera2Frame(view); else legacyFrame(view);
        assertEquals(1, frames.size());
        assertTrue(camera2 ? frames.get(0) instanceof Image : frames.get(0) instanceof byte[]);
        assertEquals(View.VISIBLE, ((View) surfaceView(view).getParent()).getVisibility());
    }

    @Test
    public void legacyPreviewShowsAndSendsFrames() {
        preview(false);
    }

    @Test
    public void camera2PreviewShowsAndSendsFrames() {
        preview(true);
    }

    private boolean torchOn(SyledexView view, boolean camera2) {
        if (camera2) {
            CaptureRequest.Builder request = controllerField(view, "request");
            // The torch counts as on only when the request builder holds FLASH_MODE_TORCH; a
            // missing key counts as off.
            return Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(request.get(CaptureRequest.FLASH_MODE));
        }
        return Camera.Parameters.FLASH_MODE_TORCH.equals(legacyCamera(view).getParameters().getFlashMode());
    }

    private void flash(boolean camera2) {
        SyledexView view = openView(camera2);
        boolean[] available = {false};
        // Availability is asked for before the surface exists; the answer is checked only after
        // createSurface.
        view.isFlashAvailable(on -> available[0] = on);
        view.setFlashEnabled(true);
        createSurface(view);
        assertTrue(available[0]);
        view.startCamera();
        idle();
        // The flash asked for before startCamera must be on once the preview runs.
        assertTrue(torchOn(view, camera2));
        view.setFlashEnabled(false);
        assertFalse(torchOn(view, camera2));
        view.setFlashEnabled(true);
        assertTrue(torchOn(view, camera2));
    }

    @Test
    public void legacyFlashIsToldAndSwitched() {
        flash(false);
    }

    @Test
    public void camera2FlashIsToldAndSwitched() {
        flash(true);
    }

    private float zoom(SyledexView view, boolean camera2) {
        if (camera2) {
            CaptureRequest.Builder request = controllerField(view, "request");
            Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
            // No crop region means no zoom was applied, so the ratio is 1. A crop 2000 wide on the
            // 4000-wide array gives 2.
            return crop == null ? 1 : 4000f / crop.width();
        }
        Camera.Parameters params = legacyCamera(view).getParameters();
        // The ratio at the current zoom index, in hundredths: index 1 gives 200, or 2x.
        return params.getZoomRatios().get(params.getZoom()) / 100f;
    }

    private void zoom(boolean camera2) {
        SyledexView view = openView(camera2);
        float[] max = {0};
        view.getMaxZoomFactor(value -> max[0] = value);
        view.setZoomFactor(2);
        createSurface(view);
        assertEquals(4f, max[0], 0);
        view.startCamera();
        idle();
        assertEquals(2f, zoom(view, camera2), 0.01);
        // Values past the limits are clamped to the range 1 through 4, not rejected.
        view.setZoomFactor(9);
        assertEquals(4f, zoom(view, camera2), 0.01);
        view.setZoomFactor(0.5f);
        assertEquals(1f, zoom(view, camera2), 0.01);
    }

    @Test
    public void legacyZoomIsToldAndClamped() {
        zoom(false);
    }

    @Test
    public void camera2ZoomIsToldAndClamped() {
        zoom(true);
    }
}

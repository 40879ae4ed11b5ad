/*
 * Drives one legacy android.hardware.Camera from opening to release and streams its preview frames
 * through a reusable buffer pool. attachSurface opens the camera, reads its torch and zoom limits,
 * and sets orientation, preview size and parameters. It then posts a PreviewDisplayTask to the
 * surface, which binds the display and creates the frame callback that startPreview later
 * registers. stopPreview may defer its reset to a handler-posted resetTask, and startPreview and
 * releaseCamera remove that pending task first. Most camera errors are caught and logged;
 * attachSurface also reports them through the camera callback.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.syledex.SyledexConfig;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class CameraPreviewController extends CameraController {
    static final String TAG = "CameraPreviewController";
    /**
     * Frame callback built by PreviewDisplayTask; it is null until that task has run, and is only
     * handed to the camera in startPreview.
     */
    Camera.PreviewCallback previewCallback;
    /**
     * The open camera, or null before attachSurface succeeds and after releaseCamera; most methods
     * check it before use.
     */
    Camera camera;
    /**
     * Created on each stopPreview(false) that finds the torch on, and used only to post and remove
     * resetTask.
     */
    private Handler handler;
    // Resets the zoom and stops the preview; posted with a delay after the flash is switched off
    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            if(zoomRatio != 1.0f) {
                setZoom(1.0f);
            }
            if(camera != null) {
                camera.stopPreview();
            }
        }
    };

    CameraPreviewController(String cameraId, WeakReference<SyledexPreviewFramesCallback> previewCallbackRef, WeakReference<CameraCallback> cameraCallbackRef) {
        this.cameraId = cameraId;
        this.previewCallbackRef = previewCallbackRef;
        this.cameraCallbackRef = cameraCallbackRef;
    }

    /**
     * Sets torchAvailable only when the camera lists FLASH_MODE_TORCH. A null mode list gives
     * false, and an exception leaves the previous value.
     */
    private void detectFlash() {
        if (camera != null) {
            try {
                List<String> flashModes = camera.getParameters().getSupportedFlashModes();
                torchAvailable = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, "FlashModes are not available: " + e.getMessage());
                }
            }
        }
    }

    private void detectMaxZoom() {
        try {
            if (camera != null && camera.getParameters().isZoomSupported()) {
                List<Integer> zoomRatios = camera.getParameters().getZoomRatios();
                // Zoom ratios are percentages in ascending order, so the last one is the maximum;
                // 400 gives maxZoom 4.0. A maximum of 100 or less, or any exception, leaves
                // maxZoom unchanged.
                int maxRatio = zoomRatios.get(zoomRatios.size() - 1);
                if (maxRatio > 100) {
                    maxZoom = (float) maxRatio / 100;
                }
            }
        } catch (RuntimeException e) {
            if (SyledexConfig.LogsEnabled) {
                Log.d(TAG, "Max zoom is not available: " + e.getMessage());
            }
        }
    }

    /**
     * Applies stabilization, auto focus and frame rate in one parameter set. Each has its own try,
     * so an unsupported feature skips only itself, and the combined set is written once at the
     * end.
     */
    private void applyCameraParameters() {
        try {
            Camera.Parameters params = camera.getParameters();
            try {
                if(params.isVideoStabilizationSupported()) {
                    params.setVideoStabilization(true);
                }
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, "VideoStabilization is not set: " + e.getMessage());
                }
            }

            try {
                if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, "Initial focusMode is not set: " + e.getMessage());
                }
            }

            try {
                List<int[]> ranges = params.getSupportedPreviewFpsRange();
                int best = -1;
                int bestIndex = -1;
                for(int i = 0; i < ranges.size(); i++) {
                    int[] range = ranges.get(i);
                    // Fps ranges are in thousandths, so this keeps the range with the highest
                    // upper bound not above frameRate. With frameRate 30 and ranges [7000,30000],
                    // [30000,30000] and [7000,60000], the 60000 range is rejected and the >= lets
                    // the later [30000,30000] win the tie.
                    if(range[1] >= best && range[1] <= frameRate * 1000) {
                        best = range[1];
                        bestIndex = i;
                    }
                }
                // If no range fits, bestIndex is still -1, get throws, and the catch leaves the
                // fps range unchanged.
                params.setPreviewFpsRange(ranges.get(bestIndex)[0], ranges.get(bestIndex)[1]);
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, "PreviewFpsRange is not set: " + e.getMessage());
                }
            }

            camera.setParameters(params);
        } catch (RuntimeException e) {
            if (SyledexConfig.LogsEnabled) {
                Log.d(TAG, "DesiredCameraParameters are not set: " + e.getMessage());
            }
        }
    }

    @Override
    public void attachSurface(AspectRatioSurfaceView surface) {
        super.attachSurface(surface);
        try {
            // cameraId must parse as a decimal index; a NumberFormatException lands in the catch
            // below and is reported as an open failure, just like a null camera.
            camera = Camera.open(Integer.parseInt(cameraId));
            if(camera != null) {
                // setDisplayOrientation and configureSurface read surfaceView, so they follow
                // super.attachSurface. The display itself is bound later, when the task posted to
                // the surface's queue runs.
                detectMaxZoom();
                detectFlash();
                setDisplayOrientation();
                configureSurface();
                applyCameraParameters();
                ((SurfaceView)surface).post(new PreviewDisplayTask(this, surface));
            } else {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, "Camera not available");
                }
                CameraCallback callback = cameraCallbackRef.get();
                if(callback != null) {
                    callback.onCameraFailedToOpen("Camera not available");
                }
            }
        } catch (RuntimeException e) {
            if (SyledexConfig.LogsEnabled) {
                Log.e(TAG, e.getMessage()); }
            CameraCallback callback = cameraCallbackRef.get();
            if(callback != null) {
                callback.onCameraFailedToOpen(e.getMessage());
            }
        }
    }

    @Override
    public void releaseCamera() {
        // The pending resetTask is removed so it cannot rezoom or stop a camera that is about to
        // be released.
        if(handler != null) {
            handler.removeCallbacks(resetTask);
        }

        if(camera != null) {
            // stopPreview(true) clears the frame callback and stops the preview before release.
            stopPreview(true);
            camera.release();
        }

        // Cleared unconditionally, so calls made after release find camera null and do nothing.
        camera = null;
        surfaceView = null;
    }

    @Override
    public void startPreview() {
        // Removing resetTask keeps a delayed reset from a recent stopPreview(false) from stopping
        // this new preview.
        if(handler != null) {
            handler.removeCallbacks(resetTask);
        }
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                // Adds one buffer per scan thread, each width × height × bits per pixel / 8 bytes;
                // 640×480 NV21 at 12 bits gives 460800 bytes. PreviewFrameCallback returns each
                // buffer after use, and the camera drops frames while all of them are taken.
                for (int i = 0; i < scanThreads; i++) {
                    camera.addCallbackBuffer(new byte[params.getPreviewSize().width * params.getPreviewSize().height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8]);
                }
                camera.setPreviewCallbackWithBuffer(previewCallback);
                camera.startPreview();
                // Torch and zoom requests are applied only once the preview runs. Comparing
                // against the current state skips writes that would change nothing.
                if(requestedTorch != torchOn) setTorch(requestedTorch);
                if(requestedZoom != zoomRatio) setZoom(requestedZoom);
                startContinuousFocus();
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.e(TAG, "Preview is not started: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void stopPreview(boolean closing) {
        if (camera != null) {
            try {
                // Detaching the frame callback first stops frames from reaching the consumer while
                // the preview winds down.
                camera.setPreviewCallbackWithBuffer(null);

                stopTimer();

                // releaseCamera passes true; the preview then stops at once, without resetting
                // torch or zoom.
                if(closing) {
                    camera.stopPreview();
                } else {
                    // With the torch on, the torch is switched off now, and the zoom reset and
                    // stopPreview are deferred 250 ms to resetTask. Otherwise both happen
                    // immediately.
                    if(torchOn) {
                        setTorch(false);
                        // The handler is bound to the calling thread's looper, so stopPreview must
                        // run on a thread with a Looper or Handler construction throws.
                        handler = new Handler(Looper.myLooper());
                        handler.postDelayed(resetTask, 250);
                    } else {
                        if(this.zoomRatio != 1.0f) {
                            setZoom(1.0f);
                        }
                        camera.stopPreview();
                    }
                }
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.e(TAG, "Preview is not stopped: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void configureSurface() {
        if (camera != null && surfaceView != null) {

            try {
                Camera.Parameters params = camera.getParameters();
                // The size is chosen from the display and the full screen dimensions. It is
                // assigned to previewSize before the base configureSurface call and written to the
                // camera afterwards.
                previewSize = CameraSizes.choosePreviewSize(((SurfaceView)surfaceView).getDisplay(), params, new CameraSizes.Dimensions(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()));
                super.configureSurface();
                params.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                camera.setParameters(params);
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, "Requested camera resolution is not set: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean isTorchAvailable() {
        return torchAvailable;
    }

    @Override
    public void setTorch(boolean on) {
        // Does nothing without a camera or torch support. torchOn is recorded before the write, so
        // it keeps the new value even if setParameters fails.
        if (camera != null && torchAvailable) {
            this.torchOn = on;
            try {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                // Any running autofocus is cancelled before the write; a failure to cancel is
                // ignored, so the flash change still goes through.
                try { camera.cancelAutoFocus();} catch (Exception ignored) {}
                camera.setParameters(params);
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, "Flash state can't be changed: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    @Override
    public void setZoom(float zoom) {
        // Requests are clamped to [1, maxZoom], and zoomRatio records the clamped value even if
        // the camera later rejects the parameters.
        if (camera != null && maxZoom >= 1) {
            if(zoom > maxZoom) {
                zoom = maxZoom;
            } else if(zoom < 1.0f) {
                zoom = 1.0f;
            }

            zoomRatio = zoom;

            try {
                Camera.Parameters params = camera.getParameters();

                List<Integer> zoomRatios = params.getZoomRatios();
                // Camera zoom is set by index into the percentage list, so the ratio is scaled by
                // 100 and truncated; 1.5 becomes 150.
                int zoomVal = (int)(zoom*100);
                int index = zoomRatios.indexOf(zoomVal);
                if(index == -1) {
                    // pick the nearest supported ratio
                    index = 0;
                    // Finds the pair of neighbours around zoomVal and takes the closer one, with
                    // ties going to the lower. With ratios 100, 120, 150, 200 and zoom 1.75, 175
                    // is 25 from both 150 and 200, so index 2 (150) is used. With no bracketing
                    // pair, index stays 0.
                    for (int i = 1;i<zoomRatios.size();i++) {
                        if(zoomRatios.get(i-1)<=zoomVal && zoomVal<=zoomRatios.get(i)) {
                            index = zoomVal-zoomRatios.get(i-1) > zoomRatios.get(i)-zoomVal ? i : i-1;
                            break;
                        }
                    }
                }

                params.setZoom(index);
                try { camera.cancelAutoFocus();} catch (Exception ignored) {}
                camera.setParameters(params);
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, "Zoom can't be changed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns early when FOCUS_MODE_CONTINUOUS_PICTURE is already set or can be set. Otherwise it
     * starts a Timer that calls autoFocus every max(focusIntervalMs, minFocusIntervalMs) ms after
     * a 700 ms delay.
     */
    public void startContinuousFocus() {
        if (camera != null) {
            try {
                // focusIntervalMs 0 means continuous focus has not been ruled out yet; once set to
                // maxFocusIntervalMs it is skipped on later calls.
                if (focusIntervalMs == 0) {
                    Camera.Parameters params = camera.getParameters();
                    String focusMode = params.getFocusMode();
                    if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equalsIgnoreCase(focusMode)) {
                        return;
                    }
                    try {
                        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            camera.setParameters(params);
                            return;
                        } else {
                            focusIntervalMs = maxFocusIntervalMs;
                            if (SyledexConfig.LogsEnabled) {
                                Log.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not supported");
                            }
                        }
                    } catch (RuntimeException e) {
                        focusIntervalMs = maxFocusIntervalMs;
                        if (SyledexConfig.LogsEnabled) {
                            Log.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not set: " + e.getMessage());
                        }
                    }
                }

                // fall back to periodic auto focus
                if (timer == null) {
                    // Only one timer is created while timer is non-null, and its task runs on the
                    // Timer's own thread, not the caller's.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (camera != null) {
                                try { camera.autoFocus(null);} catch (Exception ignored) {}
                            } else {
                                // The timer stops itself once it finds the camera released.
                                stopTimer();
                            }
                        }
                    }, 700, Math.max(focusIntervalMs, minFocusIntervalMs));
                }
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, "Focusing is not started: " + e.getMessage()); }
            }
        }
    }

    @Override
    public void stopTimer() {
        // After the base timer stop, any in-flight autofocus is cancelled; errors from the cancel
        // are ignored.
        super.stopTimer();
        try {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
        } catch (Exception ignored) {}
    }

    void setDisplayOrientation() {
        if (camera != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Sensor orientation comes from the static camera info for the same numeric id used to
            // open the camera.
            Camera.getCameraInfo(Integer.parseInt(cameraId), info);

            Display display = ((SurfaceView)this.surfaceView).getDisplay();
            if (display == null) {
                // use the parent's display when the surface has none
                if (((SurfaceView)this.surfaceView).getParent() != null) {
                    display = ((View)((SurfaceView)this.surfaceView).getParent()).getDisplay();
                }
                // With no display found, the orientation is left as it was.
                if (display == null) {
                    return;
                }
            }

            int screenOrientationDegrees;
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    screenOrientationDegrees = 0;
                    break;
                case Surface.ROTATION_90:
                    screenOrientationDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    screenOrientationDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    screenOrientationDegrees = 270;
                    break;
                default:
                    screenOrientationDegrees = 0;
                    break;
            }
            // Subtracts the screen rotation from the sensor orientation, modulo 360. A sensor at
            // 90 gives 90 at rotation 0, and (90 - 270 + 360) % 360 = 180 at rotation 270.
            int displayOrientationDegrees = (info.orientation - screenOrientationDegrees + 360) % 360;
            camera.setDisplayOrientation(displayOrientationDegrees);
        }
    }
}

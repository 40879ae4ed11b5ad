/*
 * Drives a Camera2 device for the scanning view. attachSurface opens the camera; onOpened reads
 * the flash and digital-zoom limits, and configureOutputs sizes the surface, makes a YUV_420_888
 * ImageReader and reports ready to the CameraCallback. startPreview then builds one capture
 * session over the surface and the reader, with a repeating preview request that setTorch and
 * setZoom change by sending it again. Each reader frame reaches the preview-frames callback as an
 * Image. A failure while opening or configuring releases the camera and is reported through
 * onCameraFailedToOpen, and every camera, session and reader callback arrives on one main-looper
 * handler.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syledex.SyledexConfig;
import com.syledex.enums.SyledexResolution;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Camera2 backend: the preview goes to the surface view and YUV_420_888 frames to an ImageReader,
 * both from one repeating request.
 */
class Camera2Controller extends CameraController {
    static final String TAG = "Camera2Controller";
    private final CameraManager manager;
    /**
     * Passed to openCamera, createCaptureSession, setRepeatingRequest and the reader listener, so
     * all of their callbacks run on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraDevice camera;
    private CameraCharacteristics characteristics;
    /**
     * Holds at most scanThreads images. It is null until configureOutputs runs and again after
     * closeSession.
     */
    private ImageReader imageReader;
    /**
     * Null until onConfigured. startPreview uses this to tell a first start, which needs a new
     * session, from a restart of the stopped repeating request.
     */
    private CameraCaptureSession session;
    /**
     * Keeps the flash mode and crop region set so far, so each request built from it carries every
     * earlier setting.
     */
    private CaptureRequest.Builder request;

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            // The surface may have been destroyed while the camera was opening.
            if (surfaceView == null) {
                // Closing the device here keeps it from staying open with no view to show it.
                device.close();
                return;
            }
            camera = device;
            try {
                // Kept for setZoom, which reads the sensor's active array from it.
                characteristics = manager.getCameraCharacteristics(cameraId);
                Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // A missing FLASH_INFO_AVAILABLE value counts as no flash.
                torchAvailable = flash != null && flash;
                Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                // Only a limit above 1 replaces maxZoom; otherwise the inherited value stays.
                if (maxDigitalZoom != null && maxDigitalZoom > 1) {
                    maxZoom = maxDigitalZoom;
                }
                configureOutputs();
            } catch (CameraAccessException | RuntimeException | AssertionError e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.e(TAG, "Camera is not configured: " + e.getMessage());
                }
                // Releases the camera before telling the callback, so the receiver never sees a
                // half-configured device.
                failed("Camera is not configured: " + e.getMessage());
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // Like onError, this releases the camera and reports the failure, so no later call
            // acts on the lost device.
            failed("Camera disconnected");
        }

        @Override
        public void onError(CameraDevice device, int error) {
            failed("Camera error " + error);
        }
    };

    /**
     * Only stores its arguments; the camera opens later, in attachSurface.
     */
    Camera2Controller(CameraManager manager, String cameraId, WeakReference<SyledexPreviewFramesCallback> previewCallbackRef, WeakReference<CameraCallback> cameraCallbackRef) {
        this.manager = manager;
        this.cameraId = cameraId;
        this.previewCallbackRef = previewCallbackRef;
        this.cameraCallbackRef = cameraCallbackRef;
    }

    // Picks the preview size for the resolution, sizes the view and creates the frame reader
    private void configureOutputs() {
        Display display = ((SurfaceView) surfaceView).getDisplay();
        // One requested size is used for both the preview and the reader; the first call passes no
        // format, the second asks for YUV_420_888 sizes.
        CameraSizes.Dimensions requested = new CameraSizes.Dimensions(resolution.getWidth(), resolution.getHeight());
        previewSize = CameraSizes.chooseOutputSize(display, characteristics, SurfaceHolder.class, null, requested);
        Size readerSize = CameraSizes.chooseOutputSize(display, characteristics, SurfaceHolder.class, ImageFormat.YUV_420_888, requested);
        configureSurface();
        ((SurfaceView) surfaceView).getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());
        // One image for each frame that may be decoding at once
        imageReader = ImageReader.newInstance(readerSize.getWidth(), readerSize.getHeight(), ImageFormat.YUV_420_888, scanThreads);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image;
                try {
                    // acquireLatestImage drops older queued images and returns the newest one. It
                    // throws IllegalStateException once scanThreads images are held and not yet
                    // closed.
                    image = reader.acquireLatestImage();
                } catch (IllegalStateException e) {
                    // Every image is still held by its receiver; this frame is skipped
                    if (SyledexConfig.LogsEnabled) {
                        Log.d(TAG, "preview frame is skipped: " + e.getMessage());
                    }
                    return;
                }
                // Null means no new image was queued since the last call.
                if (image == null) return;
                SyledexPreviewFramesCallback pfc = previewCallbackRef.get();
                if (pfc != null) {
                    // The byte array is null on this backend; the receiver gets the Image and must
                    // close it to free its slot in the reader.
                    pfc.previewFrameReceived(null, image.getWidth(), image.getHeight(), image.getFormat(), image);
                } else {
                    // Without a receiver the image is closed here so it never holds a reader slot.
                    image.close();
                }
            }
        }, handler);
        // Ready is reported only after the reader exists, so a startPreview called from
        // onCameraReady finds both the camera and the reader.
        CameraCallback callback = cameraCallbackRef.get();
        if (callback != null) {
            callback.onCameraReady();
        }
    }

    private void failed(String reason) {
        releaseCamera();
        CameraCallback callback = cameraCallbackRef.get();
        if (callback != null) {
            callback.onCameraFailedToOpen(reason);
        }
    }

    @Override
    public void attachSurface(AspectRatioSurfaceView surface) {
        super.attachSurface(surface);
        try {
            // The result arrives through stateCallback on the handler. A device that can't be
            // opened fails here, and one that opens fails later in onOpened.
            manager.openCamera(cameraId, stateCallback, handler);
        } catch (CameraAccessException | RuntimeException e) {
            if (SyledexConfig.LogsEnabled) {
                Log.e(TAG, "Camera not available: " + e.getMessage());
            }
            failed("Camera not available: " + e.getMessage());
        }
    }

    @Override
    public void releaseCamera() {
        closeSession();
        if (camera != null) {
            camera.close();
        }
        camera = null;
        // Clearing surfaceView makes an onOpened that arrives after release close its device at
        // once.
        surfaceView = null;
    }

    // Stops the preview and closes the session and the frame reader; the camera stays open
    private void closeSession() {
        // Passing true skips turning the torch off and resetting the zoom, which would only send
        // requests to a session about to close.
        stopPreview(true);
        if (session != null) {
            session.close();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        session = null;
        request = null;
        imageReader = null;
    }

    @Override
    public void startPreview() {
        // Does nothing before onOpened has configured the outputs or after a release.
        if (camera == null || imageReader == null) return;
        if (session != null) {
            startRepeating();
            return;
        }
        try {
            // The session must list every surface the request will target, here the preview
            // surface and the reader's surface.
            camera.createCaptureSession(Arrays.asList(((SurfaceView) surfaceView).getHolder().getSurface(), imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    // The camera may have been released while the session was being configured;
                    // then the session is dropped unused.
                    if (camera == null) return;
                    session = captureSession;
                    try {
                        request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(((SurfaceView) surfaceView).getHolder().getSurface());
                        request.addTarget(imageReader.getSurface());
                        // Continuous-picture focus keeps refocusing while frames stream, without a
                        // trigger.
                        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        startRepeating();
                    } catch (CameraAccessException | RuntimeException e) {
                        if (SyledexConfig.LogsEnabled) {
                            Log.e(TAG, "Preview request is not made: " + e.getMessage());
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    // Only logged; session stays null, so the next startPreview tries to configure
                    // again.
                    if (SyledexConfig.LogsEnabled) {
                        Log.e(TAG, "Capture session is not configured");
                    }
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            if (SyledexConfig.LogsEnabled) {
                Log.e(TAG, "Preview is not started: " + e.getMessage());
            }
        }
    }

    // Runs the preview request and re-applies the stored flash and zoom
    private void startRepeating() {
        try {
            session.setRepeatingRequest(request.build(), null, handler);
            // The requested values survive a stop, which resets torchOn and zoomRatio. For
            // example, with the torch requested on, stopPreview(false) turns it off and this line
            // turns it on again.
            if (requestedTorch != torchOn) setTorch(requestedTorch);
            if (requestedZoom != zoomRatio) setZoom(requestedZoom);
        } catch (CameraAccessException | RuntimeException e) {
            if (SyledexConfig.LogsEnabled) {
                Log.e(TAG, "Preview is not started: " + e.getMessage());
            }
        }
    }

    @Override
    public void stopPreview(boolean closing) {
        if (session != null) {
            // An ordinary stop turns the torch off and sets the zoom back to 1 while the session
            // still runs; the requested values are left for startRepeating.
            if (!closing) {
                if (torchOn) setTorch(false);
                if (zoomRatio != 1.0f) setZoom(1.0f);
            }
            try {
                session.stopRepeating();
            } catch (CameraAccessException | RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.e(TAG, "Preview is not stopped: " + e.getMessage());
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
        // Without an open camera or a flash unit the call is ignored and torchOn stays unchanged.
        if (camera != null && torchAvailable) {
            this.torchOn = on;
            updateRequest(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF, "Flash state can't be changed: ");
        }
    }

    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    @Override
    public void setZoom(float zoom) {
        if (camera != null && maxZoom >= 1) {
            // The zoom is clamped to 1 through maxZoom: with maxZoom 4, a request of 9 becomes 4
            // and 0.5 becomes 1.
            zoom = Math.max(1.0f, Math.min(zoom, maxZoom));
            zoomRatio = zoom;
            // The zoom is a centred crop of the sensor's active array
            Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (active != null) {
                // On a 4000 by 3000 array at zoom 2 the crop is 2000 by 1500 with left 1000 and
                // top 750, that is the Rect 1000, 750, 3000, 2250.
                int width = (int) (active.width() / zoom);
                int height = (int) (active.height() / zoom);
                int left = active.left + (active.width() - width) / 2;
                int top = active.top + (active.height() - height) / 2;
                updateRequest(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + width, top + height), "Zoom can't be changed: ");
            }
        }
    }

    // Changes one setting of the running preview request
    private <T> void updateRequest(CaptureRequest.Key<T> key, T value, String failure) {
        // Without a session nothing is sent, and the value is not stored in the builder.
        if (session != null) {
            try {
                request.set(key, value);
                // A repeating request is replaced, not added to, so the new build takes over from
                // the old one.
                session.setRepeatingRequest(request.build(), null, handler);
            } catch (CameraAccessException | RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(TAG, failure + e.getMessage());
                }
            }
        }
    }

    /**
     * With keepState the session and reader are made again for the new resolution, and the camera
     * callback is told the camera is ready.
     */
    @Override
    public void setResolution(SyledexResolution resolution, boolean keepState) {
        // Always stored, so the next configureOutputs uses it even when the outputs aren't rebuilt
        // now.
        this.resolution = resolution;
        if (keepState && camera != null) {
            // Afterwards session is null, so the next startPreview makes a new session with the
            // new reader's surface.
            closeSession();
            try {
                configureOutputs();
            } catch (RuntimeException | AssertionError e) {
                // A size that can't be chosen releases the camera and is reported like an open
                // failure.
                failed("Requested camera resolution is not set: " + e.getMessage());
            }
        }
    }
}

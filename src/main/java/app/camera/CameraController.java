/*
 * Holds the state and shared behaviour of a camera backend, while subclasses implement release,
 * preview, torch and zoom. attachSurface resets per-session fields before a surface is used, and
 * configureSurface then passes previewSize to the view, which measures itself again. Callbacks are
 * held through weak references, so they may be gone when read. Requested zoom and torch survive
 * attachSurface, while the current zoom, torch and capability fields are reset.
 */
package app.camera;

import android.util.Log;
import android.util.Size;

import com.syledex.SyledexConfig;
import com.syledex.enums.SyledexResolution;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Timer;

public abstract class CameraController {

    private static final String TAG = "CameraController";

    /**
     * These capture settings are fixed and shared by subclasses; of the settings here, only
     * resolution can change, through setResolution.
     */
    final int frameRate = 30;
    SyledexResolution resolution = SyledexResolution.NORMAL;
    final int minFocusIntervalMs = 1500;
    final int maxFocusIntervalMs = 2500;
    final int scanThreads = 4;

    AspectRatioSurfaceView surfaceView;
    String cameraId;
    int focusIntervalMs;
    float maxZoom;
    boolean torchAvailable;
    float zoomRatio;
    Size previewSize;
    float requestedZoom;
    boolean requestedTorch;
    boolean torchOn;

    Timer timer;

    /**
     * Held weakly so the controller does not keep the callbacks alive; get may return null, which
     * setResolution checks for.
     */
    WeakReference<SyledexPreviewFramesCallback> previewCallbackRef;
    WeakReference<CameraCallback> cameraCallbackRef;

    /**
     * Resets per-session state before a new surface is used; resolution and the requested zoom
     * and torch are kept.
     */
    public void attachSurface(AspectRatioSurfaceView surfaceView) {
        focusIntervalMs = 0;
        maxZoom = -1;
        torchAvailable = false;
        zoomRatio = 1;
        torchOn = false;
        this.surfaceView = surfaceView;
    }

    public abstract void releaseCamera();

    public abstract void startPreview();

    public abstract void stopPreview(boolean closing);

    /**
     * Requires surfaceView and previewSize to be set first. The view receives the raw preview size
     * and inverts it itself at portrait rotations.
     */
    void configureSurface() {
        if (SyledexConfig.LogsEnabled) Log.i(TAG, "View finder size: " + surfaceView.getWidth() + " x " + surfaceView.getHeight());
        if (SyledexConfig.LogsEnabled) Log.i(TAG, "Selected preview size: " + previewSize.getWidth() + " x " + previewSize.getHeight());
        surfaceView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight()); // afterwards SurfaceView.onMeasure will be called
    }

    public abstract boolean isTorchAvailable();
    public abstract void setTorch(boolean on);
    public abstract float getMaxZoom();
    public abstract void setZoom(float zoom);

    /**
     * cancel drops the scheduled tasks and purge removes them from the queue; setting the field to
     * null makes repeated calls harmless.
     */
    void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
    }

    /**
     * Only the old-API subclass reacts here; other subclasses ignore this call.
     */
    public void updateDisplayOrientation() {
        if (this instanceof CameraPreviewController) ((CameraPreviewController) this).setDisplayOrientation();
    }

    public SyledexResolution getResolution() {
        return resolution;
    }

    /**
     * With keepState, the surface is reconfigured from the current previewSize, and the old-API
     * subclass reports readiness again if its callback is still alive; without keepState, only the
     * field changes.
     */
    public void setResolution(SyledexResolution resolution, boolean keepState) {
        this.resolution = resolution;
        if (keepState) {
            configureSurface();
            if (this instanceof CameraPreviewController) {
                CameraCallback cameraCallback = cameraCallbackRef.get();
                if (cameraCallback != null) {
                    cameraCallback.onCameraReady();
                }
            }
        }
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    /**
     * Only stored; nothing is applied until a subclass reads the field.
     */
    public void setRequestedZoom(float requestedZoom) {
        this.requestedZoom = requestedZoom;
    }

    public void setRequestedTorch(boolean requestedTorch) {
        this.requestedTorch = requestedTorch;
    }
}

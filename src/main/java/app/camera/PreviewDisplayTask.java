/*
 * Finishes opening the camera on the surface's thread: it creates the frame callback, binds the
 * camera preview to the surface's holder and tells the camera callback the camera is ready. Any
 * failure, including a camera already released to null, is reported as an open failure and the
 * camera is released.
 */
package app.camera;

import android.util.Log;
import android.view.SurfaceView;

import com.syledex.SyledexConfig;
import com.syledex.interfaces.CameraCallback;

import java.io.IOException;

class PreviewDisplayTask implements Runnable {
    final AspectRatioSurfaceView surface;
    final CameraPreviewController controller;

    PreviewDisplayTask(CameraPreviewController controller, AspectRatioSurfaceView surface) {
        this.controller = controller;
        this.surface = surface;
    }

    @Override
    public void run() {
        try {
            // The frame callback is created here but only registered with the camera when the
            // preview starts in startPreview().
            controller.previewCallback = new PreviewFrameCallback(this);
            controller.camera.setPreviewDisplay(((SurfaceView)this.surface).getHolder());
            CameraCallback callback = controller.cameraCallbackRef.get();
            if(callback != null) {
                callback.onCameraReady();
            }
        } catch (IOException | RuntimeException e) {
            if (SyledexConfig.LogsEnabled) {
                Log.e(CameraPreviewController.TAG, "PreviewDisplay is not set: " + e.getMessage());
            }
            CameraCallback callback = controller.cameraCallbackRef.get();
            if(callback != null) {
                callback.onCameraFailedToOpen("PreviewDisplay is not set: " + e.getMessage());
            }
            // Releasing here leaves camera null, so later preview calls do nothing.
            controller.releaseCamera();
        }
    }
}

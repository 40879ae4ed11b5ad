/*
 * Forwards each filled preview buffer to the weakly held frame consumer with the current preview
 * width, height and format, then queues the same buffer back to the camera.
 */
package app.camera;

import android.hardware.Camera;
import android.util.Log;

import com.syledex.SyledexConfig;
import com.syledex.interfaces.SyledexPreviewFramesCallback;

class PreviewFrameCallback implements Camera.PreviewCallback {

    final PreviewDisplayTask task;

    PreviewFrameCallback(PreviewDisplayTask task) {
        this.task = task;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (data!=null) {
            try {
                Camera.Parameters params = camera.getParameters();
                SyledexPreviewFramesCallback pfc = task.controller.previewCallbackRef.get();
                if(pfc != null) {
                    pfc.previewFrameReceived(data, params.getPreviewSize().width, params.getPreviewSize().height, params.getPreviewFormat(), null);
                }
            } catch (RuntimeException e) {
                if (SyledexConfig.LogsEnabled) {
                    Log.d(CameraPreviewController.TAG, "preview frame is skipped: " + e.getMessage());
                }
            }

            // Requeued even when forwarding fails or the consumer is gone, so the pool keeps its
            // size; the camera reuses the array for later frames once previewFrameReceived
            // returns.
            camera.addCallbackBuffer(data);
        }
    }
}

/*
 * Receives notice that the camera is ready, or a failure with its reason.
 */
package com.syledex.interfaces;

public interface CameraCallback {
    void onCameraReady();

    void onCameraFailedToOpen(String reason);
}

package app.camera.state;

/**
 * Enumeration of camera states
 */
public enum CameraState {
    CAMERA_NOT_READY,
    REQUESTING_PERMISSION,
    CAMERA_READY,
    PREVIEW_ACTIVE,
    DECODING_ACTIVE
}

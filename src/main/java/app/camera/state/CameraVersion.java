package app.camera.state;

/**
 * Enumeration of camera versions
 */

public enum  CameraVersion {
    CAMERA_VERSION_1,
    CAMERA_VERSION_2,
    CAMERA_VERSION_X
}

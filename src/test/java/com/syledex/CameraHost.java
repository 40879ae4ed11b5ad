/*
 * Plays the device's part for the view tests on Robolectric. It registers a back camera as a
 * legacy camera or a Camera2 camera, grants the camera permission, builds an Activity, fires
 * surfaceCreated on the view's preview surface and pushes frames into whichever controller the
 * view made, which it reaches by reflection. It also builds YUV images and decoded results for the
 * engine path. The camera must be registered before the view starts the camera, and the surface
 * created before frames are sent.
 */
package com.syledex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Plays the host's part for the view tests: the Activity, the camera permission, a back camera,
 * the preview surface and its frames.
 */
class CameraHost {

    /** A legacy camera with a torch and zoom ratios 1 to 4, which Robolectric's camera lacks */
    @Implements(Camera.class)
    public static class TorchCamera extends ShadowCamera {
        /**
         * Gives the legacy camera a torch mode and zoom ratios in hundredths, 100 through 400 for
         * 1x to 4x. The max-zoom value 3 is the index of the last ratio.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters params = super.getParameters();
            // The values are added only while the parameters carry no zoom ratios, so they are not
            // set a second time.
            if (params.get("zoom-ratios") == null) {
                params.set("flash-mode-values", "off,torch");
                params.set("zoom-supported", "true");
                params.set("zoom-ratios", "100,200,300,400");
                params.set("max-zoom", "3");
                params.set("zoom", "0");
            }
            return params;
        }
    }

    /** Held strongly, as the engine keeps only a weak reference to it */
    static final Syledex.LicenseCheckListener LICENSE_LISTENER = result -> { };

    /** A config made as an app makes it, on the Application */
    static SyledexConfig newConfig() {
        return new SyledexConfig(RuntimeEnvironment.getApplication(), "TEST-KEY", LICENSE_LISTENER);
    }

    static Activity activity(boolean cameraGranted) {
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void addLegacyCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A 90-degree sensor, as on a phone held upright, so the preview is rotated.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    static void addCamera2() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The flash, a digital-zoom limit of 4 and a 4000 by 3000 active array back the Camera2
        // flash and zoom checks. The zoom check reads the ratio as 4000 over the crop width.
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Both the surface outputs and the YUV_420_888 outputs offer 1280 by 720 and 1920 by 1080,
        // so the preview and the reader can be given sizes.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080)).build());
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics);
    }

    static SyledexView show(Activity activity, SyledexView view) {
        activity.setContentView(view);
        // Runs the main-looper work that setting the content posted, so the view is attached
        // before the test goes on.
        idle();
        return view;
    }

    static SurfaceView surfaceView(SyledexView view) {
        CameraPreviewLayout preview = ReflectionHelpers.getField(view, "previewView");
        return preview.getCameraView();
    }

    /** The host creates the preview surface, as it does once the view is on screen */
    static void createSurface(SyledexView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView(view)).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that registers or removes one during the
        // loop doesn't break the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    static <T> T controllerField(SyledexView view, String name) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "cameraController"), name);
    }

    static Camera legacyCamera(SyledexView view) {
        return controllerField(view, "camera");
    }

    /** The legacy camera delivers one preview frame */
    static void legacyFrame(SyledexView view) {
        Camera camera = legacyCamera(view);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame takes 1.5 bytes per pixel, so a 640 by 480 preview gives 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        idle();
    }

    /** The Camera2 reader receives one frame */
    static void camera2Frame(SyledexView view) {
        ImageReader reader = controllerField(view, "imageReader");
        Surface surface = reader.getSurface();
        // Posting a canvas to the reader's surface queues a frame for the reader; idle then runs
        // the reader listener on the main looper.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle();
    }

    /** A YUV_420_888 frame as a licensed engine hands it back; Robolectric's reader images have no planes */
    static Image yuvImage(int width, int height) {
        return new Image() {
            // Row strides and sizes follow 4:2:0 with a pixel stride of 1. At 640 by 480 the Y
            // plane is 307200 bytes with stride 640, and the U and V planes are 76800 bytes each
            // with stride 320.
            private final Plane[] planes = {plane(width, width * height), plane(width / 2, width * height / 4), plane(width / 2, width * height / 4)};

            @Override
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                return planes;
            }

            @Override
            public void close() {
            }
        };
    }

    private static Image.Plane plane(int rowStride, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    /** A decoded result with its location, as the engine gives after a licensed decode */
    static Syledex.Result result(String text) {
        Syledex.Result result = new Syledex.Result();
        result.textualData = text;
        result.barcodeType = Syledex.BarcodeType.QR;
        result.location = new Syledex.BKLocation();
        // Corners run clockwise from the top left and make a 30 by 20 rectangle from 10,10 to
        // 40,30.
        float[][] corners = {{10, 10}, {40, 10}, {40, 30}, {10, 30}};
        for (int i = 0; i < 4; i++) {
            result.location.points[i] = new Syledex.BKPoint();
            result.location.points[i].x = corners[i][0];
            result.location.points[i].y = corners[i][1];
        }
        return result;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.syledex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.syledex.Syledex;
import com.syledex.SyledexConfig;
import com.syledex.SyledexHelper;
import com.syledex.SyledexView;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.stubs.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library as an app uses it: an Activity shows a SyledexView that scans live, and a picture is
 * scanned. Robolectric is the host, and this class plays the host's part too (marked "Host").
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample {

    /**
     * Callbacks add here and the test polls with a time limit, so an answer that comes later is
     * still read.
     */
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    /**
     * Counted by framesCallback and read only after the main looper has been idled.
     */
    private int frames;

    // The library holds its listeners weakly, so the app keeps them
    private final Syledex.LicenseCheckListener licenseListener = result -> outcomes.add("Licence answer: code " + result.code + ", " + result.message);
    private final SyledexPreviewFramesCallback framesCallback = (bytes, width, height, format, image) -> frames++;
    private final SyledexResultCallback resultCallback = (results, image) -> outcomes.add("Live scan: " + results.length + " barcode(s)");

    @Test
    public void run() throws Exception {
        // Host: the licence server, the camera permission and a back camera
        try (LicenseServer server = new LicenseServer()) {
            // Set before the config is made below, because making the config starts the licence
            // check that answers through licenseListener.
            System.setProperty("syledex.licenseServer", server.url());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Robolectric reports no cameras until one is added. Id 0 is the back camera the view
            // opens.
            ShadowCamera.addCameraInfo(0, info);

            // App: the Activity shows the scanning view, with a config made from the licence key
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SyledexView view = new SyledexView(activity);
            activity.setContentView(view);
            SyledexConfig config = new SyledexConfig(activity, "DEMO-KEY-0001", licenseListener);
            // Waits up to 10 s for the licence answer. If none comes, it prints null.
            System.out.println(outcomes.poll(10, TimeUnit.SECONDS));

            view.setPreviewFramesCallback(framesCallback);
            // The config is set before startScanning, which reads it.
            view.config = config;
            view.startScanning(resultCallback);

            // Host: the preview surface is created and the camera delivers frames
            SurfaceView surface = (SurfaceView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
            SurfaceHolder holder = surface.getHolder();
            // Robolectric never creates the surface itself, so the callbacks are called here. The
            // list is copied in case a callback changes it while it is being walked.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            // Runs the posted work so the camera is open before frames are sent.
            shadowOf(Looper.getMainLooper()).idle();
            // Read by reflection, so the field names must match the view and its controller.
            Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "cameraController"), "camera");
            for (int i = 0; i < 3; i++) {
                // The frame is sized for a 640×480 YUV 4:2:0 buffer: 640*480*3/2 = 460800 bytes.
                shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            }
            // Delivers the frame callbacks that were posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("View state: " + view.getSyledexState() + ", frames seen: " + frames);
            // Polls without waiting, because the frames have already been handled by the idle
            // above.
            System.out.println(outcomes.isEmpty() ? "Live scan: no barcode found (the engine stand-in is unlicensed)" : outcomes.poll());
            view.stopScanning();

            // App: a picture is scanned
            Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.WHITE);
            SyledexHelper.scanImage(picture, config, (results, image) -> outcomes.add("Picture scan: " + results.length + " barcode(s)"));
            // Waits up to 500 × 10 ms = 5 s. The main looper is idled each time so a result posted
            // there is delivered.
            for (int i = 0; i < 500 && outcomes.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(outcomes.poll());
        }
    }
}

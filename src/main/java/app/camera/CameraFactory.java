/*
 * Picks and builds the camera backend, and converts camera2 YUV frames to NV21. create wraps both
 * callbacks in weak references and returns a Camera2Controller only when camera2 is allowed and
 * the chosen camera reports LIMITED or a higher hardware level; otherwise it returns a
 * CameraPreviewController on camera "0". The camera2 check also records the chosen camera id in a
 * static field, which create reads right afterwards. convertToNv21 copies the Y plane row by row,
 * then interleaves V and U samples at half resolution.
 */
package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.os.Build;
import android.util.Log;

import app.camera.state.CameraVersion;

import com.syledex.Syledex;
import com.syledex.SyledexConfig;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CameraFactory {

    private static final String tag = "CameraFactory";
    /**
     * Set as a side effect of isCamera2Supported and shared across calls; it holds the last camera
     * id inspected.
     */
    private static String cameraId;

    public static CameraController create(Context context, boolean forceOldApi, SyledexPreviewFramesCallback previewCallback, CameraCallback cameraCallback) {
        WeakReference<SyledexPreviewFramesCallback> previewCallbackRef  = new WeakReference<>(previewCallback);
        WeakReference<CameraCallback> cameraCallbackRef = new WeakReference<>(cameraCallback);
        if (!forceOldApi) {
            CameraManager manager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                // The version check runs before cameraId is read as an argument, which matters
                // because that check is what assigns it.
                if (CameraFactory.getCameraVersion(manager) == CameraVersion.CAMERA_VERSION_2) return new Camera2Controller(manager, cameraId, previewCallbackRef, cameraCallbackRef);
            }
        }
        // Reached when forceOldApi is set, when the camera service is unavailable, or when the
        // camera2 check fails.
        return new CameraPreviewController("0", previewCallbackRef, cameraCallbackRef);
    }

    private static CameraVersion getCameraVersion(CameraManager manager) {
        return isCamera2Supported(manager) ? CameraVersion.CAMERA_VERSION_2 : CameraVersion.CAMERA_VERSION_1;
    }

    private static boolean isCamera2Supported(CameraManager manager) {
        try {
            CameraCharacteristics characteristics = null;
            // loop through available cameras, stop at the first back-facing one and check its characteristics
            for (String id : manager.getCameraIdList()) {
                characteristics = manager.getCameraCharacteristics(cameraId = id);
                if (CameraCharacteristics.LENS_FACING_BACK == characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    break;
                }
            }

            if (characteristics != null) {
                int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (SyledexConfig.LogsEnabled) Log.i(tag, "INFO_SUPPORTED_HARDWARE_LEVEL: " + level);
                // LEVEL_3 exists only from API 24, so older versions compare just LIMITED and
                // FULL; LEGACY and any other level give false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                            level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                            level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3;
                }
                else {
                    return level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                            level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
                }
            }
            else return false;
        } catch (CameraAccessException | IllegalArgumentException e) {
            if (SyledexConfig.LogsEnabled) Log.e(tag, "camera2 API is not allowed: " + e.getMessage());
            return false;
        }
    }

    public static Syledex.BKImage convertToNv21(Image image) {
        int ySize = image.getWidth() * image.getHeight();
        // Y takes width*height bytes and each chroma plane a quarter of that, so 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] baImage = new byte[ySize + ySize / 4 * 2];

        Image.Plane planeY = image.getPlanes()[0];
        Image.Plane planeU = image.getPlanes()[1];
        Image.Plane planeV = image.getPlanes()[2];
        ByteBuffer bufY = planeY.getBuffer();
        ByteBuffer bufU = planeU.getBuffer();
        ByteBuffer bufV = planeV.getBuffer();

        int rowStride = planeY.getRowStride();
        try {
            // With padded rows, each row starts rowStride bytes after the previous one and only
            // width bytes are copied per row; for example, with stride 704 and width 640, row k is
            // read from offset 704k.
            if (rowStride != image.getWidth()) {
                long offset = -rowStride;
                for (int idX = 0; idX < ySize; idX += image.getWidth()) {
                    offset += rowStride;
                    bufY.position((int) offset);
                    bufY.get(baImage, idX, image.getWidth());
                }
            } else bufY.get(baImage, 0, ySize);

            int rowStridePlaneV = planeV.getRowStride();
            int pixelStridePlaneV = planeV.getPixelStride();

            final int bHeight = image.getHeight() / 2;
            final int bWidth = image.getWidth() / 2;
            int n = ySize;

            // NV21: interleaved V/U samples follow the Y plane
            for (int row = 0; row < bHeight; ++row) {
                for (int col = 0; col < bWidth; ++col) {
                    baImage[n++] = bufV.get((pixelStridePlaneV * col) + (row * rowStridePlaneV));
                    baImage[n++] = bufU.get((pixelStridePlaneV * col) + (row * rowStridePlaneV));
                }
            }
            // clear resets each buffer's position to zero and its limit to the capacity, undoing
            // the positioning done for the Y copy.
            bufY.clear();
            bufV.clear();
            bufU.clear();
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            if (SyledexConfig.LogsEnabled) Log.d(tag, "YUV_420_888 can't be converted to NV21: " + e.getMessage());
        }
        return new Syledex.BKImage(baImage, image.getWidth(), image.getHeight());
    }
}

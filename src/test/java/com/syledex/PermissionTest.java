/*
 * Drives the camera permission flow of a SyledexView through its PermissionFragment, then checks
 * camera-open failures and disconnects. Robolectric records a permission request as a started
 * Intent, which asked() reads. answer() then plays the host's reply into the fragment by tag.
 * After each step the tests run pending main-thread work with idle() and check the view's
 * CameraState and whether the preview was added.
 */
package com.syledex;

import static com.syledex.CameraHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;

import com.syledex.interfaces.CameraCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.camera.state.CameraState;

/**
 * Job 10: the camera permission, asked through PermissionFragment, and a camera that fails to open.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /**
     * Set by openView and used by the helpers below, so each test must call openView first.
     */
    private Activity activity;
    private SyledexView view;

    private void openView() {
        addLegacyCamera();
        // The tests using this host all expect the fragment to ask for the camera permission
        // before the camera opens.
        activity = activity(false);
        view = show(activity, new SyledexView(activity));
    }

    /** Whether the fragment asked the host for the camera permission */
    private boolean asked() {
        // getNextStartedActivity removes the Intent it returns, so each request can be seen only
        // once; the second start in the permanent-denial test relies on this.
        Intent request = shadowOf(activity).getNextStartedActivity();
        return request != null && Arrays.equals(new String[]{Manifest.permission.CAMERA},
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    /** The host answers the permission request that the fragment made */
    private void answer(int result) {
        assertTrue(asked());
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting happens before the result is delivered, so any permission check run inside
            // the fragment's callback already sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        PermissionFragment fragment = (PermissionFragment) activity.getFragmentManager().findFragmentByTag("PermissionFragment");
        // Request code 0 and a one-entry result array, the same shape as a real reply to a
        // single-permission request.
        fragment.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{result});
        idle();
    }

    private boolean previewAdded() {
        // The surface's parent is the preview container; it counts as added once it is a child of
        // the view.
        return view.indexOfChild((android.view.View) surfaceView(view).getParent()) != -1;
    }

    @Test
    public void grantedPermissionStartsThePreview() {
        openView();
        assertFalse(previewAdded());
        view.startCamera();
        idle();
        // startCamera alone only reaches REQUESTING_PERMISSION; the preview appears after the
        // grant, and the surface moves the state to PREVIEW_ACTIVE.
        assertEquals(CameraState.REQUESTING_PERMISSION, view.getSyledexState());
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(previewAdded());
        createSurface(view);
        assertEquals(CameraState.PREVIEW_ACTIVE, view.getSyledexState());
    }

    @Test
    public void deniedPermissionAnswersUnusableAndDropsPendingStarts() {
        openView();
        // One-element arrays let the lambdas write results back. The flash flag starts true, so
        // reading false proves the denial answered the query.
        boolean[] flash = {true};
        float[] zoom = {0};
        view.isFlashAvailable(available -> flash[0] = available);
        view.getMaxZoomFactor(max -> zoom[0] = max);
        view.startCamera();
        idle();
        answer(PackageManager.PERMISSION_DENIED);
        assertFalse(flash[0]);
        // A denied camera answers -1 to the zoom query.
        assertEquals(-1f, zoom[0], 0);
        assertEquals(CameraState.CAMERA_NOT_READY, view.getSyledexState());
        assertFalse(previewAdded());

        // Allowed later in the settings: the camera opens, but the dropped start does not run
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view.isFlashAvailable(available -> flash[0] = available);
        createSurface(view);
        assertEquals(CameraState.CAMERA_READY, view.getSyledexState());
    }

    @Test
    public void interruptedRequestCountsAsDenied() {
        openView();
        boolean[] flash = {true};
        view.isFlashAvailable(available -> flash[0] = available);
        idle();
        assertTrue(asked());
        PermissionFragment fragment = (PermissionFragment) activity.getFragmentManager().findFragmentByTag("PermissionFragment");
        // Empty permission and result arrays mean the request was interrupted, and the view must
        // treat it like a denial.
        fragment.onRequestPermissionsResult(0, new String[0], new int[0]);
        idle();
        assertFalse(flash[0]);
        assertEquals(CameraState.CAMERA_NOT_READY, view.getSyledexState());
    }

    @Test
    public void deniedWithRationaleShowsItAndOkAsksAgain() {
        openView();
        // With the rationale flag on, a denial shows the rationale dialog, and its positive button
        // sends a second request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        view.startCamera();
        idle();
        answer(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bkd_camera_permission_rationale_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(previewAdded());
    }

    @Test
    public void deniedForGoodShowsTheDontAskAgainDialog() {
        openView();
        view.startCamera();
        idle();
        answer(PackageManager.PERMISSION_DENIED);

        // After a denial without rationale, the next start does not ask again. It shows the
        // warning dialog, and its Close button leaves the camera unopened.
        view.startCamera();
        idle();
        assertFalse(asked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bkd_camera_permission_warning), shadowOf(dialog).getTitle().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(CameraState.CAMERA_NOT_READY, view.getSyledexState());
        assertFalse(previewAdded());
    }

    private final List<String> failures = new ArrayList<>();
    /**
     * Records each failure reason in order, so the test can check both how many failures arrived
     * and their text.
     */
    private final CameraCallback cameraCallback = new CameraCallback() {
        @Override
        public void onCameraReady() {
        }

        @Override
        public void onCameraFailedToOpen(String reason) {
            failures.add(reason);
        }
    };

    @Test
    public void cameraThatFailsToOpenReachesTheCallback() {
        // Nothing has been registered with addLegacyCamera or addCamera2 in this test, so opening
        // fails once and the view stays CAMERA_NOT_READY.
        SyledexView legacy = new SyledexView(activity(true));
        show((Activity) legacy.getContext(), legacy);
        legacy.setCameraCallback(cameraCallback);
        createSurface(legacy);
        assertEquals(1, failures.size());
        assertEquals(CameraState.CAMERA_NOT_READY, legacy.getSyledexState());

        addCamera2();
        SyledexView camera2 = new SyledexView(activity(true));
        show((Activity) camera2.getContext(), camera2);
        camera2.setCameraCallback(cameraCallback);
        createSurface(camera2);
        assertEquals(CameraState.CAMERA_READY, camera2.getSyledexState());
        // Robolectric's CameraManager shadow reports a disconnect. The view must pass it on as a
        // failure and drop back to CAMERA_NOT_READY.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).triggerDisconnect();
        idle();
        // The disconnect must come after the earlier failure and be the only new entry.
        assertEquals(List.of(failures.get(0), "Camera disconnected"), failures);
        assertEquals(CameraState.CAMERA_NOT_READY, camera2.getSyledexState());
    }
}

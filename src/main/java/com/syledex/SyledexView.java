package com.syledex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import app.camera.CameraController;
import app.camera.CameraFactory;
import app.camera.state.CameraState;
import app.scanner.overlay.ScanOverlay;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import feedback.AnimationListenerAdapter;
import feedback.ToneBeeper;

import java.lang.ref.WeakReference;

/**
 * View that shows the camera preview and scans barcodes from its frames.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    private final static String TAG = SyledexView.class.getSimpleName();

    /**
     * Scanner configuration.
     * This property must be set before {@link #startScanning(SyledexResultCallback)}
     */
    public SyledexConfig config;

    private ToneBeeper scanBeeper;

    private ViewGroup contentView;

    private CameraPreviewLayout previewView;

    private ScanOverlay previewOverlay;

    private Vibrator vibrator;

    private ScaleGestureDetector scaleDetector;

    private CameraController cameraController;

    private boolean forceLegacyCamera;

    private WeakReference<SyledexPreviewFramesCallback> previewFramesCallback;

    private WeakReference<CameraCallback> cameraCallback;

    private WeakReference<FlashAvailableCallback> flashAvailableCallback;

    private WeakReference<MaxZoomAvailableCallback> maxZoomAvailableCallback;

    private WeakReference<SyledexResultCallback> resultCallback;

    private CameraState cameraState;

    private boolean cameraStartPending;

    private boolean scanPending;

    private Handler handler;

    /**
     * Ready means the camera is open but no preview is running; the preview states are separate
     * values.
     */
    private boolean isCameraReady() {
        return cameraState == CameraState.CAMERA_READY;
    }

    /**
     * Decoding counts as an active preview, so the flash, zoom and stop paths treat both states
     * alike.
     */
    private boolean isPreviewActive() {
        return cameraState == CameraState.PREVIEW_ACTIVE || cameraState == CameraState.DECODING_ACTIVE;
    }

    /**
     * Usable covers every state in which the controller can answer zoom and flash queries.
     */
    private boolean isCameraUsable() {
        return isCameraReady() ||
               cameraState == CameraState.PREVIEW_ACTIVE ||
               cameraState == CameraState.DECODING_ACTIVE;
    }

    public SyledexView(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * Constructs a SyledexView
     *
     * @param context           Activity context
     * @param forceLegacyCamera whether the legacy camera implementation should be used
     */
    public SyledexView(Context context, boolean forceLegacyCamera) {
        super(context);
        this.forceLegacyCamera = forceLegacyCamera;
        init(context, null);
    }

    public SyledexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyledexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attribute is read here, before init, because init passes forceLegacyCamera to
        // CameraFactory.create and the choice cannot change later.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SyledexView, 0, 0);
        try {
            // A malformed attribute falls back to false rather than failing construction of the
            // view.
            forceLegacyCamera = a.getBoolean(R.styleable.SyledexView_forceLegacyCameraEnabled, false);
        } catch (RuntimeException e) {
            forceLegacyCamera = false;
            if (SyledexConfig.LogsEnabled)
                Log.d(TAG, "forceLegacyCameraEnabled attribute: " + e.getLocalizedMessage());
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        init(context, attrs);
    }

    // Initializes view, called from the constructors
    private void init(Context context, AttributeSet attrs) {
        // Callbacks from the camera may arrive off the main thread, so view changes are posted
        // through this main-looper handler.
        handler = new Handler(Looper.getMainLooper());
        cameraState = CameraState.CAMERA_NOT_READY;

        // This view is passed twice, as the frames callback and as the camera callback.
        cameraController = CameraFactory.create(context, forceLegacyCamera, this, this);

        cameraStartPending = false;
        scanPending = false;
        // The attribute values are applied through the public setters, so the controller must
        // already exist at this point.
        setAttributeValuesOrDefault(attrs);
        previewView = new CameraPreviewLayout(context);
        // The preview stays invisible until the first frame arrives while a preview is active,
        // which keeps a stale or black surface hidden.
        previewView.setVisibility(INVISIBLE);
        previewView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector is created further down in this method, but touches can only arrive
                // after construction, so it is set by then.
                scaleDetector.onTouchEvent(event);
                return true;
            }
        });

        ((SurfaceView) previewView.getCameraView()).getHolder().addCallback(this);

        // Without camera permission the preview is not added; showPreview adds it at index 0 once
        // permission is granted.
        if (PermissionFragment.hasPermission(context, Manifest.permission.CAMERA)) {
            addView(previewView);
        }

        // contentView is only found for an Activity context; without it, layout and orientation
        // changes are not tracked.
        if (context instanceof Activity) {
            contentView = ((Activity) context).findViewById(android.R.id.content);
        }

        // Initialize the ScaleGestureDetector with a simple scale listener
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Ensure pinch-to-zoom is enabled in the config
                if (config != null && config.isPinchToZoomEnabled()) {
                    if (isPreviewActive()) {
                        // The pinch scale is applied on top of the current ratio. For example, a
                        // ratio of 2.0 and a pinch factor of 1.1 give 2.2.
                        float scaleFactor = cameraController.getZoomRatio();
                        scaleFactor *= detector.getScaleFactor();
                        // Apply the zoom only within the camera's range and if the factor has changed
                        if (scaleFactor >= 1.0f && scaleFactor <= cameraController.getMaxZoom()) {
                            if (scaleFactor != cameraController.getZoomRatio()) {
                                cameraController.setZoom(scaleFactor);
                            }
                        }
                    }
                }
                return true; // Return true to indicate the event was handled
            }
        });
        previewOverlay = new ScanOverlay(previewView);
        scanBeeper = new ToneBeeper();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean isForceLegacyCameraEnabled() {
        return forceLegacyCamera;
    }

    private void setAttributeValuesOrDefault(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a;
            // The view's own styled attributes are read a second time here, apart from the
            // forceLegacyCamera read in the constructor.
            a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SyledexView, 0, 0);
            try {
                // Each attribute has its own try block, so a bad zoom value still lets the flash
                // value be applied.
                setZoomFactor(a.getFloat(R.styleable.SyledexView_zoomFactor, 1.0f));
            } catch (RuntimeException e) {
                setZoomFactor(1.0f);
                if (SyledexConfig.LogsEnabled)
                    Log.d(TAG, "ZoomFactor attribute: " + e.getLocalizedMessage());
            }
            try {
                setFlashEnabled(a.getBoolean(R.styleable.SyledexView_flashEnabled, false));
            } catch (RuntimeException e) {
                setFlashEnabled(false);
                if (SyledexConfig.LogsEnabled)
                    Log.d(TAG, "FlashEnabled attribute: " + e.getLocalizedMessage());
            }
            if (a != null) {
                a.recycle();
            }
        } else {
            setZoomFactor(1.0f);
            setFlashEnabled(false);
        }
    }

    // Answers waiting callbacks and runs a scan or camera start that was requested earlier
    private void applyPendingRequests() {
        // Waiting flash and zoom callbacks are answered on every camera outcome, success or
        // failure, and then cleared.
        notifyFlashAndZoomCallbacks();
        if (isCameraReady()) {
            // A pending scan takes priority over a pending camera start, because startScanning
            // also starts the camera.
            if (scanPending && config != null) {
                // Need to start scanning
                startScanning(resultCallback.get());
            } else if (cameraStartPending) {
                // Need to start camera preview
                startCamera();
            }
        }
        // Both flags are cleared even when the camera is not ready, so a failed open drops the
        // requests instead of retrying them.
        scanPending = false;
        cameraStartPending = false;
    }

    // Answers the pending flash and max zoom requests
    private void notifyFlashAndZoomCallbacks() {
        if (flashAvailableCallback != null) {
            FlashAvailableCallback cb = flashAvailableCallback.get();
            if (cb != null) {
                // The torch availability is reported only when the camera is usable.
                cb.onFlashAvailable(isCameraUsable() && cameraController.isTorchAvailable());
            }
            flashAvailableCallback = null;
        }
        if (maxZoomAvailableCallback != null) {
            MaxZoomAvailableCallback cb = maxZoomAvailableCallback.get();
            if (cb != null) {
                // A value of -1 tells the caller that the maximum zoom is unknown because the
                // camera is not usable.
                cb.onMaxZoomAvailable(isCameraUsable() ? cameraController.getMaxZoom() : -1.0f);
            }
            maxZoomAvailableCallback = null;
        }
    }

    // Turns the torch off, marks the camera as ready and hides the preview
    private void resetPreview() {
        // The torch is switched off only while a preview is active, before the state drops to
        // ready.
        if (isPreviewActive()) {
            cameraController.stopPreview(false);
        }
        cameraState = CameraState.CAMERA_READY;
        // Visibility is changed on the main thread because this method can run from a decode
        // callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                previewView.setVisibility(INVISIBLE);
            }
        });
    }

    // Requesting permission to use the camera
    private void requestCameraPermission() {
        // A repeated call during a permission request returns here, so only one request is ever in
        // flight.
        if (cameraState == CameraState.REQUESTING_PERMISSION) {
            return;
        }
        cameraState = CameraState.REQUESTING_PERMISSION;
        PermissionFragment.requestPermission(getContext(), Manifest.permission.CAMERA, new PermissionFragment.PermissionCallback() {
            @Override
            public void onResult(int result) {
                // The state is reset before the result is checked, so a denial leaves the camera
                // in the not-ready state.
                cameraState = CameraState.CAMERA_NOT_READY;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // On a grant, showPreview adds the surface; surfaceCreated then starts the
                    // camera flow that ends in onCameraReady.
                    showPreview();
                } else {
                    // On a denial, waiting callbacks get the unusable answers and pending requests
                    // are dropped.
                    notifyFlashAndZoomCallbacks();
                    scanPending = false;
                    cameraStartPending = false;
                }
            }
        });
    }

    // Adds the preview view to this layout if it is not there yet
    private void showPreview() {
        // The preview is added at index 0 so it sits under any other children, such as the
        // overlay.
        if (indexOfChild(previewView) == -1) {
            try {
                previewView.setVisibility(INVISIBLE);
                // An add that fails because the view is already attached or in a bad state is
                // ignored; the index check covers the usual case.
                addView(previewView, 0);
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalStateException ignored) {
            }
        }
    }

    // Handles the results from decoding and their locations
    private void handleResults(final Syledex.Result[] results, final Syledex.BKImage im) {
        if (config == null) {
            stopScanning();
            deliverResults(results, null, im);
        } else {
            // Locations are only extracted when the preview outline or the result image will use
            // them.
            final Syledex.BKLocation[] locations = (config.isLocationInPreviewEnabled() || (resultCallback.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled()) ?
                                                     ImageUtils.extractLocations(results) : null);
            if (config.isLocationInPreviewEnabled() && locations != null && locations.length > 0 && im != null) {
                final int pw = ((SurfaceView) previewView.getCameraView()).getMeasuredWidth();
                final int ph = ((SurfaceView) previewView.getCameraView()).getMeasuredHeight();
                // When the session closes on a result, stopping and delivery wait for the outline
                // animation to start, so the outline is drawn before the preview is hidden.
                if (config.isCloseSessionOnResultEnabled()) {
                    // Close the decoding session and deliver the results once the outline animation starts
                    AnimationListenerAdapter animationEndListener = new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            stopScanning();
                            deliverResults(results, locations, im);
                        }
                    };
                    previewOverlay.drawLocations(im.width, im.height, pw, ph, locations,
                            config.getLocationLineColor(), config.getLocationLineWidth(), animationEndListener);
                    // This return keeps the results from being delivered twice, since the
                    // animation listener delivers them.
                    return;
                } else {
                    // Do not close the decoding session
                    previewOverlay.drawLocations(im.width, im.height, pw, ph, locations,
                            config.getLocationLineColor(), config.getLocationLineWidth(), null);
                }
            } else if (config.isCloseSessionOnResultEnabled()) {
                // Close the decoding session
                // No animation callback
                stopScanning();
            }
            deliverResults(results, locations, im);
        }
    }

    // Creates the result image if needed and passes the results to the callback
    private void deliverResults(final Syledex.Result[] results, final Syledex.BKLocation[] locations, final Syledex.BKImage im) {
        if (resultCallback.get() != null) {
            Bitmap resultImage = null;
            if (config != null && config.isImageResultEnabled() && im != null) {
                int rotation = 0;
                Display display = getDisplay();
                if (display != null) {
                    rotation = display.getRotation();
                }

                int pw = ((SurfaceView) previewView.getCameraView()).getMeasuredWidth();
                int ph = ((SurfaceView) previewView.getCameraView()).getMeasuredHeight();
                // The result image maps the frame to both the view size and the surface size, with
                // the display rotation applied.
                resultImage = ImageUtils.createResultImage(im, rotation, this.getWidth(), this.getHeight(), pw, ph,
                        (config.isLocationInImageResultEnabled() ? locations : null),
                        config.getLocationLineColor(), config.getLocationLineWidth());
            }
            // The weak reference is read again here, so a callback collected in the meantime is
            // handled by notifyScanFinished.
            ImageUtils.notifyScanFinished(resultCallback.get(), results, resultImage);
        }
    }

    // Updates the region of interest
    private void updateRegionOfInterest(boolean forceUpdate) {
        Display display = getDisplay();
        if (display != null && config != null) {
            int pw = ((SurfaceView) previewView.getCameraView()).getMeasuredWidth();
            int ph = ((SurfaceView) previewView.getCameraView()).getMeasuredHeight();
            // The decoder ROI is recalculated from the rotation and the sizes; forceUpdate is set
            // after a layout change.
            boolean changed = config.updateDecoderRegionOfInterest(forceUpdate, display.getRotation(),
                    this.getWidth(), this.getHeight(), pw, ph);
            if (config.isRegionOfInterestVisible()
                    && (changed
                        || isRoiChanged(config))) {
                previewOverlay.updateRect(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(),
                        config.getRoiOverlayBackgroundColor(), 15);
            }
        }
    }

    // Checks for the ROI style changes
    private boolean isRoiChanged(SyledexConfig config) {
        return config.getRoiLineColor() != previewOverlay.getRectColor() ||
               config.getRoiLineWidth() != previewOverlay.getRectStrokeWidth() ||
               config.getRoiOverlayBackgroundColor() != previewOverlay.getRectFillColor();
    }

    // Triggers the beeper
    private void playBeep() {
        if (config != null && config.isBeepOnSuccessEnabled()) {
            scanBeeper.beep();
        }
    }

    // Triggers the vibrator
    private void vibrateOnSuccess() {
        if (config != null && config.isVibrateOnSuccessEnabled() && vibrator != null) {
            // Any vibration still running is cancelled first, so quick results do not pile up.
            vibrator.cancel();
            vibrator.vibrate(150);
        }
    }

    /**
     * Register a callback when preview frames are available.
     * Callback will be posted to the main looper.
     *
     * @param callback a callback or null if the callback should be removed
     */
    @SuppressWarnings("unused")
    public void setPreviewFramesCallback(SyledexPreviewFramesCallback callback) {
        // A null callback is also wrapped, and get then returns null, which onPreviewFrame treats
        // as no listener.
        previewFramesCallback = new WeakReference<>(callback);
    }

    /**
     * Register a callback for the camera (called when the camera is ready or failed to open)
     *
     * @param callback a callback or null if the callback should be removed
     */
    @SuppressWarnings("unused")
    public void setCameraCallback(CameraCallback callback) {
        cameraCallback = new WeakReference<>(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (SyledexConfig.LogsEnabled)
            Log.i(TAG, "surfaceCreated: " + holder);
        if (config != null) {
            // The configured resolution is set before the surface is attached, with the restart
            // flag false.
            cameraController.setResolution(config.getSyledexResolution(), false);
        }
        cameraController.attachSurface(previewView.getCameraView());
        if (contentView != null) {
            // The listener is removed first so that a surface created again does not register it
            // twice.
            contentView.removeOnLayoutChangeListener(layoutChangeListener);
            contentView.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (SyledexConfig.LogsEnabled)
            Log.i(TAG, "surfaceChanged: " + holder + " " + width + " x " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (SyledexConfig.LogsEnabled)
            Log.i(TAG, "surfaceDestroyed: " + holder);
        // The state drops to not ready so later requests wait for the camera to become ready
        // again.
        cameraState = CameraState.CAMERA_NOT_READY;
        if (contentView != null) {
            contentView.removeOnLayoutChangeListener(layoutChangeListener);
        }
        // The camera is released when the surface is destroyed, and the controller is reset for
        // the next surface.
        cameraController.releaseCamera();
        handler.post(new Runnable() {
            @Override
            public void run() {
                previewView.setVisibility(INVISIBLE);
            }
        });
    }

    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (cameraController != null) {
                // A zero-sized old layout is the first layout pass, so it is skipped; only a real
                // change in bounds, such as a rotation, restarts the preview and forces the ROI to
                // update.
                if (oldRight > 0 && oldBottom > 0 && (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)) {
                    ((SurfaceView) previewView.getCameraView()).requestLayout();
                    cameraController.updateDisplayOrientation();
                    updateRegionOfInterest(true);
                    if (SyledexConfig.LogsEnabled)
                        Log.i(TAG, "Orientation is changed");
                }
            }
        }
    };

    @Override
    public void onCameraReady() {
        if (SyledexConfig.LogsEnabled)
            Log.i(TAG, "Camera is ready");
        // The state is set before applyPendingRequests, which only runs the pending work when the
        // camera is ready.
        cameraState = CameraState.CAMERA_READY;
        applyPendingRequests();
        if (cameraCallback != null) {
            // The user callback is posted so it always runs on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CameraCallback cb = cameraCallback.get();
                    if (cb != null) {
                        cb.onCameraReady();
                    }
                }
            });
        }
    }

    @Override
    public void onCameraFailedToOpen(final String message) {
        Log.e(TAG, message);
        // The pending requests are still applied so that waiting flash and zoom callbacks get the
        // unusable answers.
        cameraState = CameraState.CAMERA_NOT_READY;
        applyPendingRequests();
        if (cameraCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CameraCallback cb = cameraCallback.get();
                    if (cb != null) {
                        cb.onCameraFailedToOpen(message);
                    }
                }
            });
        }
    }

    /**
     * Returns the current state of the barcode scanner.
     *
     * @return scanner state
     */
    @SuppressWarnings("unused")
    public CameraState getSyledexState() {
        return cameraState;
    }

    /**
     * Asynchronous method for obtaining the maximum supported zoom factor of the device.
     * If the camera permission has not been granted yet, it is requested first.
     * If the camera is not ready yet, the callback is called once it is.
     *
     * @param callback a callback receiving the maximum zoom factor
     */
    @SuppressWarnings("unused")
    public void getMaxZoomFactor(MaxZoomAvailableCallback callback) {
        if (!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            maxZoomAvailableCallback = new WeakReference<>(callback);
            // The callback is kept weakly and answered from applyPendingRequests or from a
            // permission denial.
            requestCameraPermission();  // camera initialization happens during this
        } else if (isCameraUsable()) {
            maxZoomAvailableCallback = null;
            // When the camera is usable, the answer is given at once on the calling thread.
            callback.onMaxZoomAvailable(cameraController.getMaxZoom());
        } else {
            maxZoomAvailableCallback = new WeakReference<>(callback);
            showPreview();
        }
    }

    /**
     * Sets the zoom factor of the camera. The default value is 1.
     *
     * @param zoomFactor zoom factor of the camera video feed
     */
    @SuppressWarnings("unused")
    public void setZoomFactor(float zoomFactor) {
        // Before the preview is active the value is stored, and applied when the preview starts.
        if (isPreviewActive()) {
            cameraController.setZoom(zoomFactor);
        } else {
            cameraController.setRequestedZoom(zoomFactor);
        }
    }

    /**
     * Asynchronous method for checking if flash is available on the device.
     * If the camera permission has not been granted yet, it is requested first.
     * If the camera is not ready yet, the callback is called once it is.
     *
     * @param callback a callback receiving whether the flash is available
     */
    @SuppressWarnings("unused")
    public void isFlashAvailable(FlashAvailableCallback callback) {
        if (!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            flashAvailableCallback = new WeakReference<>(callback);
            requestCameraPermission();  // camera initialization happens during this
        } else if (isCameraUsable()) {
            flashAvailableCallback = null;
            callback.onFlashAvailable(cameraController.isTorchAvailable());
        } else {
            flashAvailableCallback = new WeakReference<>(callback);
            showPreview();
        }
    }

    /**
     * Toggles the flash on and off.
     *
     * @param on 'true' to switch the flash on, 'false' to switch it off
     */
    @SuppressWarnings("unused")
    public void setFlashEnabled(boolean on) {
        // Before the preview is active the value is stored, and applied when the preview starts.
        if (isPreviewActive()) {
            cameraController.setTorch(on);
        } else {
            cameraController.setRequestedTorch(on);
        }
    }

    /**
     * Asynchronous method for starting a new preview session. The camera permission is requested first if needed.
     * <p><small><strong>Note:</strong>A configuration is not required for starting the preview.</small></p>
     */
    @SuppressWarnings("unused")
    public void startCamera() {
        if (!isPreviewActive()) {
            if (!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                cameraStartPending = true;
                requestCameraPermission();
            } else if (isCameraReady()) {
                // A resolution change reopens the camera first; onCameraReady then runs the
                // pending start again.
                if (config != null && cameraController.getResolution() != config.getSyledexResolution()) {
                    cameraStartPending = true;
                    cameraController.setResolution(config.getSyledexResolution(), true);
                } else {
                    // The state is set before the preview starts, because frames check the state.
                    cameraState = CameraState.PREVIEW_ACTIVE;
                    cameraController.startPreview();
                }
            } else {
                cameraStartPending = true;
                showPreview();
            }
        }
    }

    /**
     * Asynchronous method for starting a new scanning session.
     * The method can be called only after a valid configuration has been set.
     * <p><small><strong>Note:</strong>Calling this method while the scanner is already decoding has no effect.</small></p>
     *
     * @param callback implemented listener for the listener callback function
     * @throws NullPointerException when the view's config property has not been set
     */
    @SuppressWarnings("unused")
    public void startScanning(SyledexResultCallback callback) throws NullPointerException {
        if (config != null) {
            // A second call while decoding returns before the callback is replaced.
            if (cameraState == CameraState.DECODING_ACTIVE) {
                return;
            }
            resultCallback = new WeakReference<>(callback);
            if (!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                scanPending = true;
                requestCameraPermission();
            } else if (isCameraReady() || cameraState == CameraState.PREVIEW_ACTIVE) {
                // The resolution is only changed when the camera is ready; during an active
                // preview the current resolution is kept.
                if (isCameraReady() && cameraController.getResolution() != config.getSyledexResolution()) {
                    scanPending = true;
                    cameraController.setResolution(config.getSyledexResolution(), true);
                } else {
                    // startCamera does nothing if the preview is already active; the state then
                    // moves on to decoding.
                    startCamera();
                    cameraState = CameraState.DECODING_ACTIVE;
                    if (config.isRegionOfInterestVisible()) {
                        previewOverlay.showRect(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(),
                                                config.getRoiOverlayBackgroundColor(), 15);
                    }
                    if (config.isLocationInPreviewEnabled()) {
                        previewOverlay.showOutline();
                    }
                }
            } else {
                scanPending = true;
                showPreview();
            }
        } else {
            // A missing config is reported by throwing, as the method's documentation states.
            throw new NullPointerException("config property needs to be set in order to start scanning process");
        }
    }

    /**
     * Stops the current scanning session.
     * Disables the flash, clears the location outline and the region of interest and hides the preview.
     */
    @SuppressWarnings("unused")
    public void stopScanning() {
        if (isPreviewActive()) {
            // The state moves to preview first, and then resetPreview marks the camera as ready.
            cameraState = CameraState.PREVIEW_ACTIVE;
            previewOverlay.hideOutline();
            previewOverlay.hideRect();
            resetPreview();
        }
    }

    /**
     * Pauses the current scanning session.
     * Frames are no longer decoded while the camera preview keeps running.
     */
    @SuppressWarnings({"unused"})
    public void pauseScanning() {
        if (isPreviewActive()) {
            cameraState = CameraState.PREVIEW_ACTIVE;
        }
    }

    @Override
    public void previewFrameReceived(final byte[] data, final int width, final int height, final int format, final Image image) {
        // The preview is only shown once frames are arriving while a preview is active.
        if (previewView.getVisibility() != VISIBLE && isPreviewActive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    previewView.setVisibility(VISIBLE);
                }
            });
        }

        // Frames go to the decoder only in the decoding state; every other frame goes to the
        // frames callback.
        if (cameraState == CameraState.DECODING_ACTIVE && config != null) {
            updateRegionOfInterest(false);
            if (data != null) {
                Syledex.BKImage im = new Syledex.BKImage(data, width, height);
                Syledex.DecodeImageAsync(config.getDecoderConfig(), im, new DecodedImageListener(new WeakReference<>(this), format));
            } else if (image != null) {
                // When the decoder does not accept the image it returns -1, and the image is
                // closed here because no listener will do it.
                if (Syledex.DecodeImageAsync(config.getDecoderConfig(), image, new DecodedFrameListener(new WeakReference<>(this))) == -1) {
                    image.close();
                }
            }
        } else {
            onPreviewFrame(data, width, height, format, image);
        }
    }

    void onDecodedResults(Syledex.Result[] results, final Syledex.BKImage im) {
        // Results that arrive after the session has stopped or paused are dropped.
        if (cameraState != CameraState.DECODING_ACTIVE) {
            return;
        }

        if (config != null && config.isCloseSessionOnResultEnabled()) {
            // The state leaves decoding at once so that later async results are ignored.
            cameraState = CameraState.PREVIEW_ACTIVE;
        }
        playBeep();
        vibrateOnSuccess();
        handleResults(results, im);
    }

    void onPreviewFrame(final byte[] data, final int width, final int height, final int format, final Image image) {
        // Whoever receives an Image owns it: the callback if one is set and still reachable,
        // otherwise it is closed here.
        if (previewFramesCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SyledexPreviewFramesCallback cb = previewFramesCallback.get();
                    if (cb != null) {
                        cb.previewFrameReceived(data, width, height, format, image);
                    } else if (image != null) {
                        image.close();
                    }
                }
            });
        } else if (image != null) {
            image.close();
        }
    }
}

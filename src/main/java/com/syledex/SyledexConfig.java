package com.syledex;

import android.content.Context;
import android.graphics.Color;
import android.view.Surface;

import com.syledex.enums.SyledexResolution;

/**
 * Holds the decoder configuration plus the display and behaviour options for the scanning view.
 * The region of interest is kept as screen percentages and converted to frame coordinates only
 * when pushed to the decoder.
 */
public class SyledexConfig {
    /**
     * If true, logging of the Syledex library is enabled
     */
    public static boolean LogsEnabled = false;

    private final Syledex.Config decoderConfig;
    private int locationLineColor;
    private float locationLineWidth;
    private boolean closeSessionOnResultEnabled, imageResultEnabled, locationInImageResultEnabled;
    /**
     * Package-private. Holds the last rectangle pushed to the decoder, or null if none has been
     * sent yet.
     */
    Syledex.BKRect lastRegionOfInterest;
    private Syledex.BKRect regionOfInterest;
    private boolean locationInPreviewEnabled;
    private boolean pinchToZoomEnabled, regionOfInterestVisible;
    private int roiOverlayBackgroundColor, roiLineColor;
    private float roiLineWidth;
    private SyledexResolution syledexResolution;
    private boolean beepOnSuccessEnabled, vibrateOnSuccessEnabled;

    /**
     * Create and configure the Syledex library with your license key
     *
     * @param licenseKey     the Syledex license key
     * @param licenseChecker license key valid/invalid listener
     */
    public SyledexConfig(Context context, String licenseKey, Syledex.LicenseCheckListener licenseChecker) {
        // The application context is passed so the library does not hold on to an Activity.
        decoderConfig = Syledex.InitializeWithLicenseKey(context.getApplicationContext(), licenseKey, licenseChecker);
        // Must run right after initialization and before any option on decoderConfig is read or
        // changed.
        decoderConfig.ConfigInit();

        /* Init barcode location lines */
        locationLineWidth = 4f;
        locationLineColor = Color.RED;

        /* Default the ROI lines are set to red */
        roiLineWidth = 3f;
        roiLineColor = Color.RED;
        roiOverlayBackgroundColor = DefaultSettings.OVERLAY_COLOR;

        closeSessionOnResultEnabled = true;
        imageResultEnabled = false;
        locationInImageResultEnabled = false;

        /* The maximum threads that can be used by Syledex engine. Default is at most 2 */
        SetThreadsLimit(Math.min(2, Runtime.getRuntime().availableProcessors()));

        /* This is the overall region of interest in percentage of the screen
         * The ROI is centered on the screen */
        regionOfInterest = new Syledex.BKRect(3, 20, 94, 60);
        locationInPreviewEnabled = true;
        pinchToZoomEnabled = false; /* Default pinch to zoom is turned off */
        regionOfInterestVisible = true; /* The ROI lines are shown by default */

        syledexResolution = DefaultSettings.DEFAULT_RESOLUTION;
        beepOnSuccessEnabled = true;
        vibrateOnSuccessEnabled = true;
    }

    /**
     * Returns the current threads limit used by the barcode engine
     *
     * @return The maximum threads that can be used by Syledex engine
     */
    public static int GetThreadsLimit() {
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads);
    }

    /**
     * Sets the threads limit that will be used by the barcode engine
     *
     * @param threadsLimit The maximum threads that can be used by Syledex engine
     */
    public static void SetThreadsLimit(int threadsLimit) {
        // Limits above the core count are rejected. Zero and negative values are not checked here
        // and go straight to the engine.
        if (threadsLimit <= Runtime.getRuntime().availableProcessors()) {
            Syledex.SetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads, threadsLimit);
        } else {
            throw new IllegalArgumentException("threadsLimit exceed the number of available CPU cores");
        }
    }

    /**
     * Get the Syledex Decoder configuration
     *
     * @return The Syledex Decoder configuration
     */
    public Syledex.Config getDecoderConfig() {
        return decoderConfig;
    }

    /**
     * Get the barcode location line color
     * <p>
     * Default: {@link Color#RED}
     */
    public int getLocationLineColor() {
        return locationLineColor;
    }

    /**
     * Set the barcode location line color
     * <p>
     * Default: {@link Color#RED}
     */
    public void setLocationLineColor(int locationLineColor) {
        this.locationLineColor = locationLineColor;
    }

    /**
     * Get the barcode location line width
     * <p>
     * Default: 4f
     */
    public float getLocationLineWidth() {
        return locationLineWidth;
    }

    /**
     * Set the barcode location line width
     * <p>
     * Default: 4f
     */
    public void setLocationLineWidth(float locationLineWidth) {
        this.locationLineWidth = locationLineWidth;
    }

    /**
     * Get the ROI lines color
     * <p>
     * Default: {@link Color#RED}
     */
    public int getRoiLineColor() {
        return roiLineColor;
    }

    /**
     * Set the ROI lines color
     * <p>
     * Default: {@link Color#RED}
     */
    public void setRoiLineColor(int roiLineColor) {
        this.roiLineColor = roiLineColor;
    }

    /**
     * Get the ROI lines width
     * <p>
     * Default: 3f
     */
    public float getRoiLineWidth() {
        return roiLineWidth;
    }

    /**
     * Set the ROI lines width
     * <p>
     * Default: 3f
     */
    public void setRoiLineWidth(float roiLineWidth) {
        this.roiLineWidth = roiLineWidth;
    }

    /**
     * Get the overlay color that is present around the ROI lines
     * <p>
     * Default: {@link DefaultSettings#OVERLAY_COLOR}
     */
    public int getRoiOverlayBackgroundColor() {
        return roiOverlayBackgroundColor;
    }

    /**
     * Set the overlay color that is present around the ROI lines
     * <p>
     * Default: {@link DefaultSettings#OVERLAY_COLOR}
     */
    public void setRoiOverlayBackgroundColor(int roiOverlayBackgroundColor) {
        this.roiOverlayBackgroundColor = roiOverlayBackgroundColor;
    }

    /**
     * Returns if the scanning activity and the syledex session are closed automatically when a barcode is recognized.
     * <p>
     * Default: true
     */
    public boolean isCloseSessionOnResultEnabled() {
        return closeSessionOnResultEnabled;
    }

    /**
     * Set that the scanning activity and the syledex session are closed automatically when a barcode is recognized
     * <p>
     * Default: true
     */
    public void setCloseSessionOnResultEnabled(boolean closeSessionOnResultEnabled) {
        this.closeSessionOnResultEnabled = closeSessionOnResultEnabled;
    }

    /**
     * Is image result processing enabled
     * <p>
     * Default: false
     */
    public boolean isImageResultEnabled() {
        return imageResultEnabled;
    }

    /**
     * Set enabled image result processing
     * <p>
     * Default: false
     */
    public void setImageResultEnabled(boolean imageResultEnabled) {
        this.imageResultEnabled = imageResultEnabled;
    }

    /**
     * Is show location in image result enabled
     * <p>
     * Default: false
     */
    public boolean isLocationInImageResultEnabled() {
        return locationInImageResultEnabled;
    }

    /**
     * Set show barcode location in the image result
     * <p>
     * Default: false
     */
    public void setLocationInImageResultEnabled(boolean locationInImageResultEnabled) {
        this.locationInImageResultEnabled = locationInImageResultEnabled;
    }

    /**
     * This is the overall region of interest in percentage of the screen.
     * <p>
     * Default: left 3, top 20, width 94, height 60
     */
    public Syledex.BKRect getRegionOfInterest() {
        // Returns a fresh copy so callers cannot mutate the stored rectangle and bypass the checks
        // in setRegionOfInterest.
        return new Syledex.BKRect(regionOfInterest.left, regionOfInterest.top, regionOfInterest.width, regionOfInterest.height);
    }

    /**
     * Set overall region of interest in percentage of the screen.
     * <p>
     * Default: left 3, top 20, width 94, height 60
     */
    public void setRegionOfInterest(float left, float top, float width, float height) {
        // The values are percentages of the screen, so the offsets must stay within 0..99.
        if (left < 0 || left > 99 || top < 0 || top > 99)
            throw new IllegalArgumentException("left and top must be between 0 and 99");

        // A zero or negative size is rejected. Fractional sizes above 0 but below 1 pass, despite
        // the message.
        if (width > 100 || width <= 0 || height > 100 || height <= 0)
            throw new IllegalArgumentException("width and height must be between 1 and 100");

        // The rectangle must also fit inside the screen. For example, left 10 with width 95 is
        // rejected because 105 > 100.
        if (left + width > 100 || top + height > 100)
            throw new IllegalArgumentException("left + width and top + height must be <= 100");

        // A new object is created on each set, so updateDecoderRegionOfInterest sees the change
        // even though it holds the previous reference.
        regionOfInterest = new Syledex.BKRect(left, top, width, height);
    }

    /**
     * Pushes the ROI to the decoder only when forced, never sent before, or changed since the last
     * push. It returns true only when it pushed. The sizes are used as float ratios, so a zero
     * destination dimension on a differing axis yields infinite or NaN percentages.
     */
    boolean updateDecoderRegionOfInterest(boolean forceUpdate, int rotation, int widthSource, int heightSource, int widthDestination, int heightDestination) {
        // The fields are compared one by one rather than by reference. If regionOfInterest were
        // modified in place, lastRegionOfInterest would change with it, because the end of this
        // method stores the same object.
        if (forceUpdate || lastRegionOfInterest == null ||
                lastRegionOfInterest.left != regionOfInterest.left || lastRegionOfInterest.top != regionOfInterest.top || lastRegionOfInterest.width != regionOfInterest.width || lastRegionOfInterest.height != regionOfInterest.height) {
            float left = regionOfInterest.left;
            float top = regionOfInterest.top;
            float width = regionOfInterest.width;
            float height = regionOfInterest.height;

            // Any other rotation value falls through, and the untransformed percentages are sent
            // to the decoder.
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    // Only one axis is rebased. If the heights match, only the width is adjusted,
                    // and if both match the percentages pass through unchanged.
                    if (heightSource != heightDestination) {
                        // When the source is shorter than the destination, the source is centred
                        // with equal bands above and below, so the screen percentage is rebased
                        // onto the full height. For example, with source 1000, destination 1200
                        // and top 20, the result is (100 + 200) / 1200 * 100 = 25.
                        top = ((float) (heightDestination - heightSource) / 2 + (top / 100 * heightSource)) / heightDestination * 100;
                        // Only the height is rescaled, not offset. With the same numbers, a height
                        // of 60 becomes 600 / 1200 * 100 = 50.
                        height = (height / 100 * heightSource) / heightDestination * 100;
                    } else if (widthSource != widthDestination) {
                        left = ((float) (widthDestination - widthSource) / 2 + (left / 100 * widthSource)) / widthDestination * 100;
                        width = (width / 100 * widthSource) / widthDestination * 100;
                    }

                    //Rotate region of interest
                    float tempTop = top;
                    top = 100 - (left + width);
                    left = tempTop;

                    float tempHeight = height;
                    height = width;
                    width = tempHeight;

                    // A half turn mirrors both offsets within 0..100 while keeping width and
                    // height.
                    if (rotation == Surface.ROTATION_180) {
                        top = 100 - (top + height);
                        left = 100 - (left + width);
                    }
                    break;
                // In landscape no axis swap is done. Only ROTATION_270 is mirrored on both axes.
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:

                    if (heightSource != heightDestination) {
                        top = ((float) (heightDestination - heightSource) / 2 + (top / 100 * heightSource)) / heightDestination * 100;
                        height = (height / 100 * heightSource) / heightDestination * 100;
                    } else if (widthSource != widthDestination) {
                        left = ((float) (widthDestination - widthSource) / 2 + (left / 100 * widthSource)) / widthDestination * 100;
                        width = (width / 100 * widthSource) / widthDestination * 100;
                    }

                    if (rotation == Surface.ROTATION_270) {
                        top = 100 - (top + height);
                        left = 100 - (left + width);
                    }
                    break;
            }
            decoderConfig.SetRegionOfInterest(left, top, width, height);
            // The reference itself is stored, not a copy. This relies on setRegionOfInterest
            // always replacing the object instead of mutating it.
            lastRegionOfInterest = regionOfInterest;
            return true;
        }
        return false;
    }

    /**
     * Returns if the estimated barcode location is appearing in the preview when using the builtin scanning view activity
     * <p>
     * Default: true
     */
    public boolean isLocationInPreviewEnabled() {
        return locationInPreviewEnabled;
    }

    /**
     * Set to show the estimated barcode location while the preview is open when using the builtin scanning view activity
     * <p>
     * Default: true
     */
    public void setLocationInPreviewEnabled(boolean locationInPreviewEnabled) {
        this.locationInPreviewEnabled = locationInPreviewEnabled;
    }

    /**
     * Returns if pinch to zoom functionality is available when using the builtin scanning view activity
     * <p>
     * Default: false
     */
    public boolean isPinchToZoomEnabled() {
        return pinchToZoomEnabled;
    }

    /**
     * Set pinch to zoom functionality availability when using the builtin scanning view activity
     * <p>
     * Default: false
     */
    public void setPinchToZoomEnabled(boolean pinchToZoomEnabled) {
        this.pinchToZoomEnabled = pinchToZoomEnabled;
    }

    /**
     * Returns if the ROI lines are visible when using the builtin scanning view activity
     * <p>
     * Default: true
     */
    public boolean isRegionOfInterestVisible() {
        return regionOfInterestVisible;
    }

    /**
     * Set the ROI lines to be visible when using the builtin scanning view activity
     * <p>
     * Default: true
     */
    public void setRegionOfInterestVisible(boolean regionOfInterestVisible) {
        this.regionOfInterestVisible = regionOfInterestVisible;
    }

    /**
     * Returns the max camera resolution that can be used when using the builtin scanning view activity
     */
    public SyledexResolution getSyledexResolution() {
        return syledexResolution;
    }

    /**
     * Set the max camera resolution that can be used when using the builtin scanning view activity
     * <p>
     * Default: {@link DefaultSettings#DEFAULT_RESOLUTION}
     */
    public void setSyledexResolution(SyledexResolution syledexResolution) {
        this.syledexResolution = syledexResolution;
    }

    /**
     * Is beep enabled for barcode result alert when using the builtin scanning view activity
     * <p>
     * Default: true
     */
    public boolean isBeepOnSuccessEnabled() {
        return beepOnSuccessEnabled;
    }

    /**
     * Set the beep for barcode result alert availability when using the builtin scanning view activity
     * <p>
     * Default: true
     */
    public void setBeepOnSuccessEnabled(boolean beepOnSuccessEnabled) {
        this.beepOnSuccessEnabled = beepOnSuccessEnabled;
    }

    /**
     * Is vibration enabled for barcode result alert when using the builtin scanning view activity
     * <p>
     * Default: true
     */
    public boolean isVibrateOnSuccessEnabled() {
        return vibrateOnSuccessEnabled;
    }

    /**
     * Set the vibrate for barcode result alert availability when using the builtin scanning view activity
     * <p>
     * Default: true
     */
    public void setVibrateOnSuccessEnabled(boolean vibrateOnSuccessEnabled) {
        this.vibrateOnSuccessEnabled = vibrateOnSuccessEnabled;
    }
}

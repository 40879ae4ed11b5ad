package com.syledex.interfaces;

import android.media.Image;

/**
 * SyledexPreviewFramesCallback
 * <p/>
 * The {@code previewFrameReceived} callback receives preview frames for live scanning.
 */
public interface SyledexPreviewFramesCallback {

    /**
     * Called when a preview frame is received.
     *
     * @param imageBytes    The frame for live scanning.
     * @param width         The frame width.
     * @param height        The frame height.
     * @param format        The frame format.
     * @param image         The frame image.
     */
    void previewFrameReceived(byte[] imageBytes, int width, int height, int format, Image image);
}

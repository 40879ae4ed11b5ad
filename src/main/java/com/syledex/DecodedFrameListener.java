/*
 * Receives asynchronous decode results for a camera Image and passes them to a weakly held view:
 * the frame goes to the view's preview-frame path, and any decoded results arrive with an NV21
 * copy of the image.
 */
package com.syledex;

import android.media.Image;
import android.util.Log;

import app.camera.CameraFactory;

import java.lang.ref.WeakReference;

class DecodedFrameListener implements Syledex.DecodingImageResultListener {
    private static final String TAG = "DecodedFrameListener";

    private final WeakReference<SyledexView> viewRef;

    public DecodedFrameListener(WeakReference<SyledexView> syledexViewRef) {
        this.viewRef = syledexViewRef;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Image image) {
        if (image == null) {
            if (SyledexConfig.LogsEnabled)
                Log.e(TAG, "decodedImage is NULL");
            return;
        }
        SyledexView view = viewRef.get();
        if (view == null) {
            image.close();
            return;
        }
        Syledex.BKImage im = null;
        try {
            if (results.length > 0) {
                // Copied first because onPreviewFrame takes over the image and may close it.
                im = CameraFactory.convertToNv21(image);
            }
            view.onPreviewFrame(null, image.getWidth(), image.getHeight(), image.getFormat(), image);
        } catch (final IllegalStateException ignored) {
        }
        // If reading the image threw, im stays null and the results are still delivered without an
        // image.
        if (results.length > 0) {
            view.onDecodedResults(results, im);
        }
    }
}

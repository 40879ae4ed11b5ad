/*
 * Receives asynchronous decode results for a pixel buffer and forwards the frame, tagged with the
 * format captured at construction, plus any results to a weakly held view.
 */
package com.syledex;

import java.lang.ref.WeakReference;

class DecodedImageListener implements Syledex.DecodingBKImageResultListener {
    private final WeakReference<SyledexView> viewRef;
    private final int format;

    public DecodedImageListener(WeakReference<SyledexView> syledexViewRef, int format) {
        this.viewRef = syledexViewRef;
        this.format = format;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Syledex.BKImage image) {
        SyledexView view = viewRef.get();
        // A collected view just drops the frame.
        if (view == null) {
            return;
        }
        view.onPreviewFrame(image.pixels, image.width, image.height, format, null);
        if (results.length > 0) {
            view.onDecodedResults(results, image);
        }
    }
}

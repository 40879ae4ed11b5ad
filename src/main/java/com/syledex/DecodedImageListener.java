package com.syledex;

import java.lang.ref.WeakReference;

class DecodedImageListener implements Syledex.DecodingBKImageResultListener {
    private final WeakReference<SyledexView> viewRef;
    private final int rotation;

    public DecodedImageListener(WeakReference<SyledexView> syledexViewRef, int rotation) {
        this.viewRef = syledexViewRef;
        this.rotation = rotation;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Syledex.BKImage image) {
        // The view is held weakly so a pending decode does not keep a detached view alive.
        SyledexView view = viewRef.get();
        if (view == null) {
            return;
        }
        // The fourth argument is the value passed in as the format at construction, even though
        // this field is named rotation.
        view.onPreviewFrame(image.pixels, image.width, image.height, rotation, null);
        // Only a non-empty result array counts as a successful scan.
        if (results.length > 0) {
            view.onDecodedResults(results, image);
        }
    }
}

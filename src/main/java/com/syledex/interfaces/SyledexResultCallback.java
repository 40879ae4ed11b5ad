package com.syledex.interfaces;

import android.graphics.Bitmap;

import com.syledex.Syledex;

/**
 * SyledexResultCallback
 * <p/>
 * The {@code scanningFinished} interface is for defining the callback when scanning is finished.
 *
 * @see com.syledex.Syledex
 */
public interface SyledexResultCallback {

    /**
     * Called when scanning is finished.
     *
     * @param results The scanning results.
     * @param image   The scanned image.
     */
    void scanningFinished(Syledex.Result[] results, Bitmap image);
}

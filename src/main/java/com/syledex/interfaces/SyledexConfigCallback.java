package com.syledex.interfaces;

import com.syledex.exceptions.SyledexException;

/**
 * Reports the outcome of applying a configuration; failure arrives as a SyledexException.
 */
public interface SyledexConfigCallback {
    void onSuccess();

    void onFail(SyledexException exception);
}

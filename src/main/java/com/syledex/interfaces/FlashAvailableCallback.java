/*
 * Receives a single boolean telling whether a flash is available.
 */
package com.syledex.interfaces;

public interface FlashAvailableCallback {
    void onFlashAvailable(boolean available);
}

/*
 * Receives the maximum zoom level as a single float value.
 */
package com.syledex.interfaces;

public interface MaxZoomAvailableCallback {
    void onMaxZoomAvailable(float maxZoom);
}

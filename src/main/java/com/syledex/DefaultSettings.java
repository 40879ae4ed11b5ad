/*
 * Defaults: a black overlay at alpha 102 of 255, about 40% opaque, and the NORMAL resolution.
 */
package com.syledex;

import android.graphics.Color;

import com.syledex.enums.SyledexResolution;

class DefaultSettings
{
    static final int OVERLAY_COLOR = Color.argb(102, 0, 0, 0);
    static final SyledexResolution DEFAULT_RESOLUTION = SyledexResolution.NORMAL;
}

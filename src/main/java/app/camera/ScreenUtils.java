package app.camera;

import android.content.res.Resources;

/**
 * Size of the device screen in pixels.
 */
class ScreenUtils {

    /**
     * These are system display metrics, not an Activity window's size.
     */
    static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}

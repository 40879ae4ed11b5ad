/*
 * Public entry point that attaches, detaches and drives the two overlay views inside a
 * caller-supplied container. Adding, removing, drawing and invalidating are posted to a
 * main-looper Handler, so they run on the UI thread in the order they were called. Rect and style
 * values are stored on the calling thread before the post, so the view has them by the time it
 * draws. The show methods do nothing unless the container currently has a display.
 */
package app.scanner.overlay;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.syledex.Syledex;

import feedback.AnimationListenerAdapter;

public class ScanOverlay {

    private final ViewGroup container;
    private final LocationOutlineView outlineView;
    private final RectOverlayView rectView;
    private final Handler handler;

    public ScanOverlay(ViewGroup container) {
        this.container = container;
        outlineView = new LocationOutlineView(container);
        rectView = new RectOverlayView(container);
        // Bound to the main looper, so every runnable posted here runs on the UI thread in post
        // order.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * A method to draw a barcode position outline on the screen
     */
    public void showOutline() {
        // With no display the container is not attached, and the call is dropped without posting
        // anything.
        if (container.getDisplay() != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the add runs, so calls made before it add the view once.
                    if (container.indexOfChild(outlineView) == -1) {
                        container.addView(outlineView);
                    }
                }
            });
        }
    }

    /**
     * A method to hide the barcode position outline from the screen
     */
    public void hideOutline() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ends any running or filled-after fade before the view leaves the container.
                outlineView.clearAnimation();
                container.removeView(outlineView);
            }
        });
    }

    /**
     * A method to draw the outline of the barcode location
     */
    public void drawLocations(final int sourceWidth, final int sourceHeight,
                              final int targetWidth, final int targetHeight,
                              final Syledex.BKLocation[] locations, final int color,
                              final float strokeWidth, final AnimationListenerAdapter listener) {
        // Posted after any earlier showOutline runnable, so the outline view is already added when
        // it builds its path. Without a display it draws nothing and just calls the listener's
        // start callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                outlineView.drawLocations(sourceWidth, sourceHeight, targetWidth, targetHeight, locations, color, strokeWidth, listener);
            }
        });
    }

    /**
     * A method to draw a user defined frame on the screen
     */
    public void showRect(Syledex.BKRect rect, int strokeColor, float strokeWidth, int fillColor, float cornerRadius) {
        if (container.getDisplay() != null) {
            // Set on the caller's thread before the add is posted, so the first draw after
            // attaching already has this rect and style.
            rectView.setRect(rect);
            rectView.setStyle(strokeColor, strokeWidth, fillColor, cornerRadius);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (container.indexOfChild(rectView) == -1) {
                        container.addView(rectView);
                    }
                }
            });
        }
    }

    public void hideRect() {
        // Nulling the rect at once makes any draw before the posted removal draw nothing.
        rectView.setRect(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.removeView(rectView);
            }
        });
    }

    /**
     * Unlike showRect, this neither checks the display nor adds the view. The new values are seen
     * only if rectView is already in the container, and the posted invalidate triggers the redraw.
     */
    public void updateRect(Syledex.BKRect rect, int strokeColor, float strokeWidth, int fillColor, float cornerRadius) {
        rectView.setRect(rect);
        rectView.setStyle(strokeColor, strokeWidth, fillColor, cornerRadius);
        handler.post(new Runnable() {
            @Override
            public void run() {
                rectView.invalidate();
            }
        });
    }

    /**
     * Read straight from the view's paint on the calling thread, reflecting the latest showRect or
     * updateRect.
     */
    public int getRectColor() {
        return rectView.getStrokeColor();
    }

    public float getRectStrokeWidth() {
        return rectView.getStrokeWidth();
    }

    public int getRectFillColor() {
        return rectView.getFillColor();
    }
}

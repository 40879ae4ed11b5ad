/*
 * Draws barcode location polygons over the whole container, then fades them out. drawLocations
 * maps each location's points from a source frame of sourceWidth x sourceHeight into view
 * coordinates, according to the display rotation and a centred crop. It builds them into the
 * shared path and starts a 300 ms fade. onDraw strokes that path and then empties it, and
 * detaching also clears it.
 */
package app.scanner.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.syledex.Syledex;

import feedback.AnimationListenerAdapter;

class LocationOutlineView extends View { // used to draw barcode location outline

    private final Paint paint;
    private final Path path;
    private final AlphaAnimation fadeAnimation;

    LocationOutlineView(ViewGroup container) {
        super(container.getContext());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        path = new Path();

        // Fades from opaque to transparent. fillAfter keeps the view transparent after the fade
        // ends, until the next drawLocations clears the animation.
        fadeAnimation = new AlphaAnimation(1F, 0F);
        fadeAnimation.setDuration(300);
        fadeAnimation.setFillAfter(true);
    }

    void drawLocations(final int sourceWidth, final int sourceHeight, final int targetWidth, final int targetHeight,
                       final Syledex.BKLocation[] locations, final int color, final float strokeWidth, final AnimationListenerAdapter listener) {
        // Drops the previous fade and its fill-after transparency so the new outline starts
        // visible. The old path is discarded before the new one is built.
        clearAnimation();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        path.reset();
        Display display = getDisplay();
        // A view without a display is not attached. Nothing is drawn, but the listener still gets
        // a start callback with a null animation.
        if (display == null) {
            if (listener != null) {
                listener.onAnimationStart(null);
            }
            return;
        }
        int rotation = display.getRotation();
        // The scale maps source pixels onto the target. In ROTATION_0 and ROTATION_180 the source
        // x axis runs along the screen height, so targetHeight is divided instead. Example: a
        // 1920x1080 source onto a 1080x1920 portrait target gives a scale of 1.
        float scale = (float) targetWidth / (float) sourceWidth;
        // The target is centred on the view, so half of any overflow is cut from each edge.
        // Example: a 2400-high target in a 2200-high view gives offsetY 100.
        float offsetX = (targetWidth - getWidth()) / 2f;
        float offsetY = (targetHeight - getHeight()) / 2f;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            scale = (float) targetHeight / (float) sourceWidth;
        }
        for (Syledex.BKLocation location : locations) {
            for (int i = 0; i < location.points.length; i++) {
                float x;
                float y;
                // Rotates source points into screen space. Example for the default ROTATION_0
                // case: point (0,0) of a 1920x1080 source at scale 1 lands at x=1080, y=0, the
                // top-right corner.
                switch (rotation) {
                    case Surface.ROTATION_90:
                        x = location.points[i].x * scale - offsetX;
                        y = location.points[i].y * scale - offsetY;
                        break;
                    case Surface.ROTATION_180:
                        x = location.points[i].y * scale - offsetX;
                        y = (sourceWidth - location.points[i].x) * scale - offsetY;
                        break;
                    case Surface.ROTATION_270:
                        x = (sourceWidth - location.points[i].x) * scale - offsetX;
                        y = (sourceHeight - location.points[i].y) * scale - offsetY;
                        break;
                    default:
                        x = (sourceHeight - location.points[i].y) * scale - offsetX;
                        y = location.points[i].x * scale - offsetY;
                        break;
                }
                // Each location starts its own subpath at its first point, and close() joins its
                // last point back to the first.
                if (i == 0) {
                    path.moveTo(x, y);
                }
                path.lineTo(x, y);
            }
            path.close();
        }
        // The listener is set before the start, so it hears the start and end of this fade.
        fadeAnimation.setAnimationListener(listener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDisplay() != null && !path.isEmpty()) {
            canvas.drawPath(path, paint);
        }
        // Emptied after each draw, so a polygon is only stroked by the draw that follows
        // drawLocations.
        path.reset();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        path.reset(); // make sure we don't draw the same polygon when view is attached again
    }
}

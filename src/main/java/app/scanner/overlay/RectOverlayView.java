/*
 * Draws a user-defined frame as a rounded rectangle given in percent of the view size. Everything
 * outside the frame is covered with the fill colour, and the frame edge is stroked. ScanOverlay
 * sets the rect and style from outside. onDraw reads them, converts percentages to pixels, masks
 * and then strokes. A null rect, or no display, draws nothing.
 */
package app.scanner.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.syledex.Syledex;

class RectOverlayView extends View {
    private final Paint strokePaint, fillPaint;
    private final Path clipPath;
    /**
     * Reused corner points, recomputed from rect and the current view size at the start of each
     * draw.
     */
    private final Point topLeft, topRight, bottomRight, bottomLeft;
    private Syledex.BKRect rect;
    private float cornerRadius;

    RectOverlayView(ViewGroup container) {
        super(container.getContext());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        topLeft = new Point();
        topRight = new Point();
        bottomRight = new Point();
        bottomLeft = new Point();
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        clipPath = new Path();
        // With WINDING fill, the full-view rectangle runs clockwise and the inner rounded
        // rectangle counter-clockwise. Their windings cancel inside the frame, which stays
        // unfilled and leaves a hole in the mask.
        clipPath.setFillType(Path.FillType.WINDING);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private void drawMask(Canvas canvas) {
        clipPath.reset();
        clipPath.moveTo(0, 0);
        clipPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        clipPath.moveTo(topLeft.x, topLeft.y);
        clipPath.addRoundRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, cornerRadius, cornerRadius, Path.Direction.CCW);
        canvas.drawPath(clipPath, fillPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDisplay() != null && rect != null) {
            int width = getWidth();
            int height = getHeight();
            // Percent to pixels: left 10 and width 80 in a 1080-wide view give x edges of 108 and
            // 972.
            topLeft.x = Math.round(rect.left / 100.0f * width);
            topLeft.y = Math.round(rect.top / 100.0f * height);
            topRight.x = Math.round((rect.left + rect.width) / 100.0f * width);
            topRight.y = Math.round(rect.top / 100.0f * height);
            bottomRight.x = Math.round((rect.left + rect.width) / 100.0f * width);
            bottomRight.y = Math.round((rect.top + rect.height) / 100.0f * height);
            bottomLeft.x = Math.round(rect.left / 100.0f * width);
            bottomLeft.y = Math.round((rect.top + rect.height) / 100.0f * height);

            // The mask is drawn before the stroke, so the border sits on top of the filled area
            // around it.
            drawMask(canvas);
            canvas.drawRoundRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, cornerRadius, cornerRadius, strokePaint);
        }
    }

    /**
     * Does not redraw by itself, and a null rect makes onDraw draw nothing.
     */
    void setRect(Syledex.BKRect rect) {
        this.rect = rect;
    }

    /**
     * Only changes the paints and radius. The new style shows on the next draw, which updateRect
     * in ScanOverlay requests with invalidate.
     */
    void setStyle(int strokeColor, float strokeWidth, int fillColor, float cornerRadius) {
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(fillColor);
        this.cornerRadius = cornerRadius;
    }

    int getStrokeColor() {
        return strokePaint.getColor();
    }

    float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    int getFillColor() {
        return fillPaint.getColor();
    }
}

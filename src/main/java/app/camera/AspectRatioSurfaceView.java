/*
 * Measures a SurfaceView so it follows the camera preview's aspect ratio. setAspectRatio stores
 * width/height and requests layout, and onMeasure then inverts the ratio at portrait rotations and
 * enlarges one side, so both measured sizes are at least the spec's sizes. Until a ratio is set,
 * it measures like a plain SurfaceView.
 */
package app.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.syledex.SyledexConfig;

public class AspectRatioSurfaceView extends SurfaceView {

    private static final String tag = AspectRatioSurfaceView.class.getSimpleName();

    /**
     * Zero means no ratio has been set yet, so onMeasure keeps the default measurement.
     */
    private float aspectRatio = 0;

    public AspectRatioSurfaceView(Context context) {
        this(context, null);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Package-private and called from CameraController.configureSurface with the preview size;
     * requestLayout leads to a fresh onMeasure pass.
     */
    void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectRatio = (float) width / height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (aspectRatio == 0) {
            return;
        }

        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Invert the ratio when the display is at rotation 0 or 180
        float viewAspectRatio = aspectRatio;
        final int orientation = getDisplay().getRotation(); // Surface.ROTATION_0 (0) - vertical, Surface.ROTATION_90 (1) horizontal
        // Example: a 1920x1080 preview gives 1.778, and at ROTATION_0 this becomes 0.5625, a
        // portrait ratio.
        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
            viewAspectRatio = 1.0f / aspectRatio;
        }
        int newWidth;
        int newHeight;
        // For a 1080x2000 spec at 0.5625, 2000*0.5625=1125 exceeds 1080, so the width becomes 1125
        // and the height stays 2000; either branch gives sizes no smaller than the spec.
        if (width < height * viewAspectRatio) {
            // keep fixed height, adjust width
            newWidth = Math.round(height * viewAspectRatio);
            newHeight = height;
        } else {
            // keep fixed width, adjust height
            newWidth = width;
            newHeight = Math.round(width / viewAspectRatio);
        }
        if (SyledexConfig.LogsEnabled) Log.i(tag, "Measured dimensions set: " + newWidth + " x " + newHeight);
        setMeasuredDimension(newWidth, newHeight);
    }
}

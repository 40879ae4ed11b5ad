/*
 * Full-size, clickable and focusable container holding one AspectRatioSurfaceView, which callers
 * reach through getCameraView after construction.
 */
package com.syledex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.camera.AspectRatioSurfaceView;

class CameraPreviewLayout extends FrameLayout
{
    private final AspectRatioSurfaceView cameraView;

    /**
     * Both shorter constructors delegate down to the three-argument one, so all setup runs in one
     * place.
     */
    CameraPreviewLayout(Context context)
    {
        this(context, null);
    }

    CameraPreviewLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    CameraPreviewLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setClickable(true);
        setFocusable(true);
        // RelativeLayout match-parent params make this layout fill its parent when it is placed in
        // a RelativeLayout.
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        cameraView = new AspectRatioSurfaceView(context);
        // Wrap-content with centre gravity lets the child size itself and sit in the middle, with
        // any leftover space around it.
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        cameraView.setLayoutParams(layoutParams);
        addView(cameraView);
    }

    AspectRatioSurfaceView getCameraView()
    {
        return cameraView;
    }
}

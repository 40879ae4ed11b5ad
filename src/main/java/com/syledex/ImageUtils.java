/*
 * Turns scan frames and bitmaps into result images and hands results back on the main thread.
 * createResultImage encodes an NV21 frame to JPEG, decodes it into a mutable bitmap and draws
 * location outlines. It then passes the bitmap to rotateBitmap, which crops the centre to the
 * target size and rotates it. createAnnotatedBitmap draws the outlines on a mutable copy of an
 * existing bitmap instead. Both drawing paths share drawLocations, and failures are logged when
 * SyledexConfig.LogsEnabled is set, then yield null or the unchanged bitmap.
 */
package com.syledex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.syledex.interfaces.SyledexResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ImageUtils
{
    private final static String TAG = "ImageUtils";

    /**
     * Copies each result's location in order, so index i of the output matches results[i]; an
     * empty input gives an empty array.
     */
    static Syledex.BKLocation[] extractLocations(final Syledex.Result[] results)
    {
        final Syledex.BKLocation[] locations = new Syledex.BKLocation[results.length];
        for (int i = 0; i < results.length; i++)
        {
            locations[i] = results[i].location;
        }
        return locations;
    }

    /**
     * ROTATION_90, ROTATION_180 and ROTATION_270 map to 0, 270 and 180 degrees; any other value
     * rotates by 90.
     * Locations are drawn before rotation, so their points must be in the unrotated image
     * coordinates.
     */
    static Bitmap createResultImage(final Syledex.BKImage bkImage, int orientation, int targetWidth, int targetHeight,
                                    int previewWidth, int previewHeight, final Syledex.BKLocation[] locations, int locationColor, float locationLineWidth)
    {
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream())
        {
            // The pixel bytes are read as NV21 at the frame's own size, and null strides make
            // YuvImage use its default row strides; the JPEG at quality 75 covers the whole frame.
            YuvImage yuv = new YuvImage(bkImage.pixels, ImageFormat.NV21, bkImage.width, bkImage.height, null);
            yuv.compressToJpeg(new Rect(0, 0, bkImage.width, bkImage.height), 75, stream);

            byte[] data = stream.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A mutable decode is required because drawLocations paints directly onto this bitmap
            // through a Canvas.
            options.inMutable = true;

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // A decode failure returns null before any drawing or cropping happens.
            if (bitmap == null) return null;

            if (locations != null)
            {
                drawLocations(bitmap, locations, locationColor, locationLineWidth);
            }
            // Rotation comes after drawing, so the outlines turn together with the image.
            switch (orientation)
            {
                case Surface.ROTATION_90:
                    return rotateBitmap(bitmap, 0f, targetWidth, targetHeight, previewWidth, previewHeight);
                case Surface.ROTATION_180:
                    return rotateBitmap(bitmap, 270f, targetWidth, targetHeight, previewWidth, previewHeight);
                case Surface.ROTATION_270:
                    return rotateBitmap(bitmap, 180f, targetWidth, targetHeight, previewWidth, previewHeight);
            }
            return rotateBitmap(bitmap, 90f, targetWidth, targetHeight, previewWidth, previewHeight);
        }
        catch (IOException | IllegalArgumentException e)
        {
            // An IllegalArgumentException from YuvImage or BitmapFactory ends the same way as an
            // I/O error: it is logged when enabled, then null is returned.
            if (SyledexConfig.LogsEnabled)
            {
                Log.d(TAG, "Result image is not created: " + e.getMessage());
            }
        }
        return null;
    }

    static Bitmap createAnnotatedBitmap(final Syledex.Result[] results, final Bitmap bitmap, final boolean drawResultLocations, int locationColor, float locationLineWidth)
    {
        final Bitmap mutableBitmapImage;
        try
        {
            // Copying leaves the caller's bitmap untouched; copy throws on a recycled bitmap, for
            // example, which makes the method return null.
            mutableBitmapImage = bitmap.copy(bitmap.getConfig(), true);
            if (drawResultLocations)
            {
                // Locations are taken straight from the results, so their points must already be
                // in this bitmap's pixel coordinates.
                drawLocations(mutableBitmapImage, extractLocations(results), locationColor, locationLineWidth);
            }
        }
        catch (IllegalStateException | IllegalArgumentException e)
        {
            if (SyledexConfig.LogsEnabled)
            {
                Log.d(TAG, "Result image is not created: " + e.getMessage());
            }
            return null;
        }
        return mutableBitmapImage;
    }

    static void drawLocations(final Bitmap bitmap, final Syledex.BKLocation[] locations, int locationColor, float locationLineWidth)
    {
        // A null bitmap, null locations or an empty array leave the bitmap unchanged.
        if (bitmap == null || locations == null) return;
        if (locations.length <= 0) return;

        try
        {
            final Canvas canvas = new Canvas(bitmap);
            // All locations are collected into one path and drawn in a single pass
            Path path = new Path();
            for (final Syledex.BKLocation result : locations)
            {
                for (int i = 0; i < result.points.length; i++)
                {
                    // The first point is both moved to and lined to, a zero-length segment; close
                    // then joins the last point back to the first, so four points give a closed
                    // quadrilateral.
                    if (i == 0)
                    {
                        path.moveTo(result.points[i].x, result.points[i].y);
                    }
                    path.lineTo(result.points[i].x, result.points[i].y);
                }
                path.close();
            }

            Paint pathPaint = new Paint();
            // Stroke style draws only the outline, so the area inside each location stays visible.
            pathPaint.setStyle(Paint.Style.STROKE);
            pathPaint.setColor(locationColor);
            pathPaint.setStrokeWidth(locationLineWidth);
            canvas.drawPath(path, pathPaint);
        }
        catch (IllegalStateException | IllegalArgumentException e)
        {
            if (SyledexConfig.LogsEnabled)
            {
                Log.d(TAG, "Drawing results locations failed: " + e.getMessage());
            }
        }
    }

    /**
     * Crops the centre of the bitmap to the target aspect, scaled from preview units to pixels,
     * then rotates. Example: bitmap width 1280, previewWidth 640, targetWidth 480 gives ratio 2, x
     * 160, width 960.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float degree, int targetWidth, int targetHeight, int previewWidth, int previewHeight)
    {
        Matrix matrix;
        Bitmap cropped;

        int x = 0;
        int y = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // For 0 and 180 degrees the bitmap axes match the preview axes, so target width crops x
        // and target height crops y; a dimension equal to the preview keeps the full bitmap
        // extent.
        if (degree == 0f || degree == 180f)
        {
            if (targetWidth != previewWidth)
            {
                float ratio = (float) bitmap.getWidth() / previewWidth;
                x = (int) Math.floor((previewWidth - targetWidth) / 2f * ratio);
                width = (int) Math.floor(targetWidth * ratio);
            }
            if (targetHeight != previewHeight)
            {
                float ratio = (float) bitmap.getHeight() / previewHeight;
                y = (int) Math.floor((previewHeight - targetHeight) / 2f * ratio);
                height = (int) Math.floor(targetHeight * ratio);
            }
        }
        else
        {
            if (targetWidth != previewWidth)
            {
                // After a quarter turn the preview width runs along the bitmap height, so it crops
                // y. Example: bitmap height 720, previewWidth 720 and targetWidth 540 give ratio
                // 1, y 90 and height 540.
                float ratio = (float) bitmap.getHeight() / previewWidth;
                y = (int) Math.floor((previewWidth - targetWidth) / 2f * ratio);
                height = (int) Math.floor(targetWidth * ratio);
            }
            if (targetHeight != previewHeight)
            {
                float ratio = (float) bitmap.getWidth() / previewHeight;
                x = (int) Math.floor((previewHeight - targetHeight) / 2f * ratio);
                width = (int) Math.floor(targetHeight * ratio);
            }
        }
        try
        {
            // Zero degrees uses the plain crop overload with no matrix; other angles crop and
            // rotate in one call with filtering on.
            if (degree != 0)
            {
                matrix = new Matrix();
                matrix.postRotate(degree);
                cropped = Bitmap.createBitmap(bitmap, x, y, width, height, matrix, true);
            }
            else
            {
                cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
            }
            if (cropped == null) return bitmap;

            // createBitmap can return the source object itself, so the source is recycled only
            // when a new bitmap was made; after that the passed bitmap is no longer usable.
            if (cropped != bitmap)
            {
                bitmap.recycle();
            }
            return cropped;
        }
        catch (IllegalArgumentException e)
        {
            if (SyledexConfig.LogsEnabled)
            {
                Log.d(TAG, "Bitmap rotation failed: " + e.getMessage());
            }
        }
        // On failure, such as a crop rectangle outside the bitmap, the uncropped and unrotated
        // bitmap is returned.
        return bitmap;
    }

    static void notifyScanFinished(final SyledexResultCallback callback, final Syledex.Result[] results, final Bitmap annotatedImage)
    {
        // Posting to the main looper runs the callback on the UI thread, whatever thread finished
        // the scan; with a null callback the posted task does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (callback != null)
                {
                    callback.scanningFinished(results, annotatedImage);
                }
            }
        });
    }
}

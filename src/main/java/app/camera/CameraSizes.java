/*
 * Picks camera output and preview sizes from what the camera supports, measured against the
 * display and a requested size. Dimensions sorts each width and height into a long and a short
 * side, so a landscape and a portrait size compare equally. chooseOutputSize first caps the
 * request at the display size, then returns the largest supported size that fits inside it.
 * choosePreviewSize works on the older Camera parameters. It favours sizes within 10% of the
 * requested area, and among those the one whose aspect ratio is closest to the display's.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class CameraSizes {

    /**
     * Orientation-free size: for 1080x1920 or 1920x1080, longSide is 1920 and shortSide is 1080,
     * while getSize keeps the original order.
     */
    static class Dimensions {
        private Size size;
        private int longSide;
        private int shortSide;

        Dimensions(int width, int height) {
            size = new Size(width, height);
            longSide = Math.max(size.getWidth(), size.getHeight());
            shortSide = Math.min(size.getWidth(), size.getHeight());
        }

        Size getSize() {
            return size;
        }

        int getLongSide() {
            return longSide;
        }

        int getShortSide() {
            return shortSide;
        }
    }

    static Dimensions getDisplaySize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return new Dimensions(size.x, size.y);
    }

    /**
     * Throws AssertionError when the camera does not support the class (format null) or the
     * format. Otherwise it returns the largest-area size whose long and short sides both fit the
     * request, or the smallest size when none fits.
     */
    static Size chooseOutputSize(Display display, CameraCharacteristics characteristics, Class klass, Integer format, Dimensions size) throws AssertionError {
        // Example: a 1080x2340 display and a 4000x3000 request give 2340<4000 and 1080<3000, so
        // the request shrinks to 2340x1080.
        Dimensions displaySize = getDisplaySize(display);
        // the display limits the requested size only when it is smaller on both sides
        boolean displayIsSmaller = displaySize.getLongSide() < size.getLongSide() && displaySize.getShortSide() < size.getShortSide();
        if (displayIsSmaller) {
            size = displaySize;
        }
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        assert map != null;
        if (format == null) {
            if (!StreamConfigurationMap.isOutputSupportedFor(klass)) {
                throw new AssertionError("Assertion failed");
            }
        } else if (!map.isOutputSupportedFor(format)) {
            throw new AssertionError("Assertion failed");
        }
        // A null format selects the size list by output class, so the class check above and this
        // lookup use the same key.
        Size[] sizes = format == null ? map.getOutputSizes(klass) : map.getOutputSizes(format);
        // Sorts ascending by pixel area, so the backward scan below meets larger sizes first.
        Arrays.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                return compareByArea(lhs, rhs);
            }

            public int compareByArea(Size lhs, Size rhs) {
                return Integer.compare(lhs.getHeight() * lhs.getWidth(), rhs.getHeight() * rhs.getWidth());
            }
        });
        List<Dimensions> sizeList = new ArrayList<>();
        for (Size item : sizes) {
            sizeList.add(new Dimensions(item.getWidth(), item.getHeight()));
        }
        // Example: sorted 640x480, 1920x1080, 4032x3024 against 2340x1080 rejects 4032x3024 and
        // returns 1920x1080, since 1920<=2340 and 1080<=1080.
        for (int i = sizeList.size() - 1; i >= 0; i--) {
            if (sizeList.get(i).getLongSide() <= size.getLongSide() && sizeList.get(i).getShortSide() <= size.getShortSide()) {
                return sizeList.get(i).getSize();
            }
        }
        // No size fits on both sides, so this falls back to the smallest area in the sorted list.
        return sizeList.get(0).getSize();
    }

    static Size choosePreviewSize(Display display, Camera.Parameters parameters, Dimensions size) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // First pass: the size with the smallest sum of width and height gaps wins. Example: for a
        // 1280x720 request, 1280x960 scores 240. Only a score below 99999 can be picked.
        int minDiff = 99999;
        int index = -1;
        Dimensions displaySize = getDisplaySize(display);
        float displayRatio = (float) displaySize.getLongSide() / (float) displaySize.getShortSide();
        for (int i = 0; i < sizes.size(); i++) {
            int diff = Math.abs(sizes.get(i).width - size.getSize().getWidth()) + Math.abs(sizes.get(i).height - size.getSize().getHeight());
            if (diff < minDiff) {
                minDiff = diff;
                index = i;
            }
        }
        // Ratios below are taken against the requested area.
        float requestedArea = size.getSize().getWidth() * size.getSize().getHeight();
        // Any qualifying size sets this on its first hit, because ratio quotients here are always
        // at least 1.
        float minRatioDifference = 100f;
        for (int i = 0; i < sizes.size(); i++) {
            float ratio = (float) sizes.get(i).width / (float) sizes.get(i).height;
            float area = sizes.get(i).width * sizes.get(i).height;
            float areaDifference, ratioDifference;
            // Dividing the larger area by the smaller makes the gap at least 1 in either
            // direction. Example: 1280x768 against 1280x720 gives 983040/921600 ≈ 1.067.
            if (area >= requestedArea) {
                areaDifference = area / requestedArea;
            } else {
                areaDifference = requestedArea / area;
            }
            // Candidates use width/height while the display uses long/short. Example: 1280x768
            // gives 1.667 against 2340/1080 ≈ 2.167, a quotient of about 1.3.
            if (ratio >= displayRatio) {
                ratioDifference = ratio / displayRatio;
            } else {
                ratioDifference = displayRatio / ratio;
            }
            // A size within 10% of the requested area and with a closer ratio overrides the
            // first-pass pick. If none qualifies, the nearest-dimension index stays.
            if (areaDifference < 1.1 && ratioDifference < minRatioDifference) {
                minRatioDifference = ratioDifference;
                index = i;
            }
        }
        return new Size(sizes.get(index).width, sizes.get(index).height);
    }
}

package com.syledex.enums;

public enum SyledexResolution {

    /**
     * HD
     */
    NORMAL("HD", 1280, 720),

    /**
     * Full HD
     */
    HIGH("Full HD", 1920, 1080);

    private final String label;

    private final int width;

    private final int height;

    /**
     * The label is what toString returns, so HD or Full HD shows instead of NORMAL or HIGH; width
     * and height are in pixels, landscape order, e.g. 1920 by 1080.
     */
    SyledexResolution(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the width of the resolution in pixels.
     *
     * @return the width in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the resolution in pixels.
     *
     * @return the height in pixels
     */
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return label;
    }
}

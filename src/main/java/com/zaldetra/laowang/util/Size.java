package com.zaldetra.laowang.util;

/**
 * A width and height in pixels, as Utils.calculateScreenSize returns them.
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

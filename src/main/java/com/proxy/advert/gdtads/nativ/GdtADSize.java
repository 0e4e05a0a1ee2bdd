package com.proxy.advert.gdtads.nativ;

/**
 * Width and height of an express ad, handed to the SDK as its ADSize.
 */
public class GdtADSize {
    private final int width;
    private final int height;

    public GdtADSize(int width, int height) {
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

// Stand-in for the Play services vision Frame (com.google.android.gms.vision): one camera image as its
// luminance plane (the Y plane of a YUV/NV21 preview, one byte a pixel, rows back to back).
package com.google.android.gms.vision;

public final class Frame {

    private final byte[] luminance;
    private final int width;
    private final int height;

    public Frame(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

/*
 * Holds one captured frame as a pixel Buffer with its width and height, all fixed at construction
 * since no setters exist.
 */
package com.normerel.sdk.domain.entity.capture;

import java.nio.Buffer;

public class ScreenShot {
    private int width;
    private int height;
    private Buffer buffer;

    public ScreenShot(Buffer buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Only a null buffer counts as empty; a buffer with no remaining data, or zero width or
     * height, still returns false.
     */
    public boolean isEmpty() {
        return buffer == null;
    }
}

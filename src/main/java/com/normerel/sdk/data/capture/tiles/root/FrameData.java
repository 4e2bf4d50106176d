/*
 * Pairs one captured frame bitmap with a fixed-size array that the capturer fills with the
 * bitmap-space bounds of views to hide; any slot may stay null.
 */
package com.normerel.sdk.data.capture.tiles.root;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class FrameData {
    private Bitmap frame;
    private Rect[] hiddenViewBounds;

    public FrameData(Bitmap frame, int hiddenViewsSize) {
        this.frame = frame;
        this.hiddenViewBounds = new Rect[hiddenViewsSize];
    }

    public Bitmap getFrame() {
        return frame;
    }

    public Rect[] getHiddenViewBounds() {
        return hiddenViewBounds;
    }

    public void setFrame(Bitmap frame) {
        this.frame = frame;
    }
}

package com.normerel.sdk.draw.callback;

import android.graphics.Bitmap;

/**
 * Passes a captured screenshot bitmap to the caller, or reports a failure.
 */
public interface ScreenshotCallback {
    /**
     * Receives the captured bitmap; failed() carries no error detail.
     */
    void success(Bitmap file);
    void failed();
}

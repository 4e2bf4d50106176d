package com.normerel.sdk.draw.callback;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

/**
 * Receives each drawing update from the draw view as a non-null bitmap.
 */
public interface DrawUpdateListener {

    /**
     * Invoked when Drawing happens within the Draw View.
     * Passes in the current single-turn drawing into the received caller as a Bitmap object
     * @param drawBitmap Bitmap for caller to do magic with
     */
    void onDrawUpdate(@NonNull Bitmap drawBitmap);
}

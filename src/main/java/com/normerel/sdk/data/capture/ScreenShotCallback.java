/*
 * Receives the outcome of one screenshot request: a bitmap or an error text.
 */
package com.normerel.sdk.data.capture;

import android.graphics.Bitmap;

public interface ScreenShotCallback {
    void onSuccess(Bitmap screenshot);

    void onFailure(String error);
}

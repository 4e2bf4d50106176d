/*
 * Defines the callback that receives an updated drawing as a Bitmap.
 */
package com.normerel.sdk.presentation.ui.presenter.draw.callback;

import android.graphics.Bitmap;

import org.jetbrains.annotations.NotNull;

public interface DrawUpdateListener {

    void onDrawUpdate(@NotNull Bitmap bitmap);
}

/*
 * Describes the lifecycle and visibility operations common to overlay windows, plus the status bar
 * height used for bounds.
 */
package com.normerel.sdk.presentation.ui.presenter.overlay.base;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public interface OverlayView {

    void attachOverlay(@NotNull Context context);

    void detachOverlay();

    void hideOverlay();

    int getStatusBarHeight();

    void showOverlay();

    boolean isOverlayAdded();

    boolean isOverlayVisible();
}

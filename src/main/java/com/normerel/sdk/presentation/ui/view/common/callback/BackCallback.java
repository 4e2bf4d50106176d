package com.normerel.sdk.presentation.ui.view.common.callback;

/**
 * The interface Back callback.
 */
public interface BackCallback {
    /**
     * On back press
     */
    void backPress();
}

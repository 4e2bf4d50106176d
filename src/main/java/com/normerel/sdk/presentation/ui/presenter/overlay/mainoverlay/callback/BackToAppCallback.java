/*
 * Declares a single callback, backToAppClick, for a back-to-app click.
 */
package com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.callback;

public interface BackToAppCallback {
    void backToAppClick();
}

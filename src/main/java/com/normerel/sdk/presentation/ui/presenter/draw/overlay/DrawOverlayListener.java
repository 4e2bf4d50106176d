package com.normerel.sdk.presentation.ui.presenter.draw.overlay;

/**
 * Defines the callbacks for drawing-tool actions, which DrawOverlayPresenter forwards from the
 * overlay's buttons and pickers.
 */
public interface DrawOverlayListener {

    void onStrokeWidthChanged(int strokeWidth);

    void onColorChange(int color);

    void onEraserEnabled(boolean enabled);

    void onErase();

    void onUndo();

    void onRedo();

    void onBackPress();
}

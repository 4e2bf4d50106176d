/*
 * Drives a drawing toolbar overlay by turning button and picker events into calls on two
 * collaborators. DrawOverlayView receives display changes such as opening the colour or line-size
 * picker, showing the eraser state and snapping the overlay to a screen edge. DrawOverlayListener,
 * which may be null, receives the drawing actions, and every call to it is null-guarded. The
 * eraser state lives here and the view is told about it, so eraser changes should go through this
 * presenter.
 */
package com.normerel.sdk.presentation.ui.presenter.draw.overlay;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrawOverlayPresenter {

    /**
     * Milliseconds within which a second eraser press counts as a double press.
     */
    private final int DOUBLE_CLICK_TIMEOUT = 500;
    private DrawOverlayView view;
    @Nullable
    private DrawOverlayListener overlayListener;
    /**
     * Time of the last eraser press that toggled the eraser. It starts at 0, so the first press
     * always toggles.
     */
    private long startTime;
    private boolean eraserEnabled = false;

    public DrawOverlayPresenter(@NotNull DrawOverlayView view, @Nullable DrawOverlayListener overlayListener) {
        this.view = view;
        this.overlayListener = overlayListener;
    }

    /**
     * Snaps the overlay to an edge only when the move would leave the screen. A negative
     * coordinate snaps to the left edge. For example, with a boundary of 1080, a coordinate of
     * 1000 and a needed portion of 120, the sum 1120 exceeds 1080, so it snaps right. Any other
     * position leaves the view unchanged.
     */
    public void checkDestinationCoordinates(int screenBoundary, int destinationCoordinate, int viewPortionNeededInMove) {
        if (destinationCoordinate < 0) {
            view.moveToEdge(destinationCoordinate, false);
        } else if (destinationCoordinate + viewPortionNeededInMove > screenBoundary)
            view.moveToEdge(destinationCoordinate, true);

    }

    public void onBackPress() {
        if (overlayListener != null)
            overlayListener.onBackPress();
    }

    public void onColorBtn() {
        view.hidePropertyPart();
        view.showColorPicker();
    }

    /**
     * A press more than 500 ms after the last toggling press toggles eraser mode. A quicker press
     * erases everything instead. For example, presses at 1000 and 1300 ms turn the eraser on and
     * then erase. The erase branch does not update startTime, so a third press at 1450 ms erases
     * again.
     */
    public void onEraseBtn() {
        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - this.startTime;
        if (diffTime > DOUBLE_CLICK_TIMEOUT) {
            startTime = currentTime;
            eraserEnabled = !eraserEnabled;
            if (overlayListener != null)
                overlayListener.onEraserEnabled(eraserEnabled);

        } else {
            if (overlayListener != null) {
                overlayListener.onErase();
                eraserEnabled = false;
            }
        }
        // The view is told the eraser state on both branches, so its display matches the stored
        // state.
        view.showEraserEnabled(eraserEnabled);
    }

    public void onPaintSizeBtn() {
        view.hidePropertyPart();
        view.showLineSizePicker();
    }

    /**
     * Choosing a colour turns eraser mode off. The listener hears that before the new colour.
     */
    public void onPickerColorChange(int color) {
        this.eraserEnabled = false;
        view.showEraserEnabled(eraserEnabled);
        if (overlayListener != null) {
            overlayListener.onEraserEnabled(eraserEnabled);
            overlayListener.onColorChange(color);
        }
    }

    public void onPickerViewClick() {
        view.hidePropertyPart();
    }

    public void onRedoBtn() {
        if (overlayListener != null)
            overlayListener.onRedo();
    }

    public void onStrokeWidthChanged(int newStrokeWidth) {
        if (overlayListener != null)
            overlayListener.onStrokeWidthChanged(newStrokeWidth);

    }

    public void onUndoBtn() {
        if (overlayListener != null)
            overlayListener.onUndo();
    }

    /**
     * Returns statusBarHeight + actionBarHeight - screenHeight. For example, 24 + 56 - 1920 gives
     * -1840.
     */
    public int fitHeight(int statusBarHeight, int actionBarHeight, int screenHeight) {
        return statusBarHeight + actionBarHeight - screenHeight;

    }
}

/*
 * Lists the display operations DrawOverlayPresenter asks of the drawing toolbar: pickers, eraser
 * state, edge snapping and undo/redo availability.
 */
package com.normerel.sdk.presentation.ui.presenter.draw.overlay;

public interface DrawOverlayView {

    void hidePropertyPart();
    void showColorPicker();
    void showLineSizePicker();
    void showEraserEnabled(boolean eraserEnabled);
    void moveToEdge(int xCoordinate, boolean isOffScreenFromRight);
    void undoEnabled(boolean enabled);
    void redoEnabled(boolean enabled);

}

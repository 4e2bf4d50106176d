/*
 * Display side of drawing: toggles undo and redo, replaces the canvas or drawing layer, cleans the
 * view and ends drawing.
 */
package com.normerel.sdk.presentation.ui.presenter.draw;

import android.graphics.Bitmap;

public interface DrawView {
    void enableUndo(boolean enable);
    void enableRedo(boolean enable);
    void setDrawingLayer(Bitmap bitmap);
    void finishDrawing();
    void cleanView(Bitmap cleanBitmap);
    void setCanvasBitmap(Bitmap canvasBitmap);
}

/*
 * Keeps a drawing's undo/redo history of Bitmaps in a LimitedQueuePositioned of capacity 10,
 * together with a base eraseBitmap, and drives a DrawView from them. resolveInitialBitmap must run
 * first: it sets the base from a screenshot or a blank ARGB_8888 bitmap and hands the view a copy,
 * and cleanView copies the same base again. Each drawn frame is added to the history. onUndo and
 * onRedo move the position and show the selected Bitmap, and the undo and redo buttons are updated
 * from the position after each step. destroy recycles the held bitmaps and nulls the history.
 */
package com.normerel.sdk.presentation.ui.presenter.draw;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.normerel.sdk.data.capture.tiles.bitmaptools.BitmapRenderer;
import com.normerel.sdk.util.LimitedQueuePositioned;

import org.jetbrains.annotations.NotNull;

public class DrawPresenter {
    private DrawView view;
    private LimitedQueuePositioned<Bitmap> drawBuffer;

    private Bitmap eraseBitmap;

    public DrawPresenter(@NotNull DrawView view) {
        this.view = view;
        drawBuffer = new LimitedQueuePositioned<>(10);
    }

    private void updateViewButtons() {

        if (drawBuffer == null) {
            view.enableUndo(false);
            view.enableRedo(false);
        }

        if (drawBuffer.hasPrevious()) {
            view.enableUndo(true);
        } else {
            view.enableUndo(false);
        }

        if (drawBuffer.hasNext()) {
            view.enableRedo(true);
        } else {
            view.enableRedo(false);
        }
    }

    public void cleanView() {
        // Copies the base so that drawing on the cleaned view never alters eraseBitmap;
        // resolveInitialBitmap must already have set it.
        Bitmap clear = Bitmap.createBitmap(eraseBitmap);
        view.cleanView(clear);
    }

    public void destroy() {
        // Only bitmaps not yet recycled are recycled, so one already recycled elsewhere is
        // skipped.
        for (Bitmap bitmap : drawBuffer) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        drawBuffer = null;

        if (eraseBitmap != null && !eraseBitmap.isRecycled()) {
            eraseBitmap.recycle();
        }
        eraseBitmap = null;
    }

    public void onDrawViewUpdate(Bitmap newBmp) {
        if (drawBuffer.isEmpty()) {
            drawBuffer.add(newBmp);
        } else {
            drawBuffer.add(newBmp);
        }
        updateViewButtons();
    }

    public void onRedo() {
        // After destroy, undo and redo return at once.
        if (drawBuffer == null) {
            return;
        }
        if (drawBuffer.hasNext()) {
            Bitmap redoBitmap = drawBuffer.next();
            view.setDrawingLayer(redoBitmap);
        }
        updateViewButtons();
    }

    public void onUndo() {
        if (drawBuffer == null) {
            return;
        }
        if (drawBuffer.hasPrevious()) {
            Bitmap undoBitmap = drawBuffer.previous();
            view.setDrawingLayer(undoBitmap);
        }
        updateViewButtons();
    }

    public void resolveInitialBitmap(Point size, boolean fromScreenShot) {
        if (fromScreenShot) {
            eraseBitmap = BitmapRenderer.getScreenShotBitmap();
        } else {
            eraseBitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        }

        // A null or recycled base, such as a missing screenshot, ends drawing instead of showing a
        // canvas.
        if (eraseBitmap != null && !eraseBitmap.isRecycled()) {
            Bitmap canvasBitmap = Bitmap.createBitmap(eraseBitmap);
            view.setCanvasBitmap(canvasBitmap);
        } else {
            view.finishDrawing();
        }
    }
}

/*
 * Lets the user draw finger strokes over a background bitmap. Strokes go on a separate transparent
 * layer, so the eraser clears only strokes and never the background. Touch events build a Path;
 * when the finger lifts, the path is committed to the layer and reset, and a snapshot of the layer
 * goes to the update listener. Each onDraw paints the pending path onto the layer, then composites
 * background and layer into a new bitmap. onSizeChanged must run before drawing, because it
 * prepares both bitmaps and the layer canvas.
 */
package com.normerel.sdk.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.normerel.sdk.presentation.ui.presenter.draw.callback.DrawUpdateListener;

public class DrawView extends View {

	private Bitmap mTransparentDrawBitmap;

	private Canvas mTransparentDrawCanvas;

	private Paint canvasPaint;
	private Path drawPath;
	private int paintColor = 0xfffff500;
	private Paint drawPaint;
	private Bitmap backgroundBitmap;

	private DrawUpdateListener updateListener;

	/**
	 * Kept with paintColor so cleanView can rebuild the paint with the current colour and width.
	 */
	private int strokeWidth = 14;

	public DrawView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setUpDrawing();
	}

	// Returns the index of the first non-transparent pixel in the top row
	private int calculateOffsetRemove(final Bitmap bmp) {
		int offset = 0;
		final int width = bmp.getWidth();
		final int[] data = new int[width];
		bmp.getPixels(data, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), 1);
		for (int x = 0; x < width; x++) {
			// Zero is a fully transparent pixel: a top row of 0, 0, red gives 2, and an
			// all-transparent row gives 0.
			if (data[x] != 0) {
				offset = x;
				break;
			}
		}
		return offset;
	}

	private void notifyImageListener(final Bitmap currentImage) {

		// The listener receives a bitmap made from the layer, not the live layer that the canvas
		// keeps drawing on.
		final Bitmap cloned = Bitmap.createBitmap(currentImage);

		if (updateListener != null && cloned != null) {
			updateListener.onDrawUpdate(cloned);
		}

	}

	private Bitmap overlay(final Bitmap bmp1, final Bitmap bmp2) {
		// The result takes the background's size; the layer is drawn at the origin and clipped to
		// that size.
		final Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		final Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, 0, 0, null);

		return bmOverlay;
	}

	private void prepareBackground(final int w, final int h) {

		if (backgroundBitmap == null) {
			backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} else {
			if (h != backgroundBitmap.getHeight() || w != backgroundBitmap.getWidth()) {
				// Scales to height h and keeps the aspect ratio, e.g. 1080x1920 with h 1600 gives
				// width 1080*1600/1920 = 900, so the width may still differ from w.
				backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
						backgroundBitmap.getWidth() * h / backgroundBitmap.getHeight(), h, false);
			}
		}

		// Crops away the leading columns that are transparent in the top row.
		final int offset = calculateOffsetRemove(backgroundBitmap);
		backgroundBitmap = Bitmap.createBitmap(backgroundBitmap, offset, 0, backgroundBitmap.getWidth() - offset,
				backgroundBitmap.getHeight());

	}

	private void prepareDrawingLayer(final int w, final int h) {

		// An existing layer is kept and w and h are ignored. Only a new layer reports a snapshot:
		// the blank one that undo can return to.
		if (mTransparentDrawBitmap == null) {

			mTransparentDrawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			final int cc = getResources().getColor(android.R.color.transparent);
			mTransparentDrawBitmap.eraseColor(cc);
			notifyImageListener(mTransparentDrawBitmap);

		}
		// Rebuilt every time so the canvas targets the current layer after setDrawingLayer or
		// cleanView replaced it.
		mTransparentDrawCanvas = new Canvas(mTransparentDrawBitmap);

	}

	private void setUpDrawing() {
		drawPath = new Path();
		drawPaint = new Paint();
		drawPaint.setColor(paintColor);
		drawPaint.setAntiAlias(true);
		drawPaint.setStrokeWidth(strokeWidth);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		canvasPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public void cleanView(final Bitmap bitmap) {

		drawPath.reset();
		drawPath = new Path();
		// A new paint drops any eraser mode set earlier.
		drawPaint = new Paint();
		drawPaint.setColor(paintColor);
		drawPaint.setAntiAlias(true);
		drawPaint.setStrokeWidth(strokeWidth);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		canvasPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		backgroundBitmap = bitmap;
		// Nulling the layer makes prepareDrawingLayer create a fresh blank one and notify the
		// listener.
		mTransparentDrawBitmap = null;
		prepareDrawingLayer(getWidth(), getHeight());

		if (bitmap.getHeight() != getHeight()) {
			// Called directly so prepareBackground rescales and crops the new background to the
			// view height.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}

		invalidate();
	}

	public void eraserEnabled(final boolean enabled) {
		if (enabled) {
			// CLEAR makes strokes wipe layer pixels to transparent, which exposes the background
			// beneath.
			drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			drawPaint.setXfermode(null);
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Draws the in-progress path onto the layer so the stroke shows before the finger lifts.
		mTransparentDrawCanvas.drawPath(drawPath, drawPaint);
		final Bitmap bitmap = overlay(backgroundBitmap, mTransparentDrawBitmap);
		canvas.drawBitmap(bitmap, 0, 0, canvasPaint);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		prepareBackground(w, h);
		prepareDrawingLayer(w, h);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final float touchX = event.getX();
		final float touchY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			drawPath.moveTo(touchX, touchY);
			break;
		case MotionEvent.ACTION_MOVE:
			drawPath.lineTo(touchX, touchY);
			break;
		case MotionEvent.ACTION_UP:
			// The point makes a tap without movement leave a dot.
			mTransparentDrawCanvas.drawPoint(touchX, touchY, drawPaint);
			mTransparentDrawCanvas.drawPath(drawPath, drawPaint);
			drawPath.reset();
			notifyImageListener(mTransparentDrawBitmap);
			break;
		default:
			// Other actions are not consumed and cause no redraw.
			return false;
		}
		invalidate();
		return true;
	}

	public void recycle() {
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
		}
		backgroundBitmap = null;
		if (mTransparentDrawBitmap != null && !mTransparentDrawBitmap.isRecycled()) {
			mTransparentDrawBitmap.recycle();
		}

		mTransparentDrawBitmap = null;
	}

	public void setCanvasBitmap(final Bitmap newBitmap) {
		// Takes effect at the next draw, without rescaling or cropping.
		backgroundBitmap = newBitmap;
	}

	public void setDrawingLayer(final Bitmap bitmap) {
		mTransparentDrawBitmap = Bitmap.createBitmap(bitmap);
		// The layer is non-null here, so only the canvas is rebuilt and no snapshot is reported.
		prepareDrawingLayer(bitmap.getWidth(), bitmap.getHeight());
		invalidate();
	}

	public void setPaintColor(final @ColorInt int color) {
		// invalidate only schedules a redraw, which then uses the updated paint.
		invalidate();
		paintColor = color;
		final Paint temp = drawPaint;
		temp.setColor(paintColor);
	}

	public void setStrokeWidth(final int width) {
		invalidate();
		strokeWidth = width;
		final Paint temp = drawPaint;
		temp.setStrokeWidth(width);
	}

	public void setUpdateListener(@Nullable final DrawUpdateListener listener) {
		updateListener = listener;
	}
}

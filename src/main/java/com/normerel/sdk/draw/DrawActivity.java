package com.normerel.sdk.draw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.normerel.sdk.R;
import com.normerel.sdk.draw.overlay.PaintOverlay;
import com.normerel.sdk.overlay.MainOverlay;
import com.normerel.sdk.support.capture.BitmapRenderer;
import com.normerel.sdk.util.LimitedQueuePositioned;

/**
 * Full-screen drawing screen. It keeps snapshots of the drawing layer for undo and redo, and links
 * the shared PaintOverlay controls to the DrawView.
 */
public class DrawActivity extends Activity implements PaintOverlayListener {

	private DrawView mDrawView = null;
	private boolean useScreenshot = false;
	private int height;
	private int width;
	private LimitedQueuePositioned<Bitmap> mDrawBuffer = null;
	private Bitmap eraseBitmap;

	private void checkButtons() {
		final PaintOverlay paintOverlay = PaintOverlay.sharedManager();
		if (mDrawBuffer.hasNext()) {
			paintOverlay.redoEnabled(true);
		} else {
			paintOverlay.redoEnabled(false);
		}

		if (mDrawBuffer.hasPrevious()) {
			paintOverlay.undoEnabled(true);
		} else {
			paintOverlay.undoEnabled(false);
		}
	}

	private void hideStatusBar() {
		final View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(uiOptions);
	}

	/**
	 * Sets the undo and redo buttons to match the buffer's current position.
	 */
	private void notifyPaintOverlay() {
		if (null == mDrawBuffer) {
			PaintOverlay.sharedManager().undoEnabled(false);
			PaintOverlay.sharedManager().redoEnabled(false);
		}

		if (mDrawBuffer.hasPrevious()) {
			PaintOverlay.sharedManager().undoEnabled(true);
		} else {
			PaintOverlay.sharedManager().undoEnabled(false);
		}

		if (mDrawBuffer.hasNext()) {
			PaintOverlay.sharedManager().redoEnabled(true);
		} else {
			PaintOverlay.sharedManager().redoEnabled(false);
		}
	}

	@Override
	public void onBackPress() {
		onBackPressed();
	}

	@Override
	public void onColorChange(final int color) {
		mDrawView.setPaintColor(color);
	}

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw);

		mDrawBuffer = new LimitedQueuePositioned<>(10);

		mDrawView = (DrawView) findViewById(R.id.drawView);
		// Every snapshot the view reports is appended here, including the first blank layer it
		// reports when the layer is created. Undo can therefore step back to an empty drawing.
		mDrawView.setUpdateListener(bitmap -> {
			if (mDrawBuffer.isEmpty()) {
				mDrawBuffer.add(bitmap);
			} else {
				mDrawBuffer.add(bitmap);
			}
			notifyPaintOverlay();
		});

		hideStatusBar();

		final Intent intent = getIntent();
		if (intent != null) {
			useScreenshot = intent.getBooleanExtra("useScreenshot", false);

		}

		// If getSize throws NoSuchMethodError, width and height keep their default of 0.
		final Point size = new Point();
		try {
			getWindowManager().getDefaultDisplay().getSize(size);
			width = size.x;
			height = size.y;
		} catch (NoSuchMethodError e) {
			Log.i("error", "it can't work");
		}

		// Erase restores this bitmap. It is blank unless a screenshot was requested.
		eraseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (useScreenshot) {
			eraseBitmap = BitmapRenderer.getScreenShotBitmap();
		}
		// If no usable background exists, the activity finishes instead of drawing.
		if (eraseBitmap == null || eraseBitmap.isRecycled()) {
			finish();
		} else {
			// The view gets its own createBitmap result as background. eraseBitmap is kept for
			// onErase.
			mDrawView.setCanvasBitmap(Bitmap.createBitmap(eraseBitmap));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this the buffer is null, and onUndo and onRedo check for null before using it.
		for (final Bitmap temp : mDrawBuffer) {
			if (temp != null && !temp.isRecycled()) {
				temp.recycle();
			}
		}

		mDrawBuffer = null;

		if (eraseBitmap != null && !eraseBitmap.isRecycled()) {
			eraseBitmap.recycle();
		}

		eraseBitmap = null;
		mDrawView.recycle();
	}

	@Override
	public void onErase() {
		// Gives the view a new background from eraseBitmap and discards the drawn layer.
		mDrawView.cleanView(Bitmap.createBitmap(eraseBitmap));
	}

	@Override
	public void onEraserEnabled(final boolean enabled) {
		mDrawView.eraserEnabled(enabled);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The controls are removed while paused and rebuilt in onResume.
		PaintOverlay.sharedManager().remove();
	}

	@Override
	public void onRedo() {
		if (mDrawBuffer != null) {
			if (mDrawBuffer.hasNext()) {
				final Bitmap bitmap = mDrawBuffer.next();
				mDrawView.setDrawingLayer(bitmap);
			}
			checkButtons();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The main overlay stays hidden while drawing and is shown again in onStop.
		MainOverlay.sharedManager().hideOverlay();
		final PaintOverlay paintOverlay = PaintOverlay.sharedManager();
		paintOverlay.setContext(this);
		paintOverlay.setDrawViewInterface(this);
		paintOverlay.createOverlay();
		paintOverlay.showOverlay();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MainOverlay.sharedManager().showOverlay();
	}

	@Override
	public void onStrokeWidthChanged(final int strokeWidth) {
		mDrawView.setStrokeWidth(strokeWidth);
	}

	@Override
	public void onUndo() {
		if (mDrawBuffer != null) {
			if (mDrawBuffer.hasPrevious()) {
				final Bitmap bitmap = mDrawBuffer.previous();
				mDrawView.setDrawingLayer(bitmap);
			}
			checkButtons();
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		final View decorView = getWindow().getDecorView();
		// IMMERSIVE_STICKY lets the bars hide again by themselves after a swipe reveals them. It
		// is reapplied on every focus change.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(uiOptions);
	}

}

package com.normerel.sdk.presentation.ui.view.draw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.draw.DrawView;
import com.normerel.sdk.draw.overlay.PaintOverlay;
import com.normerel.sdk.presentation.ui.presenter.draw.DrawPresenter;
import com.normerel.sdk.presentation.ui.presenter.draw.overlay.DrawOverlayListener;

/**
 * Full-screen drawing screen. DrawPresenter keeps snapshots of the drawing layer for undo and
 * redo, and the shared PaintOverlay controls reach the DrawView through this activity.
 */
public class DrawActivity extends Activity
		implements com.normerel.sdk.presentation.ui.presenter.draw.DrawView, DrawOverlayListener {

	private DrawView mDrawView = null;
	private DrawPresenter drawPresenter;
	private boolean useScreenshot = false;
	private int height;
	private int width;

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

	@Override
	public void enableUndo(final boolean enable) {
		PaintOverlay.sharedManager().undoEnabled(enable);
	}

	@Override
	public void enableRedo(final boolean enable) {
		PaintOverlay.sharedManager().redoEnabled(enable);
	}

	@Override
	public void setDrawingLayer(final Bitmap bitmap) {
		mDrawView.setDrawingLayer(bitmap);
	}

	@Override
	public void finishDrawing() {
		finish();
	}

	@Override
	public void cleanView(final Bitmap cleanBitmap) {
		mDrawView.cleanView(cleanBitmap);
	}

	@Override
	public void setCanvasBitmap(final Bitmap canvasBitmap) {
		mDrawView.setCanvasBitmap(canvasBitmap);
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

		drawPresenter = new DrawPresenter(this);

		mDrawView = findViewById(R.id.drawView);
		// Every snapshot the view reports goes to the presenter's buffer, including the first blank
		// layer it reports when the layer is created. Undo can therefore step back to an empty drawing.
		mDrawView.setUpdateListener(drawPresenter::onDrawViewUpdate);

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

		// Erase restores the base bitmap. It is blank unless a screenshot was requested; without a
		// usable one the activity finishes instead of drawing.
		drawPresenter.resolveInitialBitmap(new Point(width, height), useScreenshot);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this the presenter's buffer is null, and undo and redo return early.
		drawPresenter.destroy();
		mDrawView.recycle();
	}

	@Override
	public void onErase() {
		// Gives the view a new background from the base bitmap and discards the drawn layer.
		drawPresenter.cleanView();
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
		drawPresenter.onRedo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The main overlay stays hidden while drawing and is shown again in onStop.
		SupportHelper.getInstance().hideOverlay();
		final PaintOverlay paintOverlay = PaintOverlay.sharedManager();
		paintOverlay.setContext(this);
		paintOverlay.setDrawViewInterface(this);
		paintOverlay.createOverlay();
		paintOverlay.showOverlay();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SupportHelper.getInstance().showOverlay();
	}

	@Override
	public void onStrokeWidthChanged(final int strokeWidth) {
		mDrawView.setStrokeWidth(strokeWidth);
	}

	@Override
	public void onUndo() {
		drawPresenter.onUndo();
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

/*
 * Callbacks for drawing controls: back, colour, erase, eraser toggle, redo, stroke width, undo.
 */
package com.normerel.sdk.draw;

public interface PaintOverlayListener {

	void onBackPress();

	void onColorChange(int color);

	void onErase();

	void onEraserEnabled(boolean enabled);

	void onRedo();

	void onStrokeWidthChanged(int value);

	void onUndo();

}

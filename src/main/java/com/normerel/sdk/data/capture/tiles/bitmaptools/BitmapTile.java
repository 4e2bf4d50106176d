package com.normerel.sdk.data.capture.tiles.bitmaptools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * One changed grid cell of a frame: its place in the frame and its pixels. Its bytes travel as a
 * tile's "raw" on tiles_binary.
 */
class BitmapTile {

	private String id;
	private int x;
	private int y;
	private int width;
	private int height;
	private Bitmap bitmap;

	BitmapTile(int x, int y, int width, int height, Bitmap bitmap) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.bitmap = bitmap;
	}

	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	/**
	 * The cell's pixels as JPEG at the given quality (0 to 100).
	 */
	byte[] toBinary(int quality) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		return stream.toByteArray();
	}
}

package com.normerel.sdk.data.capture.tiles.bitmaptools;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Turns captured images into bitmaps, and keeps the last screenshot for the draw screen.
 */
public class BitmapRenderer {

	private static Bitmap screenShotBitmap;

	/**
	 * Reads the image's RGBA_8888 plane, whose rows may be padded past width pixels, into a bitmap
	 * of width by height. A null image gives null.
	 */
	public static Bitmap renderImage(Image image, int width, int height) {
		if (image == null) {
			return null;
		}
		Image.Plane plane = image.getPlanes()[0];
		ByteBuffer buffer = plane.getBuffer();
		int pixelStride = plane.getPixelStride();
		int rowPadding = plane.getRowStride() - pixelStride * width;

		Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
		padded.copyPixelsFromBuffer(buffer);
		if (rowPadding == 0) {
			return padded;
		}
		return Bitmap.createBitmap(padded, 0, 0, width, height);
	}

	public static Bitmap getScreenShotBitmap() {
		return screenShotBitmap;
	}

	public static void setScreenShotBitmap(Bitmap bitmap) {
		screenShotBitmap = bitmap;
	}
}

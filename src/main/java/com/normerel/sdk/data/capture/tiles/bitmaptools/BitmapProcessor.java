package com.normerel.sdk.data.capture.tiles.bitmaptools;

import android.graphics.Bitmap;
import android.util.Log;

import com.normerel.sdk.domain.entity.capture.tiles.Tiles;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Turns captured frames into Tiles that hold only the changed grid cells, encoded at imageQuality.
 */
public class BitmapProcessor {
	private int imageQuality = 100;
	private List<BitmapTile> tiles = new ArrayList<>();

	private int sameTilesCounter;
	//compare default to 10x10
	private BitmapComparison cmp  = new BitmapComparison(10, 10);
	/**
	 * A 1x1 placeholder makes the first real frame differ in size, so it is sent in full with
	 * needResize true.
	 */
	private Bitmap lastSentBitmap = generateDummyBitmap(1, 1);

	/**
	 * Compare {@link android.graphics.Bitmap} with the latest one using {@link BitmapComparison}
	 * and save generated tiles to {@link #tiles}
	 * <p>
	 * @param previouslySentBitmap latest bitmap to compare
	 * @param newBitmap bitmap for comparing
	 * @return if there is not any difference between images
	 * <p>
	 */
	private boolean compareAndGenerateTiles(Bitmap previouslySentBitmap, Bitmap newBitmap) {
		cmp.setPreviouslySentBitmap(previouslySentBitmap);
		cmp.setNewBitmap(newBitmap);
		cmp.generateTiles();
		tiles = cmp.getTiles();

		return cmp.isMatch();
	}

	private static Bitmap generateDummyBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Compare bitmap with the last {@link #lastSentBitmap} and create {@link com.normerel.sdk.domain.entity.capture.tiles.Tiles}
	 * with the changed tiles for drawing
	 *
	 * @param imageToParse new bitmap for comparing
	 * @return {@link com.normerel.sdk.domain.entity.capture.tiles.Tiles} object with tiles that must be updated
	 */
	@Nullable
	public Tiles cropToChangedTiles(Bitmap imageToParse) {
		if (imageToParse == null) {
			return null;
		}

		//Compare tiles and generate tiles(with changed data) list
		try {
			compareAndGenerateTiles(lastSentBitmap, imageToParse);
		} catch (Throwable err) {
			err.printStackTrace();
			return null;
		}

		//check if resize needed
		boolean needResize =  true;
		try {
			needResize = (lastSentBitmap.getWidth() != imageToParse.getWidth()) || (lastSentBitmap.getHeight() != imageToParse.getHeight());

			Log.d("Viewport resize:  ", MessageFormat.format(
					"Resizing needed {0}. LAST bitmap: Width {1}, Height {2}. NEW bitmap: Width {3}, Height {4}.",
					needResize,
					lastSentBitmap.getWidth(),
					lastSentBitmap.getHeight(),
					imageToParse.getWidth(),
					imageToParse.getHeight()));

		} catch (NullPointerException ignore) {
			Log.e("Viewport resize:", " lastSentBitmap is null");
		}

		//compile tiles
		Tiles dt = new Tiles(needResize, imageToParse.getWidth(), imageToParse.getHeight());

		// All tiles built in one call share a single timestamp.
		long curr = System.currentTimeMillis();

		for (BitmapTile bitmapTile : this.tiles) {
			if (bitmapTile == null) {
				continue;
			}
			byte[] data = bitmapTile.toBinary(imageQuality);

			//add the tile to output list
			dt.addTile(bitmapTile.getId(), bitmapTile.getX(), bitmapTile.getY(), bitmapTile.getWidth(), bitmapTile.getHeight(), data, curr);
		}

		return dt;
	}

	public void setLastSentBitmap(Bitmap lastSentBitmap) {
		// cropToChangedTiles never updates this field itself, so the caller sets it after each
		// frame is sent.
		this.lastSentBitmap = Bitmap.createBitmap(lastSentBitmap);
	}

	/**
	 * Compare new frame with the last sent frame
	 * @param frameToSend new frame candidate to {@link com.normerel.sdk.domain.entity.capture.tiles.Tiles} generation process
	 * @return whether frame changed or not
	 * After 5 consecutive unchanged frames the frame is reported as unchanged.
	 */
	public boolean isFrameChanged(Bitmap frameToSend) {
		if (frameToSend == null) {
			return false;
		} else if (this.lastSentBitmap == null) {
			return true;
		}
		// Up to 5 identical frames in a row still count as changed. From the sixth on this returns
		// false until a different frame resets the counter.
		if (frameToSend.sameAs(this.lastSentBitmap)) {
			if (this.sameTilesCounter < 5) {
				this.sameTilesCounter++;
				return true;
			}
			return false;
		}
		this.sameTilesCounter = 0;
		return true;
	}

	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}

	public void setInitialSending(boolean value) {
		cmp.setInitialSending(value);
	}
}

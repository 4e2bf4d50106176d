/*
 * Splits a new frame into a grid of compareX columns by compareY rows and keeps only the cells
 * whose pixels differ from the cell cached for the frame before, storing each cell so the next
 * call compares against it. A caller sets the previous and new bitmaps, calls generateTiles, then
 * reads getTiles and isMatch. A full pass clears both bitmap references, so they must be set again
 * before every call. A size change between the two frames, or the initial-sending flag, turns
 * every cell into a tile.
 */
package com.normerel.sdk.data.capture.tiles.bitmaptools;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class BitmapComparison {

	/**
	 * Cell bitmaps indexed [row][column]. A null entry is filled from the previous frame on first
	 * use, and each pass then replaces it with the new frame's cell.
	 */
	private Bitmap[][] cachedTiles = null;
	private int compareX;
	private int compareY;
	private List<BitmapTile> tiles = new ArrayList<>();
	/**
	 * True when the last generateTiles produced no changed cell, and also when no previous bitmap
	 * was set.
	 */
	private boolean match = false;
	/**
	 * When true, every cell is emitted even if it equals its cached cell.
	 */
	private boolean initialSending = false;

	private Bitmap previouslySentBitmap = null;
	private Bitmap newBitmap = null;

	BitmapComparison(int compareX, int compareY) {
		this.compareX = compareX;
		this.compareY = compareY;

		// cachedTiles is still null here, so this allocates an empty grid of the given size.
		setParameters(compareX, compareY);
	}

	private boolean compareTiles(Bitmap previouslySentBitmap, Bitmap newBitmap) {
		// Bitmap.sameAs compares dimensions, config and pixel data.
		return previouslySentBitmap.sameAs(newBitmap);
	}

	private String makeId(int x, int y) {
		// Column comes before row: column 3, row 1 gives "t_3_1".
		return "t_" + x + "_" + y;
	}

	private void setParameters(int _compareX, int _compareY) {
		compareX = _compareX;
		compareY = _compareY;

		//Allocate an empty tile cache, one row per grid row
		if (cachedTiles == null) {
			// The grid is only allocated when absent, so clear nulls the field first for new sizes
			// to take effect.
			cachedTiles = new Bitmap[compareY][compareX];
			for (int i = 0; i < compareY; i++) {
				cachedTiles[i] = new Bitmap[compareX];
				for (int j = 0; j < compareX; j++) {
					cachedTiles[i][j] = null;
				}
			}
		}
	}

	void setNewBitmap(Bitmap newBitmap) {
		this.newBitmap = newBitmap;
	}

	void setPreviouslySentBitmap(Bitmap previouslySentBitmap) {
		this.previouslySentBitmap = previouslySentBitmap;
	}

	/**
	 * After this the cache is empty, so the next pass refills every cell from the previous frame.
	 */
	public void clear(int _compareX, int _compareY) {
		cachedTiles = null;
		previouslySentBitmap = null;
		newBitmap = null;

		compareX = _compareX;
		compareY = _compareY;

		setParameters(_compareX, _compareY);
	}

	public List<BitmapTile> getTiles() {
		return tiles;
	}

	void generateTiles() {
		// A fresh list each call, so a list returned earlier by getTiles is not altered later.
		tiles = new ArrayList<>();

		// With nothing to compare against, no tiles are made and the result counts as a match.
		if (previouslySentBitmap == null) {
			match = true;
			return;
		}

		//if new bitmap is smaller than required ones make a single tile
		if (newBitmap.getHeight() < compareY || newBitmap.getWidth() < compareX) {
			// Fewer pixels than grid cells in a direction would give zero-sized cells, so the
			// whole frame becomes one tile at 0,0. In this case match and the cache are left as
			// they were.
			Bitmap bitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight());
			BitmapTile tile = new BitmapTile(0, 0, newBitmap.getWidth(), newBitmap.getHeight(), bitmap);
			tile.setId(makeId(0, 0));
			tiles.add(tile);
			return;
		}

		boolean forceDrawing = false;
		// Cached cells of another size cannot be compared, so every cell is drawn and none is cut
		// from the old frame.
		if (previouslySentBitmap.getWidth() != newBitmap.getWidth() || previouslySentBitmap.getHeight() != newBitmap.getHeight()) {
			forceDrawing = true;
			match = false;
		}

		// Cell size is the integer quotient, e.g. width 1080 over 10 columns gives 108.
		int lastSentBitmapTileWidth = previouslySentBitmap.getWidth() / compareX;
		int lastSentBitmapTileHeight = newBitmap.getHeight() / compareY;

		if(forceDrawing){
			lastSentBitmapTileWidth = newBitmap.getWidth() / compareX;
			lastSentBitmapTileHeight = newBitmap.getHeight() / compareY;
		}

		match = true;
		//Compare tile by tile across a compareX by compareY grid
		for (int j = 0; j < compareY; j++) {
			for (int i = 0; i < compareX; i++) {

				// The last row and column take the division remainder: height 1925 over 10 rows
				// gives 192-pixel cells and a last row of 192 + 5 = 197.
				int topDeltaR = (j == compareY - 1) ? (newBitmap.getHeight() - (compareY * lastSentBitmapTileHeight)) : 0;
				int leftDeltaR = (i == compareX - 1) ? (newBitmap.getWidth() - (compareX * lastSentBitmapTileWidth)) : 0;
				Bitmap bitmap = Bitmap.createBitmap(newBitmap, i * lastSentBitmapTileWidth, j * lastSentBitmapTileHeight, lastSentBitmapTileWidth + leftDeltaR, lastSentBitmapTileHeight + topDeltaR);

				//Fill a missing cache entry from the previously sent bitmap; give up if that fails
				if (cachedTiles[j][i] == null && !forceDrawing)
				{
					try{
						cachedTiles[j][i] = Bitmap.createBitmap(previouslySentBitmap, i * lastSentBitmapTileWidth, j * lastSentBitmapTileHeight, lastSentBitmapTileWidth + leftDeltaR, lastSentBitmapTileHeight + topDeltaR);
					}catch (Exception e){
						// The pass stops here: tiles found so far stay, and both bitmap references
						// stay set because the clearing below is skipped.
						return;
					}
				}

				// A cell is emitted when sizes changed, its pixels differ from the cache, or
				// initial sending is on. Any emitted cell makes match false.
				if (forceDrawing || !compareTiles(cachedTiles[j][i], bitmap) || initialSending) {
					BitmapTile tile = new BitmapTile(i * lastSentBitmapTileWidth, j * lastSentBitmapTileHeight, lastSentBitmapTileWidth + leftDeltaR, lastSentBitmapTileHeight + topDeltaR, bitmap);
					tile.setId(makeId(i, j));
					tiles.add(tile);
					match = false;
				}

				// The new cell replaces the cache whether emitted or not, so the next frame is
				// compared with this one.
				cachedTiles[j][i] = bitmap;
			}
		}
		Log.d("BitmapComparison: ", tiles.size() + " tiles sent");
		// Once cleared, a following call without a new previous bitmap returns with no tiles and
		// match true.
		newBitmap = null;
		previouslySentBitmap = null;
	}

	boolean isMatch() {
		return match;
	}

	void setInitialSending(boolean initialSending) {
		this.initialSending = initialSending;
	}
}

/*
 * Cuts frames into a compareX-by-compareY grid of BitmapTile pieces and, when comparing two
 * frames, keeps only the cells that differ. A caller sets the earlier and the new bitmap, runs
 * computeTiles, then reads getTiles and isMatch. cachedTiles keeps the last crop of every cell
 * between comparisons, so from the second comparison onward each cell is checked against the cache
 * rather than against the earlier frame. sliceIntoTiles cuts a whole frame with no comparison, and
 * clear resets the cache and frames. In both cutting paths the last row and column absorb leftover
 * pixels.
 */
package com.normerel.sdk.network.api.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class BitmapComparison {

    /**
     * compareX is the number of grid columns and compareY the number of grid rows.
     */
    private int compareX, compareY;
    /**
     * Last crop seen for each cell, indexed [row][column]; a null cell is filled from the earlier
     * frame on the next comparison.
     */
    private Bitmap[][] cachedTiles = null;
    private List<BitmapTile> tiles;
    /**
     * True when the last computeTiles emitted no tiles, or when no earlier frame was set.
     */
    private boolean match;
    /**
     * When true, computeTiles emits every cell, even unchanged ones.
     */
    private boolean initialSending;
    private Bitmap previouslySentBitmap;
    private Bitmap newBitmap;

    /**
     * setParameters allocates the empty cache here, because cachedTiles starts out null.
     */
    BitmapComparison(final int compareX, final int compareY) {
        this.previouslySentBitmap = null;
        this.newBitmap = null;
        this.tiles = new ArrayList<>();
        this.match = false;
        this.initialSending = false;

        this.compareX = compareX;
        this.compareY = compareY;
        setParameters(compareX, compareY);
    }

    /**
     * Bitmap.sameAs is true only when dimensions, config and pixel data all match.
     */
    private boolean compareTiles(final Bitmap set_a, final Bitmap set_b) {
        return set_a.sameAs(set_b);
    }

    /**
     * Ids put the column before the row, so column 3, row 2 gives "t_3_2".
     */
    private String makeId(final int x, final int y) {
        return "t_" + x + "_" + y;
    }

    /**
     * The cache is allocated only when it is null, so clear nulls it first for new dimensions to
     * take effect.
     */
    private void setParameters(final int compareX, final int compareY) {
        this.compareX = compareX;
        this.compareY = compareY;
        if (cachedTiles == null) {
            cachedTiles = new Bitmap[this.compareY][];
            for (int i = 0; i < this.compareY; i++) {
                cachedTiles[i] = new Bitmap[compareX];
                for (int j = 0; j < compareX; j++) {
                    cachedTiles[i][j] = null;
                }
            }
        }
    }

    void setNewBitmap(final Bitmap value) {
        newBitmap = value;
    }

    void setPreviouslySentBitmap(final Bitmap value) {
        previouslySentBitmap = value;
    }

    /**
     * Each cell is floor(width / compareX) by floor(height / compareY) pixels, and the last column
     * and row take the remainder. For example, a width of 1005 with 10 columns gives cells 100
     * wide and a last column 105 wide.
     */
    void sliceIntoTiles(final Bitmap input) {
        // A fresh list is built, so a list already returned by getTiles is not modified.
        tiles = new ArrayList<>();
        // A frame narrower or shorter than the grid would give zero-sized cells, so the whole
        // frame becomes a single tile.
        if (input.getHeight() < compareY || input.getWidth() < compareX) {
            Bitmap bitmap = Bitmap.createBitmap(input, 0, 0, input.getWidth(), (input.getHeight()));
            BitmapTile tile = new BitmapTile(0, 0, input.getWidth(), input.getHeight(), bitmap);
            tile.setId(makeId(0, 0));
            tiles.add(tile);
        } else {
            int cellx = input.getWidth() / compareX;
            int celly = input.getHeight() / compareY;

            for (int y = 0; y < compareY; y++) {
                for (int x = 0; x < compareX; x++) {
                    // For example, a height of 768 with 10 rows gives celly 76, and the last row
                    // gets 76 + (768 - 760) = 84 pixels.
                    int addHeight = (y == compareY - 1) ? ((input.getHeight()) - (compareY * celly)) : 0;
                    int addWidth = (x == compareX - 1) ? ((input.getWidth()) - (compareX * cellx)) : 0;
                    Bitmap bitmap = Bitmap.createBitmap(input, x * cellx, y * celly, cellx + addWidth, celly + addHeight);
                    BitmapTile tile = new BitmapTile(x * cellx, y * celly, cellx + addWidth, celly + addHeight, bitmap);
                    tile.setId(makeId(x, y));
                    tiles.add(tile);
                }
            }
        }
    }

    /**
     * Drops the cache and both frames, so the next comparison seeds every cell again from the
     * earlier frame.
     */
    public void clear(final int compareX, final int compareY) {
        this.cachedTiles = null;
        this.previouslySentBitmap = null;
        this.newBitmap = null;

        this.compareX = compareX;
        this.compareY = compareY;
        // grid dimensions are taken from compareX and compareY
        setParameters(this.compareX, this.compareY);
    }

    public List<BitmapTile> getTiles() {
        return tiles;
    }

    /**
     * With no earlier frame, match becomes true and the tile list stays empty. Otherwise every
     * cell of newBitmap is cropped, and a tile is emitted for a cell when the frame sizes differ,
     * the cell has no cached crop, the crops differ, or initialSending is set.
     */
    void computeTiles() {
        int cell_width, cell_height;
        boolean sizeChanged = false;

        tiles = new ArrayList<>();

        // newBitmap is not read in this branch, so it may be null here.
        if (previouslySentBitmap == null) {
            match = true;
        } else {
            // In this branch match keeps whatever value the previous call left.
            if (newBitmap.getHeight() < compareY || newBitmap.getWidth() < compareX) {
                Bitmap bitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), (newBitmap.getHeight()));
                BitmapTile tile = new BitmapTile(0, 0, newBitmap.getWidth(), newBitmap.getHeight(), bitmap);
                tile.setId(makeId(0, 0));
                tiles.add(tile);
            } else {
                if ((previouslySentBitmap.getWidth() == newBitmap.getWidth()) && (previouslySentBitmap.getHeight() == newBitmap.getHeight())) {
                    sizeChanged = false;
                } else {
                    sizeChanged = true;
                    match = false;
                }

                // When the sizes are equal, the earlier frame's width equals the new width, so
                // this matches the new-frame cell width.
                cell_width = previouslySentBitmap.getWidth() / compareX;
                cell_height = newBitmap.getHeight() / compareY;

                if (sizeChanged) {
                    cell_width = newBitmap.getWidth() / compareX;
                    cell_height = newBitmap.getHeight() / compareY;
                }

                // Reset before the loop; any emitted tile sets it back to false.
                match = true;
                for (int y = 0; y < compareY; y++) {
                    for (int x = 0; x < compareX; x++) {
                        int addHeight = (y == compareY - 1) ? ((newBitmap.getHeight()) - (compareY * cell_height)) : 0;
                        int addWidth = (x == compareX - 1) ? ((newBitmap.getWidth()) - (compareX * cell_width)) : 0;

                        Bitmap compareToSetBitmap = Bitmap.createBitmap(newBitmap, x * cell_width, y * cell_height, cell_width + addWidth, cell_height + addHeight);

                        // The earlier frame is cropped only for empty cells, that is, after
                        // construction or clear. A failed crop leaves the cell null, so the tile
                        // is emitted.
                        if (cachedTiles[y][x] == null) {
                            try {
                                cachedTiles[y][x] = Bitmap.createBitmap(previouslySentBitmap, x * cell_width, y * cell_height, cell_width + addWidth, cell_height + addHeight);
                            } catch (final Exception e) {
                                // The earlier frame cannot be cropped here; the tile is sent as changed.
                                Log.d("BitmapComparison: ", "earlier frame crop failed", e);
                            }
                        }

                        // A size change forces every cell out without calling sameAs, whose
                        // dimension check would fail anyway.
                        if (((sizeChanged || cachedTiles[y][x] == null) ? true : !compareTiles(cachedTiles[y][x], compareToSetBitmap)) || initialSending) {
                            BitmapTile tile = new BitmapTile(x * cell_width, y * cell_height, (cell_width + addWidth), (cell_height + addHeight), compareToSetBitmap);
                            tile.setId(makeId(x, y));
                            tiles.add(tile);
                            match = false;
                        }

                        // This frame's crop becomes the reference for the next call, whether or
                        // not the cell was emitted.
                        cachedTiles[y][x] = compareToSetBitmap;
                    }
                }
                Log.d("BitmapComparison: ", tiles.size() + " tiles sent");

                // Both frames are released, so the setters must be called again before the next
                // computeTiles.
                newBitmap = null;
                previouslySentBitmap = null;
            }
        }
    }


    boolean isMatch() {

        return match;
    }

    void setInitialSending(final boolean initialSending) {
        this.initialSending = initialSending;
    }
}

/*
 * Static facade over one shared 10-by-10 BitmapComparison that offers change detection, full-frame
 * slicing and the latest tile list. Every call shares one cache and one tile list, so each call's
 * result replaces the previous one.
 */
package com.normerel.sdk.network.api.image;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class SIBitmapHelper {

    private static List<BitmapTile> tiles;
    private static BitmapComparison comparison;

    static {
        tiles = new ArrayList<>();
        comparison = new BitmapComparison(10, 10);
    }

    /**
     * Returns true when no cell changed, or when prev is null. The changed tiles can then be read
     * from tiles() until the next call.
     */
    public static boolean compareAndGenerateTiles(final Bitmap prev, final Bitmap next) {
        comparison.setPreviouslySentBitmap(prev);
        comparison.setNewBitmap(next);
        comparison.computeTiles();
        tiles = comparison.getTiles();

        return comparison.isMatch();
    }

    public static Bitmap generateDummyBitmap(final int width, final int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Makes every later comparison emit all cells until this is called again with false.
     */
    public static void setInitialSending(final boolean flag) {
        comparison.setInitialSending(flag);
    }

    /**
     * Also stores the result, so tiles() returns the same list afterwards.
     */
    public static List<BitmapTile> slice(final Bitmap bitmap) {
        comparison.sliceIntoTiles(bitmap);
        tiles = comparison.getTiles();
        return comparison.getTiles();
    }

    public static List<BitmapTile> tiles() {
        return tiles;
    }

}

/*
 * Abstract holder of a single Bitmap. The default getTiles slices the current image through the
 * shared static SIBitmapHelper grid, and clearImage throws unless a subclass overrides it.
 */
package com.normerel.sdk.network.api.image;

import android.graphics.Bitmap;

import java.util.List;

public abstract class ImageReceiver {

    public abstract void setImage(final Bitmap bitmap);
    public abstract Bitmap getImage();

    public void clearImage() {
        throw new UnsupportedOperationException("Clear method is not implemented!");
    };

    /**
     * The returned list is the helper's shared list, which the next slice or comparison replaces.
     */
    public List<BitmapTile> getTiles(){
        SIBitmapHelper.slice(getImage());
        return SIBitmapHelper.tiles();
    };

}

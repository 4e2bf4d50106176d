/*
 * An immutable width-and-height pair: two sizes are equal when both numbers match, and the text
 * form is width, the letter x, then height.
 */
package com.normerel.sdk.draw.model;

import androidx.annotation.NonNull;

public class Size {

    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public boolean equals(Object pO) {
        if (pO == null) {
            return false;
        } else if (this == pO) {
            return true;
        } else if (pO instanceof Size) {
            Size s = (Size) pO;
            // Any other Size with the same width and height is equal, so equal values also give
            // equal hashes below.
            return (mWidth == s.mWidth && mHeight == s.mHeight);
        }
        return false;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Example: 1080x1920 rotates 1080 to 70778880 and XORs 1920 into the empty low bits, giving
     * 70780800, while 1920x1080 hashes differently.
     */
    @Override
    public int hashCode() {
        // rotate the width by 16 bits before combining it with the height
        return mHeight ^ ((mWidth << (Integer.SIZE / 2)) | (mWidth >>> (Integer.SIZE / 2)));
    }

    @NonNull
    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}

/*
 * Holds the look of the main overlay: background and foreground colors, a back-to-app icon
 * resource id (0 until set) and an icon bitmap with a one-step undo. Setting a new icon keeps the
 * previous one in a cache that restoreOverlayIconFromCache can bring back.
 */
package com.normerel.sdk.presentation.ui.view.overlay.mainoverlay;

import android.graphics.Bitmap;
import android.util.Log;

public class MainOverlayStyle {

    private static final String TAG = MainOverlayStyle.class.getName();
    private int backToAppIconRes;
    private int overlayFrgColor;
    private int overlayBgColor;
    private Bitmap overlayIcon;
    private Bitmap overlayIconCache;

    public MainOverlayStyle(int bgColor, int frgColor) {
        this.overlayBgColor = bgColor;
        this.overlayFrgColor = frgColor;
    }

    public int getBackToAppIconRes() {
        return backToAppIconRes;
    }

    public int getOverlayBgColor() {
        return overlayBgColor;
    }

    public int getOverlayFrgColor() {
        return overlayFrgColor;
    }

    public Bitmap getOverlayIcon() {
        return overlayIcon;
    }

    /**
     * The cache is not cleared, so a restore can be repeated; returns false only when no second
     * icon has ever been set.
     */
    public boolean restoreOverlayIconFromCache() {
        if (overlayIconCache != null) {
            overlayIcon = overlayIconCache;

            return true;
        } else {
            return false;
        }
    }

    public void setBackToAppIconRes(int backToAppIconRes) {
        this.backToAppIconRes = backToAppIconRes;
    }

    public void setOverlayBgColor(int overlayBgColor) {
        this.overlayBgColor = overlayBgColor;
    }

    public void setOverlayFrgColor(int overlayFrgColor) {
        this.overlayFrgColor = overlayFrgColor;
    }

    /**
     * Null is logged and ignored; for example, setting A then B leaves icon B with cache A, and a
     * restore then gives icon A with cache still A.
     */
    public void setOverlayIcon(Bitmap overlayIcon) {
        if (overlayIcon == null) {
            Log.e(TAG, "icon must be not null");

            return;
        }
        if (this.overlayIcon != null) {
            overlayIconCache = this.overlayIcon;
        }
        this.overlayIcon = overlayIcon;
    }
}

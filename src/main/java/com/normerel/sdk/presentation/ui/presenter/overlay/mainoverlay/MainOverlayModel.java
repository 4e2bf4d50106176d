/*
 * Keeps layout state for two overlay windows, a widget and a chat bubble. It holds the window size
 * and, for each window, a requested size, a measured size and a position, plus the current
 * rotation. Position setters and setOverlayRotation record pending changes as position, size and
 * rotation bits in bitFlags. The needs* methods report those bits, and markApplied clears them
 * all. Window size, measured sizes and requested sizes change without setting any bit, so only
 * position and rotation changes mark the model as pending.
 */
package com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay;

import android.graphics.Point;
import android.view.Surface;
import android.view.ViewGroup;

import com.normerel.sdk.util.BitFlagsUtil;

public class MainOverlayModel {

    private static final int POSITION_FLAG = 0x1;
    private static final int SIZE_FLAG = 0x2;
    private static final int ROTATION_FLAG = 0x4;

    /**
     * Pending-change bits. Zero means nothing changed since the last markApplied.
     */
    private int bitFlags;

    private int overlayRotation;
    /**
     * True for rotation 0 and for any unrecognised value, false after 90 or 270.
     * MainOverlayPresenter uses it to pick a vertical or horizontal drag axis.
     */
    private boolean isNotRotated;

    private Point windowSize;

    /**
     * Requested layout sizes, which may hold ViewGroup.LayoutParams MATCH_PARENT or WRAP_CONTENT.
     * The measured sizes are pixel sizes used for clamping and for placing the bubble next to the
     * widget.
     */
    private Point widgetSize;
    private Point widgetMeasuredSize;
    private Point widgetPosition;

    private Point bubbleOverlaySize;
    private Point bubbleMeasuredSize;
    private Point bubbleOverlayPosition;

    MainOverlayModel() {
        bitFlags = 0;
        overlayRotation = Surface.ROTATION_0;
        isNotRotated = true;
        windowSize = new Point();
        widgetSize = new Point();
        widgetMeasuredSize = new Point();
        widgetPosition = new Point();
        bubbleOverlaySize = new Point();
        bubbleMeasuredSize = new Point();
        bubbleOverlayPosition = new Point();
    }

    boolean isNotRotated() {
        return isNotRotated;
    }

    Point getWindowSize() {
        return windowSize;
    }

    void setBubbleMeasuredSize(int xMeasurement, int yMeasurement) {
        bubbleMeasuredSize.x = xMeasurement;
        bubbleMeasuredSize.y = yMeasurement;
    }

    /**
     * Marks POSITION_FLAG, as setWidgetPosition does. The size setters set no flag.
     */
    void setBubbleOverlayPosition(int xPosition, int yPosition) {
        bubbleOverlayPosition.x = xPosition;
        bubbleOverlayPosition.y = yPosition;
        bitFlags = BitFlagsUtil.setFlag(bitFlags, POSITION_FLAG);
    }

    void setBubbleOverlaySize(int xSize, int ySize) {
        bubbleOverlaySize.x = xSize;
        bubbleOverlaySize.y = ySize;
    }

    void setWidgetMeasuredSize(int xMeasurement, int yMeasurement) {
        widgetMeasuredSize.x = xMeasurement;
        widgetMeasuredSize.y = yMeasurement;
    }

    void setWidgetPosition(int xPosition, int yPosition) {
        widgetPosition.x = xPosition;
        widgetPosition.y = yPosition;
        bitFlags = BitFlagsUtil.setFlag(bitFlags, POSITION_FLAG);
    }

    void setWidgetSize(int xSize, int ySize) {
        widgetSize.x = xSize;
        widgetSize.y = ySize;
    }

    void setWindowSize(int xSize, int ySize) {
        windowSize.x = xSize;
        windowSize.y = ySize;
    }

    /**
     * The getters return the stored Point itself. Changing the result changes the model without
     * marking any flag.
     */
    public Point getBubbleMeasuredSize() {
        return bubbleMeasuredSize;
    }

    public Point getBubbleOverlayPosition() {
        return bubbleOverlayPosition;
    }

    public Point getBubbleOverlaySize() {
        return bubbleOverlaySize;
    }

    public int getOverlayRotation() {
        return overlayRotation;
    }

    public Point getWidgetMeasuredSize() {
        return widgetMeasuredSize;
    }

    public Point getWidgetPosition() {
        return widgetPosition;
    }

    public Point getWidgetSize() {
        return widgetSize;
    }

    /**
     * Clears position, size and rotation bits together.
     */
    public void markApplied() {
        bitFlags = 0;
    }

    public boolean needsPositionUpdate() {
        return BitFlagsUtil.isFlagSet(POSITION_FLAG, this.bitFlags);
    }

    public boolean needsRotationUpdate() {
        return BitFlagsUtil.isFlagSet(ROTATION_FLAG, this.bitFlags);
    }

    public boolean needsSizeUpdate() {
        return BitFlagsUtil.isFlagSet(SIZE_FLAG, this.bitFlags);
    }

    // Rotation is given in degrees; -1 is treated as 0.
    void setOverlayRotation(int overlayRotation) {
        // In each handled case, a call with the current rotation returns early and leaves
        // positions and flags untouched.
        switch (overlayRotation) {

            case 90:
                if (this.overlayRotation == overlayRotation)
                    return;
                // Sizes change only when entering landscape from another rotation; switching
                // between 90 and 270 keeps them. For example, a window height of 1080 gives both
                // windows a height of 540 and a wrap-content width.
                if (this.overlayRotation != 270) {
                    int widgetSize = windowSize.y / 2;
                    this.widgetSize.x = ViewGroup.LayoutParams.WRAP_CONTENT;
                    this.widgetSize.y = widgetSize;
                    this.bubbleOverlaySize.x = ViewGroup.LayoutParams.WRAP_CONTENT;
                    this.bubbleOverlaySize.y = widgetSize;
                    bitFlags = BitFlagsUtil.setFlag(bitFlags, SIZE_FLAG);
                }
                // At 90, the widget sits at the left edge and the bubble directly below it, offset
                // by the measured widget height.
                this.widgetPosition.x = 0;
                this.widgetPosition.y = 0;
                this.bubbleOverlayPosition.x = 0;
                this.bubbleOverlayPosition.y = widgetMeasuredSize.y;
                bitFlags = BitFlagsUtil.setFlag(bitFlags, POSITION_FLAG);
                isNotRotated = false;
                break;
            case 270:
                if (this.overlayRotation == overlayRotation)
                    return;
                if (this.overlayRotation != 90) {
                    int widgetSize = windowSize.y / 2;
                    this.widgetSize.x = ViewGroup.LayoutParams.WRAP_CONTENT;
                    this.widgetSize.y = widgetSize;
                    this.bubbleOverlaySize.x = ViewGroup.LayoutParams.WRAP_CONTENT;
                    this.bubbleOverlaySize.y = widgetSize;
                    bitFlags = BitFlagsUtil.setFlag(bitFlags, SIZE_FLAG);
                }
                // At 270, both windows take x equal to the window width, for example 1920.
                this.widgetPosition.x = windowSize.x;
                this.widgetPosition.y = 0;
                this.bubbleOverlayPosition.x = windowSize.x;
                this.bubbleOverlayPosition.y = widgetMeasuredSize.y;
                bitFlags = BitFlagsUtil.setFlag(bitFlags, POSITION_FLAG);
                this.isNotRotated = false;
                break;
            // -1 is rewritten to 0 and falls into the 0 case, so the stored rotation becomes 0.
            case -1:
                overlayRotation = Surface.ROTATION_0;
                // falls through
            case Surface.ROTATION_0:
                if (this.overlayRotation == overlayRotation)
                    return;
                // Upright: the widget spans the full width, and the bubble starts at the widget's
                // measured width.
                this.widgetPosition.x = 0;
                this.widgetPosition.y = 0;
                this.widgetSize.x = ViewGroup.LayoutParams.MATCH_PARENT;
                this.widgetSize.y = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.bubbleOverlayPosition.x = widgetMeasuredSize.x;
                this.bubbleOverlayPosition.y = 0;
                this.bubbleOverlaySize.x = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.bubbleOverlaySize.y = ViewGroup.LayoutParams.WRAP_CONTENT;
                bitFlags = BitFlagsUtil.setFlag(bitFlags, SIZE_FLAG);
                bitFlags = BitFlagsUtil.setFlag(bitFlags, POSITION_FLAG);
                isNotRotated = true;
                break;
            // Other values skip repositioning but are still stored below with ROTATION_FLAG set.
            default:
                isNotRotated = true;
        }
        // Reached only when no case returned early.
        this.overlayRotation = overlayRotation;
        bitFlags = BitFlagsUtil.setFlag(bitFlags, ROTATION_FLAG);
    }
}

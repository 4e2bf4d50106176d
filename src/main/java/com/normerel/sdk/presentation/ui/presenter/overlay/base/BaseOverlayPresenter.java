/*
 * Holds state shared by overlay presenters: the window size and the coordinates where a drag
 * started, each kept as a mutable Point that starts at (0, 0). It also chooses the WindowManager
 * window type for an overlay by API level. The getters return the stored Points themselves, so a
 * caller that changes a returned Point changes this presenter's state.
 */
package com.normerel.sdk.presentation.ui.presenter.overlay.base;

import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

public class BaseOverlayPresenter {

    protected Point windowSize;
    protected Point coordinatesStart;

    public BaseOverlayPresenter() {
        windowSize = new Point(0, 0);
        coordinatesStart = new Point(0, 0);
    }

    public Point getCoordinatesStart() {
        return coordinatesStart;
    }

    /**
     * From Android O onward, overlays must use TYPE_APPLICATION_OVERLAY. Older releases use
     * TYPE_PHONE.
     */
    public int getOverlayType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else
            return WindowManager.LayoutParams.TYPE_PHONE;
    }

    public Point getWindowSize() {
        return windowSize;
    }

    public void onCoordinatesStartUpdate(int xCoordinate, int yCoordinate) {
        // Updates the existing Point in place, so references that callers already hold see the new
        // values.
        coordinatesStart.set(xCoordinate,yCoordinate);
    }

    public void onOrientationChanged(int rotation) {

    }

    public void onWindowSizeUpdate(int xWindowSize, int yWindowSize) {
        windowSize.set(xWindowSize, yWindowSize);
    }
}

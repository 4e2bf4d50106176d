/*
 * Turns touch drags on the main session overlay into widget and bubble positions, which are stored
 * in MainOverlayModel and pushed to the MainOverlay view through applyOverlayModel. It also routes
 * button clicks to MainOverlayCallback, and to CameraChangeCallback or BackCallback when they are
 * set. Drags run in a fixed order: touchDownEvent records the start, each touchMoveEvent applies
 * the change since the previous event, and touchUpEvent applies the last offset and reports
 * whether the gesture was a tap. When upright, the windows move vertically; after a 90 or 270
 * rotation, they move horizontally. Window size and the instantiate methods should run first,
 * since clamping uses those sizes.
 */
package com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay;

import android.graphics.Point;

import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.presentation.ui.presenter.camera.callback.CameraChangeCallback;
import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.callback.MainOverlayCallback;
import com.normerel.sdk.presentation.ui.view.common.callback.BackCallback;
import com.normerel.sdk.util.SharedPrefData;

public class MainOverlayPresenter {

    private BackCallback backCallback;
    private CameraChangeCallback cameraChangeCallback;
    /**
     * Milliseconds a new-message bubble stays shown, passed to displayBubbleAdded.
     */
    private long bubbleDisplayTime = 3000;
    private MainOverlayCallback eventCallback;
    private MainOverlay view;
    private MainOverlayModel overlayModel;

    /**
     * When true, the camera button switches cameras instead of reporting a camera click.
     */
    private boolean isCamStyle;
    private boolean isCamEnabled;
    /**
     * initialX/Y hold the pointer position from the previous event, for incremental moves.
     * startX/Y keep the touch-down position for the tap test.
     */
    private int initialXCoordinate;
    private int initialYCoordinate;
    private int startX;
    private int startY;
    private boolean inBounded;

    public MainOverlayPresenter(MainOverlay view, MainOverlayCallback eventCallback) {
        this.view = view;
        this.eventCallback = eventCallback;
        isCamStyle = false;
        isCamEnabled = false;
        overlayModel = new MainOverlayModel();
    }

    /**
     * Moves the widget horizontally and clamps it to [0, window width - measured widget width].
     * For example, with a window of 1920 and a widget of 300, the limit is 1620, so 1700 becomes
     * 1620. The bubble is clamped the same way using its own width. It is pinned below the widget
     * at the widget's measured height, and the widget's y is reset to 0.
     */
    private void calculateUpdatedViewModelX(int movement, int bubbleMovementCompensation) {
        int maxXBound = overlayModel.getWindowSize().x;
        int widgetViewWidth = overlayModel.getWidgetMeasuredSize().x;
        int widgetX = overlayModel.getWidgetPosition().x;
        widgetX += movement;

        int bubbleX = overlayModel.getBubbleOverlayPosition().x;
        bubbleX += bubbleMovementCompensation;
        int minXBound = 0;
        maxXBound = maxXBound - widgetViewWidth;

        if (widgetX < minXBound)
            widgetX = minXBound;
        else if (widgetX > maxXBound)
            widgetX = maxXBound;

        overlayModel.setWidgetPosition(widgetX, 0);
        int bubbleViewWidth = overlayModel.getBubbleMeasuredSize().x;

        maxXBound = overlayModel.getWindowSize().x - bubbleViewWidth;

        if (bubbleX < minXBound)
            bubbleX = minXBound;
        else if (bubbleX > maxXBound)
            bubbleX = maxXBound;

        overlayModel.setBubbleOverlayPosition(bubbleX, overlayModel.getWidgetMeasuredSize().y);
        view.applyOverlayModel(overlayModel);
    }

    /**
     * Moves the widget vertically, clamped to [0, window height - measured widget height - status
     * bar height]. For example, 1920 - 200 - 60 gives a limit of 1660. The bubble is clamped with
     * its own height and kept to the right of the widget at the widget's measured width.
     */
    private void calculateUpdatedViewModelY(int movement, int bubbleMovementCompensation) {
        int maxYBound = overlayModel.getWindowSize().y;
        int widgetViewHeight = overlayModel.getWidgetMeasuredSize().y;
        int widgetY = overlayModel.getWidgetPosition().y;
        widgetY += movement;

        int bubbleY = overlayModel.getBubbleOverlayPosition().y;
        bubbleY += bubbleMovementCompensation;

        int minYBound = 0;
        maxYBound = maxYBound - widgetViewHeight - view.getStatusBarHeight();
        if (widgetY < minYBound)
            widgetY = minYBound;
        else if (widgetY > maxYBound)
            widgetY = maxYBound;

        // In upright mode, widget x is always reset to 0.
        overlayModel.setWidgetPosition(0, widgetY);

        int bubbleViewHeight = overlayModel.getBubbleMeasuredSize().y;

        maxYBound = overlayModel.getWindowSize().y - bubbleViewHeight - view.getStatusBarHeight();

        if (bubbleY < minYBound)
            bubbleY = minYBound;
        else if (bubbleY > maxYBound)
            bubbleY = maxYBound;

        overlayModel.setBubbleOverlayPosition(overlayModel.getWidgetMeasuredSize().x, bubbleY);
        view.applyOverlayModel(overlayModel);
    }

    /**
     * Stores the window size first so later clamping uses it. Any overlay already added is
     * detached before both windows are attached again. The widget starts closed, and chat and file
     * transfer follow the session features.
     */
    public void attachOverlay(Point windowSize, SessionFeatures sessionFeatures) {
        updateWindowSize(windowSize.x, windowSize.y);
        if (view.isOverlayAdded())
            view.detachOverlay();

        view.attachWidgetOverlay();
        view.attachBubbleOverlay();
        view.enableWidgetButtons();
        view.closeWidget();
        if (sessionFeatures.featureChat()) {
            view.enableChat();
        } else {
            view.disableChat();
        }

        if (sessionFeatures.featureFileTransferEnabled()) {
            view.enableFileTransfer();
        } else {
            view.disableFileTransfer();
        }

        // Reads the stored flag, so setCamEnabled must run before attachOverlay for the camera
        // state to apply.
        if (isCamEnabled) {
            view.enableCamera();
        } else {
            view.disableCamera();
        }

        // Only the paused state is pushed here. A running stream needs no call.
        if (new SharedPrefData().isStreamPaused()) {
            view.streamPaused();
        }
    }

    public void backToAppClick() {
        eventCallback.onBackToAppClick();
    }

    /**
     * The switch-camera path does nothing if no CameraChangeCallback was set.
     */
    public void cameraBtnClick() {
        if (isCamStyle) {
            if (cameraChangeCallback != null) {
                cameraChangeCallback.changeCamera();
            }
        } else {
            eventCallback.onCameraClick();
        }
    }

    public boolean isCamEnabled() {
        return isCamEnabled;
    }

    public boolean isCamStyle() {
        return isCamStyle;
    }

    /**
     * Bubbles appear only while the widget is closed, for bubbleDisplayTime milliseconds (3000 by
     * default).
     */
    public void displayNewMessage(String newMessage) {
        if (!view.isWidgetOpened())
            view.displayBubbleAdded(newMessage, bubbleDisplayTime);

    }

    /**
     * Hides the overlay before reporting the drawing click.
     */
    public void drawingBtnClick() {
        view.hideOverlay();
        eventCallback.onDrawingClick();
    }

    public void endSessionBtnClick() {
        view.closeWidget();
        eventCallback.onEndClick();
    }

    /**
     * Focus is cleared only when the chat is visible.
     */
    public void eventOutsideTouch() {
        if (view.isChatVisible()) {
            view.clearWidgetFocus();
        }
    }

    public void fileSendBtnClick() {
        view.closeWidget();
        eventCallback.onFileTransferClick();
    }

    /**
     * Seeds the bubble layout from the view's real measurements. Until this runs, measured sizes
     * are 0 and the clamps use the full window.
     */
    public void instantiateBubbleOverlay(int bubbleX, int bubbleY, int bubbleSizeX, int bubbleSizeY, int bubbleMeasuredX, int bubbleMeasuredY) {
        overlayModel.setBubbleOverlayPosition(bubbleX, bubbleY);
        overlayModel.setBubbleOverlaySize(bubbleSizeX, bubbleSizeY);
        overlayModel.setBubbleMeasuredSize(bubbleMeasuredX, bubbleMeasuredY);

    }

    public void instantiateWidget(int widgetX, int widgetY, int widgetSizeX, int widgetSizeY, int widgetMeasuredX, int widgetMeasuredY) {
        overlayModel.setWidgetPosition(widgetX, widgetY);
        overlayModel.setWidgetSize(widgetSizeX, widgetSizeY);
        overlayModel.setWidgetMeasuredSize(widgetMeasuredX, widgetMeasuredY);
    }

    /**
     * Null or empty messages are dropped without reaching the callback.
     */
    public void onChatMessageSend(String message) {
        if (message != null && message.length() > 0) {
            eventCallback.onChatMessage(message);
        }
    }

    public void pauseBtnClick() {
        eventCallback.onPauseClick();
    }

    /**
     * Pushes the model even when the rotation was unchanged and no flags were set.
     */
    public void rotate(int rotation) {
        overlayModel.setOverlayRotation(rotation);
        view.applyOverlayModel(overlayModel);
    }

    public void setBackCallback(BackCallback backCallback) {
        this.backCallback = backCallback;
    }

    public void setBubbleDisplayTime(long duration) {
        this.bubbleDisplayTime = duration;
    }

    public void setCamEnabled(boolean isCamEnabled) {
        this.isCamEnabled = isCamEnabled;
    }

    public void setCamStyle(boolean isCamStyle) {
        this.isCamStyle = isCamStyle;
    }

    public void setCameraChangeCallback(CameraChangeCallback cameraChangeCallback) {
        this.cameraChangeCallback = cameraChangeCallback;
    }

    /**
     * Records only the axis used in the current rotation. The other axis keeps its old values.
     */
    public void touchDownEvent(int xCoordinate, int yCoordinate) {
        if (overlayModel.isNotRotated()) {
            initialYCoordinate = yCoordinate;
            startY = yCoordinate;
        } else {
            initialXCoordinate = xCoordinate;
            startX = xCoordinate;
        }
    }

    /**
     * Each call moves by the change since the previous event and then stores the current position
     * as the new base.
     */
    public void touchMoveEvent(int xCoordinate, int yCoordinate) {
        inBounded = false;
        Point widgetPos = overlayModel.getWidgetPosition();
        Point bubblePos = overlayModel.getBubbleOverlayPosition();

        if (overlayModel.isNotRotated()) {
            int movement = yCoordinate - initialYCoordinate;
            initialYCoordinate = yCoordinate;

            // If the widget moves up while its new y is still below the bubble, the bubble stays
            // where it is (compensation 0).
            if ((widgetPos.y + movement) > bubblePos.y && movement < 0) {
                calculateUpdatedViewModelY(movement, 0);
                return;
            }
            // The compensation reduces to widget y minus bubble y, so the bubble lands on the
            // widget's y from before this move. For example, with the widget at 400, the bubble at
            // 300 and a move of 20, the bubble goes to 400 and the widget to 420, before clamping.
            calculateUpdatedViewModelY(movement, widgetPos.y + movement - (bubblePos.y + movement));
        } else {
            int movement = xCoordinate - initialXCoordinate;
            initialXCoordinate = xCoordinate;

            if ((widgetPos.x + movement) > bubblePos.x && movement < 0) {
                calculateUpdatedViewModelX(movement, 0);
                return;
            }
            calculateUpdatedViewModelX(movement, widgetPos.x + movement - (bubblePos.x + movement));
        }
    }

    public boolean touchUpEvent(int xCoordinate, int yCoordinate) {
        if (inBounded) {
            inBounded = false;
            return false;
        } else {
            // A release counts as a tap when the dragged axis moved less than 48 px from touch-down.
            // Example: y going from 100 to 130 is 30, which counts as a tap. The final offset is
            // applied as a drag first.
            int tapThreshold = 48;
            inBounded = false;
            // Applies the offset since the last move event, so the release point is included in
            // the final position.
            if (overlayModel.isNotRotated())
                calculateUpdatedViewModelY(yCoordinate - initialYCoordinate, 0);
            else
                calculateUpdatedViewModelX(xCoordinate - initialXCoordinate, 0);


            return overlayModel.isNotRotated() ? Math.abs(yCoordinate - startY) < tapThreshold : Math.abs(xCoordinate - startX) < tapThreshold;
        }
    }

    public void updateWindowSize(int width, int height) {
        overlayModel.setWindowSize(width, height);
    }

    public void widgetClick() {
        // Opens the widget in upright or rotated layout and dismisses any queued bubbles.
        view.openWidget(overlayModel.isNotRotated());
        view.dismissBubbleQueue();
    }

    public void widgetCollapseClick() {
        // Closes the widget, then triggers a back press only if a BackCallback was set.
        view.closeWidget();
        if (backCallback != null)
            backCallback.backPress();
    }
}

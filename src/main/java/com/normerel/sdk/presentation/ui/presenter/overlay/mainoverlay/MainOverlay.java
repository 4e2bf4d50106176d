/*
 * Describes the main session overlay, which combines the OverlayView lifecycle and ChatView chat
 * controls. It consists of a widget window and a chat bubble window. MainOverlayPresenter calls
 * these methods to attach both windows, toggle camera and file-transfer controls, show message
 * bubbles, open or close the widget and apply layout from MainOverlayModel.
 */
package com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay;

import android.content.Context;
import android.graphics.Bitmap;

import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.presentation.ui.presenter.chat.ChatView;
import com.normerel.sdk.presentation.ui.presenter.overlay.base.OverlayView;

import org.jetbrains.annotations.NotNull;

public interface MainOverlay extends OverlayView, ChatView {

    /**
     * Receives the model whose position, size and rotation flags mark which layout values have
     * changed since markApplied.
     */
    void applyOverlayModel(MainOverlayModel overlayModel);

    void attachBubbleOverlay();

    void attachOverlay(@NotNull Context context, SessionFeatures features);

    void attachWidgetOverlay();

    void closeWidget();

    void disableFileTransfer();

    void disableCamera();

    void dismissBubbleQueue();

    void displayBubble(String message);

    void displayBubbleAdded(String message, long delayInMillis);

    void enableWidgetButtons();

    void enableCamera();

    void enableFileTransfer();

    boolean isWidgetOpened();

    void moveBubbleOverlayDown(int overlayHeight, int softKeyboardVisibleDiff);

    void openWidget(boolean upright);

    void remoteControlEnded();

    void rotate(int rotation);

    void setBubbleDisplayTime(long delay);

    void setCameraEnabled(boolean shouldEnable);

    void setWidgetBackgroundColor(int color);

    void setWidgetForegroundColor(int color);

    void setWidgetImage(@NotNull Bitmap bitmap);

    void showRemoteControl();

    void streamPaused();

    void streamResumed();

    void clearWidgetFocus();
}

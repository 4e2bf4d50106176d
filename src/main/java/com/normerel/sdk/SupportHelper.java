package com.normerel.sdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.domain.callback.session.SessionCloseCallback;
import com.normerel.sdk.domain.callback.session.SessionConnectionCallback;
import com.normerel.sdk.domain.callback.session.SessionEventListener;
import com.normerel.sdk.domain.callback.session.StartScreenShareCallback;
import com.normerel.sdk.domain.callback.session.ViewersCallback;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.presentation.ui.presenter.dialog.callback.CodeDialogCallback;
import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.callback.BackToAppCallback;
import com.normerel.sdk.presentation.ui.view.overlay.mainoverlay.MainOverlayImpl;
import com.normerel.sdk.util.EnvironmentType;

import org.jetbrains.annotations.NotNull;

/**
 * Facade over one SessionPresenter. Every call delegates to it, so initInstance must run before
 * getInstance or any other method.
 */
public class SupportHelper {

    private SessionPresenter presenter;

    private static SupportHelper instance;

    private SupportHelper() {
    }

    /**
     * Throws instead of creating lazily, because the presenter cannot be initialized without a
     * Context.
     */
    public static synchronized SupportHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SupportHelper instance is not initialized. Use SupportHelper.initInstance method to initSession Instance");
        }
        return instance;
    }

    /**
     * Each call replaces the previous instance and presenter, and uses the PRODUCTION environment.
     * Holders of an older instance keep its older presenter.
     */
    public static synchronized SupportHelper initInstance(@NotNull Context context) {
        instance = new SupportHelper();
        instance.presenter = new SessionPresenter();
        instance.presenter.initialize(context, EnvironmentType.PRODUCTION);
        return instance;
    }

    /**
     * Same as the one-argument overload, but with a caller-chosen environment.
     */
    public static synchronized SupportHelper initInstance(@NotNull Context context, EnvironmentType environmentType) {
        instance = new SupportHelper();
        instance.presenter = new SessionPresenter();
        instance.presenter.initialize(context, environmentType);
        return instance;
    }

    /**
     * Public method to connect to support session by code
     *
     * @param code - code to connect to support session
     */
    public void connectSession(@NotNull String code, SessionConnectionCallback callback) {
        presenter.connectSession(code, callback);
    }

    /**
     * Declining a session ends it through endSessionInBackground.
     */
    public void denySession() {
        presenter.endSessionInBackground();
    }

    public void disconnectSession() {
        presenter.disconnectSession();
    }

    public void endSession() {
        presenter.endSession();
    }

    public SessionFeatures getFeaturePolicy() {
        return presenter.getSessionFeatures();
    }

    /**
     * The overlay widget, for the SDK's own screens that drive it (the camera screen).
     */
    public MainOverlayImpl getMainOverlay() {
        return (MainOverlayImpl) presenter.mainOverlay;
    }

    public String getViewerName() {
        return presenter.getViewerName();
    }

    public void hideOverlay() {
        presenter.hideOverlay();
    }

    public boolean isAppForeground() {
        return presenter.isAppForeground();
    }

    public boolean isAppStreamOnly() {
        return presenter.isAppStreamOnly();
    }

    public boolean isNotificationControlsShown() {
        return presenter.isNotificationControlsShown();
    }

    /**
     * Reports whether the presenter marks the session as started.
     */
    public boolean isSessionActive() {
        return presenter.isSessionStarted();
    }

    public boolean isSessionPaused() {
        return presenter.isSessionPaused();
    }

    /**
     * The application must register the returned callbacks so the presenter can track activities.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallback() {
        return presenter.getLifecycleCallback();
    }

    public void markViewPrivate(View view) {
        presenter.addPrivateView(view);
    }

    public void pauseSession() {
        presenter.pauseSession();
    }

    public void resumeSession() {
        presenter.resumeSession();
    }

    /**
     * Method for sending a chat message to the viewer
     */
    public void sendChatMessage(String message) {
        presenter.sendChatMessage(message);
    }

    /**
     * Chained setters return the static instance. After a later initInstance, that is a different
     * object from this.
     */
    public SupportHelper setAppStreamOnly(boolean appStreamOnly) {
        presenter.setStreamAppOnly(appStreamOnly);
        return instance;
    }

    public SupportHelper setBackToAppCallback(BackToAppCallback onBackToAppClickListener) {
        presenter.setBackToAppCallback(onBackToAppClickListener);
        return instance;
    }

    public void setBubbleDisplayTime(long time) {
        presenter.setBubbleDisplayTime(time);
    }

    public SupportHelper setCameraEnabled(boolean cameraEnabled) {
        presenter.setCameraEnabled(cameraEnabled);
        return instance;
    }

    public SupportHelper setShowOverlay(boolean showOverlay) {
        presenter.setOverlayVisible(showOverlay);
        return instance;
    }

    /**
     * Call this method if you want to change default image in the video stream capture
     */
    public void setStreamImage(Bitmap image) {
        presenter.setStreamImage(image);
    }

    /**
     * Requires API 24 (Android N) or later.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void setSurfaceView(SurfaceView surfaceView) {
        presenter.setSurfaceView(surfaceView);
    }

    /**
     * Use for setting terminate support session listener
     */
    public SupportHelper setTerminateCallback(@Nullable SessionCloseCallback sessionCloseCallback) {
        presenter.setSessionCloseCallback(sessionCloseCallback);
        return instance;
    }

    /**
     * Use for setting number of viewers listener
     */
    public SupportHelper setViewersCallBack(ViewersCallback viewersCallback) {
        presenter.setViewersCallback(viewersCallback);
        return instance;
    }

    /**
     * Sets background color for Overlay.
     */
    public SupportHelper setWidgetBackgroundColor(int colorRes) {
        presenter.setWidgetBackgroundColor(colorRes);
        return instance;
    }

    /**
     * Sets foreground color for Overlay.
     */
    public SupportHelper setWidgetForegroundColor(int colorRes) {
        presenter.setWidgetForegroundColor(colorRes);
        return instance;
    }

    /**
     * Sets image for Overlay.
     */
    public SupportHelper setWidgetImage(Bitmap image) {
        presenter.setWidgetImage(image);
        return instance;
    }

    /**
     * Use this method to set image , which is loaded from resourcesId
     *
     * @param imageResId image resource id (for example - R.mipmap.ic_profile)
     * @return instance of current SupportHelper
     */
    public SupportHelper setWidgetImage(int imageResId) {
        presenter.setWidgetImageResource(imageResId);
        return instance;
    }

    /**
     * Method for show bubble with message from viewer.
     *
     * @param message message to be displayed in bubble
     */
    public void showBubble(String message) {
        presenter.showBubble(message);
    }

    /**
     * The callback receives the result of the code picker dialog.
     */
    public void showCodePickerDialog(@NotNull CodeDialogCallback callback) {
        presenter.showCodePicker(callback);
    }

    public void showFileTransferDialog() {
        presenter.showFileTransferDialog();
    }

    public SupportHelper showNotificationControls(boolean showNotificationControls) {
        presenter.setNotificationControlsShown(showNotificationControls);
        return instance;
    }

    public void showOverlay() {
        presenter.showOverlay();
    }

    /**
     * Use for showing endSession dialog with confirmation to end session
     */
    public void showSessionEndDialog() {
        presenter.showEndSessionDialog();
    }

    /**
     * Use for starting camera activity
     */
    public void startCameraActivity() {
        presenter.openCamera();
    }

    /**
     * Use for starting drawing activity
     */
    public void startDrawActivity(boolean withScreenshot) {
        presenter.startDrawing(withScreenshot);
    }

    /**
     * Method starts screen share
     */
    public void startSession(StartScreenShareCallback callback) {
        presenter.startScreenShare(callback);
    }

    /**
     * Pair each subscribe with unsubscribeChatRecycler for the same view.
     */
    public SupportHelper subscribeChatRecycler(RecyclerView recyclerChats) {
        presenter.subscribeChatRecycler(recyclerChats);
        return instance;
    }

    /**
     * Method to get screen shot. Callback receives results of taking screenshot
     *
     * @param callback callback to get results
     */
    public void takeScreenShot(ScreenShotCallback callback) {
        presenter.takeScreenShot(callback);
    }

    /**
     * Method to unsubscribe from changes in RecyclerView stored chat messages
     *
     * @param recyclerChats recycler view to unsubscribe
     */
    public void unsubscribeChatRecycler(RecyclerView recyclerChats) {
        presenter.unsubscribeChatRecycler(recyclerChats);
    }

    /**
     * Use this method to subscribe to session events in app.
     *
     * @param eventListener instance of listener
     */
    public SupportHelper setBackToAppCallback(SessionEventListener eventListener) {
        presenter.setSessionEventListener(eventListener);
        return instance;
    }

}

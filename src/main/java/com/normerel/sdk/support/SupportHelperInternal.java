/*
 * Process-wide access point that lets SDK classes such as ScreenShareActivity reach the presenter
 * and SupportAPI without holding them. init stores both in static fields and creates the single
 * instance once; getInstance throws until init has supplied a presenter. Most methods forward
 * straight to the presenter or the API. A repeated init replaces the presenter and API but keeps
 * the same instance.
 */
package com.normerel.sdk.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.normerel.sdk.network.api.MeetingConfig;
import com.normerel.sdk.network.api.SupportAPI;
import com.normerel.sdk.network.api.model.SessionConfig;
import com.normerel.sdk.overlay.MainOverlay;
import com.normerel.sdk.overlay.WidgetStyle;
import com.normerel.sdk.overlay.callback.BackToAppCallback;
import com.normerel.sdk.plugin.PluginClient;

import java.util.List;

public class SupportHelperInternal {

    /**
     * Static, so the single instance always reads whatever the latest init stored.
     */
    private static SupportHelperPresenter mPresenter;
    private static SupportAPI mSupportAPI;

    private static SupportHelperInternal sHelperInternal;

    private SupportHelperInternal() {
    }

    /**
     * Must run before any getInstance call; calling it again swaps the dependencies without
     * creating a new instance.
     */
    static void init(@NonNull SupportHelperPresenter presenter, @NonNull SupportAPI api) {
        mPresenter = presenter;
        mSupportAPI = api;
        if (sHelperInternal == null) {
            sHelperInternal = new SupportHelperInternal();
        }
    }

    /**
     * The presenter, not the instance field, is what gets checked, since both are set together by
     * init.
     */
    @NonNull
    public static SupportHelperInternal getInstance() {
        if (mPresenter == null) {
            throw new IllegalStateException("Helper was not initialized! Use init() method");
        }
        return sHelperInternal;
    }

    public Context getApplicationContext() {
        return mPresenter.getApplicationContext();
    }

    public BackToAppCallback getBackToAppCallback() {
        return mPresenter.getBackToAppCallback();
    }

    public Context getContext() {
        return mPresenter.getContext();
    }

    public int getCountActivity() {
        return mPresenter.getActivityCount();
    }

    public MeetingConfig getMeetingConfig() {
        return mSupportAPI.getMeetingConfig();
    }

    public PluginClient getPluginClient() {
        return mPresenter.getPluginClient();
    }

    /**
     * Assumes a session config exists; the same holds for getSessionConnectionCode.
     */
    public String getPluginMessage() {
        return mSupportAPI.getSessionConfig().getPluginMessage();
    }

    /**
     * Returns null when no session config has been set yet.
     */
    public String getPluginPackageName() {
        SessionConfig sessionConfig = mSupportAPI.getSessionConfig();
        return mSupportAPI != null && sessionConfig != null ? sessionConfig.getPluginPackageName() : null;
    }

    public String getSessionConnectionCode() {
        return mSupportAPI.getSessionConfig().getSessionCode();
    }

    /**
     * ScreenShareActivity passes true only when overlays are allowed.
     */
    public void remoteControlPermission(boolean isStartedMainActivity) {
        mPresenter.setRemoteControlPermission(isStartedMainActivity);
    }

    /**
     * The overlay is refreshed only when the cached icon was actually restored.
     */
    public void restorePreviousWidgetImage() {
        if (WidgetStyle.restoreOverlayIconFromCache()) {
            MainOverlay.sharedManager().imageChanged();
        }
    }

    public void sendFile(List<Uri> fileList) {
        mPresenter.sendFileList(fileList);
    }

    public void setAppForeground(boolean forground) {
        mPresenter.setAppForeground(forground);
    }

    public void setContext(Context context) {
        mPresenter.setContext(context);
    }

    public void startScreenShare() {
        mPresenter.startStreaming();
    }

    public void terminateRemoteControl() {
        mPresenter.stopRemoteControl();
    }

    public void terminateRemoteSession(int uid) {
        mSupportAPI.terminateRemoteSession(uid);
    }

    public void triggerStreamQualityUpdate() {
        mPresenter.updateStreamQuality();
    }

    /**
     * Package-private; called by ScreenShareActivity after the consent dialog returns an OK result
     * with data.
     */
    void onMediaProjectionResult(int resultCode, Intent data) {
        mPresenter.handleProjectionResult(resultCode, data);
    }

    /**
     * Package-private; reached on a refused consent, a missing overlay permission, or an API level
     * without projection.
     */
    void onScreenShareDenied() {
        mPresenter.denyScreenShare();
    }
}

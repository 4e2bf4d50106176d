/*
 * Holds the settings of one meeting: image quality, the viewer-name prompt and the room password,
 * plus a feature policy, stream settings and meeting state that both constructors create. Stream
 * settings start from fixed defaults; setResolution changes scale and quality, and
 * getStreamSettings fills a missing pointer color on read. Peer config, connect data and
 * resolution stay null until their setters run.
 */
package com.normerel.sdk.network.api;

import com.normerel.sdk.network.api.socket.MeetingState;
import com.normerel.sdk.network.socket.dto.PeerConfig;
import com.normerel.sdk.network.socket.dto.Resolution;
import com.normerel.sdk.network.socket.dto.StreamSettings;

public class MeetingConfig {

    private PeerConfig mPeerConfig;
    private ConnectData mConnectData;
    private MeetingState mMeetingState;
    private FeaturePolicy mFeaturePolicy;

    /**
     * Stays "not loaded" until setAppManifestStatus runs; isPackagesInfoSent is true only for
     * exactly "loaded".
     */
    private String mAppManifestStatus = "not loaded";
    private StreamSettings mStreamSettings;
    private Resolution mResolution;

    /**
     * Kept apart from the stream settings' own quality, which both constructors set to 50 whatever
     * value is passed here.
     */
    private int mImageQuality = 50;
    private boolean mAskViewerForName = false;
    private String mRoomPassword = "";
    private boolean mPluginInstalled;

    public MeetingConfig(int quality, boolean askViewer, String password) {
        mImageQuality = quality;
        mAskViewerForName = askViewer;
        mRoomPassword = password;

        mFeaturePolicy = new FeaturePolicy();

        mStreamSettings = new StreamSettings();
        initDefaultStreamSettings();

        mMeetingState = new MeetingState();
    }

    public MeetingConfig() {
        mFeaturePolicy = new FeaturePolicy();

        mStreamSettings = new StreamSettings();
        initDefaultStreamSettings();

        mMeetingState = new MeetingState();
    }

    /**
     * The pointer color is left null so that getStreamSettings supplies the default on first read.
     */
    private void initDefaultStreamSettings() {
        if (mStreamSettings != null) {
            mStreamSettings.setQuality(50);
            mStreamSettings.setScale(1.0);
            mStreamSettings.setSettingNumber(2);
            mStreamSettings.setLaserPointerSize(1);
            mStreamSettings.setLaserPointerColor(null);
            mStreamSettings.setLoadPackages(false);
            mStreamSettings.setWebRtcEnabled(false);
            mStreamSettings.setWebRtcMediaActive(false);
        }
    }

    ConnectData getConnectData() {
        return mConnectData;
    }

    public String getAppManifestStatus() {
        return mAppManifestStatus;
    }

    public FeaturePolicy getFeaturePolicy() {
        return mFeaturePolicy;
    }

    public int getImageQuality() {
        return mImageQuality;
    }

    public MeetingState getMeetingState() {
        return mMeetingState;
    }

    public PeerConfig getPeerConfig() {
        return mPeerConfig;
    }

    public Resolution getResolution() {
        return mResolution;
    }

    public String getRoomPassword() {
        return mRoomPassword;
    }

    public StreamSettings getStreamSettings() {
        // Fills the default pointer color on the first read when none is set; callers then get the
        // same object with the color in place.
        if (mStreamSettings.getLaserPointerColor() == null) {
            mStreamSettings.setLaserPointerColor("#f44034");
        }

        return mStreamSettings;
    }

    public boolean isAskViewerForName() {
        return mAskViewerForName;
    }

    public boolean isPackagesInfoSent() {
        return mAppManifestStatus.equals("loaded");
    }

    public boolean isPluginInstalled() {
        return mPluginInstalled;
    }

    /**
     * A null flag in the stream settings counts as false, here and in isWebRtcEnabled.
     */
    public boolean isWebRtcActive() {
        Boolean res = mStreamSettings.isWebRtcMediaActive();
        return res == null ? false : res;
    }

    public boolean isWebRtcEnabled() {
        Boolean res = mStreamSettings.isWebRtcEnabled();
        return res == null ? false : res;
    }

    public void setAppManifestStatus(String appManifestStatus) {
        mAppManifestStatus = appManifestStatus;
    }

    public void setAskViewerForName(boolean askViewerForName) {
        mAskViewerForName = askViewerForName;
    }

    public void setImageQuality(int imageQuality) {
        mImageQuality = imageQuality;
    }

    public void setPeerConfig(PeerConfig peerConfig) {
        mPeerConfig = peerConfig;
    }

    public void setPluginInstalled(boolean isPluginInstalled) {
        mPluginInstalled = isPluginInstalled;
    }

    /**
     * Scale is the reciprocal of the rounded density, e.g. 2.75 rounds to 3, giving about 0.333;
     * 1D keeps the division in floating point, so density 2 gives 0.5, not 0. Quality becomes 100,
     * and resolution must be non-null.
     */
    public void setResolution(Resolution resolution) {
        mResolution = resolution;

        int densityRatio = (int)Math.round(mResolution.getDensity());
        double streamScale = 1D/densityRatio;

        mStreamSettings.setScale(streamScale);
        mStreamSettings.setQuality(100);
    }

    public void setRoomPassword(String roomPassword) {
        this.mRoomPassword = roomPassword;
    }

    void setConnectData(ConnectData connectData) {
        mConnectData = connectData;
    }
}

/*
 * Gson-mapped set of per-session feature switches, read from the sessionfeatures object of a v3
 * SessionConfig. Most entries are booleans, which stay false when their key is missing from the
 * JSON. The recording and filetransfer entries are strings, which stay null when missing. Every
 * value has a getter and a setter, and the class has no logic of its own, so callers decide what
 * each switch means.
 */
package com.normerel.sdk.network.api.model.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionConfigFeatures {

    /**
     * The JSON keys in this class are lower case with no separators, so each differs from its
     * field name, and the SerializedName values must be kept exactly as they are.
     */
    @Expose
    @SerializedName("remotecontrol")
    private boolean remoteControlEnabled;

    /**
     * Held as a string here, while SessionConfigSettings holds recording as a boolean; they come
     * from different JSON objects and are separate values.
     */
    @Expose
    @SerializedName("recording")
    private String recording;

    @Expose
    @SerializedName("laserpointer")
    private boolean laserPointerEnabled;

    @Expose
    @SerializedName("chat")
    private boolean chatEnabled;

    @Expose
    @SerializedName("performancetuning")
    private boolean performanceTuningEnabled;

    @Expose
    @SerializedName("reboot")
    private boolean rebootEnabled;

    @Expose
    @SerializedName("uac")
    private boolean uacEnabled;

    @Expose
    @SerializedName("run")
    private boolean runEnabled;

    @Expose
    @SerializedName("windowstools")
    private boolean windowsToolsEnabled;

    @Expose
    @SerializedName("logrckeystrokes")
    private boolean logRcKeyStrokesEnabled;

    /**
     * Named as a policy and held as a string, so unlike the boolean switches it can carry more
     * than two states.
     */
    @Expose
    @SerializedName("filetransfer")
    private String fileTransferPolicy;

    @Expose
    @SerializedName("urlinvite")
    private boolean urlInviteEnabled;

    public boolean isRemoteControlEnabled() {
        return remoteControlEnabled;
    }

    /**
     * Getters use the is prefix for the boolean switches and the get prefix for the two string
     * values.
     */
    public String getFileTransferPolicy() {
        return fileTransferPolicy;
    }

    public String getRecording() {
        return recording;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isLaserPointerEnabled() {
        return laserPointerEnabled;
    }

    public boolean isLogRcKeyStrokesEnabled() {
        return logRcKeyStrokesEnabled;
    }

    public boolean isPerformanceTuningEnabled() {
        return performanceTuningEnabled;
    }

    public boolean isRebootEnabled() {
        return rebootEnabled;
    }

    public boolean isRunEnabled() {
        return runEnabled;
    }

    public boolean isUacEnabled() {
        return uacEnabled;
    }

    public boolean isUrlInviteEnabled() {
        return urlInviteEnabled;
    }

    public boolean isWindowsToolsEnabled() {
        return windowsToolsEnabled;
    }

    /**
     * The setters assign the value without checking it, so either string setter accepts any value,
     * null included.
     */
    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public void setFileTransferPolicy(String fileTransferPolicy) {
        this.fileTransferPolicy = fileTransferPolicy;
    }

    public void setLaserPointerEnabled(boolean laserPointerEnabled) {
        this.laserPointerEnabled = laserPointerEnabled;
    }

    public void setLogRcKeyStrokesEnabled(boolean logRcKeyStrokesEnabled) {
        this.logRcKeyStrokesEnabled = logRcKeyStrokesEnabled;
    }

    public void setPerformanceTuningEnabled(boolean performanceTuningEnabled) {
        this.performanceTuningEnabled = performanceTuningEnabled;
    }

    public void setRebootEnabled(boolean rebootEnabled) {
        this.rebootEnabled = rebootEnabled;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }

    public void setRemoteControlEnabled(boolean remoteControlEnabled) {
        this.remoteControlEnabled = remoteControlEnabled;
    }

    public void setRunEnabled(boolean runEnabled) {
        this.runEnabled = runEnabled;
    }

    public void setUacEnabled(boolean uacEnabled) {
        this.uacEnabled = uacEnabled;
    }

    public void setUrlInviteEnabled(boolean urlInviteEnabled) {
        this.urlInviteEnabled = urlInviteEnabled;
    }

    public void setWindowsToolsEnabled(boolean windowsToolsEnabled) {
        this.windowsToolsEnabled = windowsToolsEnabled;
    }
}

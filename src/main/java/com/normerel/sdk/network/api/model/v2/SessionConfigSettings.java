/*
 * Holds the v2 session feature switches that Gson parses from the settings object of the v2
 * SessionConfig. Every flag is a primitive boolean, so a missing key reads as false and an absent
 * feature looks disabled; only the file transfer policy is a string, and it is null when missing.
 * The outer SessionConfig reads just isChatEnabled, isRemoteControlEnabled and
 * getFileTransferPolicy. Field names differ from their JSON keys, and Gson matches on the keys.
 */
package com.normerel.sdk.network.api.model.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionConfigSettings {

    @Expose
    @SerializedName("chat")
    private boolean chatEnabled;
    /**
     * The outer SessionConfig defines push, pull, full and disabled as policy values, but nothing
     * here checks the parsed string against them, so any server value passes through.
     */
    @Expose
    @SerializedName("filetransfer")
    private String fileTransferPolicy;
    @Expose
    @SerializedName("laserpointer")
    private boolean laserPointerEnabled;
    @Expose
    @SerializedName("logrckeystrokes")
    private boolean logRemoteControlKeyStrokesEnabled;
    @Expose
    @SerializedName("performancetuning")
    private boolean performanceTuningEnabled;
    /**
     * Bound to rc_enabled, a key separate from remotecontrol below; the two can disagree, and the
     * outer SessionConfig reads only remotecontrol.
     */
    @Expose
    @SerializedName("rc_enabled")
    private boolean rcEnabled;
    @Expose
    @SerializedName("reboot")
    private boolean rebootEnabled;
    /**
     * A boolean here, while SocketSettingsInfo reads the same recording key as a string.
     */
    @Expose
    @SerializedName("recording")
    private boolean recordingEnabled;
    @Expose
    @SerializedName("remotecontrol")
    private boolean remoteControlEnabled;
    @Expose
    @SerializedName("rc_preferred")
    private boolean remoteControlPreferred;
    @Expose
    @SerializedName("run")
    private boolean runEnabled;
    @Expose
    @SerializedName("uac")
    private boolean uacEnabled;
    @Expose
    @SerializedName("urlinvite")
    private boolean urlInviteEnabled;
    @Expose
    @SerializedName("windowstools")
    private boolean windowsToolsEnabled;

    public String getFileTransferPolicy() {
        return fileTransferPolicy;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isLaserPointerEnabled() {
        return laserPointerEnabled;
    }

    public boolean isLogRemoteControlKeyStrokesEnabled() {
        return logRemoteControlKeyStrokesEnabled;
    }

    public boolean isPerformanceTuningEnabled() {
        return performanceTuningEnabled;
    }

    /**
     * Backed by rc_enabled, not remotecontrol; see isRemoteControlEnabled for the value the
     * session mapper uses.
     */
    public boolean isRcEnabled() {
        return rcEnabled;
    }

    public boolean isRebootEnabled() {
        return rebootEnabled;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    /**
     * Backed by the remotecontrol key; this is the value the outer SessionConfig copies into its
     * remote control flag.
     */
    public boolean isRemoteControlEnabled() {
        return remoteControlEnabled;
    }

    public boolean isRemoteControlPreferred() {
        return remoteControlPreferred;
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

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    /**
     * setFileTransferEnabled stores the given policy string, not a flag; Gson writes the field
     * directly during parsing, without this method.
     */
    public void setFileTransferEnabled(String fileTransferPolicy) {
        this.fileTransferPolicy = fileTransferPolicy;
    }

    public void setLaserPointerEnabled(boolean laserPointerEnabled) {
        this.laserPointerEnabled = laserPointerEnabled;
    }

    public void setLogRemoteControlKeyStrokesEnabled(boolean logRemoteControlKeyStrokesEnabled) {
        this.logRemoteControlKeyStrokesEnabled = logRemoteControlKeyStrokesEnabled;
    }

    public void setPerformanceTuningEnabled(boolean performanceTuningEnabled) {
        this.performanceTuningEnabled = performanceTuningEnabled;
    }

    public void setRcEnabled(boolean rcEnabled) {
        this.rcEnabled = rcEnabled;
    }

    public void setRebootEnabled(boolean rebootEnabled) {
        this.rebootEnabled = rebootEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public void setRemoteControlEnabled(boolean remoteControlEnabled) {
        this.remoteControlEnabled = remoteControlEnabled;
    }

    public void setRemoteControlPreferred(boolean remoteControlPreferred) {
        this.remoteControlPreferred = remoteControlPreferred;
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

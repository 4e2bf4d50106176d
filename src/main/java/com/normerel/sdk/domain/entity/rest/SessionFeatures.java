/*
 * Holds the per-session feature switches that Gson parses from the session configuration, most of
 * them plain booleans. The file transfer mode arrives as a single string, which the featureFile*
 * methods turn into push, pull and overall enabled answers. The remote control compatibility
 * string has no JSON mapping and changes only through its setter; it drives the compatibility and
 * plugin-install checks.
 */
package com.normerel.sdk.domain.entity.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionFeatures {

    /**
     * None of the checks below compare against this value. Any mode other than full, push or pull,
     * including this one or null, reads as off.
     */
    public static final String FILE_TRANSFER_DISABLED = "disabled";
    /**
     * These constants are instance fields, not static ones, so each object carries its own copy of
     * the same literal.
     */
    private final String FILE_TRANSFER_FULL = "full";
    private final String FILE_TRANSFER_PUSH = "push";
    private final String FILE_TRANSFER_PULL = "pull";

    @SerializedName("abbreviatelastname")
    @Expose
    private boolean abbreviateLastName;

    @SerializedName("chat")
    @Expose
    private boolean chat;

    @SerializedName("filetransfer")
    @Expose
    private String fileTransfer;

    @SerializedName("laserpointer")
    @Expose
    private boolean laserPointer;

    @SerializedName("logrckeystrokes")
    @Expose
    private boolean logRcKeyStrokes;

    @SerializedName("performancetuning")
    @Expose
    private boolean performanceTuning;

    @SerializedName("reboot")
    @Expose
    private boolean reboot;

    @SerializedName("recording")
    @Expose
    private String recording;

    @SerializedName("remotecontrol")
    @Expose
    private boolean remoteControl;

    @SerializedName("run")
    @Expose
    private boolean run;

    @SerializedName("uac")
    @Expose
    private boolean uac;

    @SerializedName("urlinvite")
    @Expose
    private boolean urlInvite;

    @SerializedName("windowstools")
    @Expose
    private boolean windowsTools;

    /**
     * The field starts as "incompatible", so both remote control checks return false until
     * setRemoteControlCompatibility supplies another value.
     */
    private String remoteControlCompatibility = "incompatible";


    public boolean featureChat() {
        return chat;
    }

    /**
     * Pull is allowed for "full" or "pull". For example, "push" gives false here but true from
     * featureFilePushEnabled.
     */
    public boolean featureFilePullEnabled() {
        return fileTransfer != null && (fileTransfer.equals(FILE_TRANSFER_FULL) || fileTransfer.equals(FILE_TRANSFER_PULL));
    }

    public boolean featureFilePushEnabled() {
        return fileTransfer != null && (fileTransfer.equals(FILE_TRANSFER_FULL) || fileTransfer.equals(FILE_TRANSFER_PUSH));
    }

    public String featureFileTransfer() {
        return fileTransfer;
    }

    /**
     * The check is true for any of the three known modes. A null, "disabled" or any unknown string
     * makes all three file checks false.
     */
    public boolean featureFileTransferEnabled() {
        return fileTransfer != null && (fileTransfer.equals(FILE_TRANSFER_FULL) || fileTransfer.equals(FILE_TRANSFER_PUSH) || fileTransfer.equals(FILE_TRANSFER_PULL));
    }

    public boolean featureLaserPointer() {
        return laserPointer;
    }

    public boolean featurePerformanceTuning() {
        return performanceTuning;
    }

    public boolean featureReboot() {
        return reboot;
    }

    public String featureRecording() {
        return recording;
    }

    public boolean featureRemoteControl() {
        return remoteControl;
    }

    public boolean featureRun() {
        return run;
    }

    public boolean featureUac() {
        return uac;
    }

    public boolean featureUrlInvite() {
        return urlInvite;
    }

    public boolean featureWindowsTools() {
        return windowsTools;
    }

    public boolean featurelogRcKeyStrokes() {
        return logRcKeyStrokes;
    }

    public boolean isAbbreviateLastName() {
        return abbreviateLastName;
    }


    /**
     * Both "compatible" and "installed" count as compatible. Null or any other string gives false.
     */
    public boolean isRemoteControlCompatible() {
        if (remoteControlCompatibility == null)
            return false;

        return remoteControlCompatibility.equals("compatible") || remoteControlCompatibility.equals("installed");
    }

    /**
     * Only "compatible" needs an install; "installed" returns false here while
     * isRemoteControlCompatible returns true.
     */
    public boolean pluginInstallNeeded() {
        if (remoteControlCompatibility == null)
            return false;

        return remoteControlCompatibility.equals("compatible");
    }

    public void setRemoteControlCompatibility(String remoteControlCompatibility) {
        this.remoteControlCompatibility = remoteControlCompatibility;
    }
}

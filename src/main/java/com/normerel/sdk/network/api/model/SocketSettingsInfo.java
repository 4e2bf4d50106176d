/*
 * Holds the per-socket feature settings that Gson parses from the settings object inside
 * InfoSupportSocket and SupportSocketInfo. Every field is boxed, so an absent or null key yields
 * null, and a caller must decide how null counts before testing a flag. Gson sets the fields by
 * reflection; the setters serve code that builds or edits settings by hand.
 */
package com.normerel.sdk.network.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SocketSettingsInfo {
    @Expose
    @SerializedName("chat")
    private Boolean chat;
    @Expose
    @SerializedName("fileblacklist")
    private String fileblacklist;
    /**
     * A string rather than a flag, so it carries whatever policy value the server sends; the v2
     * SessionConfigSettings reads the same filetransfer key into its policy string.
     */
    @Expose
    @SerializedName("filetransfer")
    private String filetransfer;
    @Expose
    @SerializedName("laserpointer")
    private Boolean laserpointer;
    @Expose
    @SerializedName("logrckeystrokes")
    private Boolean logrckeystrokes;
    /**
     * A string here, whereas SessionConfigSettings maps the same recording key to a boolean, so
     * the two models expect differently shaped JSON for it.
     */
    @Expose
    @SerializedName("recording")
    private String recording;
    @Expose
    @SerializedName("remotecontrol")
    private Boolean remotecontrol;
    @Expose
    @SerializedName("uac")
    private Boolean uac;
    @Expose
    @SerializedName("urlinvite")
    private Boolean urlinvite;

    public Boolean getChat() {
        return chat;
    }

    public String getFileblacklist() {
        return fileblacklist;
    }

    public String getFiletransfer() {
        return filetransfer;
    }

    public Boolean getLaserpointer() {
        return laserpointer;
    }

    public Boolean getLogrckeystrokes() {
        return logrckeystrokes;
    }

    public String getRecording() {
        return recording;
    }

    public Boolean getRemotecontrol() {
        return remotecontrol;
    }

    public Boolean getUac() {
        return uac;
    }

    public Boolean getUrlinvite() {
        return urlinvite;
    }

    public void setChat(Boolean chat) {
        this.chat = chat;
    }

    public void setFileblacklist(String fileblacklist) {
        this.fileblacklist = fileblacklist;
    }

    public void setFiletransfer(String filetransfer) {
        this.filetransfer = filetransfer;
    }

    public void setLaserpointer(Boolean laserpointer) {
        this.laserpointer = laserpointer;
    }

    public void setLogrckeystrokes(Boolean logrckeystrokes) {
        this.logrckeystrokes = logrckeystrokes;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }

    public void setRemotecontrol(Boolean remotecontrol) {
        this.remotecontrol = remotecontrol;
    }

    public void setUac(Boolean uac) {
        this.uac = uac;
    }

    public void setUrlinvite(Boolean urlinvite) {
        this.urlinvite = urlinvite;
    }
}

/*
 * Holds the socket server details that Gson parses from a snake_case JSON response. These include
 * the session code, pin and host auth token, the server and instance ids, the socket URL, status,
 * expiry and a v3 flag. Every field has a plain getter and setter, and the settings use the nested
 * Settings class declared at the bottom of this class.
 */
package com.normerel.sdk.domain.entity.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SocketServerInfo {

    /**
     * The expiry is kept as the raw JSON string; nothing in this class parses or compares it.
     */
    @SerializedName("expires_on")
    @Expose
    private String expiresOn;

    @SerializedName("host_auth_token")
    @Expose
    private String hostAuthToken;

    @SerializedName("instance_id")
    @Expose
    private String instanceId;

    @SerializedName("label")
    @Expose
    private String label;

    /**
     * As an int, this id reads as 0 when the JSON omits it, so a missing value cannot be told
     * apart from a real 0.
     */
    @SerializedName("server_id")
    @Expose
    private int serverId;

    @SerializedName("session_code")
    @Expose
    private String sessionCode;

    /**
     * The pin is an int here, while SessionConfig keeps its pin as a String, so copying between
     * the two needs a conversion. It also reads as 0 when absent.
     */
    @SerializedName("session_pin")
    @Expose
    private int sessionPin;

    /**
     * Inside this class, Settings names the member class declared below, which shadows the
     * package's top-level Settings. The two types cannot be assigned to one another.
     */
    @SerializedName("settings")
    @Expose
    private Settings settings;

    @SerializedName("socket_url")
    @Expose
    private String socketUrl;

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("user_description")
    @Expose
    private String userDescription;

    @SerializedName("v3")
    @Expose
    private boolean v3;

    public String getExpiresOn() {
        return expiresOn;
    }

    public String getHostAuthToken() {
        return hostAuthToken;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getLabel() {
        return label;
    }

    public int getServerId() {
        return serverId;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public int getSessionPin() {
        return sessionPin;
    }

    public Settings getSettings() {
        return settings;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public boolean isV3() {
        return v3;
    }

    public void setExpiresOn(String expiresOn) {
        this.expiresOn = expiresOn;
    }

    public void setHostAuthToken(String hostAuthToken) {
        this.hostAuthToken = hostAuthToken;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public void setSessionPin(int sessionPin) {
        this.sessionPin = sessionPin;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public void setV3(boolean v3) {
        this.v3 = v3;
    }

    /**
     * This is a non-static member class with the same single recording flag as the top-level
     * Settings. Each instance is bound to an enclosing SocketServerInfo.
     */
    public class Settings {

        @SerializedName("recording")
        @Expose
        private boolean recording;

        public boolean isRecording() {
            return recording;
        }

        public void setRecording(boolean recording) {
            this.recording = recording;
        }

    }

}

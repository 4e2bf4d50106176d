/*
 * Holds one support socket record parsed from JSON by Gson, with each annotated field bound to the
 * snake_case key named in its @SerializedName. Gson fills the private fields directly by
 * reflection, so the setters run only when other code calls them. Numbers and flags use boxed
 * types, so a key that is missing or JSON null leaves the field null rather than zero or false,
 * and callers must check before unboxing. The nested settings object is parsed into
 * SocketSettingsInfo.
 */
package com.normerel.sdk.network.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InfoSupportSocket {

    @Expose
    @SerializedName("expires_on")
    private String expiresOn;
    @Expose
    @SerializedName("host_auth_token")
    private String hostAuthToken;
    @Expose
    @SerializedName("instance_id")
    private String instanceId;
    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("server_id")
    private Integer serverId;
    @Expose
    @SerializedName("session_code")
    private String sessionCode;
    @Expose
    @SerializedName("session_pin")
    private Integer sessionPin;
    @Expose
    @SerializedName("settings")
    private SocketSettingsInfo settings;
    private String socketId;
    @Expose
    @SerializedName("socket_url")
    private String socketUrl;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("user_description")
    private String userDescription;
    /**
     * Three states: true, false, or null when the key is absent.
     */
    @Expose
    @SerializedName("v3")
    private Boolean v3;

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

    public Integer getServerId() {
        return serverId;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public Integer getSessionPin() {
        return sessionPin;
    }

    public SocketSettingsInfo getSettings() {
        return settings;
    }

    public String getSocketId() {
        return socketId;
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

    /**
     * May return null, so a bare if (getV3()) throws NullPointerException when the key was
     * missing; Boolean.TRUE.equals(getV3()) treats null as false.
     */
    public Boolean getV3() {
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

    public void setServerId(Integer serverId) {
        this.serverId = serverId;
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public void setSessionPin(Integer sessionPin) {
        this.sessionPin = sessionPin;
    }

    public void setSettings(SocketSettingsInfo settings) {
        this.settings = settings;
    }

    public void setSocketId(String socketId) {
        this.socketId = socketId;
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

    public void setV3(Boolean v3) {
        this.v3 = v3;
    }
}

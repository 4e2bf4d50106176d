/*
 * Holds the v2 session response as Gson parses it, with each field bound to the JSON key in its
 * @SerializedName. The outer SessionConfig constructor reads this model and keeps only
 * session_code, host_auth_token, socket_url, user_description, brand_img, the two plugin fields
 * and three values from settings; the other keys are parsed but not carried over. Numeric ids, the
 * pin and the v3 flag are primitives, so a missing key reads as 0 or false instead of null. Gson
 * fills the fields by reflection, bypassing the setters.
 */
package com.normerel.sdk.network.api.model.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionConfig {
    @Expose
    @SerializedName("brand_img")
    private String brandImg;
    /**
     * The key is createdAt in camelCase, unlike most keys here, and must match the server's
     * spelling exactly or the field stays null; updatedAt follows the same rule.
     */
    @Expose
    @SerializedName("createdAt")
    private String createdAt;
    @Expose
    @SerializedName("expires_on")
    private String expiresOn;
    /**
     * Declared as Object, so Gson picks the Java type from the JSON value: a number becomes a
     * Double, a string a String, an object a map and an array a list; callers must check the
     * runtime type before casting.
     */
    @Expose
    @SerializedName("group_id")
    private Object groupId;
    @Expose
    @SerializedName("host_auth_token")
    private String hostAuthToken;
    /**
     * For v2 the outer SessionConfig takes its session code from session_code, not from this
     * numeric id; only the v3 mapper turns an id into the session code.
     */
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("instance_id")
    private String instanceId;
    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("plugin_message")
    private String pluginMessage;
    @Expose
    @SerializedName("plugin_package_name")
    private String pluginPackageName;
    @Expose
    @SerializedName("recording_id")
    private String recordingId;
    @Expose
    @SerializedName("server_id")
    private long serverId;
    @Expose
    @SerializedName("session_code")
    private String sessionCode;
    /**
     * A long here but an Integer in the socket models, so a missing pin reads as 0 rather than
     * null.
     */
    @Expose
    @SerializedName("session_pin")
    private long sessionPin;
    /**
     * Must be present for the outer SessionConfig, which dereferences it three times; a response
     * without settings makes that constructor throw NullPointerException.
     */
    @Expose
    @SerializedName("settings")
    private SessionConfigSettings settings;
    @Expose
    @SerializedName("socket_url")
    private String socketUrl;
    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("updatedAt")
    private String updatedAt;
    @Expose
    @SerializedName("user_description")
    private String userDescription;
    @Expose
    @SerializedName("v3")
    private boolean v3;

    public String getBrandImg() {
        return brandImg;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExpiresOn() {
        return expiresOn;
    }

    public Object getGroupId() {
        return groupId;
    }

    public String getHostAuthToken() {
        return hostAuthToken;
    }

    public long getId() {
        return id;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getLabel() {
        return label;
    }

    public String getPluginMessage() {
        return pluginMessage;
    }

    public String getPluginPackageName() {
        return pluginPackageName;
    }

    public String getRecordingId() {
        return recordingId;
    }

    public long getServerId() {
        return serverId;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public long getSessionPin() {
        return sessionPin;
    }

    public SessionConfigSettings getSettings() {
        return settings;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public boolean isV3() {
        return v3;
    }

    public void setBrandImg(String brandImg) {
        this.brandImg = brandImg;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setExpiresOn(String expiresOn) {
        this.expiresOn = expiresOn;
    }

    public void setGroupId(Object groupId) {
        this.groupId = groupId;
    }

    public void setHostAuthToken(String hostAuthToken) {
        this.hostAuthToken = hostAuthToken;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPluginMessage(String pluginMessage) {
        this.pluginMessage = pluginMessage;
    }

    public void setPluginPackageName(String pluginPackageName) {
        this.pluginPackageName = pluginPackageName;
    }

    public void setRecordingId(String recordingId) {
        this.recordingId = recordingId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public void setSessionPin(long sessionPin) {
        this.sessionPin = sessionPin;
    }

    public void setSettings(SessionConfigSettings settings) {
        this.settings = settings;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public void setV3(boolean v3) {
        this.v3 = v3;
    }
}

/*
 * Holds a session's configuration as parsed by Gson: its id, label, pin and host auth token, the
 * servers, feature flags and settings, plus plugin details and a user description. The nested
 * Servers, SessionFeatures and Settings objects are read from their own JSON objects, and the
 * getters return the stored references as they are. Every field also has a setter, so callers can
 * fill in or override values after parsing.
 */
package com.normerel.sdk.domain.entity.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionConfig {

    private String connectionCode;

    @SerializedName("hostAuthToken")
    @Expose
    private String hostAuthToken;

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("label")
    @Expose
    private String label;

    @SerializedName("pin")
    @Expose
    private String pin;

    @SerializedName("plugin_message")
    private String pluginMessage;

    @SerializedName("plugin_package_name")
    @Expose
    private String pluginPackageName;

    @SerializedName("servers")
    @Expose
    private Servers servers;

    @SerializedName("sessionfeatures")
    @Expose
    private SessionFeatures sessionFeatures;

    @SerializedName("settings")
    @Expose
    private Settings settings;

    @SerializedName("userDescription")
    @Expose
    private String userDescription;

    public String getConnectionCode() {
        return connectionCode;
    }

    public String getHostAuthToken() {
        return hostAuthToken;
    }

    public String getLabel() {
        return label;
    }

    public String getPin() {
        return pin;
    }

    public String getPluginMessage() {
        return pluginMessage;
    }

    public String getPluginPackageName() {
        return pluginPackageName;
    }

    public Servers getServers() {
        return servers;
    }

    public SessionFeatures getSessionFeatures() {
        return sessionFeatures;
    }

    /**
     * The JSON id is read through getSessionId but written through setId.
     */
    public String getSessionId() {
        return id;
    }

    public Settings getSettings() {
        return settings;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setConnectionCode(String connectionCode) {
        this.connectionCode = connectionCode;
    }

    public void setHostAuthToken(String hostAuthToken) {
        this.hostAuthToken = hostAuthToken;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPluginMessage(String pluginMessage) {
        this.pluginMessage = pluginMessage;
    }

    public void setPluginPackageName(String pluginPackageName) {
        this.pluginPackageName = pluginPackageName;
    }

    public void setServers(Servers servers) {
        this.servers = servers;
    }

    public void setSessionFeatures(SessionFeatures sessionFeatures) {
        this.sessionFeatures = sessionFeatures;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }
}

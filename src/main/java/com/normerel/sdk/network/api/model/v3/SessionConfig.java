/*
 * Gson-mapped form of a session configuration response, read by ConnectSupportResponse when the
 * JSON has a pin key but no session_code key, and then passed to the constructor of the shared
 * model SessionConfig. Servers, feature switches and settings map to their own nested classes, and
 * the other values are plain strings. Keys missing from the JSON leave their fields null, so
 * callers of the getters must handle null.
 */
package com.normerel.sdk.network.api.model.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionConfig {

    @Expose
    @SerializedName("label")
    private String label;

    @Expose
    @SerializedName("servers")
    private SessionConfigServers servers;

    /**
     * Held as a string, unlike the long id in SessionConfigSupport.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("pin")
    private String pin;

    /**
     * The JSON key is all lower case, unlike the camel-case field name, so changing the annotation
     * value to match the field would stop the features object from being read.
     */
    @Expose
    @SerializedName("sessionfeatures")
    private SessionConfigFeatures sessionFeatures;

    @Expose
    @SerializedName("settings")
    private SessionConfigSettings settings;

    /**
     * Kept as a raw string; this class does not parse what it contains.
     */
    @Expose
    @SerializedName("metaData")
    private String metaData;

    /**
     * The snake-case keys here and on the next field differ from the camel-case keys used by the
     * rest of this class.
     */
    @Expose
    @SerializedName("plugin_package_name")
    private String pluginPackageName;

    @Expose
    @SerializedName("plugin_message")
    private String pluginMessage;

    /**
     * Has a setter as well as a getter, so the token can be replaced on the object after parsing.
     */
    @Expose
    @SerializedName("hostAuthToken")
    private String hostAuthToken;

    @Expose
    @SerializedName("userDescription")
    private String userDescription;

    public String getHostAuthToken() {
        return hostAuthToken;
    }

    public void setHostAuthToken(String hostAuthToken) {
        this.hostAuthToken = hostAuthToken;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public SessionConfigServers getServers() {
        return servers;
    }

    public void setServers(SessionConfigServers servers) {
        this.servers = servers;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getPluginPackageName() {
        return pluginPackageName;
    }

    public void setPluginPackageName(String pluginPackageName) {
        this.pluginPackageName = pluginPackageName;
    }

    public String getPluginMessage() {
        return pluginMessage;
    }

    public void setPluginMessage(String pluginMessage) {
        this.pluginMessage = pluginMessage;
    }

    public SessionConfigSettings getSettings() {
        return settings;
    }

    public void setSettings(SessionConfigSettings settings) {
        this.settings = settings;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public SessionConfigFeatures getSessionFeatures() {
        return sessionFeatures;
    }

    public void setSessionFeatures(SessionConfigFeatures sessionFeatures) {
        this.sessionFeatures = sessionFeatures;
    }
}

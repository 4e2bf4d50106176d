/*
 * Immutable holder for a plugin package name, a message and a session code. All three are set once
 * in the constructor. RemoteControlRequest carries an instance of it, which may be null.
 */
package com.normerel.sdk.domain.entity.remotecontrol;

public class PluginData {

    private String pluginPackageName;
    private String pluginMessage;
    private String sessionCode;

    public PluginData(String pluginPackageName, String pluginMessage, String sessionCode) {
        this.pluginPackageName = pluginPackageName;
        this.pluginMessage = pluginMessage;
        this.sessionCode = sessionCode;
    }

    public String getPluginMessage() {
        return pluginMessage;
    }

    public String getPluginPackageName() {
        return pluginPackageName;
    }

    public String getSessionCode() {
        return sessionCode;
    }

}

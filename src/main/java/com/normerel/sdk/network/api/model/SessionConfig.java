/*
 * Builds one flat, version-neutral session configuration from either a v2 or a v3 server model,
 * choosing the mapping by which constructor overload the caller uses. Each constructor calls its
 * mapper, which copies top-level values and lifts feature flags out of the nested settings object
 * so callers read them directly. Fields are fixed after construction except clientApp, which only
 * setClientApp fills, and sessionCode, which setSessionCode can replace.
 */
package com.normerel.sdk.network.api.model;

import android.support.annotation.NonNull;

public class SessionConfig {

    /**
     * Expected values for fileTransferPolicy; the mappers copy the server string as is and do not
     * compare it with these.
     */
    public static final String FILE_TRANSFER_PUSH = "push";
    public static final String FILE_TRANSFER_PULL = "pull";
    public static final String FILE_TRANSFER_FULL = "full";
    public static final String FILE_TRANSFER_DISABLED = "disabled";

    private String brandImg;
    private ClientApp clientApp;
    private boolean chatFeatureEnabled;
    private String fileTransferPolicy;
    private String hostAuthToken;
    private String pluginMessage;
    private String pluginPackageName;
    private boolean remoteControlFeatureEnabled;
    private String sessionCode;
    private String socketUrl;
    private String userDescription;



    public SessionConfig(@NonNull com.normerel.sdk.network.api.model.v2.SessionConfig data) {
        mapFromV2Config(data);
    }

    public SessionConfig(@NonNull com.normerel.sdk.network.api.model.v3.SessionConfig data) {
        mapFromV3Config(data);
    }

    private void mapFromV2Config(com.normerel.sdk.network.api.model.v2.SessionConfig data) {
        this.sessionCode = data.getSessionCode();
        this.chatFeatureEnabled = data.getSettings().isChatEnabled();
        // Remote control comes from the v2 remotecontrol key through isRemoteControlEnabled, not
        // from the separate rc_enabled key.
        this.remoteControlFeatureEnabled = data.getSettings().isRemoteControlEnabled();
        this.fileTransferPolicy = data.getSettings().getFileTransferPolicy();
        this.hostAuthToken = data.getHostAuthToken();
        this.socketUrl = data.getSocketUrl();
        this.userDescription = data.getUserDescription();
        this.brandImg = data.getBrandImg();
        this.pluginPackageName = data.getPluginPackageName();
        this.pluginMessage = data.getPluginMessage();
    }

    private void mapFromV3Config(com.normerel.sdk.network.api.model.v3.SessionConfig data) {
        // In v3 the session's id doubles as the session code.
        this.sessionCode = data.getId();
        this.chatFeatureEnabled = data.getSessionFeatures().isChatEnabled();
        this.remoteControlFeatureEnabled = data.getSessionFeatures().isRemoteControlEnabled();
        this.fileTransferPolicy = data.getSessionFeatures().getFileTransferPolicy();
        this.hostAuthToken = data.getHostAuthToken();
        // Walks servers, then support, then endpoint; a null at either step throws
        // NullPointerException, so a v3 response needs both nested objects for this constructor to
        // succeed.
        this.socketUrl = data.getServers().getSupport().getEndpoint();
        this.userDescription = data.getUserDescription();
        // Left null for v3, so getBrandImg returns null for any config built from a v3 model.
        this.brandImg = null;
        this.pluginPackageName = data.getPluginPackageName();
        this.pluginMessage = data.getPluginMessage();

    }

    public String getBrandImg() {
        return brandImg;
    }

    public ClientApp getClientApp() {
        return clientApp;
    }

    public String getFileTransferPolicy() {
        return fileTransferPolicy;
    }

    public String getHostAuthToken() {
        return hostAuthToken;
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

    public String getSocketUrl() {
        return socketUrl;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public boolean isChatFeatureEnabled() {
        return chatFeatureEnabled;
    }

    public boolean isRemoteControlFeatureEnabled() {
        return remoteControlFeatureEnabled;
    }

    public void setClientApp(ClientApp clientApp) {
        this.clientApp = clientApp;
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }
}

/*
 * Carries the data for starting a socket session. Gson serializes the client app, session code,
 * host auth token and the override and reconnect tokens under their JSON names. Several of these
 * are set-only in this class, and the endpoint and features travel with the object for local use.
 */
package com.normerel.sdk.domain.entity.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SocketStartData {

    @SerializedName("client-app")
    @Expose
    private ClientApp clientApp;

    @SerializedName("session_code")
    @Expose
    private String code;

    @SerializedName("host_auth_token")
    @Expose
    private String hostAuthToken;

    @SerializedName("override_token")
    @Expose
    private String overrideToken;

    @SerializedName("reconnect_token")
    @Expose
    private String reconnectToken;

    @Expose(serialize = false)
    private String socketEndpoint;

    /**
     * This field has no annotations, so a Gson instance that handles only exposed fields neither
     * writes nor reads it. It is only carried through its setter and getter.
     */
    private SessionFeatures sessionFeatures;

    public String getCode() {
        return code;
    }

    public String getHostAuthToken() {
        return hostAuthToken;
    }

    public SessionFeatures getSessionFeatures() {
        return sessionFeatures;
    }

    public String getSocketEndpoint() {
        return socketEndpoint;
    }

    public void setClientApp(ClientApp clientApp) {
        this.clientApp = clientApp;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setHostAuthToken(String hostAuthToken) {
        this.hostAuthToken = hostAuthToken;
    }

    public void setOverrideToken(String overrideToken) {
        this.overrideToken = overrideToken;
    }

    public void setReconnectToken(String reconnectToken) {
        this.reconnectToken = reconnectToken;
    }

    public void setSessionFeatures(SessionFeatures sessionFeatures) {
        this.sessionFeatures = sessionFeatures;
    }

    public void setSocketEndpoint(String socketEndpoint) {
        this.socketEndpoint = socketEndpoint;
    }
}

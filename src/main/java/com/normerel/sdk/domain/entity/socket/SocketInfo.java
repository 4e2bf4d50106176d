package com.normerel.sdk.domain.entity.socket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The child-connect acknowledgement, read with Gson: this client's socket id and the tokens that
 * a later restart sends back.
 */
public class SocketInfo {

    @SerializedName("id")
    @Expose
    private String socketId;

    @SerializedName("reconnect_token")
    @Expose
    private String reconnectToken;

    @SerializedName("override_token")
    @Expose
    private String overrideToken;

    public String getSocketId() {
        return socketId;
    }

    public String getReconnectToken() {
        return reconnectToken;
    }

    public String getOverrideToken() {
        return overrideToken;
    }
}

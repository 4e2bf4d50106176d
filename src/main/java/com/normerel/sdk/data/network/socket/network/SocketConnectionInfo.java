/*
 * Holds the fields of a child-connect reply: success flag, connection id, role and reconnect
 * token. parse reads each field only when its key is present, so absent keys leave false or null.
 * The setters are private, making instances read-only outside this class.
 */
package com.normerel.sdk.data.network.socket.network;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnectionInfo {
    private boolean success;
    private String id;
    private String role;
    private String reconnectToken;

    /**
     * Used only by parse, which fills fields through the private setters.
     */
    private SocketConnectionInfo() {}

    public SocketConnectionInfo(boolean success, String id, String role, String reconnectToken) {
        this.success = success;
        this.id = id;
        this.role = role;
        this.reconnectToken = reconnectToken;
    }

    static SocketConnectionInfo parse(JSONObject jsonObject) throws JSONException {
        SocketConnectionInfo info = new SocketConnectionInfo();

        if (jsonObject.has("success")) {
            info.setSuccess(jsonObject.getBoolean("success"));
        }

        if (jsonObject.has("id")) {
            info.setId(jsonObject.getString("id"));
        }

        if (jsonObject.has("role")) {
            info.setRole(jsonObject.getString("role"));
        }

        // Read here as well as in the handshake handler, which copies the token to the identity
        // only when success is false.
        if (jsonObject.has("reconnect_token")) {
            info.setReconnectToken(jsonObject.getString("reconnect_token"));
        }

        return info;
    }

    private void setId(String id) {
        this.id = id;
    }

    private void setReconnectToken(String reconnectToken) {
        this.reconnectToken = reconnectToken;
    }

    private void setRole(String role) {
        this.role = role;
    }

    private void setSuccess(boolean success) {
        this.success = success;
    }

    public String getId() {
        return id;
    }

    public String getReconnectToken() {
        return reconnectToken;
    }

    public String getRole() {
        return role;
    }

    public boolean isSuccess() {
        return success;
    }
}

/*
 * Mutable holder of a host auth token, a reconnect token, a host flag and a meeting start time.
 * toJSON writes them into a JSONObject under keys matching the field names.
 */
package com.normerel.sdk.data.network.socket.channel;

import org.json.JSONException;
import org.json.JSONObject;

public class Identity {

    private String host_auth_token;
    /**
     * Stays null until setReconnect_token is called. Because org.json's put removes a key whose
     * value is null, toJSON then omits reconnect_token entirely.
     */
    private String reconnect_token = null;
    private boolean host;
    private long meeting_start_time;

    public Identity(String host_auth_token, boolean host, long meeting_start_time) {
        this.host_auth_token = host_auth_token;
        this.host = host;
        this.meeting_start_time = meeting_start_time;
    }


    public String getHost_auth_token() {
        return host_auth_token;
    }

    public long getMeeting_start_time() {
        return meeting_start_time;
    }

    public String getReconnect_token() {
        return reconnect_token;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public void setHost_auth_token(String host_auth_token) {
        this.host_auth_token = host_auth_token;
    }

    public void setMeeting_start_time(long meeting_start_time) {
        this.meeting_start_time = meeting_start_time;
    }

    public void setReconnect_token(String reconnect_token) {
        this.reconnect_token = reconnect_token;
    }

    /**
     * A JSONException is printed and the partly filled object is still returned, so callers get a
     * non-null result.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("host_auth_token", this.host_auth_token);
            result.put("reconnect_token", this.reconnect_token);
            result.put("host", this.host);
            result.put("meeting_start_time", this.meeting_start_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}

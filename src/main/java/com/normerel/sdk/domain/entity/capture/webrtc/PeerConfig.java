/*
 * Holds peer connection settings: an integer hardware acceleration value and a list of IceServer
 * entries read from a JSON object's iceServers array. setObjectFromJSON appends to the existing
 * list, so calling it twice with the same JSON leaves each server in the list twice.
 */
package com.normerel.sdk.domain.entity.capture.webrtc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerConfig {

    /**
     * Starts at 102 until setHwAccelerationAvailable changes it.
     */
    private int hwAccelerationAvailable = 102;
    private List<IceServer> iceServers;

    public PeerConfig() {
        this.iceServers = new ArrayList<>();
    }

    public int getHwAccelerationAvailable() {
        return hwAccelerationAvailable;
    }

    public List<IceServer> getIceServers() {
        return iceServers;
    }

    public void setHwAccelerationAvailable(int hwAccelerationAvailable) {
        this.hwAccelerationAvailable = hwAccelerationAvailable;
    }

    /**
     * Returns null for null input and this otherwise, even when parsing stops partway.
     */
    public PeerConfig setObjectFromJSON(JSONObject json) {
        if (json != null) {
            try {
                // getJSONArray throws if iceServers is missing or is not an array, and the catch
                // below then leaves the list unchanged.
                JSONArray jsonArray = json.getJSONArray("iceServers");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject iceServerObj = jsonArray.getJSONObject(i);
                    IceServer config = new IceServer();
                    // urls is required: a missing value throws and ends the loop, keeping servers
                    // added before it, so if the third entry lacks urls the first two stay.
                    config.setUrls(iceServerObj.getString("urls"));
                    // optString returns a default instead of throwing, so username and credential
                    // may be absent without stopping the loop.
                    config.setUsername(iceServerObj.optString("username"));
                    config.setCredential(iceServerObj.optString("credential"));
                    iceServers.add(config);
                }
            } catch (JSONException e) {
                // JSON errors are only printed; nothing reaches the caller, which still gets this.
                e.printStackTrace();
            }
            return this;
        }
        return null;
    }

    /**
     * Non-static inner class used as a plain bean filled by setObjectFromJSON, with urls kept as a
     * single string.
     */
    public class IceServer {
        private String credential;
        private String urls;
        private String username;

        public String getCredential() {
            return credential;
        }

        public String getUrls() {
            return urls;
        }

        public String getUsername() {
            return username;
        }

        public void setCredential(String credential) {
            this.credential = credential;
        }

        public void setUrls(String urls) {
            this.urls = urls;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }
}

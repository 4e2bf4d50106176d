/*
 * Holds peer-connection settings read from a JSON object: a hardware-acceleration value and a list
 * of ICE servers, each with a URL string and an optional username and credential.
 * setObjectFromJSON appends the parsed servers to the list created in the constructor and returns
 * this, or returns null when given null.
 */
package com.normerel.sdk.network.socket.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerConfig {

    private int hwAccelerationAvailable = 102;
    private List<IceServer> iceServers;

    public int getHwAccelerationAvailable() {
        return hwAccelerationAvailable;
    }

    /**
     * Returns the live list, so callers share it and see later additions.
     */
    public List<IceServer> getIceServers() {
        return iceServers;
    }

    public void setHwAccelerationAvailable(int hwAccelerationAvailable) {
        this.hwAccelerationAvailable = hwAccelerationAvailable;
    }

    public PeerConfig() {
        iceServers = new ArrayList<>();
    }

    public PeerConfig setObjectFromJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                // A missing iceServers key, or an element without urls, throws JSONException,
                // which is caught below; servers parsed before the failure stay in the list and
                // this is still returned.
                JSONArray jsonArray = jsonObject.getJSONArray("iceServers");

                for (int i=0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    IceServer iceServer = new IceServer();

                    iceServer.setUrls(json.getString("urls"));
                    // optString returns an empty string for an absent key, so username and
                    // credential are never null after parsing.
                    iceServer.setUsername(json.optString("username"));
                    iceServer.setCredential(json.optString("credential"));
                    // Appends without clearing, so parsing twice into one instance lists each
                    // server twice.
                    iceServers.add(iceServer);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return this;
    }

    /**
     * A non-static inner class, so each instance is tied to a PeerConfig and is created from
     * within one.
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

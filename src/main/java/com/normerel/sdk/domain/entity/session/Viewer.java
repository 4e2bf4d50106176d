/*
 * Describes one viewer: IP, name, role, raw user-agent string, and a parsed UA with family and
 * version parts plus nested device and os entries. setObjectFromJSON passes the whole JSON object
 * to Gson and returns a new Viewer rather than filling the receiver. Session keeps viewers in a
 * HashSet that compares by identity, since equals is not overridden here.
 */
package com.normerel.sdk.domain.entity.session;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Viewer implements IOrgJSONSerializable<Viewer> {
    private String ip;
    private String name;
    private String role;
    private UA ua;
    private String useragent;

    /**
     * Gson can use this no-argument constructor to create instances.
     */
    public Viewer() { }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public UA getUa() {
        return ua;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setUa(UA ua) {
        this.ua = ua;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject();
    }

    /**
     * Returns a new Viewer parsed from the JSON rather than filling this one; the key is ignored.
     * Mistyped fields throw JSONException.
     */
    @Override
    public Viewer setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if(jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        Gson gson = new Gson();
        Viewer viewer;
        try {
            // The JSON is turned back into text for Gson, which matches keys to the fields ip,
            // name, role, ua and useragent. Unknown keys are ignored and absent ones stay null.
            viewer = gson.fromJson(jsonObject.toString(), Viewer.class);
        }catch (JsonSyntaxException e){
            throw new JSONException("Argument [jsonObject] is not a valid viewer");
        }
        return viewer;
    }

    @Override
    public List<Viewer> setListFromJSON(JSONArray jsonArray) {
        return null;
    }
    @Override
    public Map<String, Viewer> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
    @Override
    public Viewer setObjectFromJSON(String key, String jsonString) {
        return null;
    }

    /**
     * A parsed user agent: family, major, minor and patch come from Properties, and device and os
     * are each another Properties.
     */
    public class UA extends Properties {
        private Properties device;
        private Properties os;

        public UA() {
        }

        public Properties getDevice() {
            return device;
        }

        public Properties getOs() {
            return os;
        }

        public void setDevice(Properties device) {
            this.device = device;
        }

        public void setOs(Properties os) {
            this.os = os;
        }
    }

    /**
     * Version parts are kept as strings, so a value such as "10" is never parsed as a number.
     */
    public class Properties {
        private String family;
        private String major;
        private String minor;
        private String patch;

        public String getFamily() {
            return family;
        }

        public String getMajor() {
            return major;
        }

        public String getMinor() {
            return minor;
        }

        public String getPatch() {
            return patch;
        }

        public void setFamily(String family) {
            this.family = family;
        }

        public void setMajor(String major) {
            this.major = major;
        }

        public void setMinor(String minor) {
            this.minor = minor;
        }

        public void setPatch(String patch) {
            this.patch = patch;
        }
    }
}

/*
 * Holds the features a client advertises, such as chat, laser pointer, reboot and per-platform
 * tools, plus a file transfer mode string. The constructor sets the defaults, the setters change
 * single flags, toJSON writes all ten entries under mostly lowercase keys, and setObjectFromJSON
 * overwrites only the keys present. Two parsing paths exist: the JSONObject one updates this
 * instance, the string one builds a new instance with Gson.
 */
package com.normerel.sdk.network.socket.dto;

import com.google.gson.Gson;
import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSupport implements IOrgJSONSerializable {
    private String fileTransfer;
    private boolean chat;
    private boolean laserPointer;
    private boolean run;
    private boolean reboot;
    private boolean uac;
    private boolean remoteControl;
    private boolean windowsTools;
    private boolean androidTools;
    private boolean macTools;

    /**
     * Chat, laser pointer, reboot and Android tools start on; remote control, run, uac, Windows
     * and Mac tools start off; file transfer starts as "disabled". Any key missing from parsed
     * JSON keeps these values.
     */
    public ClientSupport() {

        this.chat = true;
        this.fileTransfer = "disabled";
        this.laserPointer = true;
        this.reboot = true;
        this.remoteControl = false;
        this.run = false;
        this.uac = false;
        this.windowsTools = false;
        this.androidTools = true;
        this.macTools = false;
    }

    public String getFileTransfer() {
        return fileTransfer;
    }

    public boolean isAndroidTools() {
        return androidTools;
    }

    public boolean isChat() {
        return chat;
    }

    public boolean isLaserPointer() {
        return laserPointer;
    }

    public boolean isMacTools() {
        return macTools;
    }

    public boolean isReboot() {
        return reboot;
    }

    public boolean isRemoteControl() {
        return remoteControl;
    }

    public boolean isRun() {
        return run;
    }

    public boolean isUac() {
        return uac;
    }

    public boolean isWindowsTools() {
        return windowsTools;
    }

    public void setAndroidTools(boolean androidTools) {
        this.androidTools = androidTools;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    public void setFileTransfer(String fileTransfer) {
        this.fileTransfer = fileTransfer;
    }

    public void setLaserPointer(boolean laserPointer) {
        this.laserPointer = laserPointer;
    }

    public void setMacTools(boolean macTools) {
        this.macTools = macTools;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    public void setRemoteControl(boolean remoteControl) {
        this.remoteControl = remoteControl;
    }

    public void setRun(boolean run) {
        this.run = run;
    }

    public void setUac(boolean uac) {
        this.uac = uac;
    }

    public void setWindowsTools(boolean windowsTools) {
        this.windowsTools = windowsTools;
    }

    /**
     * Keys here must match those read by setObjectFromJSON below: all lowercase except
     * "fileTransfer", so renaming a key on one side leaves that flag at its default on the other.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("chat", this.isChat());
        // fileTransfer is the only non-boolean entry; when set to null it is omitted, since
        // JSONObject.put drops null values.
        jsonObject.put("fileTransfer", this.getFileTransfer());
        jsonObject.put("laserpointer", this.isLaserPointer());
        jsonObject.put("reboot", this.isReboot());
        jsonObject.put("remotecontrol", this.isRemoteControl());
        jsonObject.put("run", this.isRun());
        jsonObject.put("uac", this.isUac());
        jsonObject.put("windowstools", this.isWindowsTools());
        jsonObject.put("androidtools", this.isAndroidTools());
        jsonObject.put("mactools", this.isMacTools());

        return jsonObject;
    }

    /**
     * Each present key replaces one field and this is returned for chaining; e.g.
     * {"chat":false,"run":true} turns chat off and run on and leaves the other eight fields as
     * they were. getBoolean throws JSONException for a value it cannot read as a boolean.
     */
    @Override
    public ClientSupport setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }

        if(jsonObject.has("chat")) {
            setChat(jsonObject.getBoolean("chat"));
        }

        if(jsonObject.has("fileTransfer")) {
            setFileTransfer(jsonObject.getString("fileTransfer"));
        }

        if(jsonObject.has("laserpointer")) {
            setLaserPointer(jsonObject.getBoolean("laserpointer"));
        }


        if(jsonObject.has("reboot")) {
            setReboot(jsonObject.getBoolean("reboot"));
        }

        if(jsonObject.has("remotecontrol")) {
            setRemoteControl(jsonObject.getBoolean("remotecontrol"));
        }

        if(jsonObject.has("run")) {
            setRun(jsonObject.getBoolean("run"));
        }

        if(jsonObject.has("uac")) {
            setUac(jsonObject.getBoolean("uac"));
        }

        if(jsonObject.has("windowstools")) {
            setWindowsTools(jsonObject.getBoolean("windowstools"));
        }

        if(jsonObject.has("androidtools")) {
            setAndroidTools(jsonObject.getBoolean("androidtools"));
        }

        if(jsonObject.has("mactools")) {
            setMacTools(jsonObject.getBoolean("mactools"));
        }
        return this;
    }

    /**
     * Gson matches JSON keys to Java field names, so lowercase keys written by toJSON such as
     * "laserpointer" or "remotecontrol" are not read on this path and those fields keep their
     * constructor defaults; key is ignored.
     */
    @Override
    public ClientSupport setObjectFromJSON(String key, String jsonStr) {
        if (jsonStr == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }

        return new Gson().fromJson(jsonStr, ClientSupport.class);
    }

    /**
     * List and map parsing are not provided and return null.
     */
    @Override
    public List<ClientSupport> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, ClientSupport> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}

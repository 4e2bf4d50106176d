/*
 * Holds a set of client capability flags, plus a file-transfer mode string, and converts them to
 * and from JSON. toJSON writes every flag under mostly lowercase keys. The JSONObject overload of
 * setObjectFromJSON reads those same keys back into this instance, changing only the keys that are
 * present. The String overload instead builds a fresh instance with Gson, which matches keys
 * against the Java field names. Instances are mutable, and the setters and both parsing paths
 * write the same fields.
 */
package com.normerel.sdk.domain.entity.socket;

import com.google.gson.Gson;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSupport implements IOrgJSONSerializable<ClientSupport> {
    /**
     * The field initializers are the defaults. A fresh instance reports chat, laserPointer,
     * remoteControl and androidTools as true, every other flag as false, and fileTransfer as
     * "disabled". Any flag whose key is absent from parsed JSON keeps these values, including on
     * the Gson path, which runs the no-argument constructor.
     */
    private boolean chat = true;
    /**
     * This is a free-form string rather than a boolean. Nothing here checks it against a fixed set
     * of modes, so any value read from JSON is stored as is.
     */
    private String fileTransfer = "disabled";
    private boolean laserPointer = true;
    private boolean reboot = false;
    private boolean remoteControl = true;
    private boolean run = false;
    private boolean uac = false;
    private boolean windowsTools = false;
    private boolean androidTools = true;
    private boolean macTools = false;
    private boolean whiteboard = false;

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

    @Override
    public JSONObject toJSON() throws JSONException {
        // Most keys differ from the field names (laserpointer, remotecontrol, windowstools and so
        // on), while fileTransfer keeps its camel case. The JSONObject overload of
        // setObjectFromJSON reads the same spellings, so feeding this output back to it restores
        // every flag that method reads.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("chat", isChat());
        jsonObject.put("fileTransfer", getFileTransfer());
        jsonObject.put("laserpointer", isLaserPointer());
        jsonObject.put("reboot", isReboot());
        jsonObject.put("remotecontrol", isRemoteControl());
        jsonObject.put("run", isRun());
        jsonObject.put("uac", isUac());
        jsonObject.put("windowstools", isWindowsTools());
        jsonObject.put("androidtools", isAndroidTools());
        jsonObject.put("mactools", isMacTools());
        jsonObject.put("whiteboard", whiteboard);
        return jsonObject;
    }

    @Override
    public ClientSupport setObjectFromJSON(String fieldName, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        // Each key is applied only when present, so a partial object such as {"chat":false}
        // changes just chat. getBoolean throws JSONException for a value it can't read as a
        // boolean. Because the fields are set in order, the flags before the failing key are
        // already changed when it throws.
        if (jsonObject.has("chat")) setChat(jsonObject.getBoolean("chat"));
        if (jsonObject.has("fileTransfer")) setFileTransfer(jsonObject.getString("fileTransfer"));
        if (jsonObject.has("laserpointer")) setLaserPointer(jsonObject.getBoolean("laserpointer"));
        if (jsonObject.has("reboot")) setReboot(jsonObject.getBoolean("reboot"));
        if (jsonObject.has("remotecontrol")) setRemoteControl(jsonObject.getBoolean("remotecontrol"));
        if (jsonObject.has("run")) setRun(jsonObject.getBoolean("run"));
        if (jsonObject.has("uac")) setUac(jsonObject.getBoolean("uac"));
        if (jsonObject.has("windowstools")) setWindowsTools(jsonObject.getBoolean("windowstools"));
        if (jsonObject.has("androidtools")) setAndroidTools(jsonObject.getBoolean("androidtools"));
        if (jsonObject.has("mactools")) setMacTools(jsonObject.getBoolean("mactools"));


        return this;
    }

    @Override
    public ClientSupport setObjectFromJSON(String fieldName, String json) {
        if (json == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        // This returns a new instance and leaves this one untouched. Gson expects keys such as
        // laserPointer and remoteControl, not the lowercase spellings that toJSON writes.
        return new Gson().fromJson(json, ClientSupport.class);
    }

    @Override
    public List<ClientSupport> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, ClientSupport> setMapFromJSON(JSONObject jsonSource) {
        return null;
    }
}

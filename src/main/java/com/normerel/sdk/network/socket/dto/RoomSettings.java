/*
 * Describes a room's settings and writes them out as JSON. Instances come from the Builder, which
 * starts from fixed defaults and lets callers override single options. Several Builder setters
 * also copy their value into its ClientSupport, which it attaches after calling the private
 * constructor. toJSON puts the password rules under auth and embeds the remote-control,
 * client-support and dynamic-stream objects through their own toJSON when they are set. The public
 * no-arg constructor leaves every field null, so its toJSON output is just {"auth":{}}.
 */
package com.normerel.sdk.network.socket.dto;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomSettings implements IOrgJSONSerializable {

    private Boolean askForName;
    private Object dialin;
    private Boolean dynamicLaserPointer;
    private DynamicStreamCapability dynamicStream;
    private Boolean featureChat;
    /**
     * Filled from the Builder's remoteControl flag and exposed by getFeatureRc; toJSON does not
     * write it.
     */
    private Boolean featureRc;
    private String fileTransfer;
    private Boolean installedApps;
    private Boolean knockToJoin;
    private Boolean laserPointer;
    /**
     * Written under "remote-control" only when set.
     */
    private RemoteControlCapabilities remoteControl;
    private String password;
    private Boolean passwordRequired;
    private String roomDescription;
    private String roomId;

    /**
     * These private getters are read only by toJSON in this class.
     */
    private Boolean getAskForName() {
        return askForName;
    }

    private Object getDialin() {
        return dialin;
    }

    private Boolean getDynamicLaserPointer() {
        return dynamicLaserPointer;
    }

    private DynamicStreamCapability getDynamicStream() {
        return dynamicStream;
    }

    private Boolean getFeatureChat() {
        return featureChat;
    }

    public Boolean getFeatureRc() {
        return featureRc;
    }

    private String getFileTransfer() {
        return fileTransfer;
    }

    private Boolean getInstalledApps() {
        return installedApps;
    }

    private Boolean getKnockToJoin() {
        return knockToJoin;
    }

    private Boolean getLaserPointer() {
        return laserPointer;
    }

    private RemoteControlCapabilities getRemoteControl() {
        return remoteControl;
    }

    public String getPassword() {
        return password;
    }

    private Boolean getPasswordRequired() {
        return passwordRequired;
    }

    private String getRoomDescription() {
        return roomDescription;
    }

    private String getRoomId() {
        return roomId;
    }

    public void setFeatureChat(Boolean featureChat) {
        this.featureChat = featureChat;
    }

    /**
     * Not a constructor parameter: createRoomSettings assigns it directly, and it stays null after
     * the no-arg constructor.
     */
    private ClientSupport clientSupport;

    public ClientSupport getClientSupport() {
        return clientSupport;
    }

    /**
     * JSONObject.put drops keys whose value is null. A null passwordRequired or laserPointer, as
     * from the no-arg constructor, counts as false. Builder sets both to false.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("dialin", this.getDialin());
        jsonObject.put("roomDescription", this.getRoomDescription());
        // The room id is written both here and again inside auth.
        jsonObject.put("room_id", this.getRoomId());
        // featureChat travels under the key "chat".
        jsonObject.put("chat", this.getFeatureChat());

        JSONObject auth = new JSONObject();
        auth.put("passwordRequired", this.getPasswordRequired());
        auth.put("knockToJoin", this.getKnockToJoin());
        auth.put("askForName", this.getAskForName());
        auth.put("room_id", this.getRoomId());
        // The password goes into auth only when passwordRequired is TRUE; otherwise it is left out
        // even if set.
        if (Boolean.TRUE.equals(this.getPasswordRequired())) {
            auth.put("password", this.getPassword());
        }
        jsonObject.put("auth", auth);

        if (Boolean.TRUE.equals(laserPointer)) {
            // Both key spellings are written, and only when the laser pointer is on; false or null
            // writes neither.
            jsonObject.put("laser-pointer", this.getLaserPointer());
            jsonObject.put("laserPointer", this.getLaserPointer());
        }

        if (remoteControl != null) {
            // Nested through the capabilities' own toJSON, which always includes the functions
            // object.
            jsonObject.put("remote-control", this.getRemoteControl().toJSON());
        }

        if (clientSupport != null) {
            jsonObject.put("clientsupport", this.getClientSupport().toJSON());
        }

        if (dynamicStream != null) {
            jsonObject.put("dynamicStream", this.getDynamicStream().toJSON());
        }

        jsonObject.put("dynamicLaserPointer", this.getDynamicLaserPointer());
        jsonObject.put("installedApps", this.getInstalledApps());
        // Builder default is "disabled".
        jsonObject.put("filetransfer", this.getFileTransfer());

        return jsonObject;
    }

    /**
     * Parameter order must match the call in createRoomSettings; featureRc receives the Builder's
     * remoteControl flag.
     */
    private RoomSettings(String roomDescription, String roomId, Boolean passwordRequired,
                         Boolean knockToJoin, Boolean askForName, String password, Boolean laserPointer,
                         RemoteControlCapabilities capabilities, DynamicStreamCapability dynamicStream,
                         Boolean dynamicLaserPointer, Boolean installedApps, Boolean featureRc,
                         Boolean featureChat, String fileTransfer) {

        this.roomDescription = roomDescription;
        this.roomId = roomId;
        this.passwordRequired = passwordRequired;
        this.knockToJoin = knockToJoin;
        this.askForName = askForName;
        this.password = password;
        this.laserPointer = laserPointer;
        this.remoteControl = capabilities;
        this.dynamicStream = dynamicStream;
        this.dynamicLaserPointer = dynamicLaserPointer;
        this.installedApps = installedApps;
        this.featureRc = featureRc;
        this.featureChat = featureChat;
        this.fileTransfer = fileTransfer;
    }

    public RoomSettings() {
    }

    @Override
    public List<RoomSettings> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, RoomSettings> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    @Override
    public RoomSettings setObjectFromJSON(String key, String jsonObject) {
        return null;
    }

    @Override
    public RoomSettings setObjectFromJSON(String key, JSONObject jsonObject) {
        return null;
    }

    /**
     * Collects options on top of defaults and builds RoomSettings. Some setters also update the
     * builder's ClientSupport, so it carries the same choices.
     */
    public static class Builder {

        private Boolean askForName;
        private Boolean dynamicLaserPointer;
        private DynamicStreamCapability dynamicStream;
        private Boolean featureChat;
        private String fileTransfer;
        private Boolean installedApps;
        private Boolean knockToJoin;
        private Boolean laserPointer;
        private RemoteControlCapabilities remoteControlCapabilities;
        private String password;
        private Boolean passwordRequired;
        private String roomDescription;
        private String roomId;
        private ClientSupport clientSupport;
        private Boolean remoteControl;

        /**
         * Final defaults: a placeholder description and room id, every Boolean option false, no
         * password, no capabilities or dynamic stream, a fresh ClientSupport and file transfer
         * "disabled".
         */
        public Builder() {
            this.roomDescription = "Test room";
            this.roomId = "roomname";
            this.passwordRequired = false;
            this.knockToJoin = false;
            this.askForName = false;
            this.password = null;
            this.clientSupport = new ClientSupport();
            this.laserPointer = false;
            this.remoteControl = null;
            this.dynamicLaserPointer = null;
            this.dynamicLaserPointer = false;
            this.installedApps = false;
            this.remoteControl = false;
            this.featureChat = false;
            this.fileTransfer = "disabled";
        }

        public Builder askForName(Boolean askForName) {
            this.askForName = askForName;
            return this;
        }

        /**
         * The same ClientSupport instance goes into every RoomSettings this builder creates, so
         * later builder calls that change it also change settings built earlier.
         */
        public RoomSettings createRoomSettings() {
            RoomSettings roomSettings = new RoomSettings(this.roomDescription, this.roomId, this.passwordRequired, this.knockToJoin,
                                    this.askForName, this.password, this.laserPointer, this.remoteControlCapabilities, this.dynamicStream,
                                    this.dynamicLaserPointer, this.installedApps, this.remoteControl, this.featureChat, this.fileTransfer);
            roomSettings.clientSupport = this.clientSupport;
            return roomSettings;
        }

        public Builder dynamicLaserPointer(Boolean dynamicLaserPointer) {
            this.dynamicLaserPointer = dynamicLaserPointer;
            return this;
        }

        public Builder dynamicStream(DynamicStreamCapability dynamicStream) {
            this.dynamicStream = dynamicStream;
            return this;
        }

        public Builder featureChat(Boolean featureChat) {
            this.clientSupport.setRemoteControl(featureChat);
            this.featureChat = featureChat;
            return this;
        }

        public Builder fileTransfer(String fileTransfer) {
            // Copies the value into ClientSupport too, keeping its file-transfer setting in step
            // with the room's.
            this.clientSupport.setFileTransfer(fileTransfer);
            this.fileTransfer = fileTransfer;
            return this;
        }

        public Builder installedApps(Boolean installedApps) {
            this.installedApps = installedApps;
            return this;
        }

        public Builder knockToJoin(Boolean knockToJoin) {
            this.knockToJoin = knockToJoin;
            return this;
        }

        public Builder laserPointer(Boolean laserPointer) {
            // Copies the value into ClientSupport as well as the room's own flag.
            this.clientSupport.setLaserPointer(laserPointer);
            this.laserPointer = laserPointer;
            return this;
        }

        public Builder password(String password) {
            // Only sent when passwordRequired is TRUE.
            this.password = password;
            return this;
        }

        /**
         * toJSON reads this flag to decide whether to send the password; null counts as false.
         */
        public Builder passwordRequired(Boolean passwordRequired) {
            this.passwordRequired = passwordRequired;
            return this;
        }

        public Builder remoteControl(Boolean remoteControl) {
            // Sets featureRc on the built settings and the ClientSupport remote-control flag;
            // remoteControlCapabilities also writes that flag, so the last call that writes it
            // decides.
            this.clientSupport.setRemoteControl(remoteControl);
            this.remoteControl = remoteControl;
            return this;
        }

        public Builder remoteControlCapabilities(RemoteControlCapabilities remoteControlCapabilities) {
            // Throws NullPointerException when the capabilities or their compatibility are null,
            // as after the two-boolean constructor.
            String compatibility = remoteControlCapabilities.getCompatibility();
            // COMPATIBLE or INSTALLED enables remote control in ClientSupport, and INCOMPATIBLE or
            // any other value disables it; the capabilities object itself is stored unchanged.
            boolean remoteControl = compatibility.equals(RemoteControlCapabilities.COMPATIBLE) || compatibility.equals(RemoteControlCapabilities.INSTALLED);
            this.clientSupport.setRemoteControl(remoteControl);
            this.remoteControlCapabilities = remoteControlCapabilities;
            return this;
        }

        public Builder roomDescription(String roomDescription) {
            this.roomDescription = roomDescription;
            return this;
        }

        public Builder roomId(String roomId) {
            this.roomId = roomId;
            return this;
        }
    }
}

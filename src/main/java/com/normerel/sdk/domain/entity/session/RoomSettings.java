/*
 * Collects the settings of a room, such as authentication, feature switches and capability
 * objects, and serialises them into one JSON object. Instances come from the nested Builder. The
 * Builder holds defaults, forwards some feature choices into a ClientSupport as they are set, and
 * hands that same ClientSupport to the object it builds. toJSON nests authentication under "auth"
 * and embeds the remote control, client support and dynamic stream objects through their own
 * toJSON.
 */
package com.normerel.sdk.domain.entity.session;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;
import com.normerel.sdk.domain.entity.socket.ClientSupport;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomSettings implements IOrgJSONSerializable<RoomSettings> {
    private String roomDescription;
    private String roomId;
    private Boolean passwordRequired;
    private Boolean knockToJoin;
    private Boolean askForName;
    private String password;
    private ClientSupport clientSupport;
    private Object dialin;
    private RemoteControlCapability remoteControl;

    private DynamicStreamCapability dynamicStream;
    private Boolean laserPointer;
    private Boolean dynamicLaserPointer;
    private Boolean installedApps;
    private String fileTransfer;
    private Boolean featureChat;
    private Boolean featureRemoteControl;

    /**
     * The public constructor leaves every setting null apart from clientSupport. With nulls
     * omitted, toJSON then writes only "clientsupport" and an empty "auth" object.
     */
    public RoomSettings() {
        clientSupport = new ClientSupport();
    }

    public Boolean getFeatureRemoteControl() {
        return featureRemoteControl;
    }

    private Boolean getAskForName() {
        return askForName;
    }

    private Boolean getKnockToJoin() {
        return knockToJoin;
    }

    private Boolean getPasswordRequired() {
        return passwordRequired;
    }

    public String getPassword() {
        return password;
    }

    private DynamicStreamCapability getDynamicStream() {
        return dynamicStream;
    }

    private Boolean getFeatureChat() {
        return featureChat;
    }

    private Boolean getLaserPointer() {
        return laserPointer;
    }

    private Boolean getDynamicLaserPointer() {
        return dynamicLaserPointer;
    }

    private String getFileTransfer() {
        return fileTransfer;
    }

    private Boolean getInstalledApps() {
        return installedApps;
    }

    public void setFeatureChat(Boolean featureChat) {
        this.featureChat = featureChat;
    }

    public ClientSupport getClientSupport() {
        return clientSupport;
    }

    public RemoteControlCapability getRemoteControlCapability() {
        return remoteControl;
    }

    private String getRoomDescription() {
        return roomDescription;
    }

    private String getRoomId() {
        return roomId;
    }

    private Object getDialin() {
        return dialin;
    }

    /**
     * Private, so it is reached through Builder.createRoomSettings. The remoteControlEnabled
     * argument is stored as featureRemoteControl, which getFeatureRemoteControl returns but toJSON
     * does not write.
     */
    private RoomSettings(String roomDescription,
                        String roomId,
                        Boolean passwordRequired,
                        Boolean knockToJoin,
                        Boolean askForName,
                        String password,
                        Boolean laserPointer,
                        RemoteControlCapability remoteControl,

                        DynamicStreamCapability dynamicStreamCapability,
                        Boolean dynamicLaserPointer,
                        Boolean installedApps,
                        Boolean remoteControlEnabled,
                        Boolean featureChat,
                        String fileTransfer) {
        this.roomDescription = roomDescription;
        this.roomId = roomId;

        this.passwordRequired = passwordRequired;
        this.knockToJoin = knockToJoin;
        this.askForName = askForName;
        this.password = password;

        this.laserPointer = laserPointer;
        this.remoteControl = remoteControl;

        this.dynamicStream = dynamicStreamCapability;
        this.dynamicLaserPointer = dynamicLaserPointer;
        this.installedApps = installedApps;

        this.featureRemoteControl = remoteControlEnabled;
        this.featureChat = featureChat;

        this.fileTransfer = fileTransfer;

        // A fresh ClientSupport is created here. Builder.createRoomSettings replaces it with the
        // Builder's own ClientSupport.
        clientSupport = new ClientSupport();
    }

    @Override
    public RoomSettings setObjectFromJSON(String key, String value) {
        return null;
    }

    @Override
    public RoomSettings setObjectFromJSON(String key, JSONObject jsonObject) {
        return null;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // org.json put removes a key when the value is null, so any setting left null is omitted
        // rather than written as null.
        JSONObject json = new JSONObject();
        json.put("dialin", getDialin());
        json.put("roomDescription", getRoomDescription());
        // The room id is written twice, here at the top level and again inside "auth".
        json.put("room_id", getRoomId());
        json.put("chat", getFeatureChat());

        JSONObject auth = new JSONObject();
        auth.put("passwordRequired", getPasswordRequired());
        auth.put("knockToJoin", getKnockToJoin());
        auth.put("askForName", getAskForName());
        auth.put("room_id", getRoomId());
        // A null passwordRequired counts as false. The password is sent only when it
        // is true.
        if(Boolean.TRUE.equals(getPasswordRequired())) {
            auth.put("password", getPassword());
        }
        json.put("auth", auth);

        // laser pointer
        if (Boolean.TRUE.equals(laserPointer)) {
            // Both key spellings carry the same value. When laserPointer is false neither is
            // written, and a null laserPointer counts as false.
            json.put("laser-pointer", getLaserPointer());
            json.put("laserPointer", getLaserPointer());

        }

        // Nested capabilities are serialised by their own toJSON and included only when set.
        if (remoteControl != null) {
            json.put("remote-control", getRemoteControlCapability().toJSON());
        }

        if(clientSupport != null) {
            json.put("clientsupport", getClientSupport().toJSON());
        }

        if(dynamicStream != null) {
            json.put("dynamicStream", getDynamicStream().toJSON());
        }

        // These three keys are written without a check, so only a null value keeps them out.
        json.put("dynamicLaserPointer", getDynamicLaserPointer());
        json.put("installedApps", getInstalledApps());
        json.put("filetransfer", getFileTransfer());

        return json;
    }

    @Override
    public List<RoomSettings> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, RoomSettings> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    /**
     * The defaults give a room described as "Test room" with id "roomname", no password, no
     * knocking or name prompt, file transfer "disabled" and every Boolean feature false. Setters
     * return the builder for chaining. laserPointer, fileTransfer, featureChat, remoteControl and
     * remoteControlCapabilities also update clientSupport at once.
     */
    public static class Builder {
        private String roomDescription = "Test room";
        private String roomId = "roomname";
        private Boolean passwordRequired = false;
        private Boolean knockToJoin = false;
        private Boolean askForName = false;
        private String password = null;
        /**
         * This one ClientSupport is handed to every RoomSettings the builder creates, so later
         * setter calls on the builder change it in objects already built.
         */
        private ClientSupport clientSupport = new ClientSupport();


        private RemoteControlCapability remoteControlCapabilities;

        private Boolean laserPointer = false;
        private Boolean remoteControl = null;

        private DynamicStreamCapability dynamicStream;

        private Boolean dynamicLaserPointer = null;

        private Boolean installedApps;
        {
            dynamicLaserPointer = false;
            installedApps = false;
            remoteControl = false;
            featureChat = false;
        }

        private Boolean featureChat;

        private String fileTransfer = "disabled";

        public Builder() {
        }

        public Builder askForName(Boolean askForName) {
            this.askForName = askForName;
            return this;
        }

        public RoomSettings createRoomSettings() {
            RoomSettings roomSettings = new RoomSettings(roomDescription, roomId, passwordRequired, knockToJoin, askForName, password,
                    laserPointer, remoteControlCapabilities, dynamicStream, dynamicLaserPointer, installedApps, remoteControl, featureChat, fileTransfer);
            // Replaces the ClientSupport made by the constructor with the builder's, so the
            // updates the setters made to clientSupport reach the result.
            roomSettings.clientSupport = clientSupport;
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
            clientSupport.setRemoteControl(featureChat);
            this.featureChat = featureChat;
            return this;
        }

        public Builder fileTransfer(String fileTransfer) {
            // The value goes both to clientSupport and to the field written as "filetransfer".
            clientSupport.setFileTransfer(fileTransfer);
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
            // Recorded in clientSupport as well as in the field that decides whether toJSON writes
            // the laser pointer keys.
            clientSupport.setLaserPointer(laserPointer);
            this.laserPointer = laserPointer;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder passwordRequired(Boolean passwordRequired) {
            this.passwordRequired = passwordRequired;
            return this;
        }

        /**
         * clientSupport keeps only the last remote control value set through this method or
         * remoteControlCapabilities. This method alone decides the featureRemoteControl of the
         * built object.
         */
        public Builder remoteControl(Boolean remoteControl) {
            clientSupport.setRemoteControl(remoteControl);
            this.remoteControl = remoteControl;
            return this;
        }
        public Builder remoteControlCapabilities(RemoteControlCapability remoteControlCapabilities) {
            // The argument and its compatibility must not be null. The flag follows the rule of
            // isRemoteControlCompatible: "compatible" or "installed" give true, and "incompatible"
            // gives false. The capability object is kept for toJSON but does not change the built
            // object's featureRemoteControl.
            String compatibility = remoteControlCapabilities.getCompatibility();
            boolean featureRemoteControl = compatibility.equals(RemoteControlCapability.COMPATIBLE)
                    || compatibility.equals(RemoteControlCapability.INSTALLED);
            clientSupport.setRemoteControl(featureRemoteControl);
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

/*
 * Publishes this device's room capabilities on the "roomsettings" channel. setRoomSettings builds
 * a RoomSettings from the given Resolution and a FeaturePolicy and sends it with set; subscribing
 * handles only "ready". Laser pointer, dynamic laser pointer and installed apps are always
 * enabled, and the dynamic stream is tagged "android". Chat and file transfer follow the policy.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.network.api.FeaturePolicy;
import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.DynamicStreamCapability;
import com.normerel.sdk.network.socket.dto.RemoteControlCapabilities;
import com.normerel.sdk.network.socket.dto.Resolution;
import com.normerel.sdk.network.socket.dto.RoomSettings;
import com.normerel.sdk.network.socket.network.SocketTransport;

public class RoomSettingsChannel extends Channel<RoomSettings> {

    private final String TAG = RoomSettingsChannel.class.getSimpleName();

    private ChannelInterface channelInterface;

    public RoomSettingsChannel(SocketTransport socketTransport, Config config) {
        super("roomsettings", socketTransport, config, new RoomSettings());
    }

    private RoomSettings buildRoomSettings(Resolution resolution, FeaturePolicy featurePolicy) {
        DynamicStreamCapability dynamicStreamCapability = new DynamicStreamCapability("android", resolution);
        RoomSettings.Builder propertiesBuilder = new RoomSettings.Builder();
        // Remote control starts off and can only be switched on by the check below.
        RoomSettings.Builder roomSettingsBuilder = propertiesBuilder
                .laserPointer(true)
                .dynamicLaserPointer(true)
                .remoteControl(false)
                .dynamicStream(dynamicStreamCapability)
                .installedApps(true)
                .featureChat(featurePolicy.featureChatEnabled())
                .fileTransfer(featurePolicy.getFileTransferPolicy());

        String remoteControlCompatibilityString = featurePolicy.getRemoteControlCompatibility();
        // The capabilities are built from the policy's compatibility string even when they end up
        // unused.
        RemoteControlCapabilities remoteControlCapabilities = new RemoteControlCapabilities(remoteControlCompatibilityString);

        // Both the feature flag and the compatibility check must be true. Then remote control is
        // enabled and its capabilities attached; otherwise it stays false with no capabilities.
        if (featurePolicy.featureRemoteControlEnabled() && featurePolicy.isRemoteControlCompatible()) {
            roomSettingsBuilder
                    .remoteControl(true)
                    .remoteControlCapabilities(remoteControlCapabilities);
        }

        RoomSettings roomSettings = roomSettingsBuilder
                .createRoomSettings();

        return roomSettings;
    }

    public void setRoomSettings(Resolution resolution, FeaturePolicy featurePolicy) {
        RoomSettings roomSettings = buildRoomSettings(resolution, featurePolicy);
        // The first argument is null, and the reply is only logged.
        this.set(null, roomSettings, "test", args -> {
            Log.e(TAG, "roomSettings set! ");
        });
    }

    public void subscribeRoomSettingsChannel(ChannelInterface channelInterface) {

        this.channelInterface = channelInterface;
        this.on("ready", args -> {
            Log.v("SOCKET_IO", "Ready to listen room settings events");
            setReady(true);
            this.channelInterface.onReady();
        });

        this.subscribe();
    }

}

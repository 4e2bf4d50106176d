package com.normerel.sdk.data.network.socket.channel.channels;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.session.RoomSettings;

import io.socket.client.Ack;

import org.jetbrains.annotations.Nullable;

/**
 * Channel bound to "roomsettings", starting from an empty RoomSettings; it only writes settings
 * and reports when the channel is ready.
 */
public class RoomSettingsChannel extends Channel<RoomSettings> {

    private ChannelInterface channelInterface;

    public RoomSettingsChannel(SocketTransport transport, Config config) {
        super("roomsettings", transport, config, new RoomSettings());
    }

    public void emitRoomSettings(RoomSettings roomSettings, @Nullable final Ack ack) {
        set(null, roomSettings, "", os -> {
            if (ack != null) {
                ack.call(os);
            }
        });
    }

    public void subscribeRoomSettingsChannel(ChannelInterface channelInterface) {
        this.channelInterface = channelInterface;
        on("ready", os -> {
            // Marked ready before the listener hears of it.
            setReady(true);
            this.channelInterface.onReady();
        });
        // Called after the ready handler is attached, so the handler is in place once subscription
        // starts.
        subscribeChannel();
    }

}

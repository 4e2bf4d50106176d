package com.normerel.sdk.data.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.capture.tiles.Tiles;

import io.socket.client.Ack;

public class TilesChannel extends Channel<Tiles> {

    private ChannelInterface channelInterface;

    public TilesChannel(SocketTransport transport, Config config) {
        // The initial Tiles object is what the base channel holds before any write.
        super("tiles_binary", transport, config, new Tiles(true, 0, 0));
    }

    public void setTiles(final Tiles tiles, final Ack ack) {
        set(null, tiles, "tiles_binary", (Object[] args) -> {
            if (ack != null) {
                ack.call(args);
            }
        });

    }

    public void subscribeTilesChannel(ChannelInterface channelInterface) {
        this.channelInterface = channelInterface;

        on("ready", os -> {
            // Marked ready before listeners are told, so a write from onReady sees a ready
            // channel.
            setReady(true);
            Log.v("SOCKET_IO", "Ready to listen tiles_binary events");
            this.channelInterface.onReady();
        });

        subscribeChannel();
    }
}

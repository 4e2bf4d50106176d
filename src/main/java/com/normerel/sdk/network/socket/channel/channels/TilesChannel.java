/*
 * Sends tile data over the "tiles_binary" channel and marks the channel ready as soon as the
 * server's "ready" event arrives, since there is no snapshot to load first.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.Tiles;
import com.normerel.sdk.network.socket.network.SocketTransport;

import io.socket.client.Ack;

public class TilesChannel extends Channel<Tiles>{

    private ChannelInterface channelInterface;

    public TilesChannel(SocketTransport transport, Config meetingConfig) {
        super("tiles_binary", transport, meetingConfig, new Tiles());
    }

    public void setTiles(Tiles tiles, Ack tilesReceived){
        set(null, tiles, "tiles_binary", os -> {
            // The acknowledgement is optional; when given, it receives the server's reply
            // arguments unchanged.
            if(tilesReceived != null){
                tilesReceived.call(os);
            }
        });
    }

    public void subscribeTilesChannel(ChannelInterface channelInterface){
        this.channelInterface = channelInterface;

        on("ready", os -> {
            // Readiness comes before the listener's onReady, so the listener sees a channel that
            // is already ready.
            setReady(true);
            Log.v("SOCKET_IO", "Ready to listen tiles_binary events");
            TilesChannel.this.channelInterface.onReady();
        });

        subscribe();
    }
}

package com.normerel.sdk.data.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.capture.tiles.Viewport;

import io.socket.client.Ack;

public class ViewportChannel extends Channel<Viewport> {

    private ChannelInterface channelInterface;

    public ViewportChannel(SocketTransport transport, Config config) {
        super("viewport", transport, config, new Viewport());
    }

    public void resizeViewPort(int width, int height, final Ack ack) {
        set(null, new Viewport(width, height), (Object[] args) -> {
            Log.d("SOCKET_IO", "Viewport resized" + " " + width + "x" + height);
            ack.call(args);
        });
    }

    public void subscribeViewportChannel(ChannelInterface channelInterface) {
        this.channelInterface = channelInterface;

        on("ready", os -> {
            Log.v("SOCKET_IO", "Ready to listen viewport events");
            // Marked ready before listeners are told, so a resize requested from onReady sees a
            // ready channel.
            setReady(true);
            this.channelInterface.onReady();
        });

        subscribeChannel();
    }
}

/*
 * Sends the client's viewport size over the "viewport" channel and marks the channel ready as soon
 * as the server's "ready" event arrives, then tells the listener.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.Viewport;
import com.normerel.sdk.network.socket.network.SocketTransport;

import io.socket.client.Ack;

public class ViewportChannel extends Channel<Viewport> {

    private ChannelInterface channelInterface;

    public ViewportChannel(SocketTransport transport, Config meetingConfig) {
        super("viewport", transport, meetingConfig, new Viewport());
    }

    /**
     * The acknowledgement is called without a null check, so callers must pass one; it receives
     * the server's reply arguments.
     */
    public void resizeViewPort(int width, int height, Ack viewportResized){
        set(null, new Viewport(width, height), os -> {
            Log.d("SOCKET_IO", "Viewport resized "+width+"x"+height);
            viewportResized.call(os);
        });
    }

    public void subscribeViewportChannel(ChannelInterface channelInterface){
        this.channelInterface = channelInterface;

        on("ready", os -> {
            Log.v("SOCKET_IO", "Ready to listen viewport events");
            // Readiness is set before onReady, so the listener can resize right away.
            setReady(true);
            ViewportChannel.this.channelInterface.onReady();
        });

        subscribe();
    }
}

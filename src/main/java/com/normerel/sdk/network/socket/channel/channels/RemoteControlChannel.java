/*
 * Forwards remote-control input on the "rc" channel. Subscribing registers only a "pub" handler,
 * which passes events whose second argument is an InputEvent to onPublished, and then subscribes.
 * No "ready" handler is set here, so this class never marks the channel ready. unSubscribe
 * delegates to the inherited unsubscribe.
 */
package com.normerel.sdk.network.socket.channel.channels;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.InputEvent;
import com.normerel.sdk.network.socket.network.SocketTransport;

public class RemoteControlChannel extends Channel<InputEvent> {

    private RemoteControlChannelInterface channelInterface;

    public RemoteControlChannel(SocketTransport socketTransport, Config config) {
        super("rc", socketTransport, config, new InputEvent());
    }


    public void subscribeRemoteControlChannel(RemoteControlChannelInterface channelInterface) {
        this.channelInterface = channelInterface;
        this.on("pub", args -> {
            // Other payloads are ignored, and each event needs at least two arguments.
            if (args[1] instanceof InputEvent) {
                InputEvent inputEvent = (InputEvent) args[1];
                this.channelInterface.onPublished(inputEvent);
            }
        });
        this.subscribe();
    }

    public void unSubscribe() {
        super.unsubscribe();
    }

    public interface RemoteControlChannelInterface extends ChannelInterface {
        void onPublished(InputEvent inputEvent);
    }
}

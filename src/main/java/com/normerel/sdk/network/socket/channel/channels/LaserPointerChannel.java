/*
 * Forwards laser-pointer input on the "lp" channel. Subscribing registers only a "pub" handler,
 * which passes events whose second argument is an InputEvent to onPublished, and then subscribes.
 * No "ready" handler is set here, so this class never marks the channel ready. unSubscribe
 * delegates to the inherited unsubscribe.
 */
package com.normerel.sdk.network.socket.channel.channels;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.InputEvent;
import com.normerel.sdk.network.socket.network.SocketTransport;

public class LaserPointerChannel extends Channel<InputEvent> {

    private LaserPointerChannelInterface channelInterface;

    public LaserPointerChannel(SocketTransport socketTransport, Config config) {
        super("lp", socketTransport, config, new InputEvent());
    }

    public void subscribeLaserPointerChannel(LaserPointerChannelInterface channelInterface) {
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


    public interface LaserPointerChannelInterface extends ChannelInterface {
        void onPublished(InputEvent inputEvent);
    }
}

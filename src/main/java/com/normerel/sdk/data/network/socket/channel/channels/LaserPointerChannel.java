/*
 * Laser pointer channel named lp. Subscribing registers only a pub handler, which forwards
 * InputCommand payloads to the listener, and then subscribes; unSubscribe detaches through the
 * transport. With no ready handler, this class never calls setReady itself.
 */
package com.normerel.sdk.data.network.socket.channel.channels;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;

public class LaserPointerChannel extends Channel<InputCommand> {

    private LaserPointerChannelInterface channelInterface;

    public LaserPointerChannel(SocketTransport transport, Config options) {
        super("lp", transport, options, new InputCommand());
    }

    public void subscribeLaserPointerChannel(LaserPointerChannelInterface listener) {
        this.channelInterface = listener;

        on("pub", args -> {
            // A payload that is not an InputCommand is ignored and the listener is not notified.
            if (args[1] instanceof InputCommand) {
                InputCommand command = (InputCommand) args[1];
                channelInterface.onPublished(command);
            }
        });

        subscribeChannel();
    }

    public void unSubscribe() {
        unsubscribeChannel();
    }

    public interface LaserPointerChannelInterface extends ChannelInterface {
        void onPublished(InputCommand command);
    }
}

/*
 * Remote control channel named rc. Subscribing registers only a pub handler, which forwards
 * InputCommand payloads to the listener, and then subscribes; unSubscribe detaches through the
 * transport. Nothing here calls setReady, because no ready handler is registered.
 */
package com.normerel.sdk.data.network.socket.channel.channels;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;

public class RemoteControlChannel extends Channel<InputCommand> {

    private RemoteControlChannelInterface channelInterface;

    public RemoteControlChannel(SocketTransport transport, Config options) {
        super("rc", transport, options, new InputCommand());
    }

    public void subscribeRemoteControlChannel(RemoteControlChannelInterface listener) {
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

    public interface RemoteControlChannelInterface extends ChannelInterface {
        void onPublished(InputCommand command);
    }
}

/*
 * Relays connection updates on the "connections" channel. After the listener is stored, "ready"
 * marks the channel ready and tells the listener. Each "set" event is passed on as a session id
 * from the first argument and a Connection from the second.
 */
package com.normerel.sdk.network.socket.channel.channels;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.Connection;
import com.normerel.sdk.network.socket.network.SocketTransport;

    public class ConnectionsChannel extends Channel<Connection> {

        private ConnectionsChannelInterface channelInterface;

        public ConnectionsChannel(SocketTransport socketTransport, Config config) {
            super("connections", socketTransport, config, new Connection());
        }

        public void subscribeConnectionsChannel(ConnectionsChannelInterface channelInterface) {
            this.channelInterface = channelInterface;
            on("ready", args -> {
                setReady(true);
                this.channelInterface.onReady();
            })
                    .on("set", args -> {
                        // Both arguments are cast directly, so a "set" event needs at least two
                        // elements of these types, or the handler throws.
                        String sessionId = (String) args[0];
                        Connection connection = (Connection) args[1];
                        this.channelInterface.onSet(sessionId, connection);
                    });
            this.subscribe();
        }

        public interface ConnectionsChannelInterface extends ChannelInterface {
            void onSet(String sessionId, Connection connection);
        }
    }

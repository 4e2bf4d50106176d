/*
 * Coordinates channel subscriptions over a single SocketConnection and re-emits connection events
 * to its own listeners. Channel operations such as set, remove, fetch and command pass straight
 * through to the connection. subscribe counts pending subscriptions and registers a channel in the
 * name-keyed map only when the server acknowledges it. notifyChannelReady compares that count, the
 * map and each channel's ready state to fire a one-shot callback, and the count is reset whenever
 * the connection reports a disconnect.
 */
package com.normerel.sdk.data.network.socket.network;

import com.normerel.sdk.data.network.socket.callback.ChannelsReadyCallback;
import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Identity;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SocketTransport extends Emitter {
    /**
     * Set by the caller once it has issued every subscribe; required before the ready callback can
     * fire.
     */
    private boolean allChannelsSubscribed;
    private ChannelsReadyCallback channelsReadyCallback;
    private SocketConnectionInfo socketConnectionInfo;
    private Listener terminateCallback;
    private SocketTransportConfig config;
    private Map<String, Channel> channels;
    private SocketConnection connection;
    /**
     * Incremented per subscribe call, decremented when a mapped channel is unsubscribed, and reset
     * to zero on disconnect.
     */
    private int pendingChannelsCounter;

    public SocketTransport(SocketTransportConfig config) {
        this.config = config;
        this.channels = new HashMap<>();
        this.connection = new SocketConnection(this);
        this.pendingChannelsCounter = 0;

        // Receives the disconnect that SocketConnection forwards from the socket.
        this.on(Socket.EVENT_DISCONNECT,
                args -> this.pendingChannelsCounter = 0);
    }

    /**
     * Returns true for an empty map.
     */
    private boolean allChannelsReady() {
        for (Map.Entry<String, Channel> entry : channels.entrySet()) {
            if (!entry.getValue().isReady()) {
                return false;
            }
        }
        return true;
    }

    void handleTerminate() {
        // The callback is cleared after running, so terminate below does not call it a second
        // time.
        if (terminateCallback != null) {
            terminateCallback.call();
            terminateCallback = null;
        }
        terminate();
    }

    public void command(Channel channel,
                        String command,
                        Object data,
                        Ack callback) {
        this.connection.sendCommand(channel,
                command,
                data,
                callback);
    }

    public void connect(IO.Options options,
                        Listener callback) {
        // Example: parent URL P and namespace N give the URI P/N; a malformed result is printed
        // and no socket is created.
        String uri = this.config.getParentURL() + "/" + this.config.getNameSpaceId();

        try {
            URI url = new URI(uri);
            this.connection.initSocket(url,
                    options,
                    callback);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public void fetch(Channel channel,
                      Long timeStamp,
                      Ack callback) {
        this.connection.fetchChannel(channel,
                timeStamp,
                callback);
    }

    public Map<String, Channel> getChannels() {
        return this.channels;
    }

    public SocketTransportConfig getConfig() {
        return this.config;
    }

    public SocketConnection getConnection() {
        return connection;
    }

    public String getId() {
        // Throws NullPointerException until the first child-connect reply has been stored.
        return this.socketConnectionInfo.getId();
    }

    public SocketConnectionInfo getSocketConnectionInfo() {
        return socketConnectionInfo;
    }

    public boolean isSubscribed(Channel channel) {
        return channels.containsKey(channel.getName());
    }

    public void notifyChannelReady() {
        // Example: three subscribe calls raise the counter to 3; once all three acknowledgements
        // have added their channels, the caller has set the subscribed flag and every channel
        // reports ready, the callback runs once and is cleared.
        boolean allSubscriptions = this.pendingChannelsCounter == channels.size()
                && allChannelsSubscribed;
        boolean allReady = allChannelsReady();
        boolean shouldInvoke = channelsReadyCallback != null;

        if (allSubscriptions && allReady && shouldInvoke) {
            channelsReadyCallback.onChannelsReady();
            channelsReadyCallback = null;
        }
    }

    public void remove(Channel channel,
                       String key,
                       String source) {
        this.connection.remove(channel,
                key,
                source);
    }

    public void set(Channel channel,
                    String key,
                    Object value,
                    Long timeStamp,
                    String source,
                    Ack callback) throws JSONException {
        this.connection.set(channel,
                key,
                value,
                timeStamp,
                source,
                callback);
    }

    public void setAllChannelsSubscribed(boolean allChannelsSubscribed) {
        this.allChannelsSubscribed = allChannelsSubscribed;
    }

    public void setChannelsReadyCallback(ChannelsReadyCallback channelsReadyCallback) {
        this.channelsReadyCallback = channelsReadyCallback;
    }

    public void setIdentity(Identity identity) {
        this.config.setIdentity(identity);
    }

    public void setTerminateCallback(Listener callback) {
        this.terminateCallback = callback;
    }

    public SocketTransport subscribe(Channel channel) {
        if (channel == null) {
            throw new IllegalArgumentException("Argument [channel] can't be null");
        }

        // Namespace and parent URL must be set before subscribing, since connect builds the URI
        // from them.
        if (this.config.getNameSpaceId() == null || this.config.getNameSpaceId().length() == 0) {
            throw new NullPointerException("Argument [channel] can't be null");
        }

        if (this.config.getParentURL() == null || this.config.getParentURL().length() == 0) {
            throw new NullPointerException("[SocketTransportConfig.parentURL] can't be null or empty");
        }

        // Counted before the acknowledgement, while the channel enters the map only inside it, so
        // the map size lags the counter until the server answers.
        this.pendingChannelsCounter++;
        this.connection.subscribeChild(channel,
                args -> {
                },
                args -> {
                    this.channels.put(channel.getName(),
                            channel);
                    channel.emit("ready");
                });

        return this;
    }

    public void terminate() {
        this.emit("meeting-ended");
        // Throws NullPointerException if no socket was ever created; the destroyed socket's
        // listeners are removed, so no disconnect event reaches this transport.
        this.connection.destroy();
        if (terminateCallback != null) {
            terminateCallback.call();
            terminateCallback = null;
        }
    }

    public void unSubscribe(Channel channel) {
        if (channel == null) {
            throw new IllegalArgumentException("Argument [channel] can't be null");
        }
        // The counter drops only for a channel that was in the map.
        if (this.channels.remove(channel.getName()) != null) {
            this.pendingChannelsCounter--;
        }
        this.connection.unsubscribeChild(channel);
    }

    void setSocketConnectionInfo(SocketConnectionInfo socketConnectionInfo) {
        this.socketConnectionInfo = socketConnectionInfo;
    }

    public void unSubscribe(String channelName) {
        if (channelName == null) {
            throw new IllegalArgumentException("Argument [channelName] can't be null");
        }

        // Only the unsubscribe event is sent; the channel map and counter are not changed.
        this.connection.unsubscribeChildByName(channelName);
    }

    Identity getIdentity() {
        return this.config.getIdentity();
    }

    Channel findChannel(String name) {
        // Returns null for names not in the map, which the socket handlers treat as an event to
        // drop.
        if (this.channels.containsKey(name)) {
            return this.channels.get(name);
        } else {
            return null;
        }
    }
}

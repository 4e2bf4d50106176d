/*
 * Owns the socket.io client connection and translates between channel operations and socket
 * events. initSocket creates the socket, wires server events to the owning SocketTransport or to
 * channels looked up by name, and connects; the server's ready event starts a child-connect
 * handshake whose reply is stored on the transport and passed to the caller's callback. Outgoing
 * methods check that the socket exists, then emit request-set, request-remove, fetch, command and
 * child subscription events keyed by channel name. The isReconnect flag links the reconnect, error
 * and disconnect handlers to the handshake, which then re-subscribes known channels.
 */
package com.normerel.sdk.data.network.socket.network;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;
import com.normerel.sdk.data.network.socket.dto.wrappers.SetWrapper;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection {
    private static final int RECONNECTION_ATTEMPTS = 3;
    private static final String EVENT_CHANGED = "changed";
    private static final String EVENT_CHILD_CONNECT = "child-connect";
    private static final String EVENT_CHILD_SUBSCRIBE = "child-subscribe";
    private static final String EVENT_CHILD_UNSUBSCRIBE = "child-unsubscribe";
    private static final String EVENT_COMMAND = "command";
    private static final String EVENT_FETCH = "fetch";
    /**
     * Shares its event name with EVENT_REMOVED, so both listeners registered in initSocket run for
     * each "removed" event.
     */
    private static final String EVENT_KICKED = "removed";
    private static final String EVENT_PING = "_ping";
    private static final String EVENT_PUB = "pub";
    private static final String EVENT_READY = "ready";
    private static final String EVENT_REMOVE = "request-remove";
    private static final String EVENT_REMOVED = "removed";
    private static final String EVENT_ROLE_CHANGED = "role-changed";
    private static final String EVENT_SET = "request-set";
    private static final String EVENT_TERMINATE = "terminate";
    /**
     * Connection timeout in milliseconds (20 000) applied to the default options.
     */
    private static final int TIMEOUT = 20 * 1000;

    private SocketTransport transport;

    private Socket socket = null;
    /**
     * Options and URL of the current socket, kept so a server-side disconnect can rebuild the
     * socket with the same settings.
     */
    private IO.Options mConfig;
    private URI URL;

    /**
     * Set by a reconnect, a socket error or a server-disconnect rebuild, and cleared on
     * disconnect. While set, the next
     * child-connect acknowledgement re-subscribes every known channel.
     */
    private boolean isReconnect = false;

    SocketConnection(SocketTransport transport) {
        this.transport = transport;
    }

    public void connect(final URI url,
                        final Emitter.Listener callback) {
        // Passes null options so initSocket applies its defaults.
        initSocket(url, null, callback);
    }

    public void disconnect() {
        socket.disconnect();
    }

    private void doChildConnect(Emitter.Listener callback) {
        // Sends the identity's JSON and waits for the server's acknowledgement, whose first
        // argument is the reply object.
        this.socket.emit(EVENT_CHILD_CONNECT,
                this.transport.getIdentity().toJSON(),
                (Ack) args -> {
                    JSONObject jsonObject = (JSONObject) args[0];

                    boolean success = false;
                    try {
                        // A reply without success or, on failure, without reconnect_token throws
                        // here; the error is printed and the rest of the handler still runs.
                        success = jsonObject.getBoolean("success");
                        if (!success) {
                            transport.getIdentity().setReconnect_token(jsonObject.getString("reconnect_token"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Re-subscribes known channels before the connection info is stored and the
                    // caller is notified.
                    if (isReconnect) {
                        reconnect();
                    }

                    try {
                        // Replaces the transport's connection info on every handshake, including
                        // after rebuilds; getId depends on it.
                        transport.setSocketConnectionInfo(SocketConnectionInfo.parse((JSONObject) args[0]));
                        callback.call(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Sends child-subscribe for every channel already in the transport's map and emits ready on
     * each once the server acknowledges; the map and the pending counter are not changed.
     */
    private void reconnect() {
        final Map<String, Channel> channels = this.transport.getChannels();
        if (channels.size() > 0) {
            for (final Map.Entry<String, Channel> entry : channels.entrySet()) {
                this.subscribeChild(entry.getValue(), (args) -> {
                }, (data) -> {
                    entry.getValue().emit("ready");
                });
            }
        }
    }

    public Socket getSocket() {
        return this.socket;
    }

    public void remove(Channel channel,
                       String key,
                       String source) {
        // Unlike the overload taking a callback, this one checks neither socket nor channel.
        this.socket.emit(EVENT_REMOVE,
                channel.getName(),
                key,
                source,
                null);
    }

    /**
     * Sends request-set with a [key, value, timestamp, source] array. A null timestamp becomes the
     * current time in milliseconds.
     */
    public void set(Channel channel,
                    String key,
                    Object value,
                    Long timeStamp,
                    String source,
                    Ack callback) throws JSONException {
        if (this.socket == null) {
            throw new NullPointerException("Property [socket] not initialized");
        }

        if (channel == null) {
            throw new IllegalArgumentException("Argument [channel] can't be null");
        }

        if (callback == null) {
            throw new IllegalArgumentException("Argument [callback] can't be null");
        }

        if (timeStamp == null) {
            timeStamp = System.currentTimeMillis();
        }

        // Serializable values are sent as their toJSON result; strings, integers and longs pass
        // unchanged; any other value, including null or a boolean, is replaced by an empty
        // JSONObject.
        if (value instanceof IOrgJSONSerializable) {
            value = ((IOrgJSONSerializable) value).toJSON();
        } else if (!(value instanceof String) && !(value instanceof Integer) && !(value instanceof Long)) {
            value = new JSONObject();
        }

        // Example: key "k", value 5, no timestamp and source "s" send the channel name and ["k",
        // 5, now, "s"].
        this.socket.emit(EVENT_SET,
                channel.getName(),
                new SetWrapper(key, value, timeStamp, source).toJSON(),
                callback);
    }

    public void updatePresence(Channel channel,
                               Object presence) {
        // Sends presence without waiting for an acknowledgement.
        updatePresence(channel,
                presence,
                null);
    }

    void initSocket(final URI url,
                            IO.Options options,
                            final Emitter.Listener callback) {
        if (url == null) {
            throw new IllegalArgumentException("Argument [url] can't be null");
        }
        // Defaults are built only when no options are given; caller options are used as they are.
        if (options == null) {
            options = new IO.Options();
            options.transports = new String[]{"websocket", "flashsocket", "xhr-polling", "jsonp-polling", "htmlfile"};
            options.timeout = TIMEOUT;
            options.forceNew = true;
            options.reconnection = true;
        }

        // Stored before the socket is created so the disconnect handler can rebuild from them.
        this.URL = url;
        this.mConfig = options;

        // Each call creates a fresh socket and replaces the previous reference; with forceNew it
        // does not share a manager with earlier sockets.
        this.socket = IO.socket(url,
                options);
        this.socket
                .on(Socket.EVENT_CONNECT,
                        args -> this.transport.emit(Socket.EVENT_CONNECT,
                                args))
                .on(Socket.EVENT_CONNECTING,
                        args -> {
                        })
                .on(EVENT_TERMINATE,
                        args -> this.transport.handleTerminate())
                .on(EVENT_PING,
                        args -> {
                            // The server's acknowledgement is the last argument; it is answered
                            // with "pong".
                            Ack ack = (Ack) args[args.length - 1];
                            ack.call("pong");
                        })
                .on(EVENT_PUB,
                        args -> {
                            String channelName = (String) args[0];
                            Channel channel = this.transport.findChannel(channelName);
                            // Only a payload with other than two arguments is applied, reading the
                            // data object from the second and the key from the third; events for
                            // channels not in the transport's map are dropped.
                            boolean isValidData = args.length == 2;

                            if (channel != null && !isValidData) {
                                try {
                                    String key = (String) args[2];
                                    channel._setSync(channel.unwrapSingleFromJSON(key,
                                            (JSONObject) args[1]), key);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .on(EVENT_REMOVED,
                        args -> {
                            String channelName = (String) args[0];
                            Channel channel = this.transport.findChannel(channelName);
                            if (channel != null) {
                                String key = (String) args[1];
                                channel._removeKey(key);
                            }
                        })
                .on(EVENT_CHANGED,
                        args -> {
                            // The first argument is a JSON array whose first element names the
                            // channel; an unreadable name is printed and rethrown as a
                            // RuntimeException.
                            JSONArray ids = (JSONArray) args[0];
                            String channelName;
                            try {
                                channelName = ids.getString(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                throw new RuntimeException("Unparsable parameter in event: ",
                                        e);
                            }
                            // With fewer than two arguments the event is logged and ignored before
                            // any channel lookup.
                            if (args.length < 2) {
                                System.err.println("Channel: " + channelName + " doesn't support event: "
                                        + EVENT_CHANGED);
                                return;
                            }
                            Channel channel = this.transport.findChannel(channelName);
                            if (channel != null) {
                                channel._changeLazy();
                            }
                        })
                .on(EVENT_KICKED,
                        args -> this.transport.emit(EVENT_REMOVED))
                .on(Socket.EVENT_DISCONNECT,
                        args -> {
                            // Forwarded first so the transport resets its pending subscription
                            // count before any rebuild.
                            this.transport.emit(Socket.EVENT_DISCONNECT, args);

                            // Cleared on every disconnect; only the "io server disconnect" reason
                            // sets it again below.
                            isReconnect = false;
                            if (args.length > 0) {
                                if (args[0].toString().equals("io server disconnect")){
                                    if (URL != null && mConfig != null && callback != null) {
                                        // The old socket is stripped of listeners and closed, the
                                        // flag is raised, then initSocket builds and connects a
                                        // new socket, so its ready event and child-connect reply
                                        // re-subscribe every known channel.
                                        destroy();
                                        isReconnect = true;
                                        initSocket(URL, mConfig, callback);
                                        System.out.println("EVENT_DISCONNECT io server disconnect");
                                    }
                                }
                            }
                        })
                .on(Socket.EVENT_RECONNECT,
                        args -> {
                            this.transport.emit(Socket.EVENT_RECONNECT,
                                    args);

                            // Marks the next child-connect reply to trigger re-subscription.
                            isReconnect = true;
                            if (args.length > 0) {
                                System.out.println("EVENT_RECONNECT " + args[0].toString());
                            }
                        })
                .on(EVENT_ROLE_CHANGED,
                        args -> this.transport.emit(EVENT_ROLE_CHANGED))
                .on(Socket.EVENT_ERROR,
                        args -> {
                            // Any socket error also marks the next handshake for re-subscription.
                            isReconnect = true;
                        })
                .on(EVENT_READY,
                        args -> doChildConnect(callback))
                .on(Socket.EVENT_CONNECT_ERROR,
                        args -> {
                            System.err.println("EVENT_CONNECT_ERROR ");
                        })
                .on(Socket.EVENT_RECONNECT_ERROR,
                        args -> {
                            System.err.println("EVENT_RECONNECT_ERROR ");
                        })
                .on(Socket.EVENT_CONNECT_TIMEOUT,
                        args -> {
                            System.err.println("EVENT_CONNECT_TIMEOUT ");
                        });

        // All handlers are registered before connecting, so no early event is missed; the caller's
        // callback runs only after the server's ready event and the child-connect reply.
        this.socket.connect();
    }

    private void updatePresence(Channel channel,
                                Object presence,
                                Ack callback) {

        if (this.socket == null) {
            throw new NullPointerException("Property [socket] not initialized");
        }

        if (channel == null) {
            throw new IllegalArgumentException("Argument [channel] can't be null");
        }

        JSONObject jsonObject;
        // Presence other than a JSONObject, including null, is sent as an empty object.
        if (presence instanceof JSONObject) {
            jsonObject = (JSONObject) presence;
        } else {
            jsonObject = new JSONObject();
        }

        // Key and source are both the connection id from the child-connect reply, so presence can
        // only be sent after that reply is stored; the timestamp slot is sent as null, without the
        // current-time default of set.
        if (callback == null) {
            this.socket.emit(EVENT_SET,
                    channel.getName(),
                    new SetWrapper(this.transport.getId(),
                            jsonObject,
                            null,
                            this.transport.getId()).toJSON());
        } else {
            this.socket.emit(EVENT_SET,
                    channel.getName(),
                    new SetWrapper(this.transport.getId(),
                            jsonObject,
                            null,
                            this.transport.getId()).toJSON(),
                    callback);
        }
    }

    public void remove(Channel channel,
                       String key,
                       String source,
                       Ack callback) {
        if (this.socket == null) {
            throw new NullPointerException("Property [socket] not initialized");
        }

        if (channel == null) {
            throw new IllegalArgumentException("Argument [channel] can't be null");
        }

        // Emits with or without an acknowledgement depending on whether a callback is given.
        if (callback == null) {
            this.socket.emit(EVENT_REMOVE,
                    channel.getName(),
                    key,
                    source);
        } else {
            this.socket.emit(EVENT_REMOVE,
                    channel.getName(),
                    key,
                    source,
                    callback);
        }
    }

    void fetchChannel(Channel channel,
                      Long timeStamp,
                      Ack callback) {
        if (this.socket == null) {
            throw new NullPointerException("Property [socket] not initialized");
        }

        if (channel == null) {
            throw new IllegalArgumentException("Argument [channel] can't be null");
        }

        if (callback == null) {
            throw new IllegalArgumentException("Argument [callback] can't be null");
        }

        // The timestamp is sent as given and may be null.
        this.socket.emit(EVENT_FETCH,
                channel.getName(),
                timeStamp,
                callback);
    }

    void sendCommand(Channel channel,
                     String command,
                     Object data,
                     Ack callback) {
        if (this.socket == null) {
            throw new NullPointerException("Property [socket] not initialized");
        }

        if (channel == null) {
            throw new IllegalArgumentException("Argument [channel] can't be null");
        }

        if (callback == null) {
            throw new IllegalArgumentException("Argument [callback] can't be null");
        }

        // Commands must be non-empty; data is sent unchecked and may be null.
        if (command == null || command.length() == 0) {
            throw new IllegalArgumentException("Argument [commandName] can't be null or empty");
        }

        this.socket.emit(EVENT_COMMAND,
                channel.getName(),
                command,
                data,
                callback);
    }

    void subscribeChild(Channel channel,
                        Ack roleCallback,
                        Ack callback) {
        if (this.socket == null) {
            throw new NullPointerException("Property [socket] not initialized");
        }

        if (channel == null) {
            throw new IllegalArgumentException("Argument [channel] can't be null");
        }

        // The acknowledgement is what callers rely on to add the channel and emit ready; this
        // method itself keeps no state.
        this.socket.emit(EVENT_CHILD_SUBSCRIBE,
                channel.getName(),
                callback);
    }

    void unsubscribeChild(Channel channel) {
        if (this.socket == null) {
            throw new NullPointerException("Property [socket] not initialized");
        }

        if (channel == null) {
            throw new IllegalArgumentException("Argument [channel] can't be null");
        }

        this.socket.emit(EVENT_CHILD_UNSUBSCRIBE,
                channel.getName());
    }

    void unsubscribeChildByName(String channelName) {
        if (this.socket == null) {
            throw new NullPointerException("Property [socket] not initialized");
        }

        if (channelName == null) {
            throw new IllegalArgumentException("Argument [channelName] can't be null");
        }

        // Sends only the name; no channel object or local state is involved.
        this.socket.emit(EVENT_CHILD_UNSUBSCRIBE,
                channelName);
    }

    void destroy() {
        if (this.socket == null) {
            throw new NullPointerException("Property [socket] not initialized");
        }

        // Listeners are removed first, so the disconnect that follows reaches none of the handlers
        // set in initSocket and cannot start another rebuild.
        this.socket.off();
        this.socket.disconnect();
    }
}

/*
 * Generic base for named socket channels. Subclasses register listeners with on, then
 * subscribeChannel hands the channel to the SocketTransport, which delivers events and data back
 * through setReady, _setSync and _removeKey. Incoming elements go into a key-to-wrapper map and
 * are re-emitted locally as add or change, then set, then pub; removals are emitted as removed.
 * Outgoing writes go through the set overloads and sendCommand, which forward to the transport
 * with an optional Ack and print the exceptions they catch rather than rethrow them. The parser
 * instance of T seeds each wrapper built when decoding JSON.
 */
package com.normerel.sdk.data.network.socket.channel;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;
import com.normerel.sdk.data.network.socket.dto.wrappers.ChannelDataWrapper;
import com.normerel.sdk.data.network.socket.network.SocketTransport;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel<T extends IOrgJSONSerializable<T>> extends Emitter {

    private static final String EVENT_ADD = "add";
    private static final String EVENT_CHANGE = "change";
    private static final String EVENT_PUB = "pub";
    private static final String EVENT_REMOVED = "removed";
    private static final String EVENT_SET = "set";

    private final String name;
    /**
     * Last known element per key. It is filled only when the channel is persistent, and it also
     * decides whether an update counts as add or change.
     */
    private Map<String, ChannelDataWrapper<T>> storage;
    private final SocketTransport transport;
    private final Config options;
    private boolean isReady;
    /**
     * Prototype of T handed to each ChannelDataWrapper in unwrapSingleFromJSON; subclasses may
     * pass null.
     */
    private T parser;

    public Channel(String name, SocketTransport transport, Config options, T parser) {
        this.name = name;
        this.transport = transport;
        this.options = options;
        this.storage = new HashMap<>();
        this.parser = parser;
    }

    private boolean isDurable() {
        return !options.nonDurabile;
    }

    private boolean isEditableByAnyone() {
        return !options.ownerEditOnly;
    }

    private boolean isLazy() {
        return options.syncMode == SyncMode.LAZY;
    }

    private boolean isPersistent() {
        return !options.noStorage;
    }

    private boolean isPresence() {
        return options.presence;
    }

    private void set(String key, T data, Long timeStamp, String srcId, Ack result) {
        try {
            transport.set(this, key, data, timeStamp, srcId, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The event is picked before storing: if key x is already stored, an update emits change,
     * otherwise add. With noStorage set nothing is ever stored, so every update emits add. The
     * object value takes precedence over the string value, and an element with neither emits
     * nothing, although a persistent channel still stores it.
     */
    private void setDataElement(String key, ChannelDataWrapper<T> elem) {
        String eventToEmit = null;

        if (this.storage.containsKey(key)) {
            eventToEmit = EVENT_CHANGE;
        } else {
            eventToEmit = EVENT_ADD;
        }

        if (isPersistent()) this.storage.put(key, elem);

        if (elem.getValue() != null) {
            emit(eventToEmit, key, elem.getValue());
            emit(EVENT_SET, key, elem.getValue());
            emit(EVENT_PUB, key, elem.getValue());
        } else if (elem.getStringValue() != null) {
            emit(eventToEmit, key, elem.getStringValue());
            emit(EVENT_SET, key, elem.getStringValue());
            emit(EVENT_PUB, key, elem.getStringValue());
        }
    }

    private ChannelDataWrapper<T> wrapDataElement(T value, Long timeStamp, String userId) {
        return new ChannelDataWrapper<>(value, timeStamp, userId);
    }

    protected void subscribeChannel() {
        if (transport != null) transport.subscribe(this);
    }

    protected void unsubscribeChannel() {
        if (transport != null) transport.unSubscribe(this);
    }

    public String getName() {
        return name;
    }

    public Config getOptions() {
        return options;
    }

    public SocketTransport getTransport() {
        return transport;
    }

    public boolean isReady() {
        return this.isReady;
    }

    public void remove(String key) {
        transport.remove(this, key, "source");
    }

    /**
     * Notifies the transport on every call, including when ready is set back to false.
     */
    public void setReady(boolean ready) {
        this.isReady = ready;
        if (transport != null) transport.notifyChannelReady();
    }

    public Map<String, ChannelDataWrapper<T>> unwrapManyFromJSON(JSONObject data) {
        Map<String, ChannelDataWrapper<T>> storage = new HashMap<>();
        return storage;
    }

    public ChannelDataWrapper<T> unwrapSingleFromJSON(String key, JSONObject data)
            throws JSONException {
        // Each call builds a fresh wrapper seeded with the parser to decode one key's JSON; JSON
        // errors propagate to the caller.
        ChannelDataWrapper<T> wrapper = new ChannelDataWrapper<>(parser);
        wrapper.setObjectFromJSON(key, data);
        return wrapper;
    }

    public void _changeLazy() {
        throw new UnsupportedOperationException();
    }

    /**
     * Removed is emitted only for a key that was stored, so a non-persistent channel never emits
     * it; the value passed may be null.
     */
    public void _removeKey(String key) {
        if (isPersistent()) {
            if (this.storage.containsKey(key)) {

                ChannelDataWrapper elem = this.storage.remove(key);
                if (elem != null) {
                    emit(EVENT_REMOVED, key, elem.getValue());
                }
            }
        }
    }

    public void _setSync(Map<String, T> data) {
        throw new UnsupportedOperationException();
    }

    /**
     * srcId is used as the storage key, so the add or change choice depends on whether that id was
     * stored before.
     */
    public void _setSync(ChannelDataWrapper<T> value, String srcId) {
        setDataElement(srcId, value);
    }

    protected void fetchChannelData(Long timeStamp, Ack callback) {
        transport.fetch(this, timeStamp, callback);
    }

    /**
     * Only IllegalArgumentException is caught here; other exceptions from the transport reach the
     * caller.
     */
    protected void sendCommand(String key, Object data, Ack callback) {
        try {
            transport.command(this, key, data, callback);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * These public string and long overloads let subclasses write untyped values. A JSONException
     * is printed and swallowed.
     */
    public void set(String key, String value, Long timeStamp, String srcId, Ack result) {
        try {
            transport.set(this, key, value, timeStamp, srcId, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void set(String key, long value, Long timeStamp, String srcId, Ack result) {
        try {
            transport.set(this, key, value, timeStamp, srcId, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a null timestamp through to the transport.
     */
    public void set(String key, T data, String srcId, Ack res) {
        set(key, data, null, srcId, res);
    }

    /**
     * Resolves to the four-argument overload with a null srcId, so both timestamp and srcId reach
     * the transport as null.
     */
    public void set(String key, T data, Ack res) {
        set(key, data, null, res);
    }

    /**
     * Base listener type for the channel subclasses; onReady has a default, so listeners need not
     * override it.
     */
    public interface ChannelInterface {

        default void onReady() {
            System.out.println("Channel is ready");
        }

    }
}

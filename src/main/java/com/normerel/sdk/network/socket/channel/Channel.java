/*
 * Represents one named data channel on a socket transport and also acts as an event emitter for
 * its listeners. Incoming updates arrive through _setSync with a wrapped value and a key. They may
 * be kept in a local key map and are re-emitted as add or change, then set, then pub; _removeKey
 * emits removed. Outgoing set, remove, fetch, command, subscribe and unsubscribe pass the channel
 * itself to the SocketTransport, which does the network work. Config decides whether values are
 * stored locally, and setReady reports readiness back to the transport.
 */
package com.normerel.sdk.network.socket.channel;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;
import com.normerel.sdk.network.socket.dto.wrappers.ChannelDataWrapper;
import com.normerel.sdk.network.socket.network.SocketTransport;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel<T extends IOrgJSONSerializable<T>> extends Emitter{

	private static final String EVENT_PUB = "pub";
	private static final String EVENT_SET = "set";
	private static final String EVENT_REMOVED = "removed";
	private static final String EVENT_ADD = "add";
	private static final String EVENT_CHANGE = "change";

	private final Config options;
	private final SocketTransport transport;

	public boolean isReady() {
		return isReady;
	}

	/**
	 * Notifies the transport on every call, whether ready becomes true or false.
	 */
	public void setReady(boolean ready) {
		isReady = ready;
		if (transport != null) {
			transport.notifyChannelReady();
		}
	}

	private boolean isReady;
	private final String name;

	/**
	 * Last known value per key; filled only when the channel is persistent, and it is what tells
	 * an add from a change.
	 */
	private Map<String, ChannelDataWrapper<T>> storage;

	private T parser;
	public Config getOptions() {
		return options;
	}

	public SocketTransport getTransport() {
		return transport;
	}

	private boolean isPersistent() {
		return !options.noStorage;
	}

	private boolean isDurable() {
		return !options.nonDurabile;
	}

	private boolean isEditableByAnyone() {
		return !options.ownerEditOnly;
	}

	private boolean isPresence() {
		return options.presence;
	}

	private boolean isLazy() {
		return options.syncMode == SyncMode.LAZY;
	}
	
	public Channel(String name, SocketTransport transport, Config options, T parser) {
		this.name = name;
		this.transport = transport;
		this.options = options;
		this.storage = new HashMap<>();
		this.parser = parser;
	}

	/**
	 * Creates a new wrapper bound to the channel's parser and fills it from the JSON; a
	 * JSONException from parsing reaches the caller.
	 */
	protected ChannelDataWrapper<T> unwrapFromJSON(JSONObject json) throws JSONException {
		ChannelDataWrapper<T> data = new ChannelDataWrapper<>(parser);
		data.setObjectFromJSON(json);
		return data;

	}

	public ChannelDataWrapper<T> unwrapSingleFromJSON(String key, JSONObject json) throws JSONException {
		ChannelDataWrapper<T> data = new ChannelDataWrapper<>(parser);
		data.setObjectFromJSON(key, json);
		return data;
	}
	
	public Map<String, ChannelDataWrapper<T>> unwrapManyFromJSON(JSONObject json) {
		return new HashMap<>();
	}

	/**
	 * The event name is chosen before storing: a key already in storage gives change, otherwise
	 * add. With noStorage set nothing is stored, so every update emits add. Example: on a
	 * persistent channel, setting key k twice emits add, set, pub and then change, set, pub.
	 */
	private void setDataElement(String key, ChannelDataWrapper<T> element) {
		String eventName;
		if (storage.containsKey(key)) {
			eventName = EVENT_CHANGE;
		} else {
			eventName = EVENT_ADD;
		}
		if (isPersistent()) {
			storage.put(key, element);
		}
		// The typed value takes precedence over the string value; when both are null no event
		// fires, although a persistent channel still stores the element.
		if (element.getValue() != null) {
			emit(eventName, key, element.getValue());
			emit(EVENT_SET, key, element.getValue());
			emit(EVENT_PUB, key, element.getValue());
		} else if(element.getStringValue() != null) {
			emit(eventName, key, element.getStringValue());
			emit(EVENT_SET, key, element.getStringValue());
			emit(EVENT_PUB, key, element.getStringValue());
		}
	}
	
	public void _setSync(Map<String, T> data) {
		throw new UnsupportedOperationException();
	}
	
	public void _setSync(ChannelDataWrapper<T> data, String key) {
		setDataElement(key, data);
	}
	
	public void _changeLazy() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Does nothing for non-persistent channels or unknown keys; the removed event carries
	 * getValue() of the stored wrapper, not its string value.
	 */
	public void _removeKey(String key) {
		if (isPersistent() && storage.containsKey(key)) {
			ChannelDataWrapper<T> prevData = storage.remove(key);
			if (prevData != null) {
				emit(EVENT_REMOVED, key, prevData.getValue());
			}
		}
	}

	protected void subscribe() {
		if (transport != null) {
			transport.subscribe(this);
		}
	}

	protected void unsubscribe() {
		if (transport != null) {
			transport.unSubscribe(this);
		}
	}

	/**
	 * A JSONException from the transport is printed and not rethrown, so the ack is not called for
	 * that failure.
	 */
	private void set(String key, T data, Long v, String owner, Ack ack) {
		try {
			transport.set(this, key, data, v, owner, ack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void set(String key, String data, Long v, String owner, Ack ack) {
		try {
			transport.set(this, key, data, v, owner, ack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void set(String key, long data, Long v, String owner, Ack ack) {
		try {
			transport.set(this, key, data, v, owner, ack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Passes a fixed source string as the third argument to the transport.
	 */
	public void remove(String key) {
		transport.remove(this, key, "source");
	}

	/**
	 * Sends with no version; the value goes through the private overload to the transport.
	 */
	public void set(String key, T data, String owner, Ack ack) {
		set(key, data, null, owner, ack);
	}

	/**
	 * The null fills the owner parameter of the four-argument overload, so the value is sent with
	 * neither owner nor version.
	 */
	public void set(String key, T data, Ack ack) {
		set(key, data, null, ack);
	}

	protected void fetch(Long sinceVersion, Ack ack) {
		transport.fetch(this, sinceVersion, ack);
	}

	/**
	 * An IllegalArgumentException from the transport is printed and, when an ack was given, passed
	 * to it as the only argument.
	 */
	protected void command(String command, Object data, Ack ack) {
		try {
			transport.command(this, command, data, ack);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			if (ack != null) {
				ack.call(e);
			}
		}
	}

	public String getName() {
		return name;
	}

	public interface ChannelInterface {
		void onReady();
	}
}

/*
 * Host command channel named host_commands, built without a parser. Meeting end, attendee kicks
 * and the host timeout are sent as timestamped set writes under fixed keys. Stream start goes out
 * as a streamStarted command carrying a JSON streamType. Subscribing handles only ready, marking
 * the channel ready before notifying the listener.
 */
package com.normerel.sdk.data.network.socket.channel.channels;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

public class HostCommandsChannel extends Channel {

    private ChannelInterface channelInterface;

    public HostCommandsChannel(SocketTransport transport, Config options) {
        super("host_commands", transport, options, null);
    }

    /**
     * Writes an empty string under endMeeting with a null srcId; the caller's Ack gets the reply.
     */
    public void endMeeting(Ack callback) {
        set("endMeeting", "", System.currentTimeMillis(), null, callback);
    }

    public void kickAttendee(String data) {
        set("kick", data, System.currentTimeMillis(), null, new Ack() {
            @Override
            public void call(Object... args) {
                System.err.println("Attendee: " + " " + data + " kicked");
            }
        });
    }

    /**
     * Uses the long set overload, tags the write with srcId android and ignores the reply.
     */
    public void setHostTimeout(long timeout) {
        set("hostTimeout", timeout, System.currentTimeMillis(), "android", new Ack() {
            @Override
            public void call(Object... args) {

            }
        });
    }

    public void setStreamStarted(boolean webRtcStarted, Ack callback) {
        // true gives streamType webRTC and false gives tiles; if building the JSON fails, no
        // command is sent.
        String streamType = webRtcStarted ? "webRTC" : "tiles";
        JSONObject data = new JSONObject();
        try {
            data.put("streamType", streamType);
            sendCommand("streamStarted", data, new Ack() {
                @Override
                public void call(Object... args) {
                    if (callback != null) callback.call();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void subscribeHostCommandsChannel(ChannelInterface channelInterface) {
        this.channelInterface = channelInterface;

        on("ready", args -> {
            setReady(true);
            this.channelInterface.onReady();
        });

        subscribeChannel();
    }
}

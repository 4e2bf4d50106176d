/*
 * Sends host-side commands on the "host_commands" channel, which is built with no data template.
 * Most actions call set with an event name, a value and the current time as a timestamp.
 * sendSystemInfo uses the shorter set form, and setStreamStarted uses command with a small JSON
 * body. subscribeHostCommandsChannel handles only "ready", marking the channel ready and notifying
 * the listener.
 */
package com.normerel.sdk.network.socket.channel.channels;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.ClientMetrics;
import com.normerel.sdk.network.socket.network.SocketTransport;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

public class HostCommandsChannel extends Channel {

    private ChannelInterface channelInterface;

    public HostCommandsChannel(SocketTransport socketTransport, Config config) {
        super("host_commands", socketTransport, config, null);
    }

    public void endMeeting(Ack ack) {
        set("endMeeting", "", System.currentTimeMillis(), null, ack);
    }


    /**
     * The reply is only reported on standard error, and the caller gets no callback.
     */
    public void kickAttendee(String sessionId) {
        set("kick", sessionId, System.currentTimeMillis(),
                null,
                args -> System.err.println("Attendee:  " + sessionId + " kicked"));
    }

    public void subscribeHostCommandsChannel(ChannelInterface channelInterface) {
        this.channelInterface = channelInterface;
        this.on("ready", args -> {
            setReady(true);
            this.channelInterface.onReady();
        });
        this.subscribe();
    }

    public void sendSystemInfo(ClientMetrics metrics) {
        set(null, metrics, args -> System.out.println("Device metrics sent"));
    }


    /**
     * The value is tagged "android", and the reply is ignored.
     */
    public void setHostTimeout(long timeoutValue) {
        set("hostTimeout", timeoutValue, System.currentTimeMillis(), "android", args -> {
        });
    }

    public void setStreamStarted(boolean isWebRtc, Ack ack) {
        // true becomes "webRTC" and false becomes "tiles".
        final String streamType = isWebRtc ? "webRTC" : "tiles";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("streamType", streamType);
            // The command is sent only if the JSON body was built. On a JSONException nothing is
            // sent and the Ack never fires.
            command("streamStarted", jsonObject, args -> {
                if (ack != null) {
                    ack.call();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

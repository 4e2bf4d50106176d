/*
 * Janus channel carrying WebRTC signalling. The SDP offer, ICE candidates, peer-config requests
 * and stop are each written as a timestamped set with an empty srcId under a fixed key. Replies
 * arrive as pub events rather than acks. presenterResponse becomes an SdpAnswer and peerConfig
 * becomes a PeerConfig, and each is delivered to the callback stored by emitSdpOffer or
 * requestPeerConfig. A stored callback fires once and is then cleared, so the request must come
 * before its response. A second request made before the reply replaces the first callback.
 */
package com.normerel.sdk.data.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.data.capture.webrtc.callbacks.PeerConfigCallback;
import com.normerel.sdk.data.capture.webrtc.callbacks.SdpAnswerCallback;
import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.capture.webrtc.JanusResponse;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.capture.webrtc.SdpAnswer;

import io.socket.client.Ack;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class JanusChannel extends Channel {

    private String TAG=JanusChannel.class.getSimpleName();
    private ChannelInterface channelInterface;

    @Nullable
    private SdpAnswerCallback answerCallback;
    @Nullable
    private PeerConfigCallback peerConfigCallback;

    public JanusChannel(SocketTransport transport, Config options) {
        super("janus", transport, options, new JanusResponse());
    }

    /**
     * Sends one set per candidate, all under the same key; an empty list sends nothing.
     */
    public void emitIceCandidate(ArrayList<JSONObject> candidates) {
        for (JSONObject candidate : candidates) {
            set("onIceCandidate",
                candidate.toString(),
                System.currentTimeMillis(), "",
                new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });
        }
    }

    public void emitSdpOffer(String offer, @Nullable Ack callback, SdpAnswerCallback receiver) {
        // Stored before sending so that a presenterResponse pub finds it; the Ack only forwards
        // the raw server acknowledgement.
        answerCallback = receiver;
        set("presenter",
                offer,
                System.currentTimeMillis(), "",
                new Ack() {
                    @Override
                    public void call(Object... args) {
                        if (callback != null) callback.call(args);
                    }
                });
    }

    public void requestPeerConfig(PeerConfigCallback callback) {
        // The Ack here is empty; the config comes back through the peerConfig branch of the pub
        // handler.
        peerConfigCallback = callback;
        set("getPeerConfig",
                "",
                System.currentTimeMillis(), "",
                new Ack() {
                    @Override
                    public void call(Object... args) {
                    }
                });
    }

    public void sendStopCommand() {
        set("stop",
                "",
                System.currentTimeMillis(), "",
                new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });
    }

    public void subscribeJanusChannel(ChannelInterface channelInterface) {
        this.channelInterface = channelInterface;

        on("ready", args -> {
            Log.i("janusChannel" + TAG, " JanusChannel ready");
            setReady(true);
            this.channelInterface.onReady();
        }).on("pub", (args) -> {
            Log.i("janusChannel" + TAG, " JanusChannel event published");
            // args[0] is the key and args[1] the decoded JanusResponse, matching Channel's emits
            // of key, then value.
            String key = (String) args[0];
            if (key.equals("presenterResponse")) {
                JanusResponse tmpResponse = (JanusResponse) args[1];
                SdpAnswer commandResponse = new SdpAnswer(tmpResponse.getResponse());
                if (answerCallback != null) {
                    answerCallback.onSdpAnswer(commandResponse);
                    // Cleared after one delivery, so a repeated presenterResponse with no new
                    // offer is ignored.
                    answerCallback = null;
                }
            }

            if (key.equals("peerConfig")) {
                JanusResponse tmpResponse = (JanusResponse) args[1];
                PeerConfig commandResponse = new PeerConfig();
                commandResponse.setObjectFromJSON(tmpResponse.getResponse());
                if (peerConfigCallback != null) {
                    peerConfigCallback.onPeerConfigPublished(commandResponse);
                    peerConfigCallback = null;
                }
            }

        });

        subscribeChannel();
    }

}

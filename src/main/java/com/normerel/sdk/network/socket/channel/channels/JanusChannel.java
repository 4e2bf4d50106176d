/*
 * Carries WebRTC signalling on the "janus" channel. ICE candidates, the presenter SDP offer, a
 * peer-config request and a stop are each sent with set, using an event name, the current time and
 * an empty tag, and their replies are mostly just logged. Incoming "pub" events are told apart by
 * their first argument: "presenterResponse" passes the raw JSON response on, and "peerConfig" is
 * parsed into a PeerConfig. The answer to requestPeerConfig therefore arrives through
 * onPeerConfigReceived, not through its own callback.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.support.annotation.Nullable;
import android.util.Log;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.JanusResponse;
import com.normerel.sdk.network.socket.dto.PeerConfig;
import com.normerel.sdk.network.socket.network.SocketTransport;

import io.socket.client.Ack;

import java.util.ArrayList;

import org.json.JSONObject;

public class JanusChannel extends Channel {

    private String TAG = JanusChannel.class.getSimpleName();

    private JanusChannelInterface channelInterface;

    public JanusChannel(SocketTransport socketTransport, Config config) {
        super("janus", socketTransport, config, new JanusResponse());
    }

    public void emitIceCandidate(ArrayList<JSONObject> candidates) {
        // Makes one set call per candidate, each serialised to a string and stamped with its own
        // time; an empty list sends nothing.
        for (JSONObject item : candidates) {
            Log.d("janusChannel" + TAG, "Setting IceCandidate " + item.toString());
            set("onIceCandidate", item.toString(), System.currentTimeMillis(), "", args -> {
                Log.d("janusChannel" + TAG, " IceCandidate set");
            });
        }
    }

    public void emitPresenterOffer(String offerSdp, @Nullable Ack ack) {
        set("presenter", offerSdp, System.currentTimeMillis(), "", args -> {
            Log.d("janusChannel" + TAG, " SdpOffer set");
            if (ack != null) {
                // The reply elements are handed to the caller's Ack unchanged.
                ack.call(args);
            }
        });
    }

    public void requestPeerConfig() {
        set("getPeerConfig", "", System.currentTimeMillis(), "", args -> {
            Log.i("janusChannel" + TAG, " PeerConfig received ");
        });
    }

    public void sendStopCommand() {
        set("stop", "", System.currentTimeMillis(), "", args -> {
            Log.i("janusChannel" + TAG, "IceConnection stop command send ");
        });
    }


    public void subscribeJanusChannel(JanusChannelInterface channelInterface) {
        this.channelInterface = channelInterface;
        this.on("ready", args -> {
            Log.i("janusChannel" + TAG, " JanusChannel ready");
            this.channelInterface.onReady();
        }).on("pub", args -> {
            Log.i("janusChannel" + TAG, " JanusChannel event published");
            //event Title
            String eventTitle = (String) args[0];
            // Both titles are checked independently and any other title is ignored. args[1] is
            // cast to JanusResponse only when a known title matches.
            if (eventTitle.equals("presenterResponse")) {
                //eventDto
                JanusResponse eventDto = (JanusResponse) args[1];
                this.channelInterface.onPresenterResponse(eventDto.getResponse());
            }
            if (eventTitle.equals("peerConfig")) {
                JanusResponse eventDto = (JanusResponse) args[1];
                // The response JSON is loaded into a new PeerConfig before the listener sees it.
                PeerConfig config = new PeerConfig();
                config.setObjectFromJSON(eventDto.getResponse());
                this.channelInterface.onPeerConfigReceived(config);
            }
        });
        this.subscribe();
    }

    public interface JanusChannelInterface extends ChannelInterface {
        void onPresenterResponse(JSONObject response);

        void onPeerConfigReceived(PeerConfig config);
    }

}

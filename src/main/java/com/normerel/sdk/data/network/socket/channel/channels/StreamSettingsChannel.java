package com.normerel.sdk.data.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.session.StreamSettings;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamSettingsChannel extends Channel<StreamSettings> {
    private final String TAG = StreamSettingsChannel.class.getSimpleName();

    private StreamSettings streamSettingsParser;
    private StreamSettingsChannelInterface channelInterface;

    public StreamSettingsChannel(SocketTransport transport, Config config, StreamSettings streamSettings) {
        super("streamsettings", transport, config, streamSettings);
        // Held so fetched JSON can be parsed into the same object the base channel was given.
        this.streamSettingsParser = streamSettings;
    }

    public void setStreamSettings(final StreamSettings streamSettings, final Ack ack) {
        set("", streamSettings, (Object[] args) -> {
            Log.i(TAG, "webRtcEnabled set to " + streamSettings.isWebRtcEnabled());
            if (ack != null) {
                // The ack is called with no arguments; the server reply is not forwarded.
                ack.call();
            }
        });
    }

    private void fetchStreamSettingsData() {
        fetchChannelData(0L, os -> {
            // Every path ends in exactly one onPublished call and setReady(true): parsed settings
            // on success, null otherwise.
            boolean successful = false;

            if (os.length > 1 && os[1] instanceof JSONObject) {
                JSONObject data = (JSONObject)os[1];
                if (data.length() > 0) {
                    try {
                        streamSettingsParser.setObjectFromJSON(data);
                        channelInterface.onPublished(streamSettingsParser);
                        successful = true;
                        setReady(true);
                    } catch (JSONException e) {
                        // A parse failure falls through to the null publish below.
                        e.printStackTrace();
                    }
                }
            }
            if (!successful) {
                channelInterface.onPublished(null);
                setReady(true);
            }
        });
    }

    public void subscribeStreamSettingsChannel(StreamSettingsChannelInterface channelInterface) {
        this.channelInterface = channelInterface;

        on("ready", os -> {
            // The fetch is started before onReady is sent, but its result arrives later through
            // onPublished.
            fetchStreamSettingsData();
            this.channelInterface.onReady();
        }).on("pub", os -> {
            if (os.length > 1) {
                // Only payloads already typed as StreamSettings are forwarded. Other types, such
                // as a raw JSONObject, are silently ignored.
                if (os[1] instanceof StreamSettings) {
                    StreamSettings streamSettings = (StreamSettings) os[1];
                    this.channelInterface.onPublished(streamSettings);
                }
            }
        });

        subscribeChannel();
    }

    public interface StreamSettingsChannelInterface extends Channel.ChannelInterface {
        void onPublished(StreamSettings streamSettings);
    }
}

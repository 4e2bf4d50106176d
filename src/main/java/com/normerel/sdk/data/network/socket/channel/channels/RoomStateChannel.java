package com.normerel.sdk.data.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.callback.BaseCallback;
import com.normerel.sdk.domain.entity.session.RoomState;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RoomState passed in is the same object the base channel holds and the one fetches fill in
 * place.
 */
public class RoomStateChannel extends Channel<RoomState> {

    RoomState roomState;
    RoomStateChannelInterface channelInterface;

    public RoomStateChannel(SocketTransport transport, Config config, RoomState roomState) {
        super("state", transport, config, roomState);
        this.roomState = roomState;
    }

    public void setRoomState(RoomState roomState, Ack ack) {
        // The shared state is updated locally before the write is sent.
        this.roomState.copyFrom(roomState);
        set(null, roomState, (Object[] args) -> {
            if (ack != null) {
                ack.call(args);
            }
        });
    }

    private void fetchStateChannelData(BaseCallback baseCallback) {
        // Only a non-empty JSONObject in os[1] counts as data. A shorter reply, another type or an
        // empty object fails with "Empty response".
        fetchChannelData(0L, os -> {

            if (os.length > 1 && os[1] instanceof JSONObject) {
                JSONObject data = (JSONObject)os[1];
                if (data.length() > 0) {
                    try {
                        // Parsed into the shared roomState object rather than a new one.
                        roomState.setObjectFromJSON(data);
                        baseCallback.onSuccess();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        baseCallback.onFailure(e.getMessage());
                    }
                } else {
                    baseCallback.onFailure("Empty response");
                }
            } else {
                baseCallback.onFailure("Empty response");
            }
        });
    }

    public void subscribeRoomStateChannel(RoomStateChannelInterface channelInterface) {
        this.channelInterface = channelInterface;

        on("ready", os -> {
            Log.v("SOCKET_IO", "Ready to listen tiles_binary events");
            // onReady fires before the initial fetch completes, so listeners must not expect
            // roomState to be filled yet.
            this.channelInterface.onReady();
            fetchStateChannelData(new BaseCallback() {
                @Override
                public void onSuccess() {
                    setReady(true);
                    RoomStateChannel.this.channelInterface.onDataFetched(roomState);
                }

                @Override
                public void onFailure(String message) {
                    // The channel becomes ready even when the fetch fails; onDataFetched is
                    // skipped in that case.
                    setReady(true);
                    Log.v("SOCKET_IO", "failure");
                }
            });
        });

        subscribeChannel();
    }

    public interface RoomStateChannelInterface extends Channel.ChannelInterface {
        void onDataFetched(RoomState roomState);
    }
}

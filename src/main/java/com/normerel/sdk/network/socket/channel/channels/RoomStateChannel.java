/*
 * Keeps the room state on the "state" channel in one shared State object, the same instance passed
 * to the superclass as its data template. On "ready" the listener is told, and the stored state is
 * fetched and loaded into that object. The channel is marked ready whether or not the fetch
 * succeeds, and onDataFetched fires only on success. Each change method builds a new State from
 * the current one and alters it. setRoomState then copies it into roomState before sending it with
 * set, so getRoomState shows the change before the server replies.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.network.api.callback.BaseCallback;
import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.State;
import com.normerel.sdk.network.socket.network.SocketTransport;

import io.socket.client.Ack;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomStateChannel extends Channel<State> {

    /**
     * Shared with the base class and changed in place by both the fetch and setRoomState, so
     * callers holding the result of getRoomState see updates.
     */
    State roomState;
    RoomStateChannelInterface channelInterface;

    public RoomStateChannel(SocketTransport socketTransport, Config config,
                                 State state) {
        super("state", socketTransport, config, state);
        roomState = state;
    }


    private void fetchStateChannelData(final BaseCallback callback) {
        this.fetch(0L, args -> {
            // Any reply without a non-empty JSON object at args[1] counts as failure. Each path
            // calls the callback exactly once.
            if (args.length > 1) {
                if (args[1] instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) args[1];
                    if (jsonObject.length() > 0) {
                        try {
                            roomState.setObjectFromJSON(jsonObject);
                        callback.success();
                        return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.failure();
                            return;
                        }
                    } 
                }
            }

            callback.failure();

        });
    }

    public State getRoomState() {
        return roomState;
    }

    private void setRoomState(State state, Ack ack) {
        // The local state is updated first, whatever the reply turns out to be.
        roomState.copyFrom(state);
        this.set(null, state, args -> {
            if (ack != null) {
                ack.call(args);
            }
        });
    }

    public void pause(String packageStatus, Ack ack) {
        // A new State is built from the current one and changed, so roomState itself changes only
        // through setRoomState.
        State pausedState = new State(roomState);
        pausedState.pause();
        pausedState.setAppManifestStatus(packageStatus);
        setRoomState(pausedState, ack);
    }

    public void resume(String packageStatus, Ack ack) {
        State inProgressState = new State(roomState);
        inProgressState.broadcast();
        inProgressState.setAppManifestStatus(packageStatus);
        setRoomState(inProgressState, ack);
    }

    public void setPackageInfoSendingState(String packageStatus, float progress, Ack ack) {
        State inProgressState = new State(roomState);
        inProgressState.setAppManifestStatus(packageStatus);
        // Example: 42.56f is formatted with "#0.0" to "42.6%" and 7f to "7.0%". The decimal
        // separator follows the default locale.
        inProgressState.setAppManifestProgress(new DecimalFormat("#0.0").format(progress) + "%");
        // This wrapper forwards the reply to ack only when ack is non-null, which setRoomState
        // already checks as well.
        setRoomState(inProgressState, args -> {
            if (ack != null) {
                ack.call(args);
            }
        });
    }

    public void setHostBandwidth(String bandwidth, Ack ack) {
        State state = new State(roomState);
        state.setHostBandwidth(bandwidth);
        setRoomState(state, ack);
    }

    public void stop(String packageStatus, Ack ack) {
        State state = new State(roomState);
        state.stop();
        state.setAppManifestStatus(packageStatus);
        setRoomState(state, ack);
    }


    public void subscribeRoomStateChannel(RoomStateChannelInterface channelInterface) {
        this.channelInterface = channelInterface;
        this.on("ready", args -> {
            Log.v("SOCKET_IO", "Ready to listen tiles_binary events");
            // The listener is told about readiness before the fetch completes.
            this.channelInterface.onReady();
            this.fetchStateChannelData(new BaseCallback() {
                @Override
                public void success() {
                    // Ready is set in both branches, so a failed fetch still opens the channel,
                    // but the listener then receives no data.
                    setReady(true);
                    RoomStateChannel.this.channelInterface.onDataFetched(roomState);
                }

                @Override
                public void failure() {
                    setReady(true);
                    Log.v("SOCKET_IO", "failure");
                }
            });
        });

        this.subscribe();
    }

    public interface RoomStateChannelInterface extends ChannelInterface {
        void onDataFetched(State roomState);
    }


}

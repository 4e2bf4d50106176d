/*
 * Permission grant channel. On ready it fetches all grants from timestamp 0, reads the first
 * entry's cid and value flags, and reports them to the listener as one operation. When nothing is
 * stored it emits a local removed event instead. Grant, deny and revokeAll are sent as commands,
 * with cid and operation as JSON for grant and deny. The listener gets onReady on ready,
 * onDataFetched after a fetch with data, and onRemoved whenever removed is emitted.
 */
package com.normerel.sdk.data.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.socket.Response;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionGrantChannel extends Channel {

    private PermissionGrantChannelInterface channelInterface;

    public PermissionGrantChannel(SocketTransport transport, Config options) {
        super("permission_grants", transport, options, new Response());
    }

    private void fetchPermissionGrantChannelData() {
        fetchChannelData(0L, new Ack() {
            @Override
            public void call(Object... args) {
                String operation = "";
                String remoteControl = "remote-control";
                String laserPointer = "laser-pointer";
                if (args.length > 1 && (args[1] instanceof JSONObject)) {
                    JSONObject data = (JSONObject) args[1];
                    if (data.length() > 0) {
                        try {
                            // Only the first key the iterator yields is read; other entries in the
                            // fetched object are not reported.
                            String cid = data.keys().next();
                            JSONObject remoteData = data.getJSONObject(cid);
                            JSONObject valueObject = remoteData.getJSONObject("value");

                            if (valueObject.has(laserPointer) && valueObject.getBoolean(laserPointer)) {
                                operation = laserPointer;
                            }
                            // This check runs after laser-pointer, so remote-control wins. Both
                            // true gives remote-control, only laser-pointer true gives
                            // laser-pointer, and neither gives an empty string.
                            if (valueObject.has(remoteControl) && valueObject.getBoolean(remoteControl)) {
                                operation = remoteControl;
                            }

                            setReady(true);
                            channelInterface.onDataFetched(cid, operation);
                            // Returning skips the trailing setReady, which covers empty data, a
                            // non-object reply and JSON errors.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Goes through the removed handler registered in subscribe, which calls
                        // onRemoved.
                        emit("removed", "removed");
                    }
                }

                setReady(true);
            }
        });
    }

    public void declineRemoteControlPermission(String cid, String operation) {
        JSONObject data = new JSONObject();
        try {
            data.put("cid", cid);
            data.put("operation", operation);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even if building data failed, carrying whatever fields were added.
        sendCommand("deny", data, new Ack() {
            @Override
            public void call(Object... args) {
                Log.v("SOCKET_IO", "Remote Control Permission denied!");
            }
        });
    }

    public void grantRemoteControlPermission(String cid, String operation,Ack ack) {
        JSONObject data = new JSONObject();
        try {
            data.put("cid", cid);
            data.put("operation", operation);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommand("grant", data, new Ack() {
            @Override
            public void call(Object... args) {
                Log.v("SOCKET_IO", "Permission granted");
                // ack is called with no arguments and must be non-null.
                ack.call();
            }
        });
    }

    public void subscribePermissionGrantChannel(PermissionGrantChannelInterface listener) {
        this.channelInterface = listener;

        on("ready", args -> {
            fetchPermissionGrantChannelData();
            // onReady is called as soon as the fetch is requested, not after its result.
            listener.onReady();
        }).on("removed", (args) -> listener.onRemoved());

        subscribeChannel();
    }

    public void terminateRemoteControlSession(Ack callback) {
        // Sends null as the command data; the caller's Ack receives the reply directly.
        sendCommand("revokeAll", null, callback);
    }

    /* ===== Interface for callbacks =====*/

    public interface PermissionGrantChannelInterface extends ChannelInterface {
        void onDataFetched(String cid, String operation);

        void onRemoved();
    }
}

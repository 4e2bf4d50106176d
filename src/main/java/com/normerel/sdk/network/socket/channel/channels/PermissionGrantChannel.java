/*
 * Handles the host side of remote-control and laser-pointer permission grants on the
 * "permission_grants" channel. grant and deny send the cid and operation stored by
 * setRemoteControlData as a JSON command. grant also sets the mode to 2 for "remote-control" or 1
 * for "laser-pointer" and returns it through its Ack. On "ready" the current grant is fetched and
 * turned into the same mode value, with 0 for none, for onDataFetched. An empty fetch result
 * raises "removed", which reaches onRemoved.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.Response;
import com.normerel.sdk.network.socket.dto.wrappers.ChannelDataWrapper;
import com.normerel.sdk.network.socket.network.SocketTransport;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionGrantChannel extends Channel {

    private PermissionGrantChannelInterface channelInterface;
    private String cId;
    private String operation;
    /**
     * Holds 0 for none, 1 for laser pointer and 2 for remote control, and is written both by grant
     * and by the fetch.
     */
    private int remoteControlMode;

    public PermissionGrantChannel(SocketTransport socketTransport, Config config) {
        super("permission_grants", socketTransport, config, new Response());
    }

    // fetches the current grant and derives the remote control mode from its value
    private void fetchPermissionGrantChannelData() {
        this.fetch(0L, args -> {
            if (args.length > 1) {
                if (args[1] instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) args[1];
                    if (jsonObject.length() > 0) {
                        try {
                            // Only the first key of the result is read and used as the peer id.
                            // Its entry must hold a "value" object; otherwise a JSONException
                            // skips straight to setReady below.
                            String peerId = (String) jsonObject.keys().next();
                            JSONObject valueJson = jsonObject.getJSONObject(peerId);
                            JSONObject mode = valueJson.getJSONObject("value");
                            ChannelDataWrapper dataWrapper = new ChannelDataWrapper<>(new Response());
                            // The entry is unwrapped and stored under that peer id through
                            // _setSync before the mode is derived.
                            dataWrapper = this.unwrapFromJSON(valueJson);
                            this._setSync(dataWrapper, peerId);
                            // The two checks run in order, so "remote-control" decides last. With
                            // laser-pointer true and remote-control false the mode ends as 0; with
                            // only laser-pointer true it ends as 1; a value with neither key keeps
                            // the previous mode.
                            if (mode.has("laser-pointer")) {
                                if (mode.getBoolean("laser-pointer") == true) {
                                    remoteControlMode = 1;
                                } else {
                                    remoteControlMode = 0;
                                }
                            }
                            if (mode.has("remote-control")) {
                                if (mode.getBoolean("remote-control") == true) {
                                    remoteControlMode = 2;
                                } else {
                                    remoteControlMode = 0;
                                }
                            }

                            setReady(true);
                            channelInterface.onDataFetched(remoteControlMode);
                            // Returning here keeps setReady from being called a second time after
                            // success.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty result means no grant exists. A local "removed" event is
                        // raised, so the handler registered at subscribe time calls onRemoved.
                        emit("removed", "removed");
                    }
                }
            }

            setReady(true);
        });
    }

    public void declineRemoteControlPermission() {
        JSONObject object = new JSONObject();
        try {
            object.put("cid", cId);
            object.put("operation", operation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.command("deny", object, args -> {
            Log.v("SOCKET_IO", "Remote Control Permission denied!");
        });
    }

    public void grantRemoteControlPermission(Ack ack) {
        JSONObject object = new JSONObject();
        try {
            object.put("cid", cId);
            object.put("operation", operation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // operation must have been set through setRemoteControlData, because it is compared with
        // equals. Any other operation name leaves the previous mode in place.
        if (operation.equals("remote-control")) {
            remoteControlMode = 2;
        }
        if (operation.equals("laser-pointer")) {
            remoteControlMode = 1;
        }
        this.command("grant", object, args -> {
            Log.v("SOCKET_IO", "Permission granted");
            // ack is called without a null check, so callers must pass a non-null Ack.
            ack.call(remoteControlMode);
        });
    }

    public void setRemoteControlData(String cId, String operation) {
        this.cId = cId;
        this.operation = operation;
    }

    public void subscribePermissionGrantChannel(PermissionGrantChannelInterface channelInterface) {
        this.channelInterface = channelInterface;
        this.on("ready", args -> {
            // The fetch starts before the listener is told, but its result arrives later through
            // onDataFetched.
            fetchPermissionGrantChannelData();
            channelInterface.onReady();
        })
                .on("removed", args -> channelInterface.onRemoved());
        this.subscribe();
    }

    public void terminateRemoteControlSession(Ack ack) {
        // Sends no body, and the Ack receives the raw reply.
        this.command("revokeAll", null, ack);
    }

    public interface PermissionGrantChannelInterface extends ChannelInterface {
        void onDataFetched(int remoteControlMode);

        @Override
        void onReady();

        void onRemoved();
    }

}

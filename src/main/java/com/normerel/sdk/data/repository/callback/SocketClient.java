/*
 * Declares the socket operations available to callers: connecting with a SocketEventListener, then
 * emitting session, room, WebRTC signalling, remote-control, chat and device-info messages.
 * Replies come back in three ways: Socket.IO Ack callbacks passed with a call, dedicated callback
 * interfaces such as SdpAnswerCallback, RoomOpenCallback and PeerConfigCallback, or events on the
 * listener given to connectSocket. Several emit methods mark the Ack as Nullable, while others
 * leave it unannotated.
 */
package com.normerel.sdk.data.repository.callback;

import com.normerel.sdk.data.capture.webrtc.callbacks.PeerConfigCallback;
import com.normerel.sdk.data.capture.webrtc.callbacks.SdpAnswerCallback;
import com.normerel.sdk.data.network.socket.callback.InfoSendCallback;
import com.normerel.sdk.data.network.socket.channel.channels.SystemAppsChannel;
import com.normerel.sdk.domain.entity.capture.tiles.Tiles;
import com.normerel.sdk.domain.entity.chat.ChatMessage;
import com.normerel.sdk.domain.entity.deviceinfo.DeviceSystemInfo;
import com.normerel.sdk.domain.entity.deviceinfo.PackageInformationWrapper;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlResponse;
import com.normerel.sdk.domain.entity.rest.SocketStartData;
import com.normerel.sdk.domain.entity.session.RoomSettings;
import com.normerel.sdk.domain.entity.session.RoomState;
import com.normerel.sdk.domain.entity.session.StreamSettings;

import io.socket.client.Ack;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public interface SocketClient {

    /**
     * Both arguments are marked NotNull, and this is the only method here that supplies a
     * SocketEventListener, so it is the one entry point for the listener's event methods.
     */
    void connectSocket(@NotNull SocketEventListener socketEventListener, @NotNull SocketStartData startData);

    void disconnectSocket();

    void updatePackageInfoSendingState(RoomState state, @Nullable InfoSendCallback infoSentCallback);

    void grantRemoteControlPermission(RemoteControlResponse remoteControlResponse);

    void declineRemoteControlPermission(RemoteControlResponse remoteControlResponse);

    void terminateRemoteSession(RemoteControlResponse remoteControlResponse);

    void startUpLinkMeasurements();

    void stopUpLinkMeasurements();

    /**
     * The ack may be null while the SdpAnswerCallback is not marked nullable, so the SDP answer is
     * delivered through its own callback rather than through the acknowledgement.
     */
    void emitSdpOffer(String sdpOffer, @Nullable Ack ack, SdpAnswerCallback callback);

    void emitTiles(Tiles tiles, Ack ack);

    void emitRoomSettings(RoomSettings settings, @Nullable Ack ack);

    /**
     * The callback is NotNull whatever the value of activated.
     */
    void activateRoom(boolean activated, @NotNull RoomOpenCallback callback);

    void sendChatMessage(ChatMessage message, Ack ack);

    void emitStreamSetting(StreamSettings settings, Ack ack);

    void sendDevicePackageInfo(PackageInformationWrapper wrapper, SystemAppsChannel.ProgressUpdateCallback progressUpdateCallback);

    void sendSystemInfo(DeviceSystemInfo deviceSystemInfo);

    void resumeSession(RoomState state);

    void pauseSession(RoomState state);

    void endSession(RoomState state);

    void resizeViewPort(int width, int height, Ack ack);

    void kickAttendee(String attendeeId);

    void emitIceCandidates(ArrayList<JSONObject> icesList);

    void emitIceConnectionStopCommand();

    void requestPeerConfig(PeerConfigCallback clientCallback);

    void setHostTimeout(long timeout);
}

/*
 * Declares the socket operations a session uses: connecting and disconnecting, WebRTC signalling
 * (peer config, SDP, ICE candidates), and remote-control permission replies. It also covers room
 * and session state changes and sending tiles, chat messages and installed-package data. Many
 * methods take an io.socket Ack, the Socket.IO client callback that is invoked with the server's
 * acknowledgement of an emit.
 */
package com.normerel.sdk.domain.repository;

import com.normerel.sdk.data.capture.webrtc.callbacks.PeerConfigCallback;
import com.normerel.sdk.data.deviceinfo.callback.PackageSendingProgressCallback;
import com.normerel.sdk.data.network.socket.callback.InfoSendCallback;
import com.normerel.sdk.data.repository.callback.RoomOpenCallback;
import com.normerel.sdk.domain.callback.session.SocketConnectCallback;
import com.normerel.sdk.domain.entity.capture.tiles.Tiles;
import com.normerel.sdk.domain.entity.chat.ChatMessage;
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

public interface SocketService {
    /**
     * connectSocket takes the RepositoryEventListener, the start data and the result callback in a
     * single call.
     */
    void connectSocket(RepositoryEventListener eventListener, SocketStartData socketStartData, SocketConnectCallback callback);
    void disconnectSocket();
    void requestPeerConfig(PeerConfigCallback callback);
    void resizeViewPort(int width, int height, Ack callback);
    /**
     * Permission grants, declines and terminateRemoteControlSession all pass a
     * RemoteControlResponse.
     */
    void grantRemoteControlPermission(RemoteControlResponse response);
    void declineRemoteControlPermission(RemoteControlResponse response);
    void emitSdpOffer(String sdpAnswer, @Nullable Ack ack);
    void emitIceCandidates(ArrayList<JSONObject> candidates);
    void emitRoomSettings(RoomSettings roomSettings, @Nullable Ack ack);
    void emitIceConnectionStopCommand();
    /**
     * endSession, pauseSession and resumeSession each take a RoomState for the transition.
     */
    void endSession(RoomState state);
    void pauseSession(RoomState state);
    void resumeSession(RoomState state);
    void activateRoom(boolean active, @NotNull RoomOpenCallback callback);
    void emitWebRtcEnabled(StreamSettings streamSettings, Ack ack);
    /**
     * The Ack arguments of these methods carry no Nullable marking, unlike those of emitSdpOffer
     * and emitRoomSettings.
     */
    void emitTiles(Tiles tiles, Ack ackCallback);
    void sendChatMessage(ChatMessage chatMessage, Ack ackCallback);
    void updatePackageInfoSendingState(RoomState state, @Nullable InfoSendCallback callback);
    void sendDevicePackageInfo(PackageInformationWrapper infoWrapper, @Nullable PackageSendingProgressCallback callback);
    void kickAttendee(String attendeeId);
    void terminateRemoteControlSession(RemoteControlResponse response);
}

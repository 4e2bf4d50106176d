/*
 * Receives the events that a SocketClient reports after connectSocket: connection lifecycle
 * (connect, reconnect, transport, disconnect), readiness of channels, viewport and tiles, and
 * published data for chat, files, remote control, laser pointer, viewers, stream settings and room
 * state. Arguments are SDK entity objects and plain strings, so no socket or JSON types appear in
 * this contract.
 */
package com.normerel.sdk.data.repository.callback;

import com.normerel.sdk.domain.entity.chat.ChatMessage;
import com.normerel.sdk.domain.entity.filetransfer.FilesWrapper;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.session.RoomState;
import com.normerel.sdk.domain.entity.session.StreamSettings;
import com.normerel.sdk.domain.entity.session.Viewer;
import com.normerel.sdk.domain.entity.socket.SocketInfo;

import java.util.List;
import java.util.Set;

public interface SocketEventListener {

    void onSocketConnected();

    void onSocketReconnected();

    void onTransportConnected(SocketInfo info);

    void onChannelsReady();

    void onReadyToSendHostCommands();

    void onViewPortReady();

    void onTilesChannelReady();

    void onSocketDisconnected(String reason);

    /**
     * Two overloads deliver either one message or a list of messages, so an implementation must
     * handle both.
     */
    void onChatMessagePublished(ChatMessage message);

    void onChatMessagePublished(List<ChatMessage> messages);

    void onFilesPublished(FilesWrapper filesWrapper);

    void onLaserPointerEventPublished(InputCommand inputCommand);

    void onRemoteControlRequestRemoved();

    /**
     * Carries the requesting viewer's id and the operation asked for, both as plain strings.
     */
    void onRemoteControlRequestPublished(String cid, String operation);

    void onRemoteControlSessionEnded();

    /**
     * Carries the granted viewer's id and the operation granted.
     */
    void onRemoteControlSessionDataFetched(String cid, String operation);

    void onRemoteControlEventPublished(InputCommand command);

    /**
     * Takes a Set, so the viewers arrive with no guaranteed order and no duplicates under Viewer's
     * equality.
     */
    void onViewersDataFetched(Set<Viewer> viewers);

    void onViewerJoined(Viewer viewer);

    void onViewerLeft(Viewer viewer);

    void onStreamSettingsPublished(StreamSettings settings);

    void onRoomStateFetched(RoomState roomState);

    void onSessionResume();

    void onSessionPause();

    void onRoomOpen();

    void onTransportTerminate();
}

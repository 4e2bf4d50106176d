package com.normerel.sdk.domain.repository;

import com.normerel.sdk.domain.entity.chat.ChatMessage;
import com.normerel.sdk.domain.entity.filetransfer.FilesWrapper;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.session.RoomState;
import com.normerel.sdk.domain.entity.session.StreamSettings;
import com.normerel.sdk.domain.entity.session.Viewer;
import com.normerel.sdk.domain.entity.socket.SocketInfo;

import java.util.List;
import java.util.Set;

/**
 * Session events that the repository hands to the domain layer, from the socket and its channels.
 */
public interface RepositoryEventListener {

    void onSocketConnected();

    void onSocketReconnected();

    void onSocketDisconnected(String reason);

    void onTransportConnected(SocketInfo socketInfo);

    void onChannelsReady();

    void onViewPortReady();

    void onTilesChannelReady();

    void onChatMessagePublished(ChatMessage message);

    void onChatMessagePublished(List<ChatMessage> messagesList);

    void onFilesPublished(FilesWrapper filesWrapper);

    void onLaserPointerEventPublished(InputCommand inputCommand);

    void onRemoteControlEventPublished(InputCommand inputCommand);

    void onRemoteControlRequestPublished(String cid, String operation);

    void onRemoteControlRequestRemoved();

    void onRemoteControlSessionDataFetched(String cid, String operation);

    void onRemoteControlSessionEnded();

    void onViewersDataFetched(Set<Viewer> viewers);

    void onViewerJoined(Viewer viewer);

    void onViewerLeft(Viewer viewer);

    void onStreamSettingsPublished(StreamSettings streamSettings);

    void onRoomStateFetched(RoomState roomState);

    void onRoomOpen();

    void onSessionPause();

    void onSessionResume();

    void onSessionEnd();
}

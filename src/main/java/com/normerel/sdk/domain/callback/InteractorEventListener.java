package com.normerel.sdk.domain.callback;

import com.normerel.sdk.domain.callback.filetransfer.FileApproveCallback;
import com.normerel.sdk.domain.entity.chat.ChatMessage;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.domain.entity.filetransfer.FileModel;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.PointerSettings;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlRequest;
import com.normerel.sdk.domain.entity.session.Viewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Core session interface that reports session events, such as the connection being lost
 * or restored, to its listeners.
 */
public interface InteractorEventListener {

    /**
     * Called when the collection of transferred files changes
     * @param fileModels Collection of files
     */
    void onFileTransferCollectionChanged(List<FileModel> fileModels);
    /**
     * Called when the session loses its connection
     */
    void onSessionConnectionLost();
    /**
     * Called when the session reconnects
     */
    void onSessionReconnected();

    /**
     * Called when the session is resumed.
     */
    void onSessionResume();

    /**
     * Called when the session is paused.
     */
    void onSessionPause();

    /**
     * Called when the session ends.
     */
    void onSessionEnd();

    /**
     * Called when the remote control session ends
     */
    void onRemoteControlSessionEnded();

    /**
     * Viewer has requested remote control
     * @param request session info
     */
    void onRemoteControlRequestPublished(RemoteControlRequest request);

    /**
     * Remote control request was removed
     */
    void onRemoteControlRequestRemoved();

    /**
     * Some user has disconnected during support session
     * @param viewer session info
     */
    void onViewerLeft(Viewer viewer);

    /**
     * Some user has connected during support session
     * @param viewer session info
     */
    void onViewerJoined(Viewer viewer);

    /**
     * Chat message has been added to history item.
     * @param item published message
     * @param position position of message in chat history
     */
    void onChatMessagePublished(final ChatMessage item, int position);

    /**
     * Delivers the whole chat history at once, unlike the overload that reports one message and
     * its position.
     */
    void onChatMessagePublished(final ArrayList<ChatMessage> chatHistory);

    /**
     * The message at this position in the chat history changed its status.
     */
    void onChatMessageStatusChanged(final int pos);

    /**
     * Carries an input command from the remote control session.
     */
    void onRemoteControlEventPublished(final InputCommand command);

    /**
     * Carries an input command for the laser pointer rather than for remote control.
     */
    void onLaserPointerEventPublished(InputCommand command);

    /**
     * Reports new laser pointer settings.
     */
    void onLaserPointerChange(PointerSettings settings);

    /**
     * Reports a new screen configuration.
     */
    void onConfigurationChange(ScreenConfig screenConfig);

    /**
     * Asks for approval of a file download; the decision goes back through the callback.
     */
    void onFileDownloadRequest(final FileModel file, final FileApproveCallback callback);
}

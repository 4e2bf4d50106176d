package com.normerel.sdk.domain;

import com.normerel.sdk.domain.callback.InteractorEventListener;
import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.ScreenShotCallback;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.callback.capture.WebRtcCapturerCallback;
import com.normerel.sdk.domain.callback.deviceinfo.PackageProgressInfoCallback;
import com.normerel.sdk.domain.callback.filetransfer.FileApproveCallback;
import com.normerel.sdk.domain.callback.filetransfer.FileCleanUpCallback;
import com.normerel.sdk.domain.callback.filetransfer.FileTransferProgressListener;
import com.normerel.sdk.domain.callback.session.SessionConnectionCallback;
import com.normerel.sdk.domain.callback.session.SessionRequestCallback;
import com.normerel.sdk.domain.callback.session.SocketConnectCallback;
import com.normerel.sdk.domain.callback.session.SocketStartCallback;
import com.normerel.sdk.domain.callback.session.StartScreenShareCallback;
import com.normerel.sdk.domain.entity.capture.tiles.Tiles;
import com.normerel.sdk.domain.entity.chat.ChatMessage;
import com.normerel.sdk.domain.entity.deviceinfo.PackageInformation;
import com.normerel.sdk.domain.entity.deviceinfo.PackageInformationWrapper;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.domain.entity.filetransfer.FileModel;
import com.normerel.sdk.domain.entity.filetransfer.FilesWrapper;
import com.normerel.sdk.domain.entity.filetransfer.TransferFileData;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.PointerSettings;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlRequest;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlResponse;
import com.normerel.sdk.domain.entity.rest.ConnectData;
import com.normerel.sdk.domain.entity.rest.SessionConfig;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.domain.entity.rest.SocketServerInfo;
import com.normerel.sdk.domain.entity.rest.SocketStartData;
import com.normerel.sdk.domain.entity.session.RoomSettings;
import com.normerel.sdk.domain.entity.session.RoomState;
import com.normerel.sdk.domain.entity.session.Session;
import com.normerel.sdk.domain.entity.session.StreamSettings;
import com.normerel.sdk.domain.entity.session.Viewer;
import com.normerel.sdk.domain.entity.socket.SocketInfo;
import com.normerel.sdk.domain.repository.RepositoryEventListener;
import com.normerel.sdk.domain.repository.SessionRepository;
import com.normerel.sdk.util.BitFlagsUtil;
import com.normerel.sdk.util.SharedPrefData;
import com.normerel.sdk.util.logger.AppLogger;

import io.socket.client.Ack;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionInteractor implements RepositoryEventListener {
    SessionRepository sessionRepository;
    @Nullable
    private InteractorEventListener listener;
    private Session session;
    private ArrayList<ChatMessage> chatMessagesList;
    private ArrayList<FileModel> fileTransferList;

    public SessionInteractor(SessionRepository sessionRepository, @Nullable InteractorEventListener interactorListener) {
        this.listener = interactorListener;
        this.sessionRepository = sessionRepository;
    }

    private void downloadFile(FileModel file, @Nullable FileTransferProgressListener progressListener) {
        if (file.isOwn()) {
            System.out.println("File " + file.getName() + " is own. Skipping");
            return;
        }
        System.out.println("Downloading file " + file.getName());
        TransferFileData fileData = session.prepareFileTransfer(file);
        sessionRepository.downloadFile(fileData, progressListener);
    }

    /**
     * Full reconnect: drop the socket, run the whole connect chain again with the stored code,
     * then restart capture. Any failure ends the session through the listener.
     */
    private void initiateReconnect() {
        sessionRepository.disconnectSocket();
        // Without a session or connect data the code is empty, and connectSession reports failure.
        String code = session != null && session.getConnectData() != null ? session.getConnectData().getCode() : "";
        SessionConnectionCallback connectionCallback = new SessionConnectionCallback() {

            @Override
            public void onFailure(int code, String error) {
                AppLogger.logConnectionError("Error reconnecting to session. Connection failed {0}:{1}", code, error);
                if (listener != null)
                    listener.onSessionEnd();
            }

            @Override
            public void onSuccess(String description, SessionFeatures sessionFeatures) {
                AppLogger.logConnection("Session reconnect success. Starting stream");
                // The old capture is stopped before streaming restarts, so the new capturer is
                // bound to the new socket.
                sessionRepository.stopCapture();
                startStreaming(new StartScreenShareCallback() {
                    @Override
                    public void onFailure(String error) {
                        AppLogger.logConnectionError("Error reconnecting to session. Streaming start failed {0}", error);
                        if (listener != null)
                            listener.onSessionEnd();
                    }

                    @Override
                    public void onSuccess() {
                        AppLogger.logConnection("Session reconnect success. Stream started");
                    }
                });
            }
        };
        connectSession(code, connectionCallback);
    }

    /**
     * The session object is reused across reconnects and only takes the new config. The chat and
     * file lists are recreated whenever their feature is on, so a reconnect starts them empty. If
     * a feature is off, its list stays null or keeps its previous contents.
     */
    final SocketStartData loadSession(@NotNull ConnectData connectData, @NotNull SessionConfig sessionConfig) {
        if (session == null)
            session = new Session(connectData, sessionConfig);
        else
            session.applyConfig(sessionConfig);

        SessionFeatures sessionFeatures = sessionConfig.getSessionFeatures();

        if (sessionFeatures.featureChat())
            chatMessagesList = new ArrayList<>();

        if (sessionFeatures.featureFileTransferEnabled())
            fileTransferList = new ArrayList<>();

        // The screen config must be applied before the socket start data is read, so that data
        // reflects the current screen.
        ScreenConfig screenConfig = sessionRepository.getDeviceScreenConfig();
        session.applyScreenConfig(screenConfig);

        SocketStartData socketStartData = session.getSocketStartData();
        socketStartData.setClientApp(sessionRepository.getAppInfo());
        return socketStartData;
    }

    /**
     * This requires the chat feature, since chatMessagesList exists only when loadSession enabled
     * it.
     */
    private void processChatMessage(ChatMessage message) {
        chatMessagesList.add(message);
        if (listener != null)
            listener.onChatMessagePublished(message, chatMessagesList.size() - 1);
        processChatQueue();
    }

    private void processChatMessage(List<ChatMessage> messagesList) {
        // Merge rule: the incoming history replaces the local list, but any local message not yet
        // delivered is appended after it so it is kept and retried. The caller's list is modified
        // in place, so it must be mutable.
        for (ChatMessage internalMessage : chatMessagesList) {
            if (!internalMessage.isDelivered())
                messagesList.add(internalMessage);
        }
        chatMessagesList.clear();
        chatMessagesList.addAll(messagesList);
        if (listener != null)
            listener.onChatMessagePublished(chatMessagesList);
        processChatQueue();
    }

    private void processChatQueue() {
        // The list is null when chat is off.
        if (chatMessagesList != null && !chatMessagesList.isEmpty()) {
            for (ChatMessage message : chatMessagesList) {
                if (message.isDelivered())
                    continue;
                // Marking the message before sending keeps later passes of this queue, such as
                // those from sessionConnected or a new message, from sending it twice while its
                // ack is pending.
                if (message.isNotSent()) {
                    message.markTransfering();
                    sessionRepository.sendChatMessage(message, args -> {
                        // The ack's first argument, when present, is the server id for the
                        // message. The message counts as delivered even when no id comes back.
                        if (args.length > 0) {
                            String mid = (String) args[0];
                            message.setMid(mid);
                        }
                        message.markDelivered();
                        if (listener != null)
                            listener.onChatMessageStatusChanged(chatMessagesList.indexOf(message));
                    });
                }
            }
        }
    }

    /**
     * Own files are dropped here; uploads enter only through processUploadFilesRequest. The
     * wrapper is emptied once its files are taken.
     */
    private void processDownloadFileRequest(FilesWrapper filesWrapper) {
        Iterator<FileModel> iterator = filesWrapper.getFilesIterator();
        while (iterator.hasNext()) {
            FileModel file = iterator.next();
            if (!file.isOwn()) {
                // When all files were approved earlier, new downloads skip the prompt.
                if (!session.isAllFilesApprove()) {
                    file.waitForApprove();
                } else {
                    file.approve();
                }
                System.out.println("Download file added");
                fileTransferList.add(file);
                if (listener != null)
                    listener.onFileTransferCollectionChanged(fileTransferList);
            }
        }
        filesWrapper.clearList();
        processFileQueue();
    }

    private void processFileQueue() {
        if (!fileTransferList.isEmpty()) {
            // Only the first file that needs a decision or is approved is handled, then the loop
            // breaks. Each decision or completion callback runs the queue again to reach the next
            // file.
            for (FileModel file : fileTransferList) {
                if (file.isSent()) {
                    continue;
                }
                // Without a listener, nobody is asked, and the file falls through to the approval
                // check below.
                if (file.isWaitingForApprove() && listener != null) {
                    listener.onFileDownloadRequest(file, new FileApproveCallback() {
                        @Override
                        public void onApprove(boolean transferAll) {
                            // With transferAll, later incoming files are approved automatically in
                            // processDownloadFileRequest.
                            if (transferAll) {
                                session.approveAllFiles();
                            }
                            file.approve();
                            processFileQueue();
                        }

                        @Override
                        public void onDecline(boolean transferAll) {
                            if (transferAll) {
                                session.approveAllFiles();
                            }
                            file.decline();
                            // The outer loop breaks right after the prompt without advancing its
                            // iterator. Removing here is therefore safe even when the listener
                            // answers synchronously.
                            fileTransferList.remove(file);
                            listener.onFileTransferCollectionChanged(fileTransferList);
                            processFileQueue();
                        }
                    });
                    break;
                }
                if (file.isApproved()) {
                    file.setInTransfer();
                    if (!file.isOwn())
                        downloadFile(file, new FileTransferProgressListener() {
                            @Override
                            public void onUpdate(int progress, boolean complete) {
                                if (!complete) {
                                    System.out.println("File download progress " + progress);
                                    file.setProgress(progress);
                                    if (listener != null)
                                        listener.onFileTransferCollectionChanged(fileTransferList);
                                } else {
                                    System.out.println("File download COMPLETE " + progress);
                                    file.setProgress(progress);
                                    file.markSent();
                                    if (listener != null)
                                        listener.onFileTransferCollectionChanged(fileTransferList);
                                    processFileQueue();
                                }
                            }

                            @Override
                            public void onError(String error) {
                                file.markError();
                                if (listener != null)
                                    listener.onFileTransferCollectionChanged(fileTransferList);
                                processFileQueue();
                            }
                        });
                    else
                        uploadFile(file, new FileTransferProgressListener() {
                            @Override
                            public void onUpdate(int progress, boolean complete) {
                                if (!complete) {
                                    System.out.println("File upload progress " + progress);
                                    file.setProgress(progress);
                                    if (listener != null)
                                        listener.onFileTransferCollectionChanged(fileTransferList);
                                } else {
                                    file.setProgress(progress);
                                    file.markSent();
                                    System.out.println("File upload COMPLETE " + progress);
                                    if (listener != null)
                                        listener.onFileTransferCollectionChanged(fileTransferList);
                                    processFileQueue();
                                }
                            }

                            @Override
                            public void onError(String error) {
                                file.markError();
                                processFileQueue();
                            }
                        });
                    break;
                }

            }
        }
    }

    private void sendInstalledAppsInfo() {
        PackageInformationWrapper packageInformationWrapper = new PackageInformationWrapper();
        session.setAppManifestStatus("loading");
        DecimalFormat df = new DecimalFormat("#0.0");
        sessionRepository.getInstalledAppsInfo(new PackageProgressInfoCallback() {
            @Override
            public void onNewPackageInfo(PackageInformation packageInformation, float packageProgress) {
                packageInformationWrapper.add(packageInformation);
                // Package scanning is shown as the first 40% of progress, for example 50 becomes
                // "20.0%" and 100 becomes "40.0%". The upload phase then reports its own figure
                // directly. The decimal separator follows the default locale.
                session.setAppManifestProgress(df.format(packageProgress * 40 / 100) + "%");
                // Every package sends a fresh copy of the room state, so viewers see progress
                // while scanning.
                sessionRepository.updatePackageInfoSendingState(session.getRoomStateCopy(), null);
            }

            @Override
            public void onComplete() {
                sessionRepository.sendDevicePackageInfo(packageInformationWrapper, (status, uploadProgress) -> {
                    session.setAppManifestStatus(status);
                    session.setAppManifestProgress(df.format(uploadProgress) + "%");
                    sessionRepository.updatePackageInfoSendingState(session.getRoomStateCopy(), null);
                });
            }
        });
    }

    /**
     * Room settings go out before queued chat is sent. When the plugin install state changes,
     * capability is re-evaluated, and active remote control ends if the plugin is gone.
     */
    final void sessionConnected(SessionConfig sessionConfig) {
        RoomSettings roomSettings = updateRoomSettings(sessionConfig);
        sessionRepository.emitRoomSettings(roomSettings, null);
        processChatQueue();
        sessionRepository.listenPluginInstall(sessionConfig.getPluginPackageName(), pluginInstalled -> {
            updateRoomSettings(sessionConfig);
            if (!pluginInstalled && session.isRemoteControlActivated()) {
                terminateRemoteControl();
            }
        });
    }

    /**
     * The screen config is the one each capture starts with, so a later start keeps the values.
     */
    private void changeStreamQuality(int quality, double scale, int streamSettingNumber) {
        ScreenConfig screenConfig = sessionRepository.getDeviceScreenConfig();
        screenConfig.setQuality(quality);
        screenConfig.setScale(scale);
        sessionRepository.updateCaptureConfiguration(screenConfig);
    }

    private void checkIfSessionPaused() {
    }

    private void stopSession() {
        session.stop();
        sessionRepository.stopCapture();
    }

    private void switchCaptureModeIfNeeded(boolean webRtcEnabled) {
        if (sessionRepository.isCaptureModeChangeNeeded(webRtcEnabled)) {
            sessionRepository.stopCapture();
            startStreaming(new StartScreenShareCallback() {
                @Override
                public void onFailure(String error) {
                    AppLogger.logConnectionError("Error switching Streaming mode to {0}", webRtcEnabled ? "WebRtc" : "Tiles");
                    if (listener != null)
                        listener.onSessionEnd();
                }

                @Override
                public void onSuccess() {
                    AppLogger.logConnection("Streaming mode switched to {0}", webRtcEnabled ? "WebRtc" : "Tiles");
                }
            });
        }
    }

    private RoomSettings updateRoomSettings(SessionConfig sessionConfig) {
        SessionFeatures sessionFeatures = sessionConfig.getSessionFeatures();
        String packageName = sessionConfig.getPluginPackageName();
        RoomSettings roomSettings = sessionRepository.getPlatformRoomSettings(sessionFeatures, packageName);
        // The platform's compatibility value decides the session's remote control capability,
        // which requests of mode 2 are checked against.
        String remoteControlCompatibility = roomSettings.getRemoteControlCapability().getCompatibility();
        session.updateRemoteControlCapability(remoteControlCompatibility);
        return roomSettings;
    }

    private void uploadFile(FileModel file, FileTransferProgressListener progressListener) {
        if (!file.isOwn()) {
            System.out.println("File " + file.getName() + " is not own. Skipping");
            return;
        }
        System.out.println("Uploading file " + file.getName());
        TransferFileData fileData = session.prepareFileTransfer(file);
        sessionRepository.uploadFile(fileData, progressListener);
    }

    /**
     * Chain: find session, load it, start the socket, connect the socket, then finish via
     * sessionConnected. A failure at any stage is passed to the callback with its code, and a null
     * callback is allowed.
     */
    public void connectSession(String code, @Nullable SessionConnectionCallback callback) {
        if (code.isEmpty()) {
            if (callback != null)
                callback.onFailure(-1, "Cannot connect: session not found");
            return;
        }
        String deviceName = sessionRepository.getDeviceManufacturer();
        ConnectData connectData = new ConnectData(code, "default", deviceName);
        sessionRepository.connectSession(connectData, new SessionRequestCallback() {
            @Override
            public void onSuccess(SessionConfig sessionConfig) {
                AppLogger.logConnection("Session found. Starting socket connection");
                SocketStartData socketStartData = loadSession(connectData, sessionConfig);
                sessionRepository.socketStart(socketStartData, new SocketStartCallback() {
                    @Override
                    public void onSuccess(SocketServerInfo socketServerInfo) {
                        AppLogger.logConnection("Socket started successfully. Connecting socket");
                        sessionRepository.connectSocket(SessionInteractor.this, socketStartData, new SocketConnectCallback() {
                            @Override
                            public void onSuccess() {
                                AppLogger.logConnection("Socket connected successfully");
                                sessionConnected(sessionConfig);
                                if (callback != null)
                                    callback.onSuccess(sessionConfig.getUserDescription(), sessionConfig.getSessionFeatures());
                            }

                            @Override
                            public void onFailure(int error, String message) {
                                AppLogger.logConnectionError("Socket connection failure");
                                if (callback != null)
                                    callback.onFailure(error, message);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        AppLogger.logConnectionError("Socket start failure");
                        if (callback != null)
                            callback.onFailure(error, message);
                    }
                });
            }

            @Override
            public void onFailure(int error, String message) {
                AppLogger.logConnectionError("Session connection failure");
                if (callback != null)
                    callback.onFailure(error, message);
            }
        });
    }

    public void declineRemoteControlPermission() {
        RemoteControlResponse remoteControlResponse = session.remoteControlDeclined();
        sessionRepository.declineRemoteControlPermission(remoteControlResponse);
    }

    public void deleteDownloadedFiles(FileCleanUpCallback callback) {
        // The list may be null when file transfer was never enabled.
        sessionRepository.deleteDownloadedFiles(fileTransferList, callback);
    }

    public void disconnectSession() {
        sessionRepository.disconnectSocket();
        sessionRepository.stopCapture();
    }

    public void endSession() {
        // Asked before the session is loaded (a cancel while connecting), only the repository
        // hears of it, so it still clears the stored code.
        if (session == null) {
            sessionRepository.endSession(null);
            return;
        }
        stopSession();
        // Capture stops before the session is marked ended and the final room state is sent.
        session.end();
        RoomState roomState = session.getRoomStateCopy();
        sessionRepository.endSession(roomState);
    }

    @Override
    public void onChatMessagePublished(ChatMessage message) {
        if (message.isOwn())
            return;
        processChatMessage(message);
    }

    @Override
    public void onChatMessagePublished(List<ChatMessage> messagesList) {
        processChatMessage(messagesList);
    }

    /**
     * This returns the live list and is null when chat was never enabled.
     */
    public ArrayList<ChatMessage> getChatMessages() {
        return chatMessagesList;
    }

    public SessionFeatures getSessionFeatures() {
        return session.getSessionFeatures();
    }

    public String getViewerName() {
        if (session != null)
            return session.getViewerName();
        return "";
    }

    public void grantRemoteControlPermission() {
        RemoteControlResponse remoteControlResponse = session.remoteControlGranted();
        sessionRepository.grantRemoteControlPermission(remoteControlResponse);
    }

    /**
     * With no session, it reports paused, so pauseSession returns early and resumeSession does
     * nothing.
     */
    public boolean isSessionPaused() {
        if (session != null)
            return session.isPaused();
        return true;
    }

    public boolean isSessionStarted() {
        if (session == null)
            return false;
        return session.isSessionStarted();
    }

    public boolean isWebRtcEnabled() {
        if (session != null)
            return session.isWebRtcEnabled();
        return false;
    }

    public void listenInteractorEvents(@Nullable InteractorEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChannelsReady() {
        AppLogger.logConnection("Socket Channels are ready");
        // Channels being ready counts as a completed reconnect attempt.
        session.setAllChannelsReady(true);
        session.reconnectAttempted(true);
    }

    @Override
    public void onFilesPublished(FilesWrapper filesWrapper) {
        processDownloadFileRequest(filesWrapper);
    }

    @Override
    public void onLaserPointerEventPublished(InputCommand inputCommand) {
        if (listener != null)
            listener.onLaserPointerEventPublished(inputCommand);
    }

    @Override
    public void onRemoteControlEventPublished(InputCommand inputCommand) {
        if (listener != null)
            listener.onRemoteControlEventPublished(inputCommand);
    }

    @Override
    public void onRemoteControlRequestPublished(String cid, String operation) {
        RemoteControlRequest remoteControlRequest = session.remoteControlRequested(cid, operation);
        // The request is recorded before these checks, so the decline response refers to it. A
        // paused session declines without asking the user.
        if (session.isPaused()) {
            declineRemoteControlPermission();
        } else if (remoteControlRequest.getRemoteControlMode() == 2 && !getSessionFeatures().isRemoteControlCompatible()) {
            declineRemoteControlPermission();
        } else if (listener != null) {
            listener.onRemoteControlRequestPublished(remoteControlRequest);
        }
    }

    @Override
    public void onRemoteControlRequestRemoved() {
        // Only a request still awaiting an answer is withdrawn. Otherwise the event is ignored.
        if (session.isRemoteControlPermissionRequestPending()) {
            session.remoteControlDeclined();
            if (listener != null)
                listener.onRemoteControlRequestRemoved();
        }
    }

    @Override
    public void onRemoteControlSessionDataFetched(String cid, String operation) {
        RemoteControlRequest remoteControlRequest = session.remoteControlRequested(cid, operation);
        // Fetched session data with a non-zero mode is granted without prompting. The listener
        // still receives the request, already marked granted.
        if (remoteControlRequest.getPointerSettings().getRemoteControlMode() != 0) {
            remoteControlRequest.setGranted(true);
            grantRemoteControlPermission();
            if (listener != null)
                listener.onRemoteControlRequestPublished(remoteControlRequest);
        } else {
            declineRemoteControlPermission();
        }
    }

    @Override
    public void onRemoteControlSessionEnded() {
        session.remoteControlDeclined();
        if (listener != null)
            listener.onRemoteControlSessionEnded();
    }

    @Override
    public void onRoomOpen() {
        session.start();
    }

    @Override
    public void onRoomStateFetched(RoomState roomState) {
        // The status is read from a copy, so the fetched state object is never changed here.
        RoomState oldRoomState = new RoomState(roomState);
        String appManifestStatus = oldRoomState.getAppManifestStatus();
        // Only "loaded" is adopted from the server. Any other value leaves the session's own
        // status untouched.
        if (appManifestStatus != null && appManifestStatus.equals("loaded")) {
            session.setAppManifestStatus("loaded");
        }
    }

    @Override
    public void onSessionEnd() {
        stopSession();
        session.end();
        if (listener != null)
            listener.onSessionEnd();
    }

    @Override
    public void onSessionPause() {
        session.pause();
        if (listener != null)
            listener.onSessionPause();
    }

    @Override
    public void onSessionResume() {
        session.resume();
        if (listener != null)
            listener.onSessionResume();
    }

    @Override
    public void onSocketConnected() {
        AppLogger.logConnection("Event: Socket Connected");
        // A socket connect is treated as a restored connection only when the pipe is not broken. A
        // broken pipe goes through onSocketReconnected instead.
        if (!session.isSocketPipeBroken()) {
            session.connectionRestored();
            if (listener != null)
                listener.onSessionReconnected();
        }
    }

    @Override
    public void onSocketDisconnected(String reason) {
        AppLogger.logConnection("Event: Socket Disconnected");
        session.connectionLost();
        if (listener != null)
            listener.onSessionConnectionLost();
    }

    @Override
    public void onSocketReconnected() {
        AppLogger.logConnection("Event: Socket Reconnected");
        initiateReconnect();
    }

    @Override
    public void onStreamSettingsPublished(StreamSettings streamSettings) {
        StreamSettings sessionStreamSettings = session.getStreamSettings();
        // Bit mask of the settings that changed
        int updateMask = sessionStreamSettings.applyStreamSettings(streamSettings);
        // While paused, the new settings are still stored, but none of the reactions below run.
        // The change mask is not kept for later.
        if (!session.isPaused()) {
            // STREAM_QUALITY_FLAG, STREAM_SCALE_FLAG and SETTING_NUMBER_FLAG all lead to the same quality
            // update with the full current values.
            if (BitFlagsUtil.isFlagSet(StreamSettings.STREAM_QUALITY_FLAG, updateMask)
                    || BitFlagsUtil.isFlagSet(StreamSettings.STREAM_SCALE_FLAG, updateMask)
                    || BitFlagsUtil.isFlagSet(StreamSettings.SETTING_NUMBER_FLAG, updateMask)) {
                changeStreamQuality(sessionStreamSettings.getQuality(),
                        sessionStreamSettings.getScale(), sessionStreamSettings.getSettingNumber());
            }
            if (BitFlagsUtil.isFlagSet(StreamSettings.LASER_POINTER_SIZE_FLAG, updateMask)
                    || BitFlagsUtil.isFlagSet(StreamSettings.LASER_POINTER_COLOR_FLAG, updateMask)) {
                PointerSettings pointerSettings =
                        new PointerSettings(sessionStreamSettings.getLaserPointerColor(), sessionStreamSettings.getLaserPointerSize());
                if (listener != null)
                    listener.onLaserPointerChange(pointerSettings);
            }
            // The app list is sent only once, only after LOAD_PACKAGES_FLAG changes and only when the
            // settings ask for the package list.
            if (session.packagesInfoNotSent() && BitFlagsUtil.isFlagSet(StreamSettings.LOAD_PACKAGES_FLAG, updateMask)) {
                if (session.packagesInfoNotSent() && sessionStreamSettings.isLoadPackages()) {
                    sendInstalledAppsInfo();
                }
            }
            // A capture mode switch only applies to a session that has already started streaming.
            if (BitFlagsUtil.isFlagSet(StreamSettings.WEBRTC_ENABLED_FLAG, updateMask) && session.isSessionStarted()) {
                switchCaptureModeIfNeeded(sessionStreamSettings.isWebRtcEnabled());
            }
        }
    }

    @Override
    public void onTilesChannelReady() {
        session.setPreviousPackOfTilesSent(true);
    }

    @Override
    public void onTransportConnected(SocketInfo socketInfo) {
        session.setSocketInfo(socketInfo);
    }

    @Override
    public void onViewPortReady() {
        session.setNeedsResizing(true);
    }

    @Override
    public void onViewerJoined(Viewer viewer) {
        session.viewerJoined(viewer);
        if (listener != null)
            listener.onViewerJoined(viewer);
    }

    @Override
    public void onViewerLeft(Viewer viewer) {
        session.viewerLeft(viewer);
        if (listener != null)
            listener.onViewerLeft(viewer);
    }

    @Override
    public void onViewersDataFetched(Set<Viewer> viewers) {
        for (Viewer viewer : viewers) {
            session.viewerJoined(viewer);
        }
    }

    public void pauseSession() {
        // Only a started, unpaused session can pause. The change is sent on a copy, and the
        // session's own state changes only through onSessionPause.
        if (isSessionPaused() || !isSessionStarted())
            return;
        RoomState roomState = session.getRoomStateCopy();
        roomState.pause();
        sessionRepository.pauseSession(roomState);
    }

    public void processConnectError(String code) {
        synchronized (this) {
            if (session.reconnectAvailable()) {
                try {
                    // Waiting on this object releases its monitor and blocks the calling thread
                    // for up to 10 seconds before the single reconnect attempt, so this must not
                    // run on a thread that has to stay responsive. If interrupted, the stored
                    // session code is cleared and no attempt is made.
                    this.wait(10000);
                    AppLogger.logError("Reconnect attempt {0}");
                    connectSession(code, null);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    SharedPrefData sharedPrefData = new SharedPrefData();
                    sharedPrefData.clearSessionCode();
                }
            }
        }
    }

    public void processUploadFilesRequest(List<FileModel> list) {
        System.out.println("Upload files added " + list.size());
        // This requires the file transfer feature, since fileTransferList exists only when
        // loadSession enabled it.
        fileTransferList.addAll(list);
        if (listener != null)
            listener.onFileTransferCollectionChanged(fileTransferList);
        processFileQueue();
    }

    public void resumeSession() {
        // Only a started, paused session can resume. Like pauseSession, it works on a copy of the
        // room state.
        if (!isSessionPaused() || !isSessionStarted())
            return;
        RoomState roomState = session.getRoomStateCopy();
        roomState.broadcast();
        sessionRepository.resumeSession(roomState);
    }

    public void sendChatMessage(String message) {
        processChatMessage(new ChatMessage(message));
    }

    public void startStreaming(@Nullable StartScreenShareCallback callback) {
        // The mode is read once here. A later change needs switchCaptureModeIfNeeded to restart
        // capture.
        boolean useWebRtc = session.isWebRtcEnabled();
        CapturerProviderListener capturerProviderListener = new CapturerProviderListener() {
            @Override
            public void onCaptureStarted() {
                // The session code is stored only after capture really started, so a failed start
                // leaves no code behind.
                sessionRepository.storeSessionCode(session.getConnectData().getCode());
                session.setReadyToSendScreenshot(true);
                session.setNeedsResizing(true);
                sessionRepository.listenConfigurationChange(screenConfig -> {
                    sessionRepository.resizeViewPort(screenConfig.getWidth(), screenConfig.getHeight(), null);
                    sessionRepository.updateCaptureConfiguration(screenConfig);
                    if (listener != null)
                        listener.onConfigurationChange(screenConfig);
                });
                // Success is reported only once the room is activated, not when capture starts.
                sessionRepository.activateRoom(useWebRtc, () -> {
                    if (callback != null)
                        callback.onSuccess();
                });
            }

            @Override
            public void onCaptureStartFailed(String error) {
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void onCaptureStopped() {
                // This checks the current mode at stop time rather than the mode streaming started
                // with.
                if (session.isWebRtcEnabled())
                    sessionRepository.emitIceConnectionStopCommand();
            }

            @Override
            public void onCapturePaused() {

            }

            @Override
            public void onCaptureResumed() {

            }
        };
        StreamSettings streamSettings = session.getStreamSettings();
        changeStreamQuality(streamSettings.getQuality(), streamSettings.getScale(), streamSettings.getSettingNumber());
        ScreenConfig screenConfig = sessionRepository.getDeviceScreenConfig();
        if (useWebRtc) {
            sessionRepository.requestPeerConfig(peerConfig -> {
                WebRtcCapturerCallback webRtcCapturerCallback = (sdp, candidates) ->
                        sessionRepository.emitSdpOffer(sdp, args -> sessionRepository.emitIceCandidates(candidates));
                sessionRepository.startCapture(screenConfig, capturerProviderListener, webRtcCapturerCallback, peerConfig);
            });
        } else {
            TilesCapturerCallback tilesCapturerCallback = new TilesCapturerCallback() {
                @Override
                public void onFrameCaptureFailed(String message) {

                }

                @Override
                public void onFrame(Tiles tiles, Ack ack) {
                    // The socket ack is handed on, so the next frame waits on the server's answer
                    // as the repository handles it.
                    sessionRepository.emitTiles(tiles, ack);
                }
            };
            sessionRepository.startCapture(screenConfig, capturerProviderListener, tilesCapturerCallback);
        }
    }

    public void takeScreenShot(@NotNull ScreenShotCallback callback) {
        ScreenConfig screenConfig = sessionRepository.getDeviceScreenConfig();
        // Without a screen config, no capture is attempted and the callback fails at once.
        if (screenConfig != null)
            sessionRepository.takeScreenShot(screenConfig, callback);
        else
            callback.onFailure("Empty Screen config");
    }

    public void terminateRemoteControl() {
        RemoteControlResponse remoteControlResponse = session.remoteControlDeclined();
        sessionRepository.terminateRemoteControlSession(remoteControlResponse);
    }

    public void triggerStreamQualityUpdate() {
    }
}

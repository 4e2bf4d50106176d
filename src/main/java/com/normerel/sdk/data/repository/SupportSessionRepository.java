package com.normerel.sdk.data.repository;

import android.os.Environment;

import com.normerel.sdk.data.capture.webrtc.callbacks.PeerConfigCallback;
import com.normerel.sdk.data.deviceinfo.callback.PackageSendingProgressCallback;
import com.normerel.sdk.data.network.rest.ApiProvider;
import com.normerel.sdk.data.network.rest.callback.SocketStartRequestCallback;
import com.normerel.sdk.data.network.socket.callback.InfoSendCallback;
import com.normerel.sdk.data.repository.callback.RoomOpenCallback;
import com.normerel.sdk.data.repository.callback.SocketClient;
import com.normerel.sdk.data.repository.callback.SocketEventListener;
import com.normerel.sdk.domain.callback.capture.CaptureProvider;
import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.ScreenShotCallback;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.callback.capture.WebRtcCapturerCallback;
import com.normerel.sdk.domain.callback.deviceinfo.ConfigurationChangeListener;
import com.normerel.sdk.domain.callback.deviceinfo.DeviceInfoProvider;
import com.normerel.sdk.domain.callback.deviceinfo.PackageProgressInfoCallback;
import com.normerel.sdk.domain.callback.deviceinfo.PluginInstallListener;
import com.normerel.sdk.domain.callback.filetransfer.FileCleanUpCallback;
import com.normerel.sdk.domain.callback.filetransfer.FileTransferProgressListener;
import com.normerel.sdk.domain.callback.session.SessionRequestCallback;
import com.normerel.sdk.domain.callback.session.SocketConnectCallback;
import com.normerel.sdk.domain.callback.session.SocketStartCallback;
import com.normerel.sdk.domain.entity.capture.tiles.Tiles;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.chat.ChatMessage;
import com.normerel.sdk.domain.entity.deviceinfo.PackageInformationWrapper;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.domain.entity.filetransfer.FileModel;
import com.normerel.sdk.domain.entity.filetransfer.FilesWrapper;
import com.normerel.sdk.domain.entity.filetransfer.TransferFileData;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlResponse;
import com.normerel.sdk.domain.entity.rest.ClientApp;
import com.normerel.sdk.domain.entity.rest.ConnectData;
import com.normerel.sdk.domain.entity.rest.SessionConfig;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.domain.entity.rest.SocketServerInfo;
import com.normerel.sdk.domain.entity.rest.SocketStartData;
import com.normerel.sdk.domain.entity.session.RoomSettings;
import com.normerel.sdk.domain.entity.session.RoomState;
import com.normerel.sdk.domain.entity.session.StreamSettings;
import com.normerel.sdk.domain.entity.session.Viewer;
import com.normerel.sdk.domain.entity.socket.SocketInfo;
import com.normerel.sdk.domain.repository.RepositoryEventListener;
import com.normerel.sdk.domain.repository.SessionRepository;
import com.normerel.sdk.util.EnvironmentType;
import com.normerel.sdk.util.SharedPrefData;
import com.normerel.sdk.util.Utils;

import io.socket.client.Ack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The one SessionRepository: REST calls go to ApiProvider, socket calls to its socket client,
 * capture to the CaptureProvider and device details to the DeviceInfoProvider.
 */
public class SupportSessionRepository implements SessionRepository {

    private final DeviceInfoProvider deviceInfoProvider;
    private final CaptureProvider captureProvider;
    private final SocketClient socketClient;

    public SupportSessionRepository(EnvironmentType environmentType,
                                    DeviceInfoProvider deviceInfoProvider,
                                    CaptureProvider captureProvider) {
        ApiProvider.init(environmentType);
        this.deviceInfoProvider = deviceInfoProvider;
        this.captureProvider = captureProvider;
        this.socketClient = ApiProvider.getSocketClient();
    }

    /**
     * A reply other than 2xx with a body is a failure with its HTTP code; a transport error has
     * code -1.
     */
    @Override
    public void connectSession(ConnectData connectData, SessionRequestCallback callback) {
        ApiProvider.getSupportService().connect(connectData).enqueue(new Callback<SessionConfig>() {
            @Override
            public void onResponse(Call<SessionConfig> call, Response<SessionConfig> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure(response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<SessionConfig> call, Throwable t) {
                callback.onFailure(-1, t.getMessage());
            }
        });
    }

    /**
     * Posted to the socket server itself; Retrofit needs the base URL to end in "/".
     */
    @Override
    public void socketStart(SocketStartData socketStartData, SocketStartCallback callback) {
        SocketStartRequestCallback requestCallback = new SocketStartRequestCallback() {
            @Override
            public void success(SocketServerInfo serverInfo) {
                callback.onSuccess(serverInfo);
            }

            @Override
            public void failure(String message, int statusCode) {
                callback.onFailure(statusCode, message);
            }
        };
        ApiProvider.getSupportService(socketStartData.getSocketEndpoint() + "/").socketStart(socketStartData)
                .enqueue(new Callback<SocketServerInfo>() {
                    @Override
                    public void onResponse(Call<SocketServerInfo> call, Response<SocketServerInfo> response) {
                        if (response.isSuccessful()) {
                            requestCallback.success(response.body());
                        } else {
                            requestCallback.failure(response.message(), response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<SocketServerInfo> call, Throwable t) {
                        requestCallback.failure(t.getMessage(), -1);
                    }
                });
    }

    /**
     * Kept so the host app can offer a quick reconnect (SharedPrefData.reconnectAvailable); cleared
     * when the session ends, by the host (endSession, also before the connection exists) or by the
     * server (the transport's terminate).
     */
    @Override
    public void storeSessionCode(String sessionCode) {
        new SharedPrefData().saveSessionCode(sessionCode);
    }

    @Override
    public ClientApp getAppInfo() {
        return deviceInfoProvider.getAppInfo();
    }

    @Override
    public RoomSettings getPlatformRoomSettings(SessionFeatures sessionFeatures, String pluginPackageName) {
        return deviceInfoProvider.getPlatformRoomSettings(sessionFeatures, pluginPackageName);
    }

    @Override
    public boolean isCaptureModeChangeNeeded(boolean webRtcEnabled) {
        return captureProvider.isCaptureModeChangeNeeded(webRtcEnabled);
    }

    @Override
    public void startCapture(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener providerListener, @NotNull TilesCapturerCallback callback) {
        captureProvider.startCaptureTiles(screenConfig, providerListener, callback);
    }

    @Override
    public void startCapture(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener providerListener, @NotNull WebRtcCapturerCallback callback, @NotNull PeerConfig peerConfig) {
        captureProvider.startCaptureWebRtc(screenConfig, providerListener, callback, peerConfig);
    }

    @Override
    public void stopCapture() {
        captureProvider.stopCapture();
    }

    @Override
    public void updateCaptureConfiguration(ScreenConfig screenConfig) {
        captureProvider.updateScreenConfiguration(screenConfig);
    }

    @Override
    public void takeScreenShot(@NotNull ScreenConfig screenConfig, @NotNull ScreenShotCallback callback) {
        captureProvider.takeScreenShot(screenConfig, callback);
    }

    @Override
    public void getInstalledAppsInfo(@NotNull PackageProgressInfoCallback callback) {
        deviceInfoProvider.getInstalledAppsInfo(callback);
    }

    @Override
    public ScreenConfig getDeviceScreenConfig() {
        return deviceInfoProvider.getScreenConfiguration();
    }

    @Override
    public void listenConfigurationChange(@Nullable ConfigurationChangeListener listener) {
        deviceInfoProvider.listenConfigurationChange(listener);
    }

    @Override
    public void listenPluginInstall(String pluginPackageName, @Nullable PluginInstallListener listener) {
        deviceInfoProvider.listenPluginInstall(pluginPackageName, listener);
    }

    @Nullable
    @Override
    public String getDeviceManufacturer() {
        return deviceInfoProvider.getDeviceManufacturer();
    }

    @Override
    public void uploadFile(@NotNull TransferFileData fileData, @Nullable FileTransferProgressListener resultListener) {
        ApiProvider.uploadFile(fileData, resultListener);
    }

    /**
     * Only files that were downloaded (the viewer's, fully received) are removed from Downloads,
     * where ApiProvider.downloadFile put them. The list is null when file transfer is off.
     */
    @Override
    public void deleteDownloadedFiles(List<FileModel> filePaths, @Nullable FileCleanUpCallback callback) {
        if (filePaths != null) {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            for (FileModel file : filePaths) {
                if (!file.isOwn() && file.isSent()) {
                    new File(downloadsDir, file.getName()).delete();
                }
            }
        }
        if (callback != null) {
            callback.onFilesCleaned();
        }
    }

    @Override
    public void downloadFile(@NotNull TransferFileData fileData, @Nullable FileTransferProgressListener resultListener) {
        ApiProvider.downloadFile(fileData, resultListener);
    }

    /**
     * Socket events go on to the listener. Each time the channels are ready the uplink
     * measurements and the system-info collection start; the callback hears of the first time
     * only. The transport's terminate ends the session.
     */
    @Override
    public void connectSocket(RepositoryEventListener eventListener, SocketStartData socketStartData, SocketConnectCallback callback) {
        socketClient.connectSocket(new SocketEventListener() {
            private boolean connected;

            @Override
            public void onSocketConnected() {
                eventListener.onSocketConnected();
            }

            @Override
            public void onSocketReconnected() {
                eventListener.onSocketReconnected();
            }

            @Override
            public void onTransportConnected(SocketInfo info) {
                eventListener.onTransportConnected(info);
            }

            @Override
            public void onChannelsReady() {
                eventListener.onChannelsReady();
                socketClient.startUpLinkMeasurements();
                deviceInfoProvider.startSystemInfoCollection(socketClient::sendSystemInfo);
                if (!connected) {
                    connected = true;
                    callback.onSuccess();
                }
            }

            @Override
            public void onReadyToSendHostCommands() {
                // 180000 ms (3 minutes), as the older SocketClient sent it.
                socketClient.setHostTimeout(180000);
            }

            @Override
            public void onViewPortReady() {
                eventListener.onViewPortReady();
            }

            @Override
            public void onTilesChannelReady() {
                eventListener.onTilesChannelReady();
            }

            @Override
            public void onSocketDisconnected(String reason) {
                eventListener.onSocketDisconnected(reason);
            }

            /**
             * The chat list that these change is the one the chat screen's adapter shows, so it
             * changes on the UI thread, as the app's own messages do.
             */
            @Override
            public void onChatMessagePublished(ChatMessage message) {
                Utils.runOnUIThread(() -> eventListener.onChatMessagePublished(message));
            }

            @Override
            public void onChatMessagePublished(List<ChatMessage> messages) {
                Utils.runOnUIThread(() -> eventListener.onChatMessagePublished(messages));
            }

            @Override
            public void onFilesPublished(FilesWrapper filesWrapper) {
                eventListener.onFilesPublished(filesWrapper);
            }

            @Override
            public void onLaserPointerEventPublished(InputCommand inputCommand) {
                eventListener.onLaserPointerEventPublished(inputCommand);
            }

            @Override
            public void onRemoteControlRequestRemoved() {
                eventListener.onRemoteControlRequestRemoved();
            }

            @Override
            public void onRemoteControlRequestPublished(String cid, String operation) {
                eventListener.onRemoteControlRequestPublished(cid, operation);
            }

            @Override
            public void onRemoteControlSessionEnded() {
                eventListener.onRemoteControlSessionEnded();
            }

            @Override
            public void onRemoteControlSessionDataFetched(String cid, String operation) {
                eventListener.onRemoteControlSessionDataFetched(cid, operation);
            }

            @Override
            public void onRemoteControlEventPublished(InputCommand command) {
                eventListener.onRemoteControlEventPublished(command);
            }

            @Override
            public void onViewersDataFetched(Set<Viewer> viewers) {
                eventListener.onViewersDataFetched(viewers);
            }

            @Override
            public void onViewerJoined(Viewer viewer) {
                eventListener.onViewerJoined(viewer);
            }

            @Override
            public void onViewerLeft(Viewer viewer) {
                eventListener.onViewerLeft(viewer);
            }

            @Override
            public void onStreamSettingsPublished(StreamSettings settings) {
                eventListener.onStreamSettingsPublished(settings);
            }

            @Override
            public void onRoomStateFetched(RoomState roomState) {
                eventListener.onRoomStateFetched(roomState);
            }

            @Override
            public void onSessionResume() {
                captureProvider.resumeCapture();
                eventListener.onSessionResume();
            }

            @Override
            public void onSessionPause() {
                captureProvider.pauseCapture();
                eventListener.onSessionPause();
            }

            @Override
            public void onRoomOpen() {
                eventListener.onRoomOpen();
            }

            @Override
            public void onTransportTerminate() {
                new SharedPrefData().clearSessionCode();
                deviceInfoProvider.stopSystemInfoCollection();
                eventListener.onSessionEnd();
            }
        }, socketStartData);
    }

    @Override
    public void disconnectSocket() {
        deviceInfoProvider.stopSystemInfoCollection();
        socketClient.disconnectSocket();
    }

    @Override
    public void requestPeerConfig(PeerConfigCallback callback) {
        socketClient.requestPeerConfig(callback);
    }

    @Override
    public void resizeViewPort(int width, int height, Ack callback) {
        socketClient.resizeViewPort(width, height, callback);
    }

    @Override
    public void grantRemoteControlPermission(RemoteControlResponse response) {
        socketClient.grantRemoteControlPermission(response);
    }

    @Override
    public void declineRemoteControlPermission(RemoteControlResponse response) {
        socketClient.declineRemoteControlPermission(response);
    }

    /**
     * The viewer's SDP answer goes on to the capture provider.
     */
    @Override
    public void emitSdpOffer(String sdpAnswer, @Nullable Ack ack) {
        socketClient.emitSdpOffer(sdpAnswer, ack, captureProvider::setRemoteSdpAnswer);
    }

    @Override
    public void emitIceCandidates(ArrayList<JSONObject> candidates) {
        socketClient.emitIceCandidates(candidates);
    }

    @Override
    public void emitRoomSettings(RoomSettings roomSettings, @Nullable Ack ack) {
        socketClient.emitRoomSettings(roomSettings, ack);
    }

    @Override
    public void emitIceConnectionStopCommand() {
        socketClient.emitIceConnectionStopCommand();
    }

    @Override
    public void endSession(RoomState state) {
        new SharedPrefData().clearSessionCode();
        socketClient.endSession(state);
    }

    @Override
    public void pauseSession(RoomState state) {
        socketClient.pauseSession(state);
    }

    @Override
    public void resumeSession(RoomState state) {
        socketClient.resumeSession(state);
    }

    @Override
    public void activateRoom(boolean active, @NotNull RoomOpenCallback callback) {
        socketClient.activateRoom(active, callback);
    }

    @Override
    public void emitWebRtcEnabled(StreamSettings streamSettings, Ack ack) {
        socketClient.emitStreamSetting(streamSettings, ack);
    }

    @Override
    public void emitTiles(Tiles tiles, Ack ackCallback) {
        socketClient.emitTiles(tiles, ackCallback);
    }

    @Override
    public void sendChatMessage(ChatMessage chatMessage, Ack ackCallback) {
        socketClient.sendChatMessage(chatMessage, ackCallback);
    }

    @Override
    public void updatePackageInfoSendingState(RoomState state, @Nullable InfoSendCallback callback) {
        socketClient.updatePackageInfoSendingState(state, callback);
    }

    /**
     * The sending thread reports progress unconditionally, so a null callback is guarded here.
     */
    @Override
    public void sendDevicePackageInfo(PackageInformationWrapper infoWrapper, @Nullable PackageSendingProgressCallback callback) {
        socketClient.sendDevicePackageInfo(infoWrapper, (packageId, progress) -> {
            if (callback != null) {
                callback.onProgressUpdate(packageId, progress);
            }
        });
    }

    @Override
    public void kickAttendee(String attendeeId) {
        socketClient.kickAttendee(attendeeId);
    }

    @Override
    public void terminateRemoteControlSession(RemoteControlResponse response) {
        socketClient.terminateRemoteSession(response);
    }
}

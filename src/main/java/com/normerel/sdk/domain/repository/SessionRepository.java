/*
 * Declares the session-level repository contract on top of the socket operations it inherits from
 * SocketService. It covers joining a session and starting its socket, reading app and device
 * details, driving screen capture, watching configuration and plugin changes, and moving files.
 * Most operations hand their results to callback or listener arguments, while a few, such as
 * getAppInfo and getDeviceScreenConfig, return a value directly. Parameters marked NotNull must be
 * supplied, and those marked Nullable may be null.
 */
package com.normerel.sdk.domain.repository;

import com.normerel.sdk.domain.callback.capture.CapturerProviderListener;
import com.normerel.sdk.domain.callback.capture.ScreenShotCallback;
import com.normerel.sdk.domain.callback.capture.TilesCapturerCallback;
import com.normerel.sdk.domain.callback.capture.WebRtcCapturerCallback;
import com.normerel.sdk.domain.callback.deviceinfo.ConfigurationChangeListener;
import com.normerel.sdk.domain.callback.deviceinfo.PackageProgressInfoCallback;
import com.normerel.sdk.domain.callback.deviceinfo.PluginInstallListener;
import com.normerel.sdk.domain.callback.filetransfer.FileCleanUpCallback;
import com.normerel.sdk.domain.callback.filetransfer.FileTransferProgressListener;
import com.normerel.sdk.domain.callback.session.SessionRequestCallback;
import com.normerel.sdk.domain.callback.session.SocketStartCallback;
import com.normerel.sdk.domain.entity.capture.webrtc.PeerConfig;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.domain.entity.filetransfer.FileModel;
import com.normerel.sdk.domain.entity.filetransfer.TransferFileData;
import com.normerel.sdk.domain.entity.rest.ClientApp;
import com.normerel.sdk.domain.entity.rest.ConnectData;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.domain.entity.rest.SocketStartData;
import com.normerel.sdk.domain.entity.session.RoomSettings;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SessionRepository extends SocketService {
    /**
     * connectSession and socketStart each take their request data together with the callback that
     * receives the outcome. socketStart uses the same SocketStartData type that connectSocket
     * accepts.
     */
    void connectSession(ConnectData connectData, SessionRequestCallback callback);

    void socketStart(SocketStartData socketStartData, SocketStartCallback callback);

    void storeSessionCode(String sessionCode);

    ClientApp getAppInfo();

    RoomSettings getPlatformRoomSettings(SessionFeatures sessionFeatures, String pluginPackageName);

    boolean isCaptureModeChangeNeeded(boolean webRtcEnabled);

    /**
     * Two overloads choose the capture path by callback type. This one takes a
     * TilesCapturerCallback; the next takes a WebRtcCapturerCallback plus a PeerConfig.
     */
    void startCapture(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener providerListener, @NotNull TilesCapturerCallback callback);

    void startCapture(@NotNull ScreenConfig screenConfig, @NotNull CapturerProviderListener providerListener, @NotNull WebRtcCapturerCallback callback, @NotNull PeerConfig peerConfig);

    void stopCapture();

    void updateCaptureConfiguration(ScreenConfig screenConfig);

    void takeScreenShot(@NotNull ScreenConfig screenConfig, @NotNull ScreenShotCallback callback);

    void getInstalledAppsInfo(@NotNull PackageProgressInfoCallback callback);

    ScreenConfig getDeviceScreenConfig();

    void listenConfigurationChange(@Nullable ConfigurationChangeListener listener);

    void listenPluginInstall(String pluginPackageName, @Nullable PluginInstallListener listener);

    @Nullable
    String getDeviceManufacturer();

    /**
     * uploadFile and downloadFile share TransferFileData and an optional progress listener.
     * deleteDownloadedFiles takes a list of FileModel entries and an optional cleanup callback.
     */
    void uploadFile(@NotNull TransferFileData fileData, @Nullable FileTransferProgressListener resultListener);

    void deleteDownloadedFiles(List<FileModel> filePaths, @Nullable FileCleanUpCallback callback);

    void downloadFile(@NotNull TransferFileData fileData, @Nullable FileTransferProgressListener resultListener);
}

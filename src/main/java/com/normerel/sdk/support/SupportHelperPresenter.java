/*
 * Coordinates one remote-support session for the SDK: it connects with a session code, asks the
 * user to share, starts screen capture and streaming, and pauses, resumes, stops or ends the
 * session. init must run first, because it creates the SupportAPI and the stream, context, chat
 * and device-info managers that most other methods use without null checks. A connection goes
 * through connectSession; the socket-client callback then calls setSocketCallbacks, which wires
 * stream, viewer, chat, file-transfer and remote-control events according to the session's
 * FeaturePolicy. A successful connection leads through the ask dialog to requestScreenShare, and
 * from there to the stream service, either directly or after a projection result. Session state
 * held across these calls, such as isSessionRunning, the share callback and the feature managers,
 * is shared with the overlay, dialogs and saved preferences.
 */
package com.normerel.sdk.support;

import android.annotation.SuppressLint;
import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Toast;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.chat.ChatManager;
import com.normerel.sdk.context.AppLifecycleListener;
import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.deviceinfo.DeviceInfoManager;
import com.normerel.sdk.dialog.DialogManager;
import com.normerel.sdk.draw.callback.ScreenshotCallback;
import com.normerel.sdk.filetransfer.FileTransferManager;
import com.normerel.sdk.network.api.ConnectData;
import com.normerel.sdk.network.api.FeaturePolicy;
import com.normerel.sdk.network.api.MeetingConfig;
import com.normerel.sdk.network.api.StreamState;
import com.normerel.sdk.network.api.StreamStateChangeCallback;
import com.normerel.sdk.network.api.SupportAPI;
import com.normerel.sdk.network.api.callback.ChatMessageCallback;
import com.normerel.sdk.network.api.callback.RemoteControlRequestCallback;
import com.normerel.sdk.network.api.callback.StartScreenShareCallback;
import com.normerel.sdk.network.api.callback.StreamSettingsCallback;
import com.normerel.sdk.network.api.callback.SupportConnectionCallback;
import com.normerel.sdk.network.api.callback.TerminateCallback;
import com.normerel.sdk.network.api.model.SessionConfig;
import com.normerel.sdk.network.api.socket.ViewerCallback;
import com.normerel.sdk.network.socket.dto.ChatMessage;
import com.normerel.sdk.overlay.IntentManager;
import com.normerel.sdk.overlay.MainOverlay;
import com.normerel.sdk.overlay.WidgetStyle;
import com.normerel.sdk.overlay.callback.BackToAppCallback;
import com.normerel.sdk.plugin.PluginClient;
import com.normerel.sdk.plugin.PluginManager;
import com.normerel.sdk.remotecontrol.RemoteControlManager;
import com.normerel.sdk.support.callback.CodeCallback;
import com.normerel.sdk.support.callback.ConnectionCallback;
import com.normerel.sdk.support.callback.StopSessionCallback;
import com.normerel.sdk.util.BitmapUtil;
import com.normerel.sdk.util.SharedPrefData;
import com.normerel.sdk.util.UIThreadUtil;

import java.util.List;

public class SupportHelperPresenter {
    private final String TAG = SupportHelperPresenter.class.getSimpleName();
    /**
     * Client callback for the screen-share outcome. It is replaced only when connectSession or
     * requestScreenShare receives a non-null callback, and it is set to null after a decline or a
     * cancelled code entry reports failure, so later failures fall back to dialogs.
     */
    private StartScreenShareCallback mShareCallback;
    private SupportAPI mSupportAPI;
    private ChatManager mChatManager;
    private ContextManager mContextManager;
    private StreamManager mStreamManager;
    private FileTransferManager mFileTransferManager;
    private DeviceInfoManager mDeviceInfoManager;
    private RemoteControlManager mRemoteControlManager;
    private PluginManager mPluginManager;

    /**
     * Read by startStreaming, pauseScreenShare and resumeScreenShare to decide whether the overlay
     * is built and told about pauses and resumes.
     */
    private boolean mShowOverlay;
    private boolean mAppStreamOnly;
    private boolean mShowNotificationControls;

    private TerminateCallback mTerminateCallback;

    private PowerManager.WakeLock mWakeLock;

    private String mViewerName;
    /**
     * Defaults to 3000; this class only stores and returns it.
     */
    private long mMessageDisplayTime = 3000;
    /**
     * Counts automatic reconnects made when connecting without a listener; every successful
     * connection resets it to 0.
     */
    private int mReconnectAttempts = 0;
    private boolean mCameraEnabled;
    private boolean isAppForeground;
    private ViewerCallback mViewerJoinedCallBack;
    private ViewerCallback mViewerLeftCallBack;
    private StreamStateChangeCallback mStreamStateChangeCallback;
    private BackToAppCallback mBackToAppCallback;

    private final SupportHelper mHelper;

    /**
     * True only after the stream state callback reports ACTIVE or after resumeScreenShare; any
     * other reported state, a pause or a stop sets it to false.
     */
    private boolean isSessionRunning;

    private void checkStreamingMode() {
        mStreamManager.updateStreamingMode();
    }

    private MeetingConfig getMeetingConfig() {
        return mSupportAPI.getMeetingConfig();
    }

    /**
     * Posted to the UI thread because it is reached both from the API's terminate callback and
     * from the reconnect path inside a socket callback. endSession runs first so capture, overlay
     * and saved session data are released before the client callback or the fallback dialog runs.
     */
    private void handleSessionTerminated() {
        UIThreadUtil.runOnUIThread(() -> {
            endSession();
            if(mTerminateCallback != null){
                mTerminateCallback.terminate();
            } else {
                DialogManager.showFailedDialog("Session ended", "The agent has ended the session");
            }
        });
    }

    /**
     * Only messages of type "agent" enter the chat list. A single message also appears as an
     * overlay bubble, and only when the overlay is visible but collapsed. A list of messages
     * replaces the whole chat history.
     */
    private void initChat() {
        mSupportAPI.setChatMessageCallback(new ChatMessageCallback() {
            @Override
            public void onMessagePublished(ChatMessage message) {
                UIThreadUtil.runOnUIThread(() -> {
                    if (message.getType().equals("agent")) {
                        mChatManager.add(message);
                        if(MainOverlay.sharedManager().isVisible() && !MainOverlay.sharedManager().isExpanded()) {
                            showMessage(message.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onMessagePublished(List<ChatMessage> messages) {
                UIThreadUtil.runOnUIThread(() -> {
                    mChatManager.replaceAll(messages);
                });
            }
        });
    }

    /**
     * The RemoteControlManager is created once and reused by later connections, and its event
     * receiver and request callback are registered whatever the policy says. Plugin handling runs
     * only when remote control is enabled: the old PluginManager's install receiver is
     * unregistered before it is replaced, so two receivers are never left registered. The plugin's
     * installed state is written to MeetingConfig, and the install receiver is registered only
     * when the compatibility check passes.
     */
    private void initRemoteControl(FeaturePolicy featurePolicy) {
        if (mRemoteControlManager == null) {
            mRemoteControlManager = new RemoteControlManager(mSupportAPI);
        }
        mSupportAPI.setEventProcessor(mRemoteControlManager.getRemoteEventReceiver());
        RemoteControlRequestCallback rcCallback = mRemoteControlManager.getRemoteControlCallback();
        mSupportAPI.setRemoteControlRequestCallback(rcCallback);
        if (featurePolicy.featureRemoteControlEnabled()) {
            if (mPluginManager != null) {
                mPluginManager.unRegisterPluginInstallReceiver();
            }
            mPluginManager = new PluginManager(getApplicationContext());
            String pluginPackageName = mSupportAPI.getSessionConfig().getPluginPackageName();
            boolean pluginInstalled = mPluginManager.isSupportedPluginInstalled(pluginPackageName);
            getMeetingConfig().setPluginInstalled(pluginInstalled);
            if (featurePolicy.checkRemoteControlCompatibility(pluginInstalled, pluginPackageName)) {
                mPluginManager.registerPluginInstallReceiver();
            }
        }
    }

    /**
     * The isHeld check matters because Android throws a RuntimeException when release is called on
     * a reference-counted wake lock that is not held. It also makes a second stop harmless.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Runs from onSocketClientCreated, so every new socket client gets its callbacks, and
     * feature-dependent managers are set up from the meeting config as it is at that moment.
     */
    private void setSocketCallbacks() {
        mSupportAPI.setStreamStateChangedCallback((state, reason) -> {
            // Any state other than ACTIVE, for example PAUSED, clears the flag before the client
            // callback runs.
            isSessionRunning = state == StreamState.ACTIVE;
            if (mStreamStateChangeCallback != null) {
                mStreamStateChangeCallback.onChange(state, reason);
            }
        });

        // The client fields are read when each event arrives, so viewer callbacks set after
        // connecting still take effect; delivery happens on the UI thread.
        mSupportAPI.setViewerJoinedCallBack(viewer -> {
            if (mViewerJoinedCallBack != null) {
                UIThreadUtil.runOnUIThread(() -> mViewerJoinedCallBack.onResult(viewer));
            }
        });

        mSupportAPI.setViewerLeftCallback(viewer -> {
            if (mViewerLeftCallBack != null) {
                UIThreadUtil.runOnUIThread(() -> mViewerLeftCallBack.onResult(viewer));
            }
        });

        // Captured once; onPackageLoad later reads stream settings from this same MeetingConfig
        // object.
        MeetingConfig meetingConfig = getMeetingConfig();
        mSupportAPI.setStreamSettingsCallback(new StreamSettingsCallback() {
            @Override
            public void onLaserPointerChange() {
                if (mRemoteControlManager != null) {
                    mRemoteControlManager.updateLaserPointerSettings();
                }
            }

            @Override
            public void onPackageLoad() {
                // The Boolean has three states: null means the setting is absent, and nothing
                // happens. Package info is sent only when the value is true and it has not been
                // sent already.
                Boolean isLoadPackages = meetingConfig.getStreamSettings().loadPackages();
                if (isLoadPackages == null) {
                    return;
                }
                if (!meetingConfig.isPackagesInfoSent() && isLoadPackages) {
                    mDeviceInfoManager.sendPackageInfo();
                }
            }

            @Override
            public void onStreamModeChange() {
                checkStreamingMode();
            }

            @Override
            public void onStreamQualityChange() {
                updateStreamQuality();
            }

            @Override
            public void onWebRtcActiveChange() {
                mStreamManager.restartWebRtc();
            }
        });
        // FileTransferManager exists only when file transfer is enabled, which is why sendFile and
        // sendFileList check it. Viewer upload requests are routed to processDownloadFileRequest.
        FeaturePolicy featurePolicy = meetingConfig.getFeaturePolicy();
        if (featurePolicy.featureFileTransferEnabled()) {
            mFileTransferManager = new FileTransferManager(this.getApplicationContext(), mSupportAPI);
            mSupportAPI.setFileUploadCallback(uploadFileInfo -> mFileTransferManager.processDownloadFileRequest(mSupportAPI, uploadFileInfo));
        }
        if (featurePolicy.featureChatEnabled()) {
            initChat();
        }
        // Called whatever the policy says, because initRemoteControl registers the event processor
        // and request callback itself and checks the remote-control flag inside.
        initRemoteControl(featurePolicy);
    }

    /**
     * Wires the API's terminate event into handleSessionTerminated. The public overload with the
     * same name only stores the client's TerminateCallback, which handleSessionTerminated later
     * uses.
     */
    private void setTerminateCallback(SupportAPI supportAPI) {
        supportAPI.setTerminateCallback(() -> handleSessionTerminated());
    }

    /**
     * Acquires a bright-screen wake lock with no timeout, so the screen stays on until
     * stopScreenShare calls releaseWakeLock. It does nothing when no application context or
     * PowerManager is available.
     */
    @SuppressLint("WakelockTimeout")
    private void turnOnWakeLock() {
        Context appContext = getApplicationContext();
        if (appContext == null) {
            return;
        }
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            mWakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "com.normerel.sdk:SupportLock");
            mWakeLock.acquire();
        }
    }


    /**
     * A null bitmap is logged and ignored. Otherwise it is cropped, stored in WidgetStyle, and the
     * overlay is told to redraw its icon.
     */
    public void setWidgetImage(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "Image must be not null");
            return;
        }
        WidgetStyle.setOverlayIcon(BitmapUtil.getCroppedBitmap(bitmap));
        MainOverlay.sharedManager().imageChanged();
    }

    public void setWidgetForegroundColor(int color) {
        WidgetStyle.setOverlayFrgColor(color);
        MainOverlay.sharedManager().foregroundColorChanged();
    }

    public void setWidgetBackgroundColor(int color) {
        WidgetStyle.setOverlayBgColor(color);
        MainOverlay.sharedManager().backgroundColorChanged();
    }

    public void sendSystemInfo() {
        mDeviceInfoManager.sendSystemInfo();
    }

    public void showFileTransferDialog() {
        DialogManager.showFileTransferDialog();
    }

    /**
     * Shows the same dialog as the no-argument overload, using the stored viewer name.
     */
    public void showConfirmationDialog(Context context) {
        DialogManager.showConfirmationDialog(mViewerName);
    }

    public void hideOverlay() {
        MainOverlay.sharedManager().hideOverlay();
    }

    /**
     * Order matters: the terminate callback is registered as soon as the API exists, and the
     * context must be set before DeviceInfoManager is built, because getApplicationContext reads
     * it from mContextManager. Each call adds another lifecycle observer and builds new managers.
     */
    public void init(Context context, SupportAPI.EnvironmentType environmentType) {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());

        mSupportAPI = new SupportAPI(environmentType);

        setTerminateCallback(mSupportAPI);

        mStreamManager = new StreamManager(mSupportAPI);
        mContextManager = new ContextManager();
        mContextManager.setContext(context);
        mChatManager = new ChatManager(mSupportAPI);
        SupportHelperInternal.init(this, mSupportAPI);

        mDeviceInfoManager = new DeviceInfoManager(getApplicationContext(), mSupportAPI);
    }

    public void sendFile(Uri uri) {
        // Does nothing unless file transfer is enabled for the session, because
        // mFileTransferManager is created only in setSocketCallbacks.
        if (uri != null && mFileTransferManager != null) {
            mFileTransferManager.sendFile(uri);
        }
    }

    void sendFileList(List<Uri> uriList) {
        // Null and empty lists are skipped, and so is any list without file transfer.
        if (uriList!= null && uriList.size() > 0 && mFileTransferManager != null) {
            mFileTransferManager.sendFiles(uriList);
        }
    }

    /**
     * Null and empty messages are dropped before they reach the chat manager.
     */
    public void sendChatMessage(String message) {
        if ((message == null) ||(message.isEmpty())) {
            return;
        }
        mChatManager.sendChatMessage(message);
    }

    public void setAppStreamOnly(boolean appStreamOnly) {
        mAppStreamOnly = appStreamOnly;
    }

    public void showOverlay() {
        MainOverlay.sharedManager().showOverlay();
    }

    public void showNotificationControls(boolean show) {
        mShowNotificationControls = show;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        mCameraEnabled = cameraEnabled;
    }

    /**
     * Needs an active capture and a current context; without either it logs an error and returns.
     */
    public void startCameraActivity() {
        if (!mStreamManager.isCapturing()) {
            Log.e(TAG, "Error: Please start stream");
            return;
        }
        Context context = mContextManager.getContext();
        if (context == null) {
            Log.e(TAG, "Error: Context must be not null");
            return;
        }
        IntentManager.startCameraIntent(context);
    }

    /**
     * Same checks as startCameraActivity; capturing is passed through unchanged to the draw
     * intent.
     */
    public void startDrawActivity(boolean capturing) {
        if (!mStreamManager.isCapturing()) {
            Log.e(TAG, "Error: Please start stream");
            return;
        }
        Context context = mContextManager.getContext();
        if (context == null) {
            Log.e(TAG, "Error: Context must be not null");
            return;
        }
        IntentManager.startDrawIntent(context, capturing);
    }

    public Context getContext() {
        return mContextManager.getContext();
    }

    public void subscribeChatRecycler(RecyclerView recycler) {
        mChatManager.subscribeRecycler(recycler, mContextManager.getContext());
    }

    public void unsubscribeChatRecycler(RecyclerView recycler) {
        mChatManager.unsubscribeRecycler(recycler);
    }

    public long getMessageDisplayTime(){
        return mMessageDisplayTime;
    }

    public void setMessageDisplayTime(long messageDisplayTime){
        mMessageDisplayTime = messageDisplayTime;
    }

    public void setContext(Context context) {
        mContextManager.setContext(context);
    }

    /**
     * Called once capture may begin. The image receiver is attached to the API before screen share
     * starts, so frames produced by StreamManager have a destination. The overlay is built on the
     * UI thread through the SupportHelper, and only when mShowOverlay is set.
     */
    void startStreaming() {
        turnOnWakeLock();
        mSupportAPI.setImageReceiver(mStreamManager.getImageReceiver());
        mStreamManager.startScreenShare(mShareCallback);
        mDeviceInfoManager.startSystemInfoCollection();
        if(mShowOverlay) {
            UIThreadUtil.runOnUIThread(mHelper::buildOverlay);
        }

    }

    void stopRemoteControl() {
        if (mRemoteControlManager != null) {
            mRemoteControlManager.terminateRemoteControl();
        }
    }

    /**
     * After the stream quality changes, the remote-control manager, if it exists, is told to
     * resend its configuration.
     */
    void updateStreamQuality() {
        mStreamManager.updateStreamQuality();
        if (mRemoteControlManager != null) {
            mRemoteControlManager.triggerConfigurationUpdate();
        }
    }

    public SupportHelperPresenter(SupportHelper helper){
        mHelper = helper;
    }

    public void setTerminateCallback(TerminateCallback terminateCallback){
        mTerminateCallback = terminateCallback;
    }

    public void showConfirmationDialog() {
        DialogManager.showConfirmationDialog(mViewerName);
    }

    /**
     * Application context and back-to-app callback are set before createOverlay. The branded
     * default icon is used only when no image was set earlier through setWidgetImage.
     */
    public void buildOverlay(){
        MainOverlay.sharedManager().setContext(mContextManager.getApplicationContext());
        MainOverlay.sharedManager().setBackToAppCallback(mBackToAppCallback);
        MainOverlay.sharedManager().createOverlay();

        if (WidgetStyle.getOverlayIcon() == null) {
            setWidgetImage(R.drawable.ic_brand);
        }
    }

    /**
     * Client entry point. With an empty or null code, a manual code dialog collects one. A
     * successful connection shows the ask dialog, and consent calls requestScreenShare with the
     * stored callback. A connection failure shows a try-again dialog that receives mShareCallback.
     */
    public void connectSession(String code, @Nullable StartScreenShareCallback callback) {
        if (callback != null) {
            mShareCallback = callback;
        }
        ConnectionCallback connectionCallback = new ConnectionCallback() {
            @Override
            public void onSuccess(String viewerName, String imageUrl) {
                DialogManager.showAskDialog(mViewerName, new StartScreenShareCallback() {
                    @Override
                    public void onSuccess() {
                        requestScreenShare(mShareCallback);
                    }

                    @Override
                    public void onFailure(String reason) {
                        if (mShareCallback != null) {
                            mShareCallback.onFailure(reason);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String reason) {
                DialogManager.showTryAgainDialog("Connection error", reason, mShareCallback);
            }
        };
        // An entered code goes straight to the ConnectionCallback overload, so an empty entry does
        // not reopen this dialog; it is sent to the server as typed.
        if ((code == null) || (code.isEmpty())) {
            DialogManager.showManualCodeDialog(new CodeCallback() {
                @Override
                public void onCode(String code1) {
                    connectSession(code1, connectionCallback);
                }

                @Override
                public void onFailure() {
                    if (mShareCallback != null) {
                        mShareCallback.onFailure("Code must be not null");
                        mShareCallback = null;
                    }
                }
            });
            return;
        }
        // connectionCallback has static type ConnectionCallback, so this picks the other overload
        // rather than calling this method again.
        connectSession(code, connectionCallback);
    }

    /**
     * Disconnects the socket, then reports the decline once to the client callback and clears it;
     * with no callback, a dialog is shown instead.
     */
    public void denyScreenShare(){
        mSupportAPI.disconnectSocket();
        if(mShareCallback != null){
            mShareCallback.onFailure("Share Decline");
            mShareCallback = null;
        } else {
            DialogManager.showFailedDialog("Session Error", "Share decline");
        }
    }

    /**
     * stopScreenShare releases the managers and the wake lock first, then streaming is terminated,
     * the overlay is removed, and the saved session code and stream state are cleared.
     */
    public void endSession() {
        stopScreenShare();
        mStreamManager.terminateStreaming();
        MainOverlay.sharedManager().remove();

        SharedPrefData prefData = new SharedPrefData();
        prefData.clearSessionCode();
        prefData.clearStreamState();
    }

    public Context getApplicationContext() {
        return mContextManager.getApplicationContext();
    }

    public FeaturePolicy getFeaturePolicy() {
        return mSupportAPI.getMeetingConfig().getFeaturePolicy();
    }

    public void getNewImage(ScreenshotCallback screenshotCallback) {
        mStreamManager.captureScreenshot(screenshotCallback);
    }

    public String getViewerName(){
        return mViewerName;
    }
    public boolean isAppForeground() {
        return isAppForeground;
    }

    public boolean isAppStreamOnly() {
        return mAppStreamOnly;
    }

    public boolean isCameraEnabled() {
        return mCameraEnabled;
    }

    public boolean isNotificationControlsShown() {
        return mShowNotificationControls;
    }

    /**
     * False until a remote-control-enabled session has created a PluginManager.
     */
    public boolean isPluginAvailable() {
        if (mPluginManager != null) {
            return mPluginManager.pluginAvailable();
        }
        return false;
    }

    public boolean isSessionRunning() {
        return isSessionRunning;
    }

    public boolean isStreamPaused() {
        return mSupportAPI.isPaused();
    }

    public Application.ActivityLifecycleCallbacks lifecycleCallback() {
        return mContextManager.lifecycleCallback();
    }

    /**
     * The flag is cleared at once rather than waiting for the stream state callback. The toast and
     * overlay update happen only when the API is not already paused, so a repeated pause shows no
     * second toast. PAUSED is saved, and an "action_update" broadcast is sent through the
     * application context.
     */
    public void pauseScreenShare() {
        isSessionRunning = false;
        if (!mSupportAPI.isPaused()) {
            UIThreadUtil.runOnUIThread(() -> {
                Context context = mContextManager.getContext();
                if (context != null) {
                    Toast.makeText(context, R.string.screen_sharing_pause, Toast.LENGTH_SHORT).show();
                }
                if (mShowOverlay) {
                    MainOverlay.sharedManager().pauseStream();
                }
            });
        }
        mDeviceInfoManager.stopSystemInfoCollection();
        mStreamManager.pauseStreaming();
        SharedPrefData prefData = new SharedPrefData();
        prefData.saveStreamState(StreamState.PAUSED);

        Intent intent = new Intent("action_update");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * App-only streaming, or Android below LOLLIPOP (API 21), starts the stream service directly.
     * Otherwise a MediaProjection consent is requested through ScreenShareActivity, and
     * handleProjectionResult starts the service later. For example, API 28 with mAppStreamOnly
     * false takes the projection path.
     */
    public void requestScreenShare(@Nullable StartScreenShareCallback callback) {
        if (callback != null) {
            mShareCallback = callback;
        }
        Context appContext = mContextManager.getApplicationContext();
        if ((mAppStreamOnly) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            mStreamManager.startStreamService(appContext);
        } else {
            ScreenShareActivity.requestProjection(appContext);
        }
    }

    /**
     * Mirrors pauseScreenShare: the toast and overlay resume happen only if the API was paused,
     * ACTIVE is saved, and the same broadcast is sent.
     */
    public void resumeScreenShare() {
        isSessionRunning = true;
        if (mSupportAPI.isPaused()) {
            UIThreadUtil.runOnUIThread(() -> {
                Toast.makeText(mContextManager.getContext(), R.string.screen_sharing_resume, Toast.LENGTH_SHORT).show();
                if (mShowOverlay) {
                    MainOverlay.sharedManager().resumeStream();
                }
            });
        }
        mDeviceInfoManager.startSystemInfoCollection();
        mStreamManager.resumeStreaming();
        SharedPrefData prefData = new SharedPrefData();
        prefData.saveStreamState(StreamState.ACTIVE);

        Intent intent = new Intent("action_update");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Stored so that buildOverlay can pass it on later, and also handed to the overlay at once in
     * case it already exists.
     */
    public void setBackToAppCallback(BackToAppCallback callback) {
        mBackToAppCallback = callback;
        MainOverlay.sharedManager().setBackToAppCallback(callback);
    }

    public void setShowOverlay(boolean showOverlay) {
        mShowOverlay = showOverlay;
    }

    public void setStreamStateChangeCallback(StreamStateChangeCallback callback) {
        mStreamStateChangeCallback = callback;
    }

    public void setViewerJoinedCallBack(ViewerCallback viewerJoinedCallBack) {
        mViewerJoinedCallBack = viewerJoinedCallBack;
    }

    public void setViewerLeftCallBack(ViewerCallback viewerLeftCallBack) {
        mViewerLeftCallBack = viewerLeftCallBack;
    }

    /**
     * Loads the drawable through the current context's resources, then crops and applies it like
     * the Bitmap overload. buildOverlay uses this overload for the brand icon.
     */
    public void setWidgetImage(int resourceId) {
        Drawable drawable = mContextManager.getContext().getResources().getDrawable(resourceId);
        if (drawable != null) {
            WidgetStyle.setOverlayIcon(BitmapUtil.getCroppedBitmap(drawable));
            MainOverlay.sharedManager().imageChanged();
            return;
        }
        Log.e(TAG, "Can't take drawable by id " + resourceId);
    }

    public void showMessage(String message){
        MainOverlay.sharedManager().addMessage(message);
    }

    public void showSessionEndDialog(StopSessionCallback callback) {
        DialogManager.showSessionEndDialog(getViewerName(), callback);
    }

    /**
     * Each manager is null-checked because the plugin, remote-control and file managers exist only
     * after a session's callbacks created them. Chat history and recycler subscribers are cleared,
     * capture stops, and the wake lock is released last. The socket itself is left connected here.
     */
    public void stopScreenShare() {
        isSessionRunning = false;
        if (mChatManager != null) {
            mChatManager.clear();
            mChatManager.removeSubscribers();
        }
        if (mRemoteControlManager != null) {
            mRemoteControlManager.terminateRemoteControl();
        }
        if (mPluginManager != null) {
            mPluginManager.unRegisterPluginInstallReceiver();
        }
        if (mDeviceInfoManager != null) {
            mDeviceInfoManager.stopSystemInfoCollection();
        }
        if (mStreamManager != null) {
            mStreamManager.stopCapture();
        }
        releaseWakeLock();
    }

    /**
     * Sends the code together with the device manufacturer and model. onSocketClientCreated
     * arrives before success or failure and wires the session callbacks. On success, the code is
     * saved and the retry count reset. With a listener, the viewer name is stored and passed on
     * with the brand image; without one, which is the reconnect path, screen share is requested
     * directly. Queued chat messages are dispatched after either branch.
     */
    public void connectSession(String sessionCode, @Nullable final ConnectionCallback listener) {
        Log.d("Session_connect", "0.0 Presenter connecting session: ");

        ConnectData data = new ConnectData(sessionCode, "2.1.2", Build.MANUFACTURER, Build.MODEL);
        mSupportAPI.connectSession(data, new SupportConnectionCallback() {
            @Override public void onConnectionSuccess() {
                Log.d("Session_connect", "2.14 Presenter connection callback onSuccess");
                SharedPrefData prefData = new SharedPrefData();
                prefData.saveSessionCode(sessionCode);
                mReconnectAttempts = 0;
                if (listener != null) {
                    SessionConfig sessionConfig = mSupportAPI.getSessionConfig();
                    mViewerName = sessionConfig.getUserDescription();
                    listener.onSuccess(sessionConfig.getUserDescription(), sessionConfig.getBrandImg());
                } else {
                    requestScreenShare(null);
                }
                mChatManager.dispatchMessageQueue();
            }

            @Override public void onConnectionFailure(String error) {
                Log.d("Session_connect", "2.15 Presenter connection callback failure");
                // With a listener, the failure is reported and the saved session code cleared,
                // with no retry.
                if (listener != null) {
                    listener.onFailure(error);
                    SharedPrefData prefData = new SharedPrefData();
                    prefData.clearSessionCode();
                } else {
                    // Without a listener, retry a few times before ending the session
                    synchronized (SupportHelperPresenter.this) {
                        // Trace: attempts 0, 1 and 2 each wait, increment and reconnect, so after
                        // the third failed retry the count is 3 and the session is terminated. At
                        // most three retries are made, with roughly 30 seconds of waiting.
                        if (mReconnectAttempts < 3) {
                            try {
                                // Used as a timed pause: wait releases this presenter's monitor
                                // and blocks the calling thread for about 10 seconds, or less if
                                // notified.
                                SupportHelperPresenter.this.wait(10000);
                                Log.d("Session_connect",
                                        "Reconnect attempt " + mReconnectAttempts);
                                mReconnectAttempts++;
                                // The cast to ConnectionCallback chooses the retry overload,
                                // because a plain null would match both connectSession signatures.
                                SupportHelperPresenter.this.connectSession(sessionCode, (ConnectionCallback) null);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                SharedPrefData prefData = new SharedPrefData();
                                prefData.clearSessionCode();
                            }

                        } else {
                           handleSessionTerminated();
                        }
                    }
                }
            }

            @Override
            public void onSocketClientCreated() {
                Log.d("Session_connect", "2.5 Presenter SocketClient created callback");
                setSocketCallbacks();
            }
        });
    }

    /**
     * Returns null until a remote-control-enabled session has created a PluginManager.
     */
    PluginClient getPluginClient() {
        if (mPluginManager != null) {
            return mPluginManager.getPluginClient();
        }
        return null;
    }

    int getActivityCount() {
        return mContextManager.getCountActivity();
    }

    /**
     * The projection result is stored in StreamManager before the stream service is started with
     * the current context.
     */
    void handleProjectionResult(int resultCode, Intent data){
        Context context = mContextManager.getContext();
        mStreamManager.setMediaProjectionData(resultCode, data);
        mStreamManager.startStreamService(context);
    }

    public void setStreamImage(Bitmap bitmap) {
        mStreamManager.setStreamImage(bitmap);

    }

    /**
     * Hands the view to StreamManager; this class keeps no reference to it.
     */
    public void setSurfaceView(SurfaceView videoView) {
        mStreamManager.setSurfaceView(videoView);
    }

    /**
     * Ignored when no session has created a RemoteControlManager.
     */
    void setRemoteControlPermission(boolean permission) {
        if (mRemoteControlManager != null) {
            mRemoteControlManager.remoteControlPermission(permission);
        }
    }

    /**
     * Only stored here; isAppForeground returns it.
     */
    void setAppForeground(boolean appForeground) {
        isAppForeground = appForeground;
    }

    BackToAppCallback getBackToAppCallback() {
        return mBackToAppCallback;
    }
}

/*
 * Holds the mutable state of one sharing session and decides when screen tiles may be sent. The
 * constructor derives remote-control compatibility and plugin data from the SessionConfig,
 * broadcasts the room state and installs default stream settings. After that, start(), pause(),
 * resume() and end() flip the flags that canTransferTiles() checks. Only
 * setPreviousPackOfTilesSent(false) blocks the next pack; the block is lifted by that same setter
 * with true, by pause/resume, or by the polling timer. Socket data stored by setSocketInfo feeds
 * getSocketStartData and prepareFileTransfer, and a counter limits reconnect retries.
 */
package com.normerel.sdk.domain.entity.session;

import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.domain.entity.filetransfer.FileModel;
import com.normerel.sdk.domain.entity.filetransfer.TransferFileData;
import com.normerel.sdk.domain.entity.remotecontrol.PluginData;
import com.normerel.sdk.domain.entity.remotecontrol.PointerSettings;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlRequest;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlResponse;
import com.normerel.sdk.domain.entity.rest.ConnectData;
import com.normerel.sdk.domain.entity.rest.SessionConfig;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.domain.entity.rest.SocketStartData;
import com.normerel.sdk.domain.entity.socket.SocketInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class Session{
    /**
     * Number of timer ticks a pending pack may stay unconfirmed; the fourth consecutive pending
     * tick exceeds it and releases the block.
     */
    private final int MAX_POLLINGS = 3;
    private ConnectData connectData;
    private SessionConfig sessionConfig;
    private RemoteControlState remoteControlState;
    /**
     * Consecutive timer ticks that found previousPackOfTilesSent false; it is zeroed when a pack
     * is confirmed or when the timer releases the flag.
     */
    private int callbackDelay = 0;
    private boolean socketStartNew = false;
    private boolean allChannelsReady = false;
    private boolean sessionStarted = false;
    private boolean sessionPaused = false;
    private boolean socketPipeBroken = false;
    private boolean allFilesApprove = false;
    private int reconnectAttempts = 0;
    private StreamSettings streamSettings;
    private SocketInfo socketInfo;
    private boolean readyToSendScreenshot = false;
    private Timer callbackTimer;
    private boolean needsResizing = true;
    private Set<Viewer> viewers;
    private RoomState roomState;
    /**
     * Starts true so the first pack is not blocked; canTransferTiles refuses while it is false.
     */
    private boolean previousPackOfTilesSent = true;

    public Session(@NotNull ConnectData connectData,
                   @NotNull SessionConfig sessionConfig) {
        this.connectData = connectData;
        this.sessionConfig = sessionConfig;
        // Must exist before loadConfig, which stores PluginData into it.
        this.remoteControlState = new RemoteControlState();

        loadConfig(sessionConfig);
        viewers = new HashSet<>();
        roomState = new RoomState();
        roomState.broadcast();
        // Must run before the WebRTC check below, which reads streamSettings.
        initDefaultStreamSettings();
        // The timer is started only if WebRTC is disabled at this moment; later changes to the
        // setting neither start nor stop it.
        if(!streamSettings.isWebRtcEnabled()){
            startTrackingCallbacks();
        }
        allChannelsReady = false;
        socketStartNew = true;
        socketPipeBroken = false;
    }

    private void initDefaultStreamSettings(){
        streamSettings = new StreamSettings();
        // Quality and scale are later overridden by applyScreenConfig; WebRTC starts enabled with
        // its media inactive.
        streamSettings.setQuality(50);
        streamSettings.setScale(1);
        streamSettings.setSettingNumber(2);
        streamSettings.setLaserPointerSize(1);
        streamSettings.setLaserPointerColor("#f44034");
        streamSettings.setLoadPackages(false);
        streamSettings.setWebRtcEnabled(true);
        streamSettings.setWebRtcMediaActive(false);
    }

    private boolean isPreviousPackOfTilesSent(){ return previousPackOfTilesSent; }

    private void loadConfig(SessionConfig config) {
        String packageName = config.getPluginPackageName();
        String message = config.getPluginMessage();
        SessionFeatures features = config.getSessionFeatures();
        // Compatible only when both values are non-empty: a package name with a null or "" message
        // gives "incompatible". This mutates the features object that getSessionFeatures returns.
        if(packageName != null && !packageName.isEmpty() && message != null && !message.isEmpty()) {
            features.setRemoteControlCompatibility("compatible");
        } else {
            features.setRemoteControlCompatibility("incompatible");
        }
        String sessionId = config.getSessionId();
        // PluginData is built even from null values, so every call to loadConfig replaces the
        // plugin data.
        PluginData pluginData = new PluginData(packageName, message, sessionId);
        remoteControlState.setPluginData(pluginData);
    }

    /**
     * Writes one SEVERE line per failing condition, so one refusal can log several reasons. The
     * only caller passes true, so the no-viewers line is not written from there.
     */
    private void logIfCanNotTransfer(boolean hasViewers) {
        Logger logger = Logger.getLogger("Tiles_stream");
        if (!hasViewers) {
            logger.log(Level.SEVERE, "Can not Transfer Tiles - no viewers");
        }
        if (!readyToSendScreenshot) {
            logger.log(Level.SEVERE, "Can not Transfer Tiles - not readyToSendScreenshot");
        }
        if (isPaused()) {
            logger.log(Level.SEVERE, "Can not Transfer Tiles - session paused");
        }
        if (!previousPackOfTilesSent) {
            logger.log(Level.SEVERE, "Can not Transfer Tiles - previousPackOfTiles wasn't sent");
        }
        if (!sessionStarted) {
            logger.log(Level.SEVERE, "Session not started");
        }
    }

    private void startTrackingCallbacks() {
        callbackTimer = new Timer();
        // First tick after 1 s, then every 10 s. Example: a pack left unconfirmed is counted 1, 2,
        // 3, 4 on successive ticks, and on the fourth it is released, roughly 30 to 40 s after the
        // block began.
        callbackTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Before start(), after end() or while paused, ticks return early and
                // callbackDelay keeps its count.
                if(!isSessionStarted() || isPaused()){ return; }
                if(!isPreviousPackOfTilesSent()) {
                    callbackDelay++;
                    if (callbackDelay > MAX_POLLINGS) {
                        callbackDelay = 0;
                        setPreviousPackOfTilesSent(true);
                    }
                } else {
                    callbackDelay = 0;
                }
            }
        },1000, 10000);
    }


    /**
     * Replaces the config and recomputes compatibility and plugin data; stream settings, viewers
     * and connection flags are left as they are.
     */
    public void applyConfig(@NotNull SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
        loadConfig(sessionConfig);
    }

    public void applyScreenConfig(ScreenConfig config) {
        // Math.round snaps density to a whole number: density 2.6 gives 3 and scale 0.333, density
        // 1.4 gives scale 1.0, and density below 0.5 rounds to 0, giving Infinity.
        double scale = 1.0 / Math.round(config.getDensity());
        streamSettings.setScale(scale);
        streamSettings.setQuality(100);
    }

    public void approveAllFiles() {
        allFilesApprove = true;
    }

    public boolean areAllChannelsReady() {
        return allChannelsReady;
    }

    public boolean areThereAnyViewers() {
        return !viewers.isEmpty();
    }

    public boolean canTransferTiles() {
        // Viewers are not checked. Transfer needs start() to have been called, no pause, the ready
        // flag set, and the last pack confirmed.
        boolean result = readyToSendScreenshot &&
                !isPaused() &&
                isPreviousPackOfTilesSent() &&
                isSessionStarted();
        if(!result) {
            logIfCanNotTransfer(true);
        }
        return result;
    }

    public void connectionLost() {
        socketPipeBroken = true;
    }

    public void connectionRestored() {
        socketPipeBroken = false;
    }

    /**
     * Clearing sessionStarted also makes canTransferTiles false and stops the timer ticks from
     * counting.
     */
    public void end(){
        sessionStarted = false;
        stop();
    }

    public ConnectData getConnectData() {
        return connectData;
    }

    /**
     * Returns a RoomState built with its copy constructor, not the held instance.
     */
    public RoomState getRoomStateCopy() { return new RoomState(roomState); }

    public SessionFeatures getSessionFeatures() {
        return sessionConfig.getSessionFeatures();
    }

    /**
     * Override and reconnect tokens are added only after setSocketInfo; before that, start data
     * carries the session id, token, endpoint and features alone.
     */
    public SocketStartData getSocketStartData() {
        SocketStartData startData = new SocketStartData();
        startData.setCode(sessionConfig.getSessionId());
        startData.setHostAuthToken(sessionConfig.getHostAuthToken());
        startData.setSocketEndpoint(sessionConfig.getServers().getSupport().getEndpoint());
        startData.setSessionFeatures(sessionConfig.getSessionFeatures());
        if(socketInfo != null) {
            startData.setOverrideToken(socketInfo.getOverrideToken());
            startData.setReconnectToken(socketInfo.getReconnectToken());
        }
        return startData;
    }

    public StreamSettings getStreamSettings(){
        // Restores the default colour if it was set to null, then returns the live object, so
        // callers' changes affect this session.
        if(streamSettings.getLaserPointerColor() == null){
            streamSettings.setLaserPointerColor("#f44034");
        }
        return streamSettings;
    }

    public String getViewerName() {
        return  sessionConfig.getUserDescription();
    }

    public boolean isAllFilesApprove() {
        return allFilesApprove;
    }

    public boolean isNeedsResizing() {
        return needsResizing;
    }

    public boolean isPaused() {
        return sessionPaused;
    }

    public boolean isRemoteControlActivated() {
        return remoteControlState.isActivated();
    }

    public boolean isRemoteControlPermissionRequestPending() {
        return remoteControlState.isPermissionRequestPending();
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    public boolean isSocketPipeBroken() {
        return socketPipeBroken;
    }

    public boolean isSocketStartNew() {
        return socketStartNew;
    }

    public boolean isWebRtcActive(){ return streamSettings.isWebRtcMediaActive(); }

    public boolean isWebRtcEnabled(){
        return streamSettings.isWebRtcEnabled();
    }

    public boolean packagesInfoNotSent(){
        // True until the status is "loaded"; a null status would throw.
        return !roomState.getAppManifestStatus().equals("loaded");
    }

    /**
     * Clears any pending-pack block and requests resizing, so streaming after resume() is neither
     * blocked nor sent at a stale size.
     */
    public void pause() {
        roomState.pause();
        sessionPaused = true;
        previousPackOfTilesSent = true;
        needsResizing = true;
    }

    /**
     * setSocketInfo must have been called first; otherwise socketInfo is null and this throws
     * NullPointerException.
     */
    public TransferFileData prepareFileTransfer(@NotNull FileModel model) {
        return new TransferFileData(sessionConfig.getServers().getSupport().getEndpoint(),
                socketInfo.getSocketId(),
                sessionConfig.getHostAuthToken(),
                sessionConfig.getSessionId(),
                model);
    }

    public void reconnectAttempted(boolean success) {
        // Success resets the count. Two failures leave 2, so a retry is still available; a third
        // failure makes reconnectAvailable false.
        reconnectAttempts = success ? 0 : reconnectAttempts + 1;
    }

    public boolean reconnectAvailable() {
        return reconnectAttempts < 3;
    }

    public RemoteControlResponse remoteControlDeclined() {
        return remoteControlState.decline();
    }

    public RemoteControlResponse remoteControlGranted() {
        return remoteControlState.grant();
    }

    public RemoteControlRequest remoteControlRequested(String cid, String operation) {
        // The int state returned by requestPermission goes into PointerSettings together with the
        // current scale, pointer colour and pointer size.
        int pluginState = remoteControlState.requestPermission(cid, operation);
        PointerSettings settings = new PointerSettings(pluginState, isWebRtcEnabled(),
                streamSettings.getScale(),
                streamSettings.getLaserPointerColor(), streamSettings.getLaserPointerSize());
        RemoteControlRequest request = new RemoteControlRequest(settings,
                sessionConfig.getUserDescription(),
                remoteControlState.getPluginData());
        return request;
    }

    /**
     * Broadcasts the room state as the constructor does, and resets the same flags as pause() so
     * the next pack is sent in full.
     */
    public void resume() {
        roomState.broadcast();
        sessionPaused = false;
        previousPackOfTilesSent = true;
        needsResizing = true;
    }

    public void setAllChannelsReady(boolean value) {
        allChannelsReady = value;
    }

    public void setAppManifestProgress(String newValue) {
        roomState.setAppManifestProgress(newValue);
    }
    public void setAppManifestStatus(String newValue) {
        roomState.setAppManifestStatus(newValue);
    }

    /**
     * A null Boolean throws NullPointerException on unboxing.
     */
    public void setNeedsResizing(Boolean needsResizing) {
        this.needsResizing = needsResizing;
    }

    public void setPreviousPackOfTilesSent(boolean previousPackOfTilesSent) {
        this.previousPackOfTilesSent = previousPackOfTilesSent;
        // Confirming a pack also zeroes the timer's counter, so a later block gets the full number
        // of ticks.
        if (previousPackOfTilesSent) {
            callbackDelay = 0;
        }
    }

    public void setReadyToSendScreenshot(boolean value) {
        readyToSendScreenshot = value;
    }

    public void setSocketInfo(SocketInfo socketInfo) {
        this.socketInfo = socketInfo;
    }

    public void setSocketStartNew(boolean value) {
        socketStartNew = value;
    }

    /**
     * Sets the ready flag too; setReadyToSendScreenshot can clear it again afterwards.
     */
    public void start() {
        sessionStarted = true;
        readyToSendScreenshot = true;
    }

    public void stop(){
        roomState.stop();
    }

    public void updateRemoteControlCapability(String value) {
        // Overrides the value that loadConfig computed; a later applyConfig recomputes it from the
        // new config.
        sessionConfig.getSessionFeatures().setRemoteControlCompatibility(value);
    }

    public void viewerJoined(Viewer viewer) {
        // Viewer does not override equals, so the set compares by identity. viewerLeft must be
        // given the same instance.
        viewers.add(viewer);
    }

    public void viewerLeft(Viewer viewer) { viewers.remove(viewer); }

}

/*
 * Runs the host side of a screen-sharing session over a socket transport. connectSocket builds the
 * transport and connects it, and the connect acknowledgement creates the channel objects
 * (initChannels) and subscribes them (subscribeChannels). When the transport reports every channel
 * ready, the stored pause flag is reconciled with the server's room state. Screen frames flow from
 * the ImageReceiver through doSendImage, which diffs each frame against the last sent bitmap, then
 * through sendTiles, which resizes the remote viewport first when flagged, and finally through
 * doSendTiles, which publishes the pack on the tiles channel. One shared MeetingState holds the
 * paused, pipe-broken, needs-resizing and pack-in-flight flags read by the background
 * SendImageThread and by the socket callbacks. Most channel fields stay null until the connect
 * acknowledgement arrives, so most public calls need connectSocket to have completed.
 */
package com.normerel.sdk.network.api.socket;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.Log;

import com.normerel.sdk.network.api.FeaturePolicy;
import com.normerel.sdk.network.api.MeetingConfig;
import com.normerel.sdk.network.api.callback.ChatMessageCallback;
import com.normerel.sdk.network.api.callback.FileUploadCallback;
import com.normerel.sdk.network.api.callback.InfoSendCallback;
import com.normerel.sdk.network.api.callback.RemoteControlRequestCallback;
import com.normerel.sdk.network.api.callback.StreamSettingsCallback;
import com.normerel.sdk.network.api.callback.TerminateCallback;
import com.normerel.sdk.network.api.callback.WebRtcApiCallback;
import com.normerel.sdk.network.api.event.EventReceiver;
import com.normerel.sdk.network.api.image.BitmapTile;
import com.normerel.sdk.network.api.image.ImageReceiver;
import com.normerel.sdk.network.api.image.SIBitmapHelper;
import com.normerel.sdk.network.api.logger.SdkTimingLogger;
import com.normerel.sdk.network.api.logger.UplinkSpeedMeasurer;
import com.normerel.sdk.network.api.model.InfoSupportSocket;
import com.normerel.sdk.network.api.model.SessionConfig;
import com.normerel.sdk.network.api.socket.attendees.AttendeeHelper;
import com.normerel.sdk.network.api.socket.attendees.Viewer;
import com.normerel.sdk.network.api.socket.attendees.Viewers;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.channel.SyncMode;
import com.normerel.sdk.network.socket.channel.channels.ChatChannel;
import com.normerel.sdk.network.socket.channel.channels.ConnectionsChannel;
import com.normerel.sdk.network.socket.channel.channels.FileTransferChannel;
import com.normerel.sdk.network.socket.channel.channels.HostCommandsChannel;
import com.normerel.sdk.network.socket.channel.channels.JanusChannel;
import com.normerel.sdk.network.socket.channel.channels.LaserPointerChannel;
import com.normerel.sdk.network.socket.channel.channels.PermissionGrantChannel;
import com.normerel.sdk.network.socket.channel.channels.PermissionRequestChannel;
import com.normerel.sdk.network.socket.channel.channels.RemoteControlChannel;
import com.normerel.sdk.network.socket.channel.channels.RoomSettingsChannel;
import com.normerel.sdk.network.socket.channel.channels.RoomStateChannel;
import com.normerel.sdk.network.socket.channel.channels.StreamSettingsChannel;
import com.normerel.sdk.network.socket.channel.channels.SystemAppsChannel;
import com.normerel.sdk.network.socket.channel.channels.SystemChannel;
import com.normerel.sdk.network.socket.channel.channels.TilesChannel;
import com.normerel.sdk.network.socket.channel.channels.ViewersChannel;
import com.normerel.sdk.network.socket.channel.channels.ViewportChannel;
import com.normerel.sdk.network.socket.dto.ChatMessage;
import com.normerel.sdk.network.socket.dto.ClientMetrics;
import com.normerel.sdk.network.socket.dto.Connection;
import com.normerel.sdk.network.socket.dto.DeviceSystemInfo;
import com.normerel.sdk.network.socket.dto.FilesWrapper;
import com.normerel.sdk.network.socket.dto.InputEvent;
import com.normerel.sdk.network.socket.dto.PackagesInformation;
import com.normerel.sdk.network.socket.dto.PeerConfig;
import com.normerel.sdk.network.socket.dto.State;
import com.normerel.sdk.network.socket.dto.StreamSettings;
import com.normerel.sdk.network.socket.dto.Tiles;
import com.normerel.sdk.network.socket.network.SocketTransport;
import com.normerel.sdk.network.socket.network.SocketTransportConfig;
import com.normerel.sdk.network.socket.security.Identity;
import com.normerel.sdk.util.BitFlagsUtil;
import com.normerel.sdk.util.SharedPrefData;

import io.socket.client.Ack;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SocketClient {

    private static final String TAG = SocketClient.class.getCanonicalName();

    /**
     * Compared with the "code" field of the connect acknowledgement in setupSocketNew. A match
     * reports a failure through streamCallBack and skips channel creation entirely.
     */
    private final int HOST_ALREADY_CONNECTED_ERROR = 4032;

    /**
     * Passed to hostCommandsChannel.setHostTimeout once the host-commands subscription completes.
     */
    private final long HOST_TIMEOUT = 180000L;

    /**
     * The core channels are created in initChannels after the connect acknowledgement. The chat,
     * permission and file-transfer channels are created only when their feature is enabled, and
     * the laser-pointer and remote-control channels only when a matching permission is granted, so
     * any of these may stay null.
     */
    private ChatChannel chatChannel;
    private Config channelsConfig;
    private ConnectionsChannel connectionsChannel;
    private HostCommandsChannel hostCommandsChannel;
    private JanusChannel janusChannel;
    private LaserPointerChannel laserPointerChannel;
    /**
     * Replaced by a new instance on each connectSocket call, and the channels are rebuilt against
     * it in the connect acknowledgement.
     */
    protected SocketTransport transport;
    private RemoteControlChannel remoteControlChannel;
    private RoomStateChannel roomStateChannel;
    private RoomSettingsChannel roomSettingsChannel;
    private ViewersChannel viewersChannel;
    private StreamSettingsChannel streamSettingsChannel;
    private TilesChannel tilesChannel;
    private ViewportChannel viewportChannel;

    /**
     * Listener fields are assigned through the setters and may be null. Most call sites check for
     * null first, but remoteControlRequestCallback is called directly when a permission request or
     * grant arrives, so it must be set before remote control is enabled.
     */
    private TerminateCallback terminateCallback;
    private ViewerCallback viewerJoinedCallBack;
    private ViewerCallback viewerLeftCallBack;

    private RemoteControlRequestCallback remoteControlRequestCallback;
    /**
     * Called without a null check in setupSocketNew, pauseSession, resumeSession and the
     * channels-ready callback, so the constructor argument must not be null.
     */
    private final StreamCallback streamCallBack;
    private StreamSettingsCallback streamSettingsCallback;
    private ChatMessageCallback chatMessageCallback;
    private FileUploadCallback fileUploadCallback;
    private WebRtcApiCallback webRtcApiCallback;

    /**
     * Frame source for every tile pack. sendInitialTiles dereferences it without a check, so it
     * must be set before that call.
     */
    private ImageReceiver mImageReceiver;
    private EventReceiver mEventReceiver;

    /**
     * Holds the socket id taken from the connect acknowledgement. The file-transfer channel uses
     * it to ignore files this client uploaded itself.
     */
    private InfoSupportSocket socketInfo;
    private SessionConfig supportConfig;

    /**
     * At most one sender runs at a time: startImagesScheduler returns early while this is
     * non-null, and requestStop sets it back to null.
     */
    private SendImageThread sendImageThread;
    private MeetingConfig meetingConfig;
    private PermissionRequestChannel permissionRequestChannel;
    private PermissionGrantChannel permissionGrantChannel;
    /**
     * Shared flag holder taken from meetingConfig. It is read and written by the sender thread,
     * the socket callbacks and the public methods alike.
     */
    private MeetingState meetingState;
    /**
     * Reference frame for the diff in doSendImage. pauseSession and setupSocketNew reset it to
     * null, so the next frame is compared against a freshly generated dummy bitmap.
     */
    private Bitmap lastSentBitmap;
    /**
     * Created in subscribeChannels. pauseSession, resumeSession and doSendTiles use it without a
     * null check, so they need the connect acknowledgement to have been processed.
     */
    private UplinkSpeedMeasurer mSpeedMeasurer;
    private Timer initialTilesTimer;

    public SocketClient(SessionConfig sessionConfig,
                        InfoSupportSocket infoSupportSocket,
                        MeetingConfig meetingConfig,
                        StreamCallback streamCallBack) {
        this.supportConfig = sessionConfig;
        this.socketInfo = infoSupportSocket;
        this.streamCallBack = streamCallBack;
        this.meetingConfig = meetingConfig;
        this.meetingState = meetingConfig.getMeetingState();
        // Cleared here so that sendChatMessage ignores messages until the transport's
        // channels-ready callback sets the flag again.
        this.meetingState.setAllChannelsReady(false);
    }

    /**
     * Tells the server that the stream started, passing the WebRTC flag. The session-started flag,
     * the caller's ack and tile sending all wait for the server's acknowledgement.
     */
    public void activateRoom(Ack ack) {
        Boolean webrtcActive = meetingConfig.getStreamSettings().isWebRtcEnabled();
        // A null Boolean counts as false, because passing it on unboxed would throw.
        if(webrtcActive == null) {
            webrtcActive = false;
        }
        hostCommandsChannel.setStreamStarted(webrtcActive, args -> {
            meetingState.setSessionStarted(true);
            if (ack != null) ack.call(args);
            // Starts tile sending only when WebRTC is off and the state allows tile transfer (see
            // startImageSending).
            startImageSending();
        });
    }

    /**
     * Synchronized with doSendTiles and sendTiles on this instance. The ack reaches doSendTiles
     * only when a pack is actually handed on. On the early returns (no receiver, no frame, tile
     * failure, unchanged frame) it is never called.
     */
    private synchronized void doSendImage(Ack ack) {
        SdkTimingLogger timings = new SdkTimingLogger("Normerel.sdk.logger", "doSendImage");
        if (mImageReceiver == null) return;
        Bitmap newBitmap = mImageReceiver.getImage();
        if (newBitmap == null){
            return;
        }

        Log.i("newImage socket", MessageFormat.format("new image size: {0}x{1}", newBitmap.getWidth(), newBitmap.getHeight()) +
                " Thread: " + Thread.currentThread().getId());

        timings.addSplit("getImage");

        // With no reference frame yet, a dummy bitmap of the new frame's size stands in, so the
        // comparison always has two bitmaps of matching dimensions.
        if (lastSentBitmap == null) {
            lastSentBitmap = SIBitmapHelper.generateDummyBitmap(newBitmap.getWidth(), newBitmap.getHeight());
            timings.addSplit("generateDummyBitmap");
        }
        try {
            // A failure while generating tiles is logged and the frame is skipped.
            SIBitmapHelper.compareAndGenerateTiles(lastSentBitmap, newBitmap);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        // Bitmap.sameAs compares dimensions, configuration and pixel data. Once
        // initialTilesWasSent is true the condition holds for every frame, so unchanged frames are
        // skipped only until the initial pack has been acknowledged.
        boolean sameAs = newBitmap.sameAs(lastSentBitmap);
        timings.addSplit("checkIfImageSameAs");
        if (!sameAs || meetingState.isInitialTilesWasSent()) {
            // Marks a pack as in flight. It is set back to true by the doSendTiles
            // acknowledgement, by sendTiles when the pipe is broken, by the tiles channel
            // subscription, and by pause and resume.
            meetingState.setPreviousPackOfTilesSent(false);

            // The size check runs only when no resize is already pending. A pending resize stays
            // set until the viewport acknowledgement in sendTiles clears it.
            if(!meetingState.isNeedsResizing()) {
                boolean isNeedResize = true;
                try {
                    // Example: a last frame of 1080x1920 and a new frame of 1920x1080 give true.
                    // Equal sizes give false. If the NullPointerException path runs, the default
                    // of true is kept.
                    isNeedResize = !(lastSentBitmap.getWidth() == newBitmap.getWidth() && lastSentBitmap.getHeight() == newBitmap.getHeight());
                    Log.d("Viewport resize:  ", MessageFormat.format("Resizing needed {0}. LAST bitmap: Width {1}, Height {2}. NEW bitmap: Width {3}, Height {4}.",
                            isNeedResize, lastSentBitmap.getWidth(), lastSentBitmap.getHeight(), newBitmap.getWidth(), newBitmap.getHeight()));

                } catch (NullPointerException e) {
                    Log.e("Viewport resize:", " lastSentBitmap is null");
                }
                meetingState.setNeedsResizing(isNeedResize);
                timings.addSplit("resizeImage");
            }

            // Reads the tiles produced by the compareAndGenerateTiles call above. The log line
            // counts a null list as "0".
            List<BitmapTile> newTiles = SIBitmapHelper.tiles();
            String tag = "Sending tiles: " + (newTiles != null ? newTiles.size() : "0");
            Log.i(TAG, tag);
            sendTiles(newTiles, newBitmap.getWidth(), newBitmap.getHeight(), timings, ack);
            timings.addSplit(tag);
            // The new frame becomes the reference as soon as it is handed off, before its pack is
            // acknowledged, so the next frame is diffed against it.
            lastSentBitmap = newBitmap;
        }
    }

    /**
     * Encodes every non-null tile at the current stream quality and stamps all tiles of the pack
     * with one timestamp. The encoded sizes are summed into the speed measurer. When the tiles
     * channel acknowledges, the timing is recorded and the pack is marked as delivered.
     */
    private synchronized void doSendTiles(List<BitmapTile> tiles, SdkTimingLogger timings, Ack ack) {
        Tiles listOfTiles = new Tiles();
        long timestamp = System.currentTimeMillis();
        // The byte counter is reset for each pack, so the measurement added in the acknowledgement
        // covers only this pack's bytes.
        mSpeedMeasurer.dropByteCounter();
        for (BitmapTile tile : tiles) {
            if (tile != null) {
                byte[] strData = tile.toBinary(meetingConfig.getStreamSettings().getQuality());
                listOfTiles.addTile(
                        tile.getId(),
                        tile.getX(),
                        tile.getY(),
                        tile.getWidth(),
                        tile.getHeight(),
                        strData,
                        timestamp
                );
                mSpeedMeasurer.appendByteCounter(strData.length);
            }
        }
        timings.addSplit("Create listOfTiles " + tiles.size());
        tilesChannel.setTiles(listOfTiles, args -> {
            timings.addSplit("Tiles sent");
            // The value logged under "Tiles sent" is passed to the speed measurer, pairing it with
            // the byte count gathered in the loop above.
            long time = timings.getSplit("Tiles sent");
            mSpeedMeasurer.addMeasurement(time);
            meetingState.setPreviousPackOfTilesSent(true);
            Log.i("Tiles_stream", "Tiles pack sent");
            // The caller's ack is called with no arguments, whatever the server returned.
            if (ack != null) ack.call();
        });
    }

    /**
     * socketStartNew makes the next Janus onReady request a peer config, and clearing the
     * broken-pipe flag lets sendTiles publish again. A fresh transport is built each time.
     */
    public void connectSocket() {
        Log.d("Session_connect", "2.6 Connecting SocketClient ");
        meetingState.setSocketStartNew(true);
        meetingState.setSocketPipeBroken(false);
        initSocketTransport();
        setupSocketNew();
    }

    public void declineRemoteControlPermission() {
        meetingState.setPermissionRequestPending(false);
        permissionGrantChannel.declineRemoteControlPermission();
    }

    /**
     * Stops the sender thread first so no further packs are queued. Then it detaches the
     * transport's listeners, closes the connection and stops the metric sending. The channel
     * objects are left in place, and the next connectSocket replaces them.
     */
    public void disconnectSocket() {
        Log.d("Session_connect", "2.16 Socket disconnect manual");
        if (sendImageThread != null) {
            sendImageThread.requestStop();
            sendImageThread = null;
        }

        if (transport != null) {
            transport.off();
            transport.getConnection().disconnect();
        }

        if (mSpeedMeasurer != null) mSpeedMeasurer.stopMeasurementsSending();

        // Blocks sendChatMessage until a later channels-ready callback.
        meetingState.setAllChannelsReady(false);
    }

    public void emitIceCandidates(ArrayList<JSONObject> candidates) {
        Log.d("Session_connect", "3.16 IceCandidate emit");
        janusChannel.emitIceCandidate(candidates);
    }

    public void emitPresenterOffer(String sdpData, @Nullable Ack ack) {
        Log.d("Session_connect", "3.14 PresenterOffer emit");
        janusChannel.emitPresenterOffer(sdpData, ack);
    }

    /**
     * The room-state stop and the endMeeting command are sent right away, but the teardown (sender
     * stop, transport terminate, alive and started flags) happens only in the endMeeting
     * acknowledgement. The receiver's image is cleared immediately. If hostCommandsChannel is
     * still null, none of the teardown runs.
     */
    public void endSession() {
        String appManifestStatus = this.meetingConfig.getAppManifestStatus();

        if(roomStateChannel!=null){
            roomStateChannel.stop(appManifestStatus, null);
        }

        if(hostCommandsChannel!=null){
            hostCommandsChannel.endMeeting(args -> {
                setStopScreenSharingState();
                if (sendImageThread != null) sendImageThread.requestStop();
                if (transport != null) transport.terminate();
                meetingState.setAlive(false);
                meetingState.setSessionStarted(false);
            });
        }

        if (mImageReceiver != null) {
            mImageReceiver.clearImage();
        }
    }

    public String getSocketId() {
        return socketInfo.getSocketId();
    }

    /**
     * The request channel's mode is read before granting. After the grant acknowledgement, the
     * matching laser-pointer or remote-control channel is set up. This needs the remote-control
     * feature, which creates both permission channels.
     */
    public void grantRemoteControlPermission() {
        meetingState.setPermissionRequestPending(false);
        int mode = this.permissionRequestChannel.getRemoteControlMode();
        permissionGrantChannel.grantRemoteControlPermission(args -> startRemoteControlSession(mode));
    }

    public boolean isPaused() {
        return meetingState.isSessionPaused();
    }

    public boolean isSocketPipeBroken() {
        return meetingState.isSocketPipeBroken();
    }

    public void kickAttendee(String uuid) {
        hostCommandsChannel.kickAttendee(uuid);
    }

    /**
     * The order of steps matters. The paused flag is set before requestStop, so the sender thread
     * sees it when its loop exits and sends the pause frame. Clearing lastSentBitmap makes the
     * first frame after a resume diff against a dummy bitmap.
     */
    public void pauseSession() {
        lastSentBitmap = null;

        meetingState.setSessionPaused(true);

        if (sendImageThread != null) {
            meetingState.setPreviousPackOfTilesSent(true);
            sendImageThread.requestStop();
            sendImageThread = null;
        }

        // mSpeedMeasurer must already exist, which holds only after the connect acknowledgement
        // ran subscribeChannels.
        mSpeedMeasurer.stopMeasurementsSending();

        String appManifestStatus = this.meetingConfig.getAppManifestStatus();
        // onStreamPause fires only after the server acknowledges the pause.
        roomStateChannel.pause(appManifestStatus, args ->{
            streamCallBack.onStreamPause();
        });
    }

    /**
     * Wraps the callback so that a null callback is allowed, and forwards the server's
     * acknowledgement arguments unchanged.
     */
    public void resizeViewPort(int width, int height, Ack callback) {
        viewportChannel.resizeViewPort(width, height, ack -> {
            if (callback != null) callback.call(ack);
        });
    }

    /**
     * needsResizing forces the first pack after a resume to resize the viewport first. Marking the
     * previous pack as sent clears any in-flight state left over from the pause.
     */
    public void resumeSession() {
        meetingState.setSessionPaused(false);
        meetingState.setNeedsResizing(true);
        meetingState.setPreviousPackOfTilesSent(true);

        startImageSending();

        // The measurer is restarted only when it is not already sending, so repeated resumes do
        // not start it twice.
        if (!mSpeedMeasurer.isMeasurerSends()) mSpeedMeasurer.startMeasurementsSending(roomStateChannel);

        String appManifestStatus = this.meetingConfig.getAppManifestStatus();
        roomStateChannel.resume(appManifestStatus, args -> streamCallBack.onStreamResume());
    }

    /**
     * Until the channels-ready callback has fired, the message is dropped and the callback is
     * never invoked.
     */
    public void sendChatMessage(ChatMessage message, Ack callback) {
        if (this.meetingState.isAllChannelsReady()) {
            chatChannel.sendChatMessage(message, callback);
        }
    }

    /**
     * A new SystemAppsChannel is built on each call. Each progress report stores its status in
     * meetingConfig and publishes it, with the percentage, through the room state channel.
     */
    public void sendDevicePackageInfo(PackagesInformation packagesInformation) {
        SystemAppsChannel systemAppsChannel = new SystemAppsChannel(transport, channelsConfig);
        systemAppsChannel.sendDevicePackageInfo(packagesInformation, (status, percent) -> {
            updatePackageInfoSendingState(status, percent, null);
        });
    }

    public void sendIceConnectionStopCommand() {
        janusChannel.sendStopCommand();
    }

    /**
     * Sets the start-sharing flags, so the first pack resizes the viewport. A new thread then
     * waits for a frame and sends it. Unlike scheduleInitialTileSending, this sets the
     * initial-sending flag without arming the 5000 ms reset.
     */
    public void sendInitialTiles(Ack ack){
        setStartScreenSharingState();
        Thread thread = new Thread(() -> {
            SIBitmapHelper.setInitialSending(true);
            // Polls every 100 ms until a frame exists or screen sharing is stopped. An interrupt
            // ends the wait. mImageReceiver must be set before this is called.
            while (mImageReceiver.getImage()==null && meetingState.isReadyToSendScreenshot()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Re-checked after the wait, because stopScreenSharing may have cleared the flag
            // meanwhile. In that case nothing is sent and the ack is never called.
            if(meetingState.isReadyToSendScreenshot()) {
                doSendImage(args -> {
                    // initialTilesWasSent becomes true only after the tiles channel acknowledges
                    // the pack. From then on, doSendImage sends every frame, even unchanged ones.
                    meetingState.setInitialTilesWasSent(true);
                    if(ack!=null)ack.call();
                });
            }
        });
        thread.start();
    }

    public void sendSystemInfo(DeviceSystemInfo info) {
        try {
            // A new SystemChannel is built on each call, bound to the current transport and
            // channel config.
            SystemChannel systemChannel = new SystemChannel(transport, channelsConfig);
            systemChannel.sendSystemInfo(info);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    public void setChatMessageCallback(ChatMessageCallback callback) {
        chatMessageCallback = callback;
    }

    public void setEventReceiver(EventReceiver eventReceiver) {
        mEventReceiver = eventReceiver;
    }

    public void setFileUploadCallback(FileUploadCallback callback) {
        fileUploadCallback = callback;
    }

    public void setImageReceiver(ImageReceiver receiver) {
        mImageReceiver = receiver;
    }

    public void setRemoteControlRequestCallback(RemoteControlRequestCallback callback) {
        remoteControlRequestCallback = callback;
    }

    public void setStreamSettingsCallback(StreamSettingsCallback streamSettingsCallback){
        this.streamSettingsCallback = streamSettingsCallback;
    }

    public void setTerminateCallback(TerminateCallback callback) {
        this.terminateCallback = callback;
    }

    public void setViewerJoinedCallBack(ViewerCallback viewerJoinedCallBack) {
        this.viewerJoinedCallBack = viewerJoinedCallBack;
    }

    public void setViewerLeftCallBack(ViewerCallback viewerLeftCallBack) {
        this.viewerLeftCallBack = viewerLeftCallBack;
    }

    public void setWebRtcApiCallback(WebRtcApiCallback webRtcApiCallback) {
        this.webRtcApiCallback = webRtcApiCallback;
    }

    /**
     * streamSettingsChannel exists only after the connect acknowledgement, so this needs
     * connectSocket to have completed.
     */
    public void setWebRtcEnabled(boolean enabled, Ack callback) {
        streamSettingsChannel.setWebRtcEnabled(enabled, callback);
    }

    /**
     * Clearing the ready flag also ends the wait loop in sendInitialTiles. If the session is
     * paused when the sender thread exits, that thread still sends its pause frames.
     */
    public void stopScreenSharing() {
        setStopScreenSharingState();
        if (sendImageThread != null) sendImageThread.requestStop();
        if (mImageReceiver != null) mImageReceiver.clearImage();
    }

    /**
     * The unsubscribe for the given mode runs only after the server acknowledges the termination.
     */
    public void terminateRemoteSession(int mode) {
        permissionGrantChannel.terminateRemoteControlSession(args -> unsubscribeRemoteSession(mode));
    }

    /**
     * The mode numbers match startRemoteControlSession: 1 is the laser pointer and 2 is remote
     * control. Any other value, or a channel that was never created, does nothing.
     */
    public void unsubscribeRemoteSession(int mode) {
        switch (mode) {
            case 1:
                if (laserPointerChannel != null) laserPointerChannel.unSubscribe();
                break;
            case 2:
                if (remoteControlChannel != null) remoteControlChannel.unSubscribe();
                break;
        }
    }

    public void updatePackageInfoSendingState(String status, float percent, @Nullable InfoSendCallback callback) {
        // The status is stored before publishing, so the room state calls that read
        // getAppManifestStatus later send this latest value.
        meetingConfig.setAppManifestStatus(status);
        roomStateChannel.setPackageInfoSendingState(status, percent, args -> {
            if (callback != null) callback.infoSend();
        });
    }

    /**
     * Sends client metrics over the host-commands channel. Before the connect acknowledgement that
     * field is null, and the resulting NullPointerException is printed and swallowed.
     */
    public void sendSystemInfo(ClientMetrics clientMetrics) {
        try {
            hostCommandsChannel.sendSystemInfo(clientMetrics);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs in the connect acknowledgement, so every reconnect through connectSocket rebuilds these
     * channels against the new transport. All channels share one Config instance. Chat, permission
     * and file-transfer channels are created in their own subscribe methods instead.
     */
    private void initChannels() {
        Log.d("Session_connect", "2.10 Channels initialization");
        channelsConfig = new Config();
        channelsConfig.ownerEditOnly = false;
        channelsConfig.nonDurabile = true;
        channelsConfig.noStorage = false;
        channelsConfig.presence = false;
        channelsConfig.syncMode = SyncMode.EAGER;

        State roomStateDto = new State();
        // The initial room state is marked as broadcasting and carries the current manifest
        // status.
        roomStateDto.broadcast();
        roomStateDto.setAppManifestStatus(meetingConfig.getAppManifestStatus());

        roomStateChannel = new RoomStateChannel(transport, channelsConfig, roomStateDto);

        connectionsChannel = new ConnectionsChannel(transport, channelsConfig);
        roomSettingsChannel = new RoomSettingsChannel(transport, channelsConfig);
        viewersChannel = new ViewersChannel(transport, channelsConfig);

        StreamSettings streamSettingsDto = new StreamSettings();
        streamSettingsChannel = new StreamSettingsChannel(transport, channelsConfig, streamSettingsDto);

        viewportChannel = new ViewportChannel(transport, channelsConfig);
        tilesChannel = new TilesChannel(transport, channelsConfig);
        janusChannel = new JanusChannel(transport, channelsConfig);
        hostCommandsChannel = new HostCommandsChannel(transport, channelsConfig);
    }

    private void initSocketTransport() {
        Log.d("Session_connect", "2.7 SocketTransport initialization");
        // The identity is built from the host token together with the current time in
        // milliseconds.
        Identity identity = new Identity(supportConfig.getHostAuthToken(), true,
                System.currentTimeMillis());

        String socketURL = this.supportConfig.getSocketUrl();

        final String sessionCode = supportConfig.getSessionCode();

        SocketTransportConfig socketTransportConfig = new SocketTransportConfig(sessionCode, socketURL, identity);

        transport = new SocketTransport(socketTransportConfig);

        transport
                .on("disconnect", args -> {
                    Log.d("SOCKET_IO", "EVENT_DISCONNECT: ");
                    // Once the pipe is broken, sendTiles drops each pack while marking it
                    // delivered, and the next connect event calls throwToReconnect.
                    meetingState.setSocketPipeBroken(true);
                    if (webRtcApiCallback != null) webRtcApiCallback.onSocketDisconnected();

                    Log.d("Session_connect", "2.15 SocketTransport disconnected socketDisconnected()" + (args.length > 0 && args[0] instanceof String ? (String) args[0] : ""));
                })
                .on("connect", args -> {
                    Log.d("SOCKET_IO", "EVENT_CONNECT: ");
                    Log.d("Session_connect", "2.9 SocketTransport connected");
                    if (webRtcApiCallback != null) webRtcApiCallback.onSocketConnected();

                    // If throwToReconnect's conditions do not hold, the broken flag stays set and
                    // packs keep being dropped until connectSocket clears it.
                    if (isSocketPipeBroken()) {
                        throwToReconnect();
                    } else {
                        meetingState.setSocketPipeBroken(false);
                    }
                })
                .on("reconnect", args -> {
                    Log.d("Session_connect", "2.16 SocketTransport reconnected");
                    throwToReconnect();
                    Log.d("SOCKET_IO", "EVENT_RECONNECT: ");
                });

                transport.setTerminateCallback(args -> {
                    meetingState.setSessionStarted(false);
                    if (terminateCallback != null) terminateCallback.terminate();
                });

                // Fires when the transport reports all channels ready. Before the session starts,
                // this counts as a successful connection. After it starts, the callback asks
                // WebRTC to reconnect when WebRTC is enabled.
                transport.setChannelsReadyCallback(() -> {
                    meetingState.setAllChannelsReady(true);
                    if (!meetingState.isSessionStarted()) {
                        streamCallBack.onStreamConnectionSuccess();
                    } else {
                        if (meetingConfig.isWebRtcEnabled() && webRtcApiCallback != null) {
                            webRtcApiCallback.onShouldReconnect();
                        }
                    }

                    SharedPrefData sharedPrefData = new SharedPrefData();
                    boolean sessionPausedStatus = sharedPrefData.isStreamPaused();
                    // Pause is restored only when the stored paused flag is true and the room
                    // state is not broadcasting. Resume runs only when the stored flag is false and
                    // the room state is broadcasting. If they disagree, neither branch runs and the
                    // current state stays.
                    boolean isSessionPausedOnServer = !roomStateChannel.getRoomState().isBroadcasting();

                    // Example: a stored paused flag of true with the room not broadcasting
                    // restores the pause, and without WebRTC it also publishes the 1x1 pause
                    // frame.
                    if (sessionPausedStatus && isSessionPausedOnServer) {
                        pauseSession();
                        if (!meetingConfig.isWebRtcEnabled()) {
                            sendPauseTiles();
                        }
                    }

                    if (!sessionPausedStatus && !isSessionPausedOnServer) {
                        resumeSession();
                        if (!meetingConfig.isWebRtcEnabled()) {
                            sendInitialTiles(null);
                        }
                    }

                    // pauseSession stops the measurer, so after a restored pause this branch is
                    // skipped and metrics stay off until resumeSession.
                    if (!meetingState.isSessionPaused() && !mSpeedMeasurer.isMeasurerSends()){
                        mSpeedMeasurer.startMeasurementsSending(roomStateChannel);
                    }
                });
    }

    /**
     * The initial-sending flag stays on for 5000 ms and is then cleared. Each call cancels the
     * previous Timer and starts a new one. sendInitialTiles sets the flag without scheduling this
     * reset.
     */
    private void scheduleInitialTileSending(){
        // Called from startImageSending, so each viewer join that reaches it restarts the 5000 ms
        // window.
        SIBitmapHelper.setInitialSending(true);
        if (initialTilesTimer != null) initialTilesTimer.cancel();
        initialTilesTimer = new Timer();
            initialTilesTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SIBitmapHelper.setInitialSending(false);
                }
            }, 5000);
    }

    /**
     * Builds a 1x1 black bitmap and slices it into tiles. needsResizing is set so that the
     * viewport is resized to 1x1 before the pack is published. No ack is passed.
     */
    private void sendPauseTiles() {
        Bitmap pauseBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pauseBitmap.eraseColor(Color.BLACK);
        SdkTimingLogger timings = new SdkTimingLogger("Normerel.sdk.logger", "sendPauseTiles");
        List<BitmapTile> tiles = SIBitmapHelper.slice(pauseBitmap);
        meetingState.setNeedsResizing(true);
        sendTiles(tiles, 1, 1, timings, null);
    }

    /**
     * Synchronized with doSendImage and doSendTiles. With a broken pipe, the pack is discarded but
     * marked as delivered, so the sender is not held waiting for it, and the callback is not
     * called.
     */
    private synchronized void sendTiles(List<BitmapTile> tiles, int w, int h, SdkTimingLogger timings, Ack callback) {
        if (meetingState.isSocketPipeBroken()) {
            meetingState.setPreviousPackOfTilesSent(true);
            timings.addSplit("socketPipeBroken");
            return;
        }

        if (meetingState.isNeedsResizing()) {
            timings.addSplit("stateNeedResize");

            // The pack is published only inside the viewport acknowledgement, after needsResizing
            // is cleared. If that acknowledgement never comes, the pack is never sent.
            resizeViewPort(w, h, args -> {
                System.err.println("Viewport changed");
                meetingState.setNeedsResizing(false);
                timings.addSplit("Viewport changed");

                doSendTiles(tiles, timings, callback);
            });
        } else {
            doSendTiles(tiles, timings, callback);
        }
    }

    private void setStartScreenSharingState() {
        meetingState.setReadyToSendScreenshot(true);
        meetingState.setNeedsResizing(true);
    }

    private void setStopScreenSharingState() {
        meetingState.setReadyToSendScreenshot(false);
    }

    private void setupSocketNew() {
        // A new connection starts from a dummy reference frame, so the first frame after a
        // reconnect is diffed against a dummy bitmap instead of the frame last sent on the old
        // socket.
        lastSentBitmap = null;
        Log.d("Session_connect", "2.8 Connecting SocketTransport");
        transport.connect(null, args -> {
            if (args[0] instanceof JSONObject) {
                JSONObject json = (JSONObject) args[0];
                // Missing fields fall back to code 0 and an empty id. The id is stored even when
                // the code reports an error.
                int code = json.optInt("code", 0);
                String socketId = json.optString("id", "");
                this.socketInfo.setSocketId(socketId);

                if (code == HOST_ALREADY_CONNECTED_ERROR) {
                    Log.d("Session_connect", "2.9 SocketTransport connection error: host already connected");
                    streamCallBack.onStreamConnectionFailure("This session is already live.");
                    return;
                }
            }
            Log.d("Session_connect", "2.9.2 SocketTransport connected SocketClient callback");
            // Channels are created and subscribed only when the acknowledgement's code is not the
            // host-already-connected code.
            initChannels();
            subscribeChannels();
        });
    }

    /**
     * Called from activateRoom, resumeSession and each viewer join. It never starts a sender while
     * WebRTC is enabled.
     */
    private void startImageSending() {
        if  (!meetingConfig.isWebRtcEnabled() && this.meetingState.canTransferTiles()) {
            scheduleInitialTileSending();
            startImagesScheduler();
        }
    }

    private void startImagesScheduler() {
        if (sendImageThread != null) return;

        sendImageThread = new SendImageThread();
        sendImageThread.start();
    }

    /**
     * Mode 1 sets up the laser pointer and mode 2 sets up remote control. Each channel is created
     * once and reused, and it is subscribed only if the transport does not already list it. Any
     * other mode does nothing, and no granted callback is fired.
     */
    private void startRemoteControlSession(int mode) {
        if (mode == 1) {
            if (laserPointerChannel == null) {
                laserPointerChannel = new LaserPointerChannel(transport, channelsConfig);
            }
            if (!transport.isSubscribed(laserPointerChannel)) {
                subscribeLaserPointer();
            }
            remoteControlRequestCallback.onPermissionGranted();
        }
        if (mode == 2) {
            if (remoteControlChannel == null) {
                remoteControlChannel = new RemoteControlChannel(transport, channelsConfig);
            }
            if (!transport.isSubscribed(remoteControlChannel)) {
                subscribeRemoteControl();
            }
            remoteControlRequestCallback.onPermissionGranted();
        }
    }

    /**
     * The measurer is created here from the shared viewers list, before any channel callback can
     * use it.
     */
    private void subscribeChannels(){
        Log.d("Session_connect", "2.11 Channels subscribing");
        mSpeedMeasurer = new UplinkSpeedMeasurer(meetingState.getViewers());
        subscribeRoomStateChannel();
        subscribeConnectionsChannel();
        subscribeRoomSettingsChannel();
        subscribeViewersChannel();
        subscribeViewportChannel();
        subscribeTilesChannel();
        subscribeJanusChannel();
        subscribeStreamSettingsChannel();
        subscribeHostCommandsChannel();
        FeaturePolicy featurePolicy = meetingConfig.getFeaturePolicy();
        // When remote control is disabled, both permission channels stay null, so
        // grantRemoteControlPermission and declineRemoteControlPermission need that feature
        // enabled.
        if (featurePolicy.featureChatEnabled()) {
            subscribeChatChannel(channelsConfig);
        }
        if (featurePolicy.featureRemoteControlEnabled()) {
            subscribePermissionRequestChannel(channelsConfig);
            subscribePermissionGrantChannel(channelsConfig);
        }
        if (featurePolicy.featureFileTransferEnabled()) {
            subscribeFileTransferChannel(channelsConfig);
        }
        // Set only after every subscription call above has been issued.
        transport.setAllChannelsSubscribed(true);
    }

    private void subscribeChatChannel(Config channelsConfig){
        chatChannel = new ChatChannel(transport, channelsConfig);
            chatChannel.subscribeChatChannel(new ChatChannel.ChatChannelInterface() {
                @Override
                public void onPub(ChatMessage message) {
                    if (chatMessageCallback != null) {
                        chatMessageCallback.onMessagePublished(message);
                    }
                }

                @Override
                public void onPub(List<ChatMessage> messages) {
                    // Sorts the list in place by ascending timestamp. Example: timestamps 1500 and
                    // 1000 give a difference of 500, so the message at 1000 comes first.
                    Collections.sort(messages, (o1, o2) -> (int) (o1.getTs() - o2.getTs()));
                    if (chatMessageCallback != null)
                        chatMessageCallback.onMessagePublished(messages);
                }

                @Override
                public void onReady() {

                }
            });
    }

    private void subscribeConnectionsChannel(){
        connectionsChannel.subscribeConnectionsChannel(new ConnectionsChannel.ConnectionsChannelInterface() {
            @Override
            public void onSet(String attendeeId, Connection connection) {
                AttendeeHelper.updateConnectionInfo(attendeeId, connection, meetingState.getViewers());
            }

            @Override
            public void onReady() {

            }
        });
    }

    private void subscribeFileTransferChannel(Config channelsConfig){
        new FileTransferChannel(transport, channelsConfig)
                .subscribeFileTransferChannel(new FileTransferChannel.FileTransferInterface() {
                @Override
                public void onPub(FilesWrapper fileDto) {
                    if (fileUploadCallback == null) return;
                    // Files whose uploader id equals this client's socket id are not reported back
                    // to the listener.
                    if (!fileDto.getUploaderId().equals(socketInfo.getSocketId())) {
                        fileUploadCallback.onFilePublished(fileDto);
                    }
                }

                @Override
                public void onReady() {

                }
            });
    }

    private void subscribeHostCommandsChannel(){
        // The host timeout is sent once this channel's subscription completes.
        hostCommandsChannel.subscribeHostCommandsChannel(() ->
                hostCommandsChannel.setHostTimeout(HOST_TIMEOUT));
    }

    private void subscribeJanusChannel(){
        janusChannel.subscribeJanusChannel(new JanusChannel.JanusChannelInterface() {
            @Override
            public void onPeerConfigReceived(PeerConfig config) {
                Log.d("Session_connect", "3.1 PeerConfig received");
                meetingConfig.setPeerConfig(config);
                janusChannel.setReady(true);
            }

            @Override
            public void onPresenterResponse(JSONObject response) {
                Log.d("Session_connect", "3.17 PresenterResponse received");
                if (webRtcApiCallback != null) webRtcApiCallback.onPresenterResponse(response);
            }

            @Override
            public void onReady() {
                boolean socketStartNew = meetingState.isSocketStartNew();
                Log.d("Session_connect", "2.12 janusChannel is ready. After reconnect - " + !socketStartNew);

                // connectSocket sets this flag, and it is cleared on first use, so a peer config
                // is requested once per connectSocket and not on later ready events after a
                // transport-level reconnect.
                if (socketStartNew){
                    meetingState.setSocketStartNew(false);
                    Log.d("Session_connect", "3.0 Requesting PeerConfig");
                    janusChannel.requestPeerConfig();
                }
            }
        });
    }

    private void subscribeLaserPointer(){
        laserPointerChannel.subscribeLaserPointerChannel(new LaserPointerChannel.LaserPointerChannelInterface() {
            @Override
            public void onPublished(InputEvent event) {
                if (mEventReceiver != null) {
                    mEventReceiver.setEvent(event);
                } else {
                    Log.e(TAG, "Error: EventReceiver wasn't set");
                }
            }

            @Override
            public void onReady() {

            }
        });
    }

    private void subscribePermissionGrantChannel(Config channelsConfig){
        permissionGrantChannel = new PermissionGrantChannel(transport, channelsConfig);
            permissionGrantChannel.subscribePermissionGrantChannel(new PermissionGrantChannel.PermissionGrantChannelInterface() {
                @Override
                public void onDataFetched(int permission) {
                    // A grant that arrives while the request channel's mode is 0 starts the
                    // granted session. Otherwise the grant topic is cleared and the session for
                    // that mode is terminated.
                    if (permissionRequestChannel.getRemoteControlMode() == 0) {
                        startRemoteControlSession(permission);
                    } else {
                        // purge grant topic
                        permissionGrantChannel.emit("removed", "removed");
                        terminateRemoteSession(permission);
                    }
                }

                @Override
                public void onRemoved() {
                    if (remoteControlRequestCallback != null) {
                        remoteControlRequestCallback.onSessionEnded();
                    }
                }

                @Override
                public void onReady() {

                }
            });
    }

    private void subscribePermissionRequestChannel(Config channelsConfig){
        permissionRequestChannel = new PermissionRequestChannel(transport, channelsConfig);
            permissionRequestChannel.subscribePermissionRequestChannel(new PermissionRequestChannel.PermissionRequestChannelInterface() {
                @Override
                public void onPublished(String remoteId, String remoteName, int mode) {
                    // reply deny while pause
                    if (meetingState.isSessionPaused()) {
                        declineRemoteControlPermission();
                        return;
                    }

                    // The pending flag lets a later removal be reported to the listener.
                    // grantRemoteControlPermission and declineRemoteControlPermission clear it.
                    meetingState.setPermissionRequestPending(true);
                    permissionGrantChannel.setRemoteControlData(remoteId, remoteName);

                    remoteControlRequestCallback.onPermissionRequestPublished(mode);
                }

                @Override
                public void onRemoved() {
                    // skip event while pause
                    if (meetingState.isSessionPaused()) {
                        return;
                    }
                    // A removal is reported only while a request is pending, so removals after a
                    // grant or a decline are ignored.
                    if (meetingState.isPermissionRequestPending()) {
                        remoteControlRequestCallback.onPermissionRequestRemoved();
                    }
                }

                @Override
                public void onReady() {

                }
            });
    }

    private void subscribeRemoteControl(){
        remoteControlChannel.subscribeRemoteControlChannel(new RemoteControlChannel.RemoteControlChannelInterface() {
            @Override
            public void onPublished(InputEvent event) {
                if (mEventReceiver != null) {
                    mEventReceiver.setEvent(event);
                } else {
                    Log.e(TAG, "Error: EventReceiver wasn't set");
                }
            }

            @Override
            public void onReady() {

            }
        });
    }

    private void subscribeRoomSettingsChannel(){
        // Once subscribed, the channel publishes the configured resolution and feature policy.
        roomSettingsChannel.subscribeRoomSettingsChannel(() ->
                roomSettingsChannel.setRoomSettings(
                        meetingConfig.getResolution(),
                        meetingConfig.getFeaturePolicy()
                )
        );
    }

    private void subscribeRoomStateChannel(){
        roomStateChannel.subscribeRoomStateChannel(new RoomStateChannel.RoomStateChannelInterface() {
            @Override
            public void onDataFetched(State roomStateDto) {
                    String appManifestStatus = roomStateDto.getAppManifestStatus();
                    // Only "loaded" is copied into meetingConfig. Other values are ignored, so
                    // this path never moves the status away from "loaded".
                    if (appManifestStatus != null && appManifestStatus.equals("loaded")) {
                        meetingConfig.setAppManifestStatus("loaded");
                    }
            }

            @Override
            public void onReady() {

            }
        });
    }

    private void subscribeStreamSettingsChannel(){
        streamSettingsChannel.subscribeStreamSettingsChannel(new StreamSettingsChannel.StreamSettingsChannelInterface() {
            @Override
            public void onPublished(StreamSettings dataObject, int diff) {
                StreamSettings streamSettings = dataObject;
                // A null payload falls back to the locally held stream settings.
                if(dataObject == null)
                    streamSettings = meetingConfig.getStreamSettings();

                Boolean isWebRTCOn = streamSettings.isWebRtcEnabled();
                if (isWebRTCOn == null) {
                    isWebRTCOn = false;
                }
                // Each bit of diff is tested on its own, so one update can fire several callbacks.
                // Example: diff 9 (1 and 8) fires onStreamQualityChange and onLaserPointerChange.
                // While paused, or with no callback set, the bits are ignored. Only when neither a
                // started session nor WebRTC applies is the Janus channel marked ready instead.
                if (meetingState.isSessionStarted() || isWebRTCOn ) {
                    if (!meetingState.isSessionPaused() && streamSettingsCallback != null) {
                        if(BitFlagsUtil.isFlagSet(1, diff) || BitFlagsUtil.isFlagSet(2, diff) || BitFlagsUtil.isFlagSet(4, diff)){
                            streamSettingsCallback.onStreamQualityChange();
                        }
                        if(BitFlagsUtil.isFlagSet(8, diff) ||
                                BitFlagsUtil.isFlagSet(16, diff)){
                            streamSettingsCallback.onLaserPointerChange();
                        }
                        if(BitFlagsUtil.isFlagSet(32, diff)){
                            streamSettingsCallback.onPackageLoad();
                        }
                        if(BitFlagsUtil.isFlagSet(64, diff)){
                            streamSettingsCallback.onStreamModeChange();
                        }
                        if(BitFlagsUtil.isFlagSet(128, diff)){
                            streamSettingsCallback.onWebRtcActiveChange();
                        }
                    }
                }else {

                        janusChannel.setReady(true);
                }
            }

            @Override
            public void onReady() {

            }
        }, meetingConfig);

    }

    private void subscribeTilesChannel(){
        // When the tiles channel is ready, any in-flight pack is treated as delivered.
        tilesChannel.subscribeTilesChannel(()-> meetingState.setPreviousPackOfTilesSent(true));
    }

    private void subscribeViewersChannel(){
        viewersChannel.subscribeViewersChannel(new ViewersChannel.ViewersChannelInterface() {
            @Override
            public void onAdd(Viewer viewer) {
                AttendeeHelper.attendeeJoined(meetingState.getViewers(), viewer);
                // For each join, the sender thread is started if none is running, and the
                // initial-sending timer is restarted when tile transfer is allowed.
                startImageSending();
                if (viewerJoinedCallBack != null) {
                    viewerJoinedCallBack.onResult(viewer);
                }
            }

            @Override
            public void onDataFetched(Viewers viewers) {
                AttendeeHelper.updateAttendeesInfo(meetingState.getViewers(), viewers);
                // The viewers channel is marked ready only after the fetched list is merged into
                // the shared viewers.
                viewersChannel.setReady(true);
            }

            @Override
            public void onRemoved(Viewer viewer) {
                AttendeeHelper.attendeeLeft(meetingState.getViewers(), viewer);
                if (viewerLeftCallBack != null) {
                    viewerLeftCallBack.onResult(viewer);
                }
            }

            @Override
            public void onReady() {

            }
        });
    }

    private void subscribeViewportChannel(){
        // Each viewport event flags a resize, so the next pack goes through resizeViewPort first.
        viewportChannel.subscribeViewportChannel(()-> meetingState.setNeedsResizing(true));
    }

    private void throwToReconnect() {
        // Acts only for a live, started session. It drops the current connection, then asks the
        // stream owner to reconnect.
        if (meetingState.isAlive() && meetingState.isSessionStarted() && streamCallBack != null) {
            disconnectSocket();
            streamCallBack.onShouldReconnect();
        }
    }

    /**
     * Polls every 100 ms and sends a frame whenever the state allows tile transfer. After a stop
     * request, it sends the pause frame if the session is paused.
     */
    private class SendImageThread extends Thread {

        private volatile boolean stopped = false;

        /**
         * The thread exits only after finishing its current iteration, which takes up to one 100
         * ms sleep plus any send in progress. The outer field is cleared at once, so a new sender
         * can start meanwhile.
         */
        void requestStop() {
            this.stopped = true;
            sendImageThread = null;
        }

        @Override
        public void run() {
            while (!stopped) {

                if(meetingState.canTransferTiles()){
                    Log.i("Tiles_stream", "Trying to send image");
                    doSendImage(null);
                }

                try {
                    // An interrupt does not end the loop. The exception is printed and polling
                    // continues until the stopped flag is set.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // pauseSession sets the paused flag before requesting the stop, so a pause always
            // reaches this branch.
            if(meetingState.isSessionPaused()){
                Log.i(TAG, "Stream is paused");
                // Send the pause frame three times, one second apart
                Timer timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                        int runCount;
                        @Override
                        public void run() {
                            sendPauseTiles();
                           // Trace: the first run sees runCount 0, the second sees 1 and the third
                           // sees 2, then cancels the timer.
                           if(runCount >= 2){
                                timer.cancel();
                                timer.purge();
                           }
                          runCount ++;
                        }
                }, 0, 1000);
            }
        }
    }
}

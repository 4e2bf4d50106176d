/*
 * Opens a socket transport from start data, routes its connection events to a SocketEventListener
 * and, once the transport's connect ack arrives, builds the session channels with one shared
 * Config and subscribes them. The room state, room settings, viewers, viewport, tiles, Janus,
 * stream settings and host commands channels are always subscribed. Chat, permission and
 * file-transfer channels are subscribed only when the session features enable them. Laser pointer
 * and remote control channels are built later, when a permission grant is acknowledged. Public
 * emit and send methods forward to the matching channel and often turn that channel's ack into a
 * listener callback, so they need connectSocket to have run and the channels to exist first. An
 * uplink speed measurer is shared between startUpLinkMeasurements, tile sending and the pause and
 * disconnect paths.
 */
package com.normerel.sdk.data.network.socket;

import android.util.Log;

import com.google.gson.Gson;
import com.normerel.sdk.data.capture.webrtc.callbacks.PeerConfigCallback;
import com.normerel.sdk.data.capture.webrtc.callbacks.SdpAnswerCallback;
import com.normerel.sdk.data.network.socket.callback.InfoSendCallback;
import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.channel.Identity;
import com.normerel.sdk.data.network.socket.channel.SyncMode;
import com.normerel.sdk.data.network.socket.channel.channels.ChatChannel;
import com.normerel.sdk.data.network.socket.channel.channels.FileTransferChannel;
import com.normerel.sdk.data.network.socket.channel.channels.HostCommandsChannel;
import com.normerel.sdk.data.network.socket.channel.channels.JanusChannel;
import com.normerel.sdk.data.network.socket.channel.channels.LaserPointerChannel;
import com.normerel.sdk.data.network.socket.channel.channels.PermissionGrantChannel;
import com.normerel.sdk.data.network.socket.channel.channels.PermissionRequestChannel;
import com.normerel.sdk.data.network.socket.channel.channels.RemoteControlChannel;
import com.normerel.sdk.data.network.socket.channel.channels.RoomSettingsChannel;
import com.normerel.sdk.data.network.socket.channel.channels.RoomStateChannel;
import com.normerel.sdk.data.network.socket.channel.channels.StreamSettingsChannel;
import com.normerel.sdk.data.network.socket.channel.channels.SystemAppsChannel;
import com.normerel.sdk.data.network.socket.channel.channels.SystemChannel;
import com.normerel.sdk.data.network.socket.channel.channels.TilesChannel;
import com.normerel.sdk.data.network.socket.channel.channels.ViewersChannel;
import com.normerel.sdk.data.network.socket.channel.channels.ViewportChannel;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.data.network.socket.network.SocketTransportConfig;
import com.normerel.sdk.data.repository.callback.RoomOpenCallback;
import com.normerel.sdk.data.repository.callback.SocketClient;
import com.normerel.sdk.data.repository.callback.SocketEventListener;
import com.normerel.sdk.domain.entity.capture.tiles.Tiles;
import com.normerel.sdk.domain.entity.chat.ChatMessage;
import com.normerel.sdk.domain.entity.deviceinfo.DeviceSystemInfo;
import com.normerel.sdk.domain.entity.deviceinfo.PackageInformationWrapper;
import com.normerel.sdk.domain.entity.filetransfer.FilesWrapper;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlResponse;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.domain.entity.rest.SocketStartData;
import com.normerel.sdk.domain.entity.session.RoomSettings;
import com.normerel.sdk.domain.entity.session.RoomState;
import com.normerel.sdk.domain.entity.session.StreamSettings;
import com.normerel.sdk.domain.entity.session.Viewer;
import com.normerel.sdk.domain.entity.socket.SocketInfo;
import com.normerel.sdk.util.logger.AppLogger;
import com.normerel.sdk.util.logger.SdkTimingLogger;
import com.normerel.sdk.util.logger.UplinkSpeedMeasurer;

import io.socket.client.Ack;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class SupportSocketClient implements SocketClient {

    private static final String TAG = SupportSocketClient.class.getName();
    //TAG for logging
    public static final String TILES_SENDING_TAG = "Tiles_stream";

    //Sockets callback
    private SocketEventListener listener;

    //Socket connection info
    private SocketStartData socketInfo;

    //Sockett transport
    protected SocketTransport socketTransport;
    /**
     * Built in startChannels and passed to every channel, including the laser pointer and remote
     * control channels created later for a grant; it stays null until the transport's connect ack
     * arrives.
     */
    private Config channelsConfig;

    //Channels
    private RoomStateChannel roomStateChannel;
    private RoomSettingsChannel roomSettingsChannel;
    private ViewersChannel viewersChannel;
    private StreamSettingsChannel streamSettingsChannel;
    private TilesChannel tilesChannel;
    private JanusChannel janusChannel;
    /**
     * Created only in subscribeChatChannel, so it stays null when the session has no chat feature,
     * and sendChatMessage depends on it.
     */
    private ChatChannel chatChannel;
    /**
     * Both permission channels are created only when the remote control feature is on; the grant,
     * decline and terminate methods use permissionGrantChannel.
     */
    private PermissionRequestChannel permissionRequestChannel;
    private PermissionGrantChannel permissionGrantChannel;
    private LaserPointerChannel laserPointerChannel;
    private RemoteControlChannel remoteControlChannel;
    private HostCommandsChannel hostCommandsChannel;
    private SystemChannel systemChannel;
    private SystemAppsChannel systemAppsChannel;
    /**
     * Always created in startChannels but subscribed only when file transfer is enabled in the
     * session features.
     */
    private FileTransferChannel filesChannel;
    private ViewportChannel viewportChannel;

    // calculation settings
    private UplinkSpeedMeasurer speedMeasurer;
    /**
     * Start socketTransport connection
     *
     * @param socketInfoData socket connection data
     * @param listener       callback
     */
    @Override
    public void connectSocket(@NotNull SocketEventListener listener, @NotNull SocketStartData socketInfoData) {
        // Both fields must be set before startSocketTransport, which reads the token, endpoint and
        // code from socketInfo and registers handlers that call listener.
        socketInfo = socketInfoData;
        this.listener = listener;
        startSocketTransport(socketInfo.getSessionFeatures());
    }

    /**
     * Disconnect socket transport
     */
    @Override
    public void disconnectSocket() {
        // Measurements stop first, so the measurer stops sending through roomStateChannel even
        // when no transport exists yet.
        stopUpLinkMeasurements();
        // The transport is null if connectSocket never ran. Its handlers are removed with off()
        // before the connection is closed, so the closing disconnect event does not reach the
        // listener.
        if (socketTransport != null) {
            socketTransport.off();
            socketTransport.getConnection().disconnect();
        }
    }

    /**
     * Emit room settings to socket transport
     *
     * @param roomSettings Object, represents host screenCapture features
     */
    @SuppressWarnings("UnusedReturnValue")
    @Override
    public void emitRoomSettings(RoomSettings roomSettings, @Nullable Ack ackCb) {
        // roomSettingsChannel is null until the connect ack has started the channels.
        roomSettingsChannel.emitRoomSettings(roomSettings, ackCb);
    }

    /**
     * Emit tile Object stream to socket transport
     *
     * @param tiles   {@link Tiles} wrapper or tiles
     * @param ackCb callback
     */
    @SuppressWarnings("UnusedReturnValue")
    @Override
    synchronized
    public void emitTiles(Tiles tiles, final Ack ackCb) {
        // One logger follows the whole send: its splits are added here, in the resize ack and in
        // sendTiles, where the "Tiles sent" split becomes the uplink measurement.
        SdkTimingLogger logger = new SdkTimingLogger("Normerel.sdk.logger", "doSendImage");
        Log.i("newImage socket",
                MessageFormat.format("new image size: {0}x{1}", tiles.getBitmapWidth(), tiles.getBitmapHeight())+
                " Thread: "+Thread.currentThread().getId());
        Log.i(TAG, "Sending tiles: " + (tiles != null));
        logger.addSplit("Sending tiles: " + (tiles != null));
        // When the frame size changed, the viewport is resized first and the tiles are sent only
        // from the resize ack, so the server gets the new size before the frame. That send runs in
        // the callback, outside this method's lock.
        if (tiles.needsResizing()){
            logger.addSplit("stateNeedResize");
            viewportChannel.resizeViewPort(tiles.getBitmapWidth(), tiles.getBitmapHeight(), ack-> {
                System.err.println("Viewport changed");
                logger.addSplit("Viewport changed");
                sendTiles(tiles, logger, ackCb);
            });
        } else{
            sendTiles(tiles, logger, ackCb);
        }
    }

    /**
     * Emit sdp offer to janus plugin
     *
     * @param offer      offer
     * @param ackCb callback
     */
    @SuppressWarnings("UnusedReturnValue")
    @Override
    public void emitSdpOffer(String offer, @Nullable Ack ackCb, SdpAnswerCallback sdpCallback) {
        // The SDP answer is delivered through sdpCallback; ackCb only covers the emit itself.
        janusChannel.emitSdpOffer(offer, ackCb, sdpCallback);
    }

    @Override
    public void emitIceCandidates(ArrayList<JSONObject> candidates) {
        janusChannel.emitIceCandidate(candidates);
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public void requestPeerConfig(PeerConfigCallback configFetchCallback) {
        janusChannel.requestPeerConfig(configFetchCallback);
    }

    /**
     * Send stop command to janus plugin
     */
    @Override
    public void emitIceConnectionStopCommand() {
        janusChannel.sendStopCommand();
    }

    /**
     * Emit stream settings to socket transport
     */
    @Override
    public void emitStreamSetting(StreamSettings settings, Ack ackCb) {
        // The settings are handed to the stream settings channel together with ackCb.
        streamSettingsChannel.setStreamSettings(settings, ackCb);
    }

    @Override
    public void sendSystemInfo(DeviceSystemInfo systemInfo) {
        // If systemChannel is still null because the channels have not started, the exception is
        // printed and the info is not sent.
        try{
            systemChannel.sendSystemInfo(systemInfo);
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void sendDevicePackageInfo(PackageInformationWrapper packageInfoJson,
                                      SystemAppsChannel.ProgressUpdateCallback callback) {
        systemAppsChannel.sendDevicePackageInfo(packageInfoJson, callback);
    }

    @Override
    public void activateRoom(boolean state, @NotNull RoomOpenCallback roomOpenCallback) {
        // The room counts as open only after the server acks the stream-started flag: the caller's
        // callback runs first, then the listener's onRoomOpen.
        hostCommandsChannel.setStreamStarted(state, ack -> {
            roomOpenCallback.onRoomActivated();
            listener.onRoomOpen();
        });
    }

    @Override
    public void updatePackageInfoSendingState(RoomState roomState, @Nullable InfoSendCallback fetchPackageInfoCallback) {
        // The callback may be null; when present it runs only after the room state write is acked.
        roomStateChannel.setRoomState(roomState, ack -> {
            if (fetchPackageInfoCallback != null)fetchPackageInfoCallback.infoSend();
        });
    }

    @Override
    public void pauseSession(RoomState roomState) {
        // The listener hears of the pause only on the ack, but uplink measurements stop right
        // away, without waiting for it.
        roomStateChannel.setRoomState(roomState, ack -> listener.onSessionPause());
        stopUpLinkMeasurements();
    }

    @Override
    public void resumeSession(RoomState roomState) {
        // The listener's onSessionResume runs only once the room state write is acked.
        roomStateChannel.setRoomState(roomState, ack -> listener.onSessionResume());
    }

    @Override
    public void endSession(RoomState roomState) {
        // Both channels are null-checked, so ending a session before the channels start does not
        // throw. The room state is sent without waiting for an ack.
        if (roomStateChannel != null) roomStateChannel.setRoomState(roomState, null);
        if (hostCommandsChannel != null){
            // The transport is terminated and the socket disconnected only in the endMeeting ack;
            // with no ack, the connection stays open.
            hostCommandsChannel.endMeeting(
                    ack -> {
                        socketTransport.terminate();
                        disconnectSocket();
                    }
            );
        }
    }

    @Override
    public void resizeViewPort(int width, int height, Ack ackCb) {
        // ackCb may be null: the wrapper forwards the ack arguments only when a callback was
        // given.
        viewportChannel.resizeViewPort(width, height, ack -> {
            if (ackCb != null) ackCb.call(ack);
        });
    }

    @Override
    public void sendChatMessage(ChatMessage message, @Nullable Ack ackCb) {
        chatChannel.sendChatMessage(message, ackCb);
    }

    @Override
    public void grantRemoteControlPermission(RemoteControlResponse remoteControlResponse) {
        // Once the server acks the grant, startRemoteControlSession builds and subscribes the
        // channel that matches the operation.
        permissionGrantChannel.grantRemoteControlPermission(remoteControlResponse.getCid(),
                remoteControlResponse.getOperation(),
                ack -> startRemoteControlSession(remoteControlResponse.getOperation())
        );
    }

    @Override
    public void declineRemoteControlPermission(RemoteControlResponse remoteControlResponse) {
        // The decline is sent without an ack callback, so no channel is started for it.
        permissionGrantChannel.declineRemoteControlPermission(remoteControlResponse.getCid(),
                remoteControlResponse.getOperation());
    }

    @Override
    public void terminateRemoteSession(RemoteControlResponse remoteControlResponse) {
        // On the termination ack, only the channel that matches the operation is unsubscribed. The
        // channel object is kept, so a later grant on the same transport reuses it and subscribes
        // it again.
        permissionGrantChannel.terminateRemoteControlSession(
                ack -> unsubscribeRemoteSession(remoteControlResponse.getOperation())
        );
    }

    @Override
    public void kickAttendee(String cid) {
        hostCommandsChannel.kickAttendee(cid);
    }

    @Override
    public void setHostTimeout(long timeout) {
        hostCommandsChannel.setHostTimeout(timeout);
    }

    @Override
    public void startUpLinkMeasurements() {
        // The measurer is built on the first call and reused after. It sends through
        // roomStateChannel, so channels must already be started.
        if (speedMeasurer == null) speedMeasurer = new UplinkSpeedMeasurer();
        // This guard keeps repeated calls from starting a second sending loop on the same
        // measurer.
        if (!speedMeasurer.isMeasurerSends()) {
            speedMeasurer.startMeasurementsSending(roomStateChannel);
        }
    }

    @Override
    public void stopUpLinkMeasurements() {
        // Does nothing when measurements were never started.
        if (speedMeasurer != null) speedMeasurer.stopMeasurementsSending();
    }

//    ##########################
//            PRIVATE
//#########################

    private void startRemoteControlSession(String operationType) {
        // Only "laser-pointer" and "remote-control" start anything; any other operation string is
        // ignored. Each channel is built once per transport and subscribed only if the transport
        // does not already list it, so a repeated grant does not subscribe it twice.
        if (operationType.equals("laser-pointer")) {
            if (laserPointerChannel == null)
                laserPointerChannel = new LaserPointerChannel(socketTransport, channelsConfig);
            if (!socketTransport.isSubscribed(laserPointerChannel))
                subscribeLaserPointer();
        }
        if (operationType.equals("remote-control")) {
            if (remoteControlChannel == null)
                remoteControlChannel = new RemoteControlChannel(socketTransport, channelsConfig);
            if (!socketTransport.isSubscribed(remoteControlChannel))
                subscribeRemoteControl();
        }

    }

    private void startSocketTransport(final SessionFeatures features) {
        // The identity carries the host auth token, a true flag and the current time in
        // milliseconds.
        Identity identity = new Identity(socketInfo.getHostAuthToken(), true, System.currentTimeMillis());
        String socketEndpoint = socketInfo.getSocketEndpoint();
        String code = socketInfo.getCode();

        SocketTransportConfig transportConfig =
                new SocketTransportConfig(code,
                        socketEndpoint,
                        identity);

        // A new transport is built on every connectSocket and replaces the field; the channels are
        // bound to it later in startChannels.
        socketTransport = new SocketTransport(transportConfig);

        // The handlers are registered before connect is called, so the first connect event cannot
        // arrive unhandled.
        socketTransport
                .on("connect", args -> listener.onSocketConnected())
                .on("disconnect", args -> {
                    // With no arguments the reason is an empty string. When an argument is present
                    // it is cast to String.
                    String reason = "";
                    if (args.length > 0) reason = (String) (args[0]);
                    listener.onSocketDisconnected(reason);
                })
                .on("reconnect", args -> listener.onSocketReconnected());
        // Terminate and channels-ready events go to the listener through callbacks set on the
        // transport, not through on() handlers.
        socketTransport.setTerminateCallback(args -> listener.onTransportTerminate());
        socketTransport.setChannelsReadyCallback(()->listener.onChannelsReady());

        connectSocketTransport(features);
    }

    private void connectSocketTransport(final SessionFeatures features) {
        AppLogger.logConnection("Connecting SocketTransport");
        // In the connect ack, a JSONObject first argument is read with Gson into SocketInfo and
        // passed to the listener. The channels start whatever the payload was, even when no join
        // data came back.
        socketTransport.connect(null, args -> {
            if (args.length > 0 && args[0] instanceof JSONObject) {
                String joinCodeJson = args[0].toString();
                Gson gson = new Gson();
                SocketInfo dataJoinCode =
                        gson.fromJson(joinCodeJson, SocketInfo.class);
                listener.onTransportConnected(dataJoinCode);
            }
            AppLogger.logConnection("SocketTransport connected");
            startChannels(features);
        });
    }

    private void startChannels(SessionFeatures features) {
        AppLogger.logConnection("SocketTransport channels initialization");
        // One Config instance is shared by every channel of this transport: eager sync, no
        // owner-only edits, non-durable, storage allowed, no presence.
        channelsConfig = new Config();
        channelsConfig.ownerEditOnly = false;
        channelsConfig.nonDurabile = true;
        channelsConfig.noStorage = false;
        channelsConfig.presence = false;
        channelsConfig.syncMode = SyncMode.EAGER;

        // The RoomState is set to broadcast before it is handed to RoomStateChannel as its initial
        // state.
        RoomState roomState = new RoomState();
        roomState.broadcast();

        // Chat, permission, laser pointer and remote control channels are not created here. They
        // are created when their feature is subscribed or their permission is granted, and stay
        // null otherwise: those of an earlier transport are dropped.
        laserPointerChannel = null;
        remoteControlChannel = null;
        roomStateChannel = new RoomStateChannel(socketTransport, channelsConfig, roomState);
        roomSettingsChannel = new RoomSettingsChannel(socketTransport, channelsConfig);
        viewersChannel = new ViewersChannel(socketTransport, channelsConfig);
        StreamSettings streamSettings = new StreamSettings();
        // A fresh StreamSettings object is this channel's starting state for each transport.
        streamSettingsChannel = new StreamSettingsChannel(socketTransport, channelsConfig, streamSettings);
        viewportChannel = new ViewportChannel(socketTransport, channelsConfig);
        tilesChannel = new TilesChannel(socketTransport, channelsConfig);
        janusChannel = new JanusChannel(socketTransport, channelsConfig);
        hostCommandsChannel = new HostCommandsChannel(socketTransport, channelsConfig);
        systemChannel = new SystemChannel(socketTransport, channelsConfig);
        systemAppsChannel = new SystemAppsChannel(socketTransport, channelsConfig);
        filesChannel = new FileTransferChannel(socketTransport, channelsConfig);

        subscribeChannels(features);
    }

    private void subscribeChannels(SessionFeatures features) {
        AppLogger.logConnection("SocketTransport channels subscribing");

        // The core channels are subscribed first in a fixed order; the feature-gated channels
        // follow, and each of those is created inside its subscribe helper.
        subscribeRoomStateChannel();
        subscribeRoomSettingsChannel();
        subscribeViewersChannel();
        subscribeViewportChannel();
        subscribeTilesChannel();
        subscribeJanusChannel();
        subscribeStreamSettingsChannel();
        subscribeHostCommandsChannel();
        // With chat off, chatChannel is never assigned, so sendChatMessage has no channel to use.
        if (features.featureChat())
            subscribeChatChannel(channelsConfig);
        // Request and grant channels come as a pair: one receives viewers' requests, the other
        // carries the host's grants and their removal.
        if (features.featureRemoteControl()){
            subscribePermissionRequestChannel(channelsConfig);
            subscribePermissionGrantChannel(channelsConfig);
        }
        if (features.featureFileTransferEnabled())
            subscribeFileTransferChannel();
        // The transport is marked fully subscribed only after every subscribe call above has been
        // made, including the optional ones.
        socketTransport.setAllChannelsSubscribed(true);
    }

    private void subscribeChatChannel(Config channelsConfig) {
        chatChannel = new ChatChannel(socketTransport, channelsConfig);
        // Two onPub overloads deliver either a single message or a list of messages to the
        // matching listener overload.
        chatChannel.subscribeChatChannel(new ChatChannel.ChatChannelInterface() {
            @Override
            public void onPub(ChatMessage chatMessage) {
                listener.onChatMessagePublished(chatMessage);
            }

            @Override
            public void onPub(List<ChatMessage> chatMessagesList) {
                listener.onChatMessagePublished(chatMessagesList);
            }
        });
    }

    private void subscribePermissionRequestChannel(Config channelsConfig) {
        permissionRequestChannel = new PermissionRequestChannel(socketTransport, channelsConfig);
                // A published request passes the requester cid and operation to the listener; its
                // removal is reported with no arguments.
                permissionRequestChannel.subscribePermissionRequestChannel(new PermissionRequestChannel.PermissionRequestChannelInterface() {
                    @Override
                    public void onPublished(String cid, String operation) {
                        listener.onRemoteControlRequestPublished(cid, operation);
                    }

                    @Override
                    public void onRemoved() {
                        listener.onRemoteControlRequestRemoved();
                    }
               }
        );
    }

    private void subscribePermissionGrantChannel(Config channelsConfig) {
        permissionGrantChannel = new PermissionGrantChannel(socketTransport, channelsConfig);
        // Fetched grant data gives the cid and operation to the listener; removal of the grant
        // reports that the remote control session ended.
        permissionGrantChannel.subscribePermissionGrantChannel(new PermissionGrantChannel.PermissionGrantChannelInterface() {
            @Override
            public void onDataFetched(String cid, String operation) {
                listener.onRemoteControlSessionDataFetched(cid, operation);
            }

            @Override
            public void onRemoved() {
                listener.onRemoteControlSessionEnded();
            }
        });
    }

    private void subscribeLaserPointer() {
        // Needs laserPointerChannel to be built first, which startRemoteControlSession does. Each
        // published pointer command goes to the listener, and onReady is ignored.
        laserPointerChannel.subscribeLaserPointerChannel(new LaserPointerChannel.LaserPointerChannelInterface() {
            @Override
            public void onPublished(InputCommand inputCommand) {
                listener.onLaserPointerEventPublished(inputCommand);
            }

            @Override
            public void onReady() {}
        });
    }

    private void subscribeRemoteControl() {
        // Needs remoteControlChannel to be built first, which startRemoteControlSession does. Each
        // input command goes to the listener, and onReady is ignored.
        remoteControlChannel.subscribeRemoteControlChannel(new RemoteControlChannel.RemoteControlChannelInterface() {
            @Override
            public void onPublished(InputCommand inputCommand) {
                listener.onRemoteControlEventPublished(inputCommand);
            }

            @Override
            public void onReady() {}
        });
    }

    private void subscribeFileTransferChannel(){
        // The adapter routes published files back into publishFiles on this client.
        filesChannel.subscribeFileTransferChannel(new FileTransferAdapter(this));
    }

    private void subscribeHostCommandsChannel(){
        hostCommandsChannel.subscribeHostCommandsChannel(new Channel.ChannelInterface() {
            @Override
            public void onReady() {
                // Reports to the listener that host commands such as kick, timeout and end meeting
                // can now be sent.
                listener.onReadyToSendHostCommands();
            }
        });
    }

    private void unsubscribeRemoteSession(String operationType) {
        // Uses the same operation strings as startRemoteControlSession. A channel that was never
        // created is skipped.
        if (operationType.equals("laser-pointer")){
            if (laserPointerChannel != null)
                laserPointerChannel.unSubscribe();
        }
        if (operationType.equals("remote-control")){
            if (remoteControlChannel != null)
                remoteControlChannel.unSubscribe();
        }

    }

    //Subscribe callback

    private void subscribeRoomStateChannel() {
        roomStateChannel.subscribeRoomStateChannel(new RoomStateChannel.RoomStateChannelInterface() {
            @Override
            public void onDataFetched(RoomState roomState) {
                // The fetched room state goes to the listener; the channel's readiness is not
                // reported.
                listener.onRoomStateFetched(roomState);
            }

            @Override
            public void onReady() {}
        });
    }

    private void subscribeRoomSettingsChannel() {
        roomSettingsChannel.subscribeRoomSettingsChannel(new Channel.ChannelInterface() {
            @Override
            public void onReady() {}
        });
    }

    private void subscribeViewersChannel() {
        viewersChannel.subscribeViewersChannel(new ViewersChannel.ViewersChannelInterface() {
            @Override
            public void onDataFetched(Set<Viewer> data) {
                // The full viewer set arrives through onDataFetched; later joins and leaves arrive
                // one viewer at a time.
                listener.onViewersDataFetched(data);
            }

            @Override
            public void onAdd(Viewer viewer) {
                listener.onViewerJoined(viewer);
            }

            @Override
            public void onRemoved(Viewer viewer) {
                listener.onViewerLeft(viewer);
            }

        });
    }

    private void subscribeViewportChannel() {
        viewportChannel.subscribeViewportChannel(new Channel.ChannelInterface() {
            @Override
            public void onReady() {
                // The listener learns the viewport channel is ready, which emitTiles needs when a
                // frame must be resized.
                listener.onViewPortReady();
            }
        });
    }

    private final void subscribeTilesChannel() {
        tilesChannel.subscribeTilesChannel(new Channel.ChannelInterface() {
            @Override
            public void onReady() {
                // Readiness is reported to the listener; emitTiles uses tilesChannel through
                // sendTiles.
                listener.onTilesChannelReady();
            }
        });
    }

    private void subscribeJanusChannel() {
        janusChannel.subscribeJanusChannel(new Channel.ChannelInterface() {
            @Override
            public void onReady() {}
        });
    }

    private void subscribeStreamSettingsChannel() {
       // Published settings come back through the adapter into publishStreamSettings.
       streamSettingsChannel.subscribeStreamSettingsChannel(
               new StreamSettingsChannelAdapter(this));
    }
    public void publishStreamSettings(StreamSettings streamSettings){
        // Settings with WebRTC disabled mark the Janus channel ready. Null settings skip this
        // check but are still passed to the listener.
        if (streamSettings != null && !streamSettings.isWebRtcEnabled())janusChannel.setReady(true);
        listener.onStreamSettingsPublished(streamSettings);
    }
    public void publishFiles(FilesWrapper pf){
        // Called by FileTransferAdapter when the file-transfer channel publishes files.
        listener.onFilesPublished(pf);
    }

 /**
  * Needs speedMeasurer, which only startUpLinkMeasurements creates. The byte counter is reset and
  * then loaded with this pack's size, so each measurement covers one pack. For a 120000-byte pack
  * acked 200 ms after the logger started, the measurer holds 120000 bytes and gets 200 ms as the
  * elapsed time.
  */
 void sendTiles(Tiles tiles, SdkTimingLogger logger, Ack ackCb) {
     speedMeasurer.dropByteCounter();
     speedMeasurer.appendByteCounter(tiles.getByteSize());
     logger.addSplit("Create listOfTiles " + tiles.getTiles().size());
     tilesChannel.setTiles(tiles, ack -> {
         logger.addSplit("Tiles sent");
         long elapsed = logger.getSplit("Tiles sent");
         speedMeasurer.addMeasurement(elapsed);
         Log.i("Tiles_stream", "Tiles pack sent");
         // The caller's ack is called with no arguments, whatever the server sent back.
         if (ackCb != null)ackCb.call();
     });
 }

}

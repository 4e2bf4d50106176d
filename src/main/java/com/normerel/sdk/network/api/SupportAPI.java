/*
 * Runs the client side of a remote support session: a pin code is exchanged over REST for a
 * session config, a second REST call returns socket details, and a SocketClient is then created
 * and connected. Control flows connectSession → connectCode → socketStartRequest → initSocket.
 * Each step starts only from the previous step's success, and a failure at either REST step goes
 * to the caller's onConnectionFailure. State shared across methods is the session config, the
 * single live socket client, the meeting config and the stream state. Socket events are forwarded
 * through proxy objects to listener fields that the app can set at any time. While no socket
 * client exists, nearly every public command returns without doing anything.
 */
package com.normerel.sdk.network.api;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.network.api.callback.ChatMessageCallback;
import com.normerel.sdk.network.api.callback.FileUploadCallback;
import com.normerel.sdk.network.api.callback.InfoSendCallback;
import com.normerel.sdk.network.api.callback.RemoteControlRequestCallback;
import com.normerel.sdk.network.api.callback.RequestCallback;
import com.normerel.sdk.network.api.callback.SocketStartRequestCallback;
import com.normerel.sdk.network.api.callback.StreamSettingsCallback;
import com.normerel.sdk.network.api.callback.SupportConnectionCallback;
import com.normerel.sdk.network.api.callback.TerminateCallback;
import com.normerel.sdk.network.api.callback.WebRtcApiCallback;
import com.normerel.sdk.network.api.event.EventReceiver;
import com.normerel.sdk.network.api.image.ImageReceiver;
import com.normerel.sdk.network.api.model.ClientApp;
import com.normerel.sdk.network.api.model.InfoSupportSocket;
import com.normerel.sdk.network.api.model.SessionConfig;
import com.normerel.sdk.network.api.rest.ConnectSupportRequest;
import com.normerel.sdk.network.api.rest.DownloadFileRequest;
import com.normerel.sdk.network.api.rest.SupportSocketStartRequest;
import com.normerel.sdk.network.api.rest.UploadFileRequest;
import com.normerel.sdk.network.api.socket.SocketClient;
import com.normerel.sdk.network.api.socket.StreamCallback;
import com.normerel.sdk.network.api.socket.ViewerCallback;
import com.normerel.sdk.network.socket.dto.ChatMessage;
import com.normerel.sdk.network.socket.dto.ClientMetrics;
import com.normerel.sdk.network.socket.dto.DeviceSystemInfo;
import com.normerel.sdk.network.socket.dto.File;
import com.normerel.sdk.network.socket.dto.PackagesInformation;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Both REST request objects and the socket client report their results asynchronously through
 * callbacks, so the methods here return before any network result arrives.
 */
public class SupportAPI {

    /**
     * Null until connectCode receives a SessionConfig. After that it is read by the socket start
     * request, by file upload and download, and by getSessionConfig.
     */
    SessionConfig mSessionConfig;
    /**
     * Log messages carry step numbers: 1.x for the pin-code request and 2.x for the socket stages.
     * This lets the connection sequence be followed in the log.
     */
    public static final String CONNECTION_DEBUG_TAG = "Session_connect";


    /**
     * Null before initSocket and again after disconnectSocket or restartConnection. Every
     * forwarding method checks it first.
     */
    private SocketClient mSocketClient;
    /**
     * Created once in the constructor and never replaced. It holds the feature policy and the
     * connect data, so these outlive any single socket client.
     */
    private MeetingConfig mMeetingConfig;
    /**
     * Starts as STOPPED and is changed only by the StreamCallback that initSocket creates.
     */
    private StreamState mStreamState;
    private EnvironmentType environment;
    /**
     * Kept so setSocketCallbacks can hand it to every new socket client. setImageReceiver also
     * pushes it to the current client.
     */
    private ImageReceiver mImageReceiver = null;
    private EventReceiver eventReceiver = null;
    /**
     * These listener fields are read only when an event arrives, so setting or replacing one after
     * connecting takes effect without rewiring the socket. An event whose listener is null is
     * dropped.
     */
    private ViewerCallback viewerLeftCallback;
    private ViewerCallback viewerJoinedCallback;
    private RemoteControlRequestCallback remoteControlRequestCallback;
    private TerminateCallback terminateCallback;
    private StreamSettingsCallback streamSettingsCallback;
    private ChatMessageCallback chatMessageCallback;
    private FileUploadCallback fileUploadCallback;
    private WebRtcApiCallback webRtcApiCallback;
    private StreamStateChangeCallback streamStateChangeCallback;


    /**
     * Same setup as the public constructor, with an image receiver preset. setSocketCallbacks then
     * passes that receiver to each socket client.
     */
    private SupportAPI(EnvironmentType environment, ImageReceiver imageReceiver) {
        this.environment = environment;
        this.mImageReceiver = imageReceiver;
        mMeetingConfig = new MeetingConfig();
        this.mStreamState = StreamState.STOPPED;
    }

    /**
     * SDK should be created with default constructor
     *
     * @param environment SANDBOX or PRODUCTION
     * @see EnvironmentType
     */
    public SupportAPI(EnvironmentType environment) {
        // The image and event receivers start as null here. Set them with their setters before or
        // after connecting.
        this.environment = environment;
        mMeetingConfig = new MeetingConfig();
        this.mStreamState = StreamState.STOPPED;
    }

    /**
     * Connect user to session using code. If success, will go to callback success()
     *
     * @param code     Connection data with the code needed to connect to session
     * @param callback Callback with Success or Failure
     */
    private void connectCode(ConnectData code, final RequestCallback callback) {
        // The anonymous subclass's onResponse and onFailure are the completion handlers for the
        // pin-code request.
        ConnectSupportRequest request = new ConnectSupportRequest() {
            @Override
            public void onResponse(Object object) {
                // A response that is not a SessionConfig, including null, is reported as a failure
                // with code -1.
                if (object instanceof SessionConfig) {
                    mSessionConfig = (SessionConfig) object;
                    // Tags the session with a fixed client type and name plus the app version
                    // taken from the connect data.
                    mSessionConfig.setClientApp(new ClientApp("android", "android-support", code.getAppVersion()));
                    // The feature policy belongs to the long-lived meeting config. If the getters
                    // or setters throw a NullPointerException, chat and remote control are forced
                    // off and the catch leaves file transfer alone.
                    FeaturePolicy featurePolicy = mMeetingConfig.getFeaturePolicy();
                    try {
                        featurePolicy.setFeatureChat(mSessionConfig.isChatFeatureEnabled());
                        featurePolicy.setFeatureRc(mSessionConfig.isRemoteControlFeatureEnabled());
                        featurePolicy.setFileTransfer(mSessionConfig.getFileTransferPolicy());
                    } catch (NullPointerException e) {
                        featurePolicy.setFeatureChat(false);
                        featurePolicy.setFeatureRc(false);
                    }
                    Log.d(CONNECTION_DEBUG_TAG, "1.2 Connecting session request success");

                    // Success is signalled only after mSessionConfig is assigned, because
                    // connectSession's success branch reads it immediately.
                    callback.success();
                } else {
                    Log.d(CONNECTION_DEBUG_TAG, "1.2 Connecting session request failure");

                    callback.failure("Error receiving SupportConfig", -1);
                }
            }

            @Override
            public void onFailure(String errorMsg, final int errorCode) {
                Log.d(CONNECTION_DEBUG_TAG, "1.2 Connecting session request failure " + errorMsg);

                callback.failure(errorMsg, errorCode);
            }
        };
        // The pin code is written to the debug log as part of the request trace.
        Log.d(CONNECTION_DEBUG_TAG, "1.1 Connecting session request started with pin: " + code.getCode());

        request.setCode(code.getCode());
        request.setDeviceModel(code.getDeviceModel());
        // Special builds are reported with a dedicated manufacturer name
        if (Build.FINGERPRINT.contains("builder09111834:userdebug") || Build.FINGERPRINT.contains("M4B30Z")) {
            // This writes into the caller's ConnectData object. Because that same object is later
            // stored in the meeting config, the changed manufacturer persists there.
            code.setDeviceManufacturer("signed-dev");
        }
        request.setDeviceManufacturer(code.getDeviceManufacturer());
        // The endpoint root depends on the environment chosen at construction; see getBaseURL.
        request.execute(getBaseURL());
    }

    /**
     * Gets URL depending on the environment type (sandbox or production)
     *
     * @return BASE_URL of all requests
     * @see EnvironmentType
     */
    private String getBaseURL() {
        // The constant is on the left of equals, so a null environment does not throw. Anything
        // other than PRODUCTION, null included, selects the QA host.
        if (EnvironmentType.PRODUCTION.equals(environment)) {
            return "https://edge.service.example/v3/";
        } else {
            return "https://qa-edge.service.example/v3/";
        }
    }

    /**
     * Gets socket info from sent request and then initializes socket client and connects to it.
     *
     * @param socketInfo Information received in request to start socket.
     */
    final void initSocket(InfoSupportSocket socketInfo, final SupportConnectionCallback callback) {
        // Package-private and called from connectSession once socket details arrive. It needs
        // mSessionConfig to be set already, because that config is handed to the new client.
        Log.d(CONNECTION_DEBUG_TAG, "2.4 Socket initialization ");

        // Any previous client is disconnected before it is replaced, so at most one socket per
        // instance stays open. The old client's proxies become irrelevant.
        if (mSocketClient != null) {
            Log.d(CONNECTION_DEBUG_TAG, "2.4.1 Previous SocketClient disconnected: ");

            mSocketClient.disconnectSocket();
        }

        // The StreamCallback turns stream events into mStreamState values and
        // streamStateChangeCallback notifications. Every notification uses the reason API_CALL.
        mSocketClient = new SocketClient(mSessionConfig, socketInfo, mMeetingConfig, new StreamCallback() {
            @Override
            public void onShouldReconnect() {
                Log.d(CONNECTION_DEBUG_TAG, "SupportApi StreamCallback received event: onShouldReconnect");
                // A reconnect request from the stream triggers a full restart, which discards the
                // client created here.
                restartConnection();
            }

            @Override
            public void onStreamConnectionSuccess() {
                Log.d(CONNECTION_DEBUG_TAG, "2.13 Stream connection success");
                mStreamState = StreamState.ACTIVE;

                if (streamStateChangeCallback != null) {
                    streamStateChangeCallback.onChange(StreamState.ACTIVE, StreamStateChangeReason.API_CALL);
                }

                // The caller hears about connection success only when the stream connects, not
                // when the socket is created. A null callback is skipped here.
                if (callback != null) {
                    callback.onConnectionSuccess();
                }
            }

            @Override
            public void onStreamConnectionFailure(String errorMessage) {
                Log.d(CONNECTION_DEBUG_TAG, "2.13 Stream connection error: " + errorMessage);
                // A stream failure only resets the state to STOPPED and notifies the state
                // listener. The connection callback is not called from here.
                mStreamState = StreamState.STOPPED;

                if (streamStateChangeCallback != null) {
                    streamStateChangeCallback.onChange(StreamState.STOPPED, StreamStateChangeReason.API_CALL);
                }
            }

            @Override
            public void onStreamPause() {
                Log.d(CONNECTION_DEBUG_TAG, "SupportApi StreamCallback received event: onStreamPause");
                // Pause and resume move the state between PAUSED and ACTIVE, notifying the
                // listener each time.
                mStreamState = StreamState.PAUSED;

                if (streamStateChangeCallback != null) {
                    streamStateChangeCallback.onChange(StreamState.PAUSED, StreamStateChangeReason.API_CALL);
                }
            }

            @Override
            public void onStreamResume() {
                Log.d(CONNECTION_DEBUG_TAG, "SupportApi StreamCallback received event: onStreamResume");
                mStreamState = StreamState.ACTIVE;

                if (streamStateChangeCallback != null) {
                    streamStateChangeCallback.onChange(StreamState.ACTIVE, StreamStateChangeReason.API_CALL);
                }
            }
        });

        // Order matters here: the proxies are wired first, then the caller is told the client
        // exists, and only then does connecting start. This way the caller can configure the new
        // client, and events raised while connecting are not lost.
        setSocketCallbacks();
        callback.onSocketClientCreated();
        mSocketClient.connectSocket();
    }

    /**
     * Registers one proxy per event kind. Each proxy looks up the matching listener field when the
     * event fires, so the fields can change independently of the socket client.
     */
    private void setSocketCallbacks() {
        if (mSocketClient == null)
            return;

        // Viewer join and leave events are forwarded to separate listeners.
        mSocketClient.setViewerJoinedCallBack(viewer -> {
            if (viewerJoinedCallback != null) viewerJoinedCallback.onResult(viewer);
        });

        mSocketClient.setViewerLeftCallBack(viewer -> {
            if (viewerLeftCallback != null) viewerLeftCallback.onResult(viewer);
        });

        // Forwards the four remote-control events: permission granted, request published for an
        // attendee id, request removed, and session ended.
        mSocketClient.setRemoteControlRequestCallback(new RemoteControlRequestCallback() {
            @Override
            public void onPermissionGranted() {
                if (remoteControlRequestCallback != null)
                    remoteControlRequestCallback.onPermissionGranted();
            }

            @Override
            public void onPermissionRequestPublished(int attendeeClientId) {
                if (remoteControlRequestCallback != null)
                    remoteControlRequestCallback.onPermissionRequestPublished(attendeeClientId);
            }

            @Override
            public void onPermissionRequestRemoved() {
                if (remoteControlRequestCallback != null)
                    remoteControlRequestCallback.onPermissionRequestRemoved();
            }

            @Override
            public void onSessionEnded() {
                if (remoteControlRequestCallback != null)
                    remoteControlRequestCallback.onSessionEnded();
            }
        });

        // Chat arrives either as a single message or as a list, and each form is forwarded to the
        // matching overload.
        mSocketClient.setChatMessageCallback(new ChatMessageCallback() {
            @Override
            public void onMessagePublished(ChatMessage message) {
                if (chatMessageCallback != null)
                    chatMessageCallback.onMessagePublished(message);
            }

            @Override
            public void onMessagePublished(List<ChatMessage> messages) {
                if (chatMessageCallback != null)
                    chatMessageCallback.onMessagePublished(messages);
            }
        });
        // Published-file notifications are forwarded as the wrapper object the socket delivers.
        mSocketClient.setFileUploadCallback(filesWrapper -> {
            if (fileUploadCallback != null) fileUploadCallback.onFilePublished(filesWrapper);
        });

        // Relays stream setting changes: laser pointer, package load, stream mode, quality and
        // WebRTC activation.
        mSocketClient.setStreamSettingsCallback(new StreamSettingsCallback() {
            @Override
            public void onLaserPointerChange() {
                if (streamSettingsCallback != null) streamSettingsCallback.onLaserPointerChange();
            }

            @Override
            public void onPackageLoad() {
                if (streamSettingsCallback != null) streamSettingsCallback.onPackageLoad();
            }

            @Override
            public void onStreamModeChange() {
                if (streamSettingsCallback != null) streamSettingsCallback.onStreamModeChange();
            }

            @Override
            public void onStreamQualityChange() {
                if (streamSettingsCallback != null) streamSettingsCallback.onStreamQualityChange();
            }

            @Override
            public void onWebRtcActiveChange() {
                if (streamSettingsCallback != null) streamSettingsCallback.onWebRtcActiveChange();
            }
        });

        // Relays WebRTC signalling (ICE candidates and the presenter's response) along with the
        // socket's connect, disconnect and reconnect notices.
        mSocketClient.setWebRtcApiCallback(new WebRtcApiCallback() {
            @Override
            public void onIceCandidateReceived(JSONObject msg) {
                if (webRtcApiCallback != null) webRtcApiCallback.onIceCandidateReceived(msg);
            }

            @Override
            public void onPresenterResponse(JSONObject msg) {
                if (webRtcApiCallback != null) webRtcApiCallback.onPresenterResponse(msg);
            }

            @Override
            public void onShouldReconnect() {
                if (webRtcApiCallback != null) webRtcApiCallback.onShouldReconnect();
            }

            @Override
            public void onSocketConnected() {
                if (webRtcApiCallback != null) webRtcApiCallback.onSocketConnected();
            }

            @Override
            public void onSocketDisconnected() {
                if (webRtcApiCallback != null) webRtcApiCallback.onSocketDisconnected();
            }
        });
        // A terminate event from the socket reaches the app's terminate listener.
        mSocketClient.setTerminateCallback(() -> {
            if (terminateCallback != null) terminateCallback.terminate();
        });
        // The image and event receivers are set on the client directly rather than proxied. That
        // is why their setters also push to any current client.
        if (mImageReceiver != null) {
            mSocketClient.setImageReceiver(mImageReceiver);
        }
        if (eventReceiver != null) {
            mSocketClient.setEventReceiver(eventReceiver);
        }
    }


    /**
     * Request for basic socket configs. If success, will go to callback success().
     */
    final void socketStartRequest(SessionConfig sessionConfig, final SocketStartRequestCallback callback) {
        // The response is cast straight to InfoSupportSocket. Only a null result is turned into a
        // failure, reported with code -1.
        SupportSocketStartRequest socketStartRequest = new SupportSocketStartRequest() {
            @Override
            public void onResponse(Object object) {
                InfoSupportSocket infoSocket = (InfoSupportSocket) object;
                if (infoSocket != null) {
                    Log.d(CONNECTION_DEBUG_TAG, "2.2 Socket request success");
                    callback.success(infoSocket);
                } else {
                    Log.d(CONNECTION_DEBUG_TAG, "2.2 Socket request failure: " + "Empty socketInfo");

                    callback.failure("Empty socketInfo", -1);
                }

            }

            @Override
            public void onFailure(String errorMsg, int errorCode) {
                Log.d(CONNECTION_DEBUG_TAG, "2.2 Socket request failure");

                callback.failure(errorMsg, errorCode);
            }
        };
        Log.d(CONNECTION_DEBUG_TAG, "2.1 Socket request started");
        // Unlike connectCode, this request executes with the session config instead of the base
        // URL.
        socketStartRequest.execute(sessionConfig);
    }

    /**
     * Instruct server that host is ready for communication.
     */
    public void activateRoom(Ack callback) {
        // The Ack is the socket.io acknowledgement for the activation. Without a socket client
        // nothing is emitted and the Ack is never invoked.
        if (mSocketClient != null) {
            mSocketClient.activateRoom(callback);
        }

    }

    /**
     * Connects to a session using the pin code from session creation.
     *
     * @param code     Connection data with the pin code from session creation
     * @param callback Callback to invoke after connection was established/failed
     */
    public void connectSession(ConnectData code, final SupportConnectionCallback callback) {
        // The two REST steps are chained through nested callbacks, so the socket start request
        // begins only after the pin-code request succeeds.
        Log.d(CONNECTION_DEBUG_TAG, "1.0 Connecting session: ");


        connectCode(code, new RequestCallback() {
            @Override
            public void failure(String errorMessage, int errorCode) {
                Log.d(CONNECTION_DEBUG_TAG, "1.3 Connecting session request failure callback");

                callback.onConnectionFailure(errorMessage);
            }

            @Override
            public void success() {
                Log.d(CONNECTION_DEBUG_TAG, "1.3 Connecting session request success callback");
                Log.d(CONNECTION_DEBUG_TAG, "2.0 Requesting socket start: ");

                // Reads mSessionConfig, which connectCode has just set before calling success.
                socketStartRequest(mSessionConfig, new SocketStartRequestCallback() {
                    @Override
                    public void success(InfoSupportSocket socketStartInfo) {
                        Log.d(CONNECTION_DEBUG_TAG, "2.3 Socket start request callback success ");
                        // The connect data is stored before the socket is built, so
                        // restartConnection can later reuse the same pin code.
                        getMeetingConfig().setConnectData(code);
                        initSocket(socketStartInfo, callback);
                    }

                    @Override
                    public void failure(String errorMessage, int errorCode) {
                        Log.d(CONNECTION_DEBUG_TAG, "2.3 Socket start request callback failure ");

                        // Failures from either REST step reach the caller as a message only; the
                        // error code is not passed on.
                        callback.onConnectionFailure(errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Decline RC control permission from viewer
     */
    public void declineRcPermission() {
        if (mSocketClient != null) {
            mSocketClient.declineRemoteControlPermission();
        }

    }

    /**
     * Disconnect existing socket. Socket can't be reused so all session should be re-connected
     * using code request
     */
    public void disconnectSocket() {
        // Clearing the field turns later commands into no-ops and makes isSocketConnected return
        // false. The listener fields and the session config are kept.
        if (mSocketClient != null) {
            mSocketClient.disconnectSocket();
            mSocketClient = null;
        }

    }


    public void downloadFile(File fileInfo) {
        DownloadFileRequest downloadFileRequest = new DownloadFileRequest() {
            @Override
            public void onResponse(Object object) {

            }

            @Override
            public void onFailure(String error, int errorCode) {

            }
        };
        // This requires a completed connection, because both the session config and the socket
        // client are needed; without them nothing is sent. The request's result and errors are
        // ignored.
        if (mSessionConfig == null || mSocketClient == null) {
            return;
        }
        // The server identifies the download by three values: the session code, the socket id as
        // client id, and the host auth token as reconnect token. The file is fetched from the
        // session's socket URL.
        downloadFileRequest.setSessionId(mSessionConfig.getSessionCode());
        downloadFileRequest.setClientId(mSocketClient.getSocketId());
        downloadFileRequest.setReconnectToken(mSessionConfig.getHostAuthToken());
        downloadFileRequest.execute(mSessionConfig.getSocketUrl(), fileInfo);
    }

    /**
     * Pass newly created ICE candidates for WebRTC stream to server
     *
     * @param iceCandidates ArrayList of ICE candidates
     */
    public void emitIceCandidates(ArrayList<JSONObject> iceCandidates) {
        // A null or empty candidate list is not sent.
        if (iceCandidates != null && !iceCandidates.isEmpty() && mSocketClient != null) {
            mSocketClient.emitIceCandidates(iceCandidates);
        }
    }

    /**
     * Pass WebRTC stream offer to server
     *
     * @param sdpOffer WebRTC stream offer
     */
    public void emitPresenterOffer(String sdpOffer, @Nullable Ack callback) {
        // A null Ack is allowed, as the annotation shows; the offer is still emitted.
        if (mSocketClient != null) {
            mSocketClient.emitPresenterOffer(sdpOffer, callback);
        }
    }

    /**
     * Immediately stops session with all viewers
     */
    public void endSession() {
        // Does nothing when no socket client exists.
        if (mSocketClient != null) {
            mSocketClient.endSession();
        }
    }

    /**
     * Gets meeting configuration for current session
     *
     * @return Meeting Configuration
     */
    public MeetingConfig getMeetingConfig() {
        // Always the same instance for the lifetime of this object.
        return mMeetingConfig;
    }

    /**
     * Gets current session basic information
     *
     * @return Currently active session Information
     */
    public SessionConfig getSessionConfig() {
        // Null until a pin-code request has succeeded.
        return mSessionConfig;
    }

    /**
     * Grants RC control permission to viewer
     */
    public void grantRemoteControlPermission() {
        if (mSocketClient != null) {
            mSocketClient.grantRemoteControlPermission();
        }

    }

    /**
     * Checks whether socket stream is paused
     */
    public boolean isPaused() {
        // Without a socket client, nothing is paused.
        return mSocketClient != null && mSocketClient.isPaused();
    }

    /**
     * Checks whether session is started
     * @return true/false
     */
    public boolean isSessionStarted() {
        // Answered from the meeting state inside the meeting config, not from the socket client.
        return getMeetingConfig().getMeetingState().isSessionStarted();
    }

    /**
     * Checks if socket is connected and in working order
     *
     * @return is Socket connected
     */
    public boolean isSocketConnected() {
        if (mSocketClient != null) {
            // Counts as connected only when a client exists and it does not report a broken pipe.
            return !mSocketClient.isSocketPipeBroken();
        }
        return false;
    }

    /**
     * Pauses socket stream
     */
    public void pauseSession() {
        if (mSocketClient != null) {
            mSocketClient.pauseSession();
        }

    }

    /**
     * Resizes viewport of remote device screen
     *
     * @param width    New viewport screen width
     * @param height   New viewport screen height
     * @param callback Callback event that fires once operation is ready
     */
    public void resizeViewPort(int width, int height, Ack callback) {
        if (mSocketClient != null) {
            mSocketClient.resizeViewPort(width, height, callback);
        }

    }

    /**
     * Restart all connection used in SDK
     */
    public void restartConnection() {
        // Assumes connect data was stored earlier, which happens when the socket start request
        // succeeds inside connectSession.
        Log.d(CONNECTION_DEBUG_TAG, "SupportApi connection restart");
        if (mSocketClient != null) {
            mSocketClient.disconnectSocket();
            mSocketClient = null;
        }
        ConnectData code = mMeetingConfig.getConnectData();
        // Reconnects through the SupportHelper singleton using only the stored pin code and a null
        // callback. No connection result returns to this method.
        SupportHelper.getInstance().connectSession(code.getCode(), null);
    }

    /**
     * Resumes  socket stream
     */
    public void resumeSession() {
        if (mSocketClient != null) {
            mSocketClient.resumeSession();
        }
    }

    /**
     * Sends message to group chat
     *
     * @param message  Message
     * @param callback Callback event that fires once operation is ready
     */
    public void sendChatMessage(ChatMessage message, Ack callback) {
        // The Ack fires once the server acknowledges the message. Without a socket client nothing
        // happens.
        if (mSocketClient != null) {
            mSocketClient.sendChatMessage(message, callback);
        }

    }

    /**
     * Sends to server all packages information in device.
     *
     * @param packagesInfo List of all packages on device.
     */
    public void sendDevicePackageInfo(PackagesInformation packagesInfo) {
        // The package list goes out over the socket only while a client exists.
        if (mSocketClient != null) {
            mSocketClient.sendDevicePackageInfo(packagesInfo);
        }

    }

    /**
     * Sends message to stop ICE connection between client and server.
     */
    public void sendIceConnectionStopCommand() {
        // Does nothing when no socket client exists.
        if (mSocketClient != null) {
            mSocketClient.sendIceConnectionStopCommand();
        }

    }

    /**
     * Sends initial tiles.
     *
     * @param callback Callback event that fires once operation is ready
     */
    public void sendInitialTiles(Ack callback) {
        // The Ack is passed to the socket client unchanged.
        if (mSocketClient != null) {
            mSocketClient.sendInitialTiles(callback);
        }

    }

    /**
     * Sends device system info.
     *
     * @param systemInfo All information about user device.
     */
    public void sendSystemInfo(DeviceSystemInfo systemInfo) {
        // Overloaded by the ClientMetrics version further down; both go to the socket client.
        if (mSocketClient != null) {
            mSocketClient.sendSystemInfo(systemInfo);
        }
    }

    /**
     * A plain assignment is enough, because the proxies read this field whenever a chat event
     * arrives.
     */
    public void setChatMessageCallback(ChatMessageCallback chatMessageCallback) {
        this.chatMessageCallback = chatMessageCallback;
    }

    /**
     * Stored for future clients and also applied at once to the current one, since this receiver
     * is not proxied.
     */
    public void setEventProcessor(EventReceiver eventReceiver){
        this.eventReceiver = eventReceiver;
        if (mSocketClient != null) {
            mSocketClient.setEventReceiver(eventReceiver);
        }
    }

    public void setFileUploadCallback(FileUploadCallback fileUploadCallback) {
        this.fileUploadCallback = fileUploadCallback;
    }

    /**
     * Like the event receiver, this one is stored and also pushed to any live client.
     */
    public void setImageReceiver(ImageReceiver imageReceiver) {
        this.mImageReceiver = imageReceiver;
        if (mSocketClient != null) {
            mSocketClient.setImageReceiver(this.mImageReceiver);
        }
    }

    /**
     * Takes effect at the next remote-control event.
     */
    public void setRemoteControlRequestCallback(RemoteControlRequestCallback remoteControlRequestCallback) {
        this.remoteControlRequestCallback = remoteControlRequestCallback;
    }

    public void setStreamSettingsCallback(StreamSettingsCallback streamSettingsCallback) {
        this.streamSettingsCallback = streamSettingsCallback;
    }

    /**
     * Receives every stream state change made by the StreamCallback in initSocket.
     */
    public void setStreamStateChangedCallback(StreamStateChangeCallback streamStateChangeCallback) {
        this.streamStateChangeCallback = streamStateChangeCallback;
    }

    public void setTerminateCallback(TerminateCallback terminateCallback) {
        this.terminateCallback = terminateCallback;
    }

    public void setViewerJoinedCallBack(ViewerCallback viewerCallback) {
        this.viewerJoinedCallback = viewerCallback;
    }

    public void setViewerLeftCallback(ViewerCallback viewerLeftCallback) {
        this.viewerLeftCallback = viewerLeftCallback;
    }

    public void setWebRtcApiCallback(WebRtcApiCallback webRtcApiCallback) {
        this.webRtcApiCallback = webRtcApiCallback;
    }

    /**
     * Without a client, the request is dropped and the Ack is not called.
     */
    public void setWebRtcEnabled(boolean enabled, final Ack callback) {
        if (mSocketClient != null) {
            mSocketClient.setWebRtcEnabled(enabled, callback);
        }

    }

    /**
     * Stops screen sharing to all viewers connected
     */
    public void stopStream() {
        // Asks the socket to stop screen sharing. mStreamState changes only if the socket later
        // reports it through the StreamCallback.
        if (mSocketClient != null) {
            mSocketClient.stopScreenSharing();
        }

    }

    /**
     * Terminate remote session
     *
     * @param attendeeClientId Id of the attendee whose session is terminated
     */
    public void terminateRemoteSession(int attendeeClientId) {
        // The attendee id has the same form as the one delivered with
        // onPermissionRequestPublished.
        if (mSocketClient != null) {
            mSocketClient.terminateRemoteSession(attendeeClientId);
        }

    }

    /**
     * Disconnects attendee
     *
     * @param attendeeClientId Id of the attendee
     */
    public void unsubscribeRemoteSession(int attendeeClientId) {
        // Does nothing when no socket client exists.
        if (mSocketClient != null) {
            mSocketClient.unsubscribeRemoteSession(attendeeClientId);
        }

    }

    /**
     * Notifies server if sending of packages information still in progress or
     * finished.
     *
     * @param packageSendingState Sending state of packages information.
     * @param progress            Percentage of packages information that was sent.
     */
    public void updatePackageInfoSendingState(String packageSendingState, float progress, @Nullable InfoSendCallback callback) {
        // Progress is sent as the given float together with the state string. The optional
        // callback reports the result.
        if (mSocketClient != null) {
            mSocketClient.updatePackageInfoSendingState(packageSendingState, progress, callback);
        }
    }

    public void uploadFile(List<Uri> listPaths) {
        UploadFileRequest uploadRequest = new UploadFileRequest() {
            @Override
            public void onResponse(Object object) {

            }

            @Override
            public void onFailure(String error, int errorCode) {

            }
        };
        // Needs the same completed connection as downloadFile. The upload's result and errors are
        // ignored.
        if (mSessionConfig == null || mSocketClient == null) {
            return;
        }
        uploadRequest.setSessionId(mSessionConfig.getSessionCode());
        uploadRequest.setClientId(mSocketClient.getSocketId());
        uploadRequest.setReconnectToken(mSessionConfig.getHostAuthToken());
        uploadRequest.execute(mSessionConfig.getSocketUrl(), listPaths);
    }

    /**
     * Metrics are sent through the same socket method name as the device system info.
     */
    public void sendSystemInfo(ClientMetrics metrics) {
        if (mSocketClient != null) {
            mSocketClient.sendSystemInfo(metrics);
        }
    }


    /**
     * Possible modes for connection to the server
     * SANDBOX - For test runs
     * PRODUCTION - For deployed releases
     */
    public enum EnvironmentType {
        /**
         * getBaseURL checks only for PRODUCTION, so SANDBOX gets the QA host.
         */
        PRODUCTION,
        SANDBOX
    }
}

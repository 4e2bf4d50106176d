/*
 * Runs the client side of a screen-sharing support session on Android. initialize builds the
 * scheduler, context tracking, capture and device-info providers, repository and interactor. User
 * actions from the floating overlay, local broadcasts and host API calls are then sent to the
 * interactor, mostly on a background executor. Interactor events come back through the
 * InteractorEventListener methods, and most of them are posted to the UI thread to update the
 * overlay, chat, dialogs and host callbacks. A session normally moves through connectSession,
 * initFeatureComponents, startScreenShare and startStreaming, and is torn down in onSessionEnd.
 */
package com.normerel.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.context.ForegroundListener;
import com.normerel.sdk.context.SupportHelperInternal;
import com.normerel.sdk.data.capture.AndroidCaptureProvider;
import com.normerel.sdk.data.capture.ScreenShotCallback;
import com.normerel.sdk.data.deviceinfo.AndroidDeviceInfoProvider;
import com.normerel.sdk.data.permission.AndroidPermissionProvider;
import com.normerel.sdk.data.permission.callback.PermissionResultCallback;
import com.normerel.sdk.data.repository.SupportSessionRepository;
import com.normerel.sdk.domain.SessionInteractor;
import com.normerel.sdk.domain.callback.InteractorEventListener;
import com.normerel.sdk.domain.callback.filetransfer.FileApproveCallback;
import com.normerel.sdk.domain.callback.session.SessionCloseCallback;
import com.normerel.sdk.domain.callback.session.SessionConnectionCallback;
import com.normerel.sdk.domain.callback.session.SessionEventListener;
import com.normerel.sdk.domain.callback.session.StartScreenShareCallback;
import com.normerel.sdk.domain.callback.session.ViewersCallback;
import com.normerel.sdk.domain.entity.android.SdkOptions;
import com.normerel.sdk.domain.entity.capture.ScreenShot;
import com.normerel.sdk.domain.entity.chat.ChatMessage;
import com.normerel.sdk.domain.entity.deviceinfo.ScreenConfig;
import com.normerel.sdk.domain.entity.filetransfer.FileModel;
import com.normerel.sdk.domain.entity.remotecontrol.InputCommand;
import com.normerel.sdk.domain.entity.remotecontrol.PointerSettings;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlRequest;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.domain.entity.session.Viewer;
import com.normerel.sdk.presentation.remotecontrol.AndroidRemoteControlManager;
import com.normerel.sdk.presentation.remotecontrol.RemoteControlEventDispatcher;
import com.normerel.sdk.presentation.remotecontrol.RemoteControlManager;
import com.normerel.sdk.presentation.remotecontrol.internal.InternalEventDispatcher;
import com.normerel.sdk.presentation.remotecontrol.plugin.PluginEventDispatcher;
import com.normerel.sdk.presentation.ui.presenter.dialog.DialogProvider;
import com.normerel.sdk.presentation.ui.presenter.dialog.callback.CodeDialogCallback;
import com.normerel.sdk.presentation.ui.presenter.dialog.callback.DialogCallback;
import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.MainOverlay;
import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.callback.BackToAppCallback;
import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.callback.MainOverlayCallback;
import com.normerel.sdk.presentation.ui.view.chat.ChatManager;
import com.normerel.sdk.presentation.ui.view.dialog.SupportDialogHelper;
import com.normerel.sdk.presentation.ui.view.overlay.mainoverlay.MainOverlayImpl;
import com.normerel.sdk.util.BitmapUtil;
import com.normerel.sdk.util.EnvironmentType;
import com.normerel.sdk.util.Router;
import com.normerel.sdk.util.logger.AppLogger;
import com.normerel.sdk.util.scheduler.AndroidSchedulersProvider;
import com.normerel.sdk.util.scheduler.SchedulersProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the interactor's event listener and as the single holder of session UI state. Every
 * member except the constructor and TAG depends on initialize having run first, because
 * schedulers, contextManager, sdkOptions, mainOverlay and sessionInteractor are only created
 * there.
 */
class SessionPresenter implements InteractorEventListener {
	
	private final String TAG = SessionPresenter.class.getSimpleName();
	
	/**
	 * Optional host listener for pause, resume, reconnect and connection-loss events; each use is
	 * null-checked, so leaving it unset simply drops those notifications.
	 */
	private SessionEventListener sessionEventsCallback;
	private BackToAppCallback backToAppCallback;
	/**
	 * When set, it replaces the default "session ended" dialog that onSessionEnd would otherwise
	 * show.
	 */
	private SessionCloseCallback sessionCloseCallback;
	private ViewersCallback viewersCallBack;
	MainOverlay mainOverlay;
	/**
	 * Null until initFeatureComponents sees the chat feature, and reset to null by
	 * handleSessionEnd; every chat method checks it and does nothing while it is null.
	 */
	private ChatManager chatManager;
	/**
	 * Created lazily by startRemoteControl and nulled when remote control or the session ends, so
	 * each new grant builds a fresh manager and dispatcher.
	 */
	private RemoteControlManager remoteControlManager;
	SessionInteractor sessionInteractor;
	SchedulersProvider schedulers;
	private SdkOptions sdkOptions;
	private AndroidCaptureProvider captureProvider;
	/**
	 * Written only by the ForegroundListener callbacks, so it stays false until the first
	 * foreground transition is reported.
	 */
	private boolean isAppForeground;
	private DialogProvider dialogHelper;
	ContextManager contextManager;
	
	/**
	 * Stays null until streaming has succeeded; the null check in
	 * unRegisterStreamServiceBrodcastListener relies on this to skip unregistering when streaming
	 * never started.
	 */
	private BroadcastReceiver streamServiceBrodcastReceiver;
	
	SessionPresenter() {
	}
	
	/**
	 * Order matters here: contextManager is created inside registerContextListening and must exist
	 * before setApplicationContext. sdkOptions must exist before captureProvider and
	 * registerOverlay, which reads its camera flag and the app context set just above.
	 */
	void initialize(Context applicationContext, EnvironmentType environmentType) {
		schedulers = new AndroidSchedulersProvider();
		schedulers.start();
		registerContextListening();
		contextManager.setApplicationContext(applicationContext);
		SupportHelperInternal.init(this.contextManager);
		sdkOptions = new SdkOptions();
		dialogHelper = new SupportDialogHelper();
		
		captureProvider = new AndroidCaptureProvider(sdkOptions);
		
		AndroidDeviceInfoProvider deviceInfoProvider =
				new AndroidDeviceInfoProvider(applicationContext, sdkOptions, schedulers);
		SupportSessionRepository repo = new SupportSessionRepository(environmentType, deviceInfoProvider, captureProvider);
		sessionInteractor = new SessionInteractor(repo, this);
		
		registerOverlay();
	}
	
	/**
	 * In stream-app-only mode the overlay is shown while the app is in front, and the session is
	 * resumed there and paused in background, so streaming stops whenever the app is hidden. In
	 * full-screen mode the overlay appears only while the app is in background and the session is
	 * left running.
	 */
	private void registerContextListening() {
		contextManager = new ContextManager(new ForegroundListener() {
			@Override
			public void onAppForeground() {
				isAppForeground = true;
				if (isAppStreamOnly()) {
					showOverlay();
				} else {
					hideOverlay();
				}
				if (isAppStreamOnly()) {
					resumeSession();
				}
			}
			
			@Override
			public void onAppBackground() {
				isAppForeground = false;
				if (isAppStreamOnly()) {
					hideOverlay();
				} else {
					showOverlay();
				}
				if (isAppStreamOnly()) {
					pauseSession();
				}
			}
		});
	}
	
	/**
	 * The host registers this with its Application so ContextManager receives activity transitions
	 * and can drive the foreground listener above; it is only valid after initialize.
	 */
	Application.ActivityLifecycleCallbacks getLifecycleCallback() {
		return this.contextManager.lifecycleCallback();
	}
	
	/**
	 * Wires the overlay's buttons to session actions. The pause button toggles, choosing the
	 * action from the interactor's current paused state. Camera and drawing launch from the
	 * application context here, while openCamera and startDrawing use the current context and
	 * check it for null.
	 */
	private void registerOverlay() {
		MainOverlayCallback mainOverlayCallback = new MainOverlayCallback() {
			@Override
			public void onPauseClick() {
				if (isSessionPaused()) {
					resumeSession();
				} else {
					pauseSession();
				}
			}
			
			@Override
			public void onEndClick() {
				showEndSessionDialog();
			}
			
			@Override
			public void onCameraClick() {
				Router.startCameraIntent(ContextManager.getAppContext());
			}
			
			@Override
			public void onFileTransferClick() {
				// The picked file goes straight to the interactor's upload request; the same
				// dialog and wiring are used by showFileTransferDialog.
				dialogHelper.showFileTransferDialog(file -> sessionInteractor.processUploadFilesRequest(file));
			}
			
			@Override
			public void onChatMessage(String message) {
				sendChatMessage(message);
			}
			
			@Override
			public void onBackToAppClick() {
				if (backToAppCallback != null) {
					backToAppCallback.backToAppClick();
				}
			}
			
			@Override
			public void onDrawingClick() {
				Router.startDrawIntent(ContextManager.getAppContext(), true);
			}
		};
		mainOverlay = new MainOverlayImpl(ContextManager.getAppContext(), mainOverlayCallback);
		mainOverlay.setCameraEnabled(sdkOptions.isCameraEnabled());
	}
	
	/**
	 * Handles notification-control actions with the same operations as the overlay buttons. It is
	 * registered through LocalBroadcastManager, so only in-process local broadcasts with these
	 * seven actions reach it. startStreaming calls this once streaming has succeeded.
	 */
	final void registerStreamServiceBrodcastListener() {
		streamServiceBrodcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A switch on a null String throws NullPointerException, so intents that carry no
				// action are dropped here.
				if (intent.getAction() == null) {
					return;
				}
				
				switch (intent.getAction()) {
					case "action_play":
						resumeSession();
						break;
					case "action_pause":
						pauseSession();
						break;
					case "action_end":
						showEndSessionDialog();
						break;
					case "action_file_transfer":
						showFileTransferDialog();
						break;
					case "action_camera":
						openCamera();
						break;
					case "action_draw":
						startDrawing(true);
						break;
					case "back_to_app":
						if (backToAppCallback != null) {
							backToAppCallback.backToAppClick();
						}
						break;
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_draw");
		filter.addAction("action_pause");
		filter.addAction("action_play");
		filter.addAction("action_end");
		filter.addAction("action_camera");
		filter.addAction("action_file_transfer");
		filter.addAction("back_to_app");
		LocalBroadcastManager.getInstance(ContextManager.getAppContext()).registerReceiver(streamServiceBrodcastReceiver, filter);
	}
	
	/**
	 * Paired with the registration done after a successful start; called from handleSessionEnd.
	 */
	private void unRegisterStreamServiceBrodcastListener() {
		if (streamServiceBrodcastReceiver != null) {
			LocalBroadcastManager.getInstance(ContextManager.getAppContext()).unregisterReceiver(streamServiceBrodcastReceiver);
		}
	}
	
	/**
	 * The interactor calls in this group run on the executor, so callers on the UI thread never
	 * block on them; their results come back later through the listener methods.
	 */
	void pauseSession() {
		schedulers.runOnExecutor(() -> sessionInteractor.pauseSession());
	}
	
	void resumeSession() {
		schedulers.runOnExecutor(() -> sessionInteractor.resumeSession());
	}
	
	void endSessionInBackground() {
		schedulers.runOnExecutor(() -> sessionInteractor.endSession());
	}
	
	void showFileTransferDialog() {
		dialogHelper.showFileTransferDialog(file -> sessionInteractor.processUploadFilesRequest(file));
	}
	
	void showOverlay() {
		mainOverlay.showOverlay();
	}
	
	void hideOverlay() {
		mainOverlay.hideOverlay();
	}
	
	void openCamera() {
		// The current context may be null, in which case the launch is skipped and only an error
		// is logged.
		Context context = contextManager.getContext();
		if (context == null) {
			AppLogger.logError("Cannot start camera: context is null");
			return;
		}
		Router.startCameraIntent(context);
	}
	
	void startDrawing(boolean withScreenshot) {
		Context context = contextManager.getContext();
		if (context == null) {
			AppLogger.logError("Cannot start drawing: context is null");
			return;
		}
		Router.startDrawIntent(context, withScreenshot);
	}
	
	/**
	 * Expects remoteControlManager to be set already, which startRemoteControl does before it
	 * calls this. The interactor is told on the executor, while the local manager starts on the
	 * caller's thread.
	 */
	final void grantRemoteControl(PointerSettings pointerSettings) {
		schedulers.runOnExecutor(() -> sessionInteractor.grantRemoteControlPermission());
		remoteControlManager.startRemoteControl(pointerSettings);
	}
	
	/**
	 * Only reports the decline to the interactor; the local manager is torn down later in
	 * onRemoteControlSessionEnded or handleSessionEnd.
	 */
	final void terminateRemoteControl() {
		schedulers.runOnExecutor(() -> {
			sessionInteractor.declineRemoteControlPermission();
		});
	}
	
	void showEndSessionDialog() {
		// The viewer name is formatted into the dialog text. Confirming ends the session on the
		// executor; cancelling leaves it running.
		String viewerName = getViewerName();
		String containerText = ContextManager.getAppContext()
				.getString(R.string.dialog_end_session_text, viewerName);
		
		dialogHelper.showSessionEndDialog(containerText, new DialogCallback() {
			@Override
			public void onPositiveButton() {
				endSession();
			}
			
			@Override
			public void onNegativeButton() {
				// No operation
			}
		});
	}
	
	/**
	 * Streaming needs the draw-over-apps permission. If it is already held, streaming starts at
	 * once; otherwise the system prompt is shown on the UI thread. A denial reports "error:
	 * overlay denied" to the callback, and a grant continues into startStreaming.
	 */
	void startScreenShare(@Nullable StartScreenShareCallback callback) {
		if (AndroidPermissionProvider.canDrawOverlay(ContextManager.getAppContext())) {
			startStreaming(callback);
		} else {
			schedulers.runOnUIThread(() -> AndroidPermissionProvider.askDrawPermission(ContextManager.getAppContext(),
					new PermissionResultCallback() {
						@Override
						public void onDenied() {
							schedulers.runOnUIThread(() -> {
								if (callback != null) {
									callback.onFailure("error: overlay denied");
								}
							});
						}
						
						@Override
						public void onGranted() {
							startStreaming(callback);
						}
					}));
		}
	}
	
	/**
	 * Runs on the UI thread from onSessionEnd. Nulling chatManager and remoteControlManager makes
	 * late events fall through their null checks, and lets the next session build new instances.
	 */
	private void handleSessionEnd() {
		this.mainOverlay.detachOverlay();
		unRegisterStreamServiceBrodcastListener();
		if (chatManager != null) {
			chatManager.terminate();
			chatManager = null;
		}
		if (remoteControlManager != null) {
			remoteControlManager.terminateRemoteControl();
			remoteControlManager = null;
		}
	}
	
	/**
	 * The manager and its dispatcher are built once and reused until torn down. The
	 * stream-app-only flag, read at build time, picks the internal dispatcher; otherwise a plugin
	 * dispatcher is built from the request's plugin data. The permission check and grant then run
	 * on the UI thread; a denial declines the request, and mode 2 additionally opens the overlay's
	 * remote-control view.
	 */
	final void startRemoteControl(RemoteControlRequest remoteControlRequest) {
		Context context = ContextManager.getAppContext();
		if (remoteControlManager == null) {
			RemoteControlEventDispatcher dispatcher = isAppStreamOnly()
					? new InternalEventDispatcher()
					: new PluginEventDispatcher(context, remoteControlRequest.getAndroidPluginData());
			remoteControlManager = new AndroidRemoteControlManager(dispatcher, schedulers);
		}
		schedulers.runOnUIThread(() -> {
			if (!AndroidPermissionProvider.canDrawOverlay(context)) {
				AndroidPermissionProvider.askDrawPermission(context, new PermissionResultCallback() {
					@Override
					public void onDenied() {
						terminateRemoteControl();
					}
					
					@Override
					public void onGranted() {
						PointerSettings pointerSettings = remoteControlRequest.getPointerSettings();
						grantRemoteControl(pointerSettings);
						// Both this branch, reached after the overlay permission was just granted,
						// and the branch where the permission was already held call
						// showRemoteControl for mode 2.
						if (pointerSettings.getRemoteControlMode() == 2) {
							mainOverlay.showRemoteControl();
						}
					}
				});
			} else {
				PointerSettings pointerSettings = remoteControlRequest.getPointerSettings();
				grantRemoteControl(pointerSettings);
				if (pointerSettings.getRemoteControlMode() == 2) {
					mainOverlay.showRemoteControl();
				}
			}
		});
	}
	
	/**
	 * The UI work (toast only when a context exists, overlay state, host listener) is posted to
	 * the UI thread. The "action_update" broadcast is sent right away on the calling thread
	 * through Context.sendBroadcast rather than the local manager, so it can go out before the
	 * posted UI work runs.
	 */
	@Override
	public void onSessionPause() {
		schedulers.runOnUIThread(() -> {
			Context context = contextManager.getContext();
			if (context != null) {
				Toast.makeText(context, R.string.msg_screenshare_pause, Toast.LENGTH_SHORT).show();
			}
			mainOverlay.streamPaused();
			if (sessionEventsCallback != null) {
				sessionEventsCallback.onSessionPaused();
			}
		});
		
		Intent intent = new Intent("action_update");
		ContextManager.getAppContext().sendBroadcast(intent);
	}
	
	/**
	 * Mirrors onSessionPause, with the same immediate "action_update" broadcast after the UI work
	 * is posted.
	 */
	@Override
	public void onSessionResume() {
		schedulers.runOnUIThread(() -> {
			Toast.makeText(contextManager.getContext(), R.string.msg_screenshare_resume, Toast.LENGTH_SHORT).show();
			mainOverlay.streamResumed();
			if (sessionEventsCallback != null) {
				sessionEventsCallback.onSessionResumed();
			}
		});
		
		Intent intent = new Intent("action_update");
		ContextManager.getAppContext().sendBroadcast(intent);
	}
	
	@Override
	public void onViewerJoined(Viewer viewerModel) {
		// The null check runs on the calling thread, while the host callback itself is invoked on
		// the UI thread.
		if (viewersCallBack != null) {
			schedulers.runOnUIThread(() -> this.viewersCallBack.onViewerJoined(viewerModel));
		}
	}
	
	@Override
	public void onViewerLeft(Viewer viewerModel) {
		if (viewersCallBack != null) {
			schedulers.runOnUIThread(() -> this.viewersCallBack.onViewerLeft(viewerModel));
		}
	}
	
	@Override
	public void onSessionEnd() {
		// Cleanup always runs first. After that the host close callback, if one was set, takes the
		// place of the built-in "session ended" dialog.
		schedulers.runOnUIThread(() -> {
			handleSessionEnd();
			if (sessionCloseCallback != null) {
				sessionCloseCallback.onSessionClosed();
			} else {
				Context context = ContextManager.getAppContext();
				String containerText = context.getString(R.string.dialog_session_ended_text);
				String titleText = context.getString(R.string.dialog_session_ended_title);
				dialogHelper.showFailedDialog(titleText, containerText);
			}
		});
	}
	
	@Override
	public void onSessionReconnected() {
		schedulers.runOnUIThread(() -> {
			if (sessionEventsCallback != null) {
				sessionEventsCallback.onSessionReconnected();
			}
		});
	}
	
	@Override
	public void onSessionConnectionLost() {
		schedulers.runOnUIThread(() -> {
			if (sessionEventsCallback != null) {
				sessionEventsCallback.onSessionConnectionLost();
			}
		});
	}
	
	@Override
	public void onRemoteControlEventPublished(InputCommand inputCommand) {
		// Input commands that arrive while no manager exists, before a grant or after termination,
		// are dropped.
		schedulers.runOnExecutor(() -> {
			if (remoteControlManager != null) {
				remoteControlManager.processInputCommand(inputCommand);
			}
		});
	}
	
	@Override
	public void onRemoteControlRequestPublished(RemoteControlRequest remoteControlRequest) {
		// An ungranted request goes to the user for consent first; a request that arrives already
		// granted skips the dialog and starts remote control directly.
		schedulers.runOnUIThread(() -> {
			if (!remoteControlRequest.isGranted()) {
				askRemoteControl(remoteControlRequest);
			} else {
				startRemoteControl(remoteControlRequest);
			}
		});
	}
	
	/**
	 * Collapses the overlay widget before showing a dialog. When remote control needs a plugin
	 * that is not installed, both buttons decline the request, and accepting also opens the market
	 * page for the plugin package. Otherwise accepting calls startRemoteControl, which checks the
	 * overlay permission again.
	 */
	private void askRemoteControl(RemoteControlRequest remoteControlRequest) {
		schedulers.runOnUIThread(() -> {
			if (mainOverlay.isWidgetOpened()) {
				mainOverlay.closeWidget();
			}
			if (remoteControlRequest.isRemoteControl() && sessionInteractor.getSessionFeatures().pluginInstallNeeded()) {
				String pluginPackageName = remoteControlRequest.getAndroidPluginData().getPluginPackageName();
				String vendor = getPluginVendor(pluginPackageName);
				dialogHelper.showPluginRequestDialog(remoteControlRequest.getViewerName(), vendor, new DialogCallback() {
					@Override
					public void onPositiveButton() {
						terminateRemoteControl();
						Router.launchPluginMarketIntent(contextManager.getContext(), pluginPackageName);
					}
					
					@Override
					public void onNegativeButton() {
						terminateRemoteControl();
					}
				});
			} else {
				int remoteControlMode = remoteControlRequest.getPointerSettings().getRemoteControlMode();
				dialogHelper.showRemoteControlRequestDialog(remoteControlRequest.getViewerName(), remoteControlMode,
						new DialogCallback() {
							@Override
							public void onPositiveButton() {
								startRemoteControl(remoteControlRequest);
							}
							
							@Override
							public void onNegativeButton() {
								terminateRemoteControl();
							}
						});
			}
		});
	}
	
	/**
	 * A package containing "com.normerel.plugin.samsung", for example
	 * "com.normerel.plugin.samsung.rc", yields "Samsung". A null or any other package falls back
	 * to the default_vendor string resource.
	 */
	private String getPluginVendor(String pluginPackageName) {
		String vendor = "";
		if (pluginPackageName != null) {
			if (pluginPackageName.contains("com.normerel.plugin.samsung")) {
				vendor = "Samsung";
			}
		}
		if (vendor.isEmpty()) {
			vendor = contextManager.getContext().getString(R.string.default_vendor);
		}
		return vendor;
	}
	
	@Override
	public void onLaserPointerEventPublished(InputCommand inputCommand) {
		// Laser pointer input takes the same path as remote-control input and is also dropped when
		// no manager exists.
		schedulers.runOnExecutor(() -> {
			if (remoteControlManager != null) {
				remoteControlManager.processInputCommand(inputCommand);
			}
		});
	}
	
	@Override
	public void onLaserPointerChange(PointerSettings pointerSettings) {
		schedulers.runOnUIThread(() -> {
			if (remoteControlManager != null) {
				remoteControlManager.updateLaserPointerSettings(pointerSettings);
			}
		});
	}
	
	@Override
	public void onRemoteControlRequestRemoved() {
		// Shows a cancellation bubble and dismisses any request dialog still open for the
		// withdrawn request.
		schedulers.runOnUIThread(() -> {
			String message = ContextManager.getAppContext().getString(R.string.msg_remote_control_canceled);
			showBubble(message);
			dialogHelper.declineRequestDialog();
		});
	}
	
	@Override
	public void onRemoteControlSessionEnded() {
		// Discarding the manager means the next grant builds a new dispatcher, which re-reads the
		// stream-app-only flag.
		schedulers.runOnUIThread(() -> {
			mainOverlay.remoteControlEnded();
			if (remoteControlManager != null) {
				remoteControlManager.terminateRemoteControl();
				remoteControlManager = null;
			}
		});
	}
	
	@Override
	public void onConfigurationChange(ScreenConfig screenConfig) {
		// Unlike most events, this one calls the overlay on the calling thread without posting to
		// the UI thread.
		int frameRotation = screenConfig.getFrameRotation();
		this.mainOverlay.rotate(frameRotation);
	}
	
	@Override
	public void onChatMessagePublished(ArrayList<ChatMessage> chat) {
		// Replaces the whole chat list, whereas the overload below signals a single inserted row.
		schedulers.runOnUIThread(() -> {
			if (this.chatManager != null) {
				chatManager.notifyDataSetChanged(chat);
			}
		});
	}
	
	@Override
	public void onChatMessagePublished(ChatMessage msg, int position) {
		schedulers.runOnUIThread(() -> {
			if (this.chatManager != null) {
				chatManager.notifyItemInserted(position);
			}
			// Bubbles appear only for messages from other participants; the user's own messages
			// just update the list.
			if (!msg.isOwn()) {
				showBubble(msg.getMessage());
			}
		});
	}
	
	@Override
	public void onChatMessageStatusChanged(int position) {
		schedulers.runOnUIThread(() -> {
			if (this.chatManager != null) {
				chatManager.notifyItemChanged(position);
			}
		});
	}
	
	/**
	 * Collection changes are ignored here.
	 */
	@Override
	public void onFileTransferCollectionChanged(List<FileModel> fileCollection) {
	
	}
	
	@Override
	public void onFileDownloadRequest(FileModel file, FileApproveCallback approveCallback) {
		// The approve callback is handed unchanged to the dialog, so the user's choice reaches the
		// interactor through that callback.
		this.schedulers.runOnUIThread(() -> dialogHelper.showFileDownloadRequestDialog(file.getSender(), file.getName(), approveCallback));
	}
	
	void disconnectSession() {
		schedulers.runOnExecutor(() -> sessionInteractor.disconnectSession());
	}
	
	void endSession() {
		schedulers.runOnExecutor(() -> sessionInteractor.endSession());
	}
	
	void setSessionCloseCallback(SessionCloseCallback sessionCloseCallback) {
		this.sessionCloseCallback = sessionCloseCallback;
	}
	
	void setBackToAppCallback(BackToAppCallback backToAppCallback) {
		this.backToAppCallback = backToAppCallback;
	}
	
	void setViewersCallback(ViewersCallback viewersCallback) {
		this.viewersCallBack = viewersCallback;
	}
	
	void setSessionEventListener(SessionEventListener listener) {
		this.sessionEventsCallback = listener;
	}
	
	void setNotificationControlsShown(boolean enabled) {
		sdkOptions.showNotificationControls(enabled);
	}
	
	boolean isNotificationControlsShown() {
		return sdkOptions.isShowNotificationControls();
	}
	
	void setSurfaceView(SurfaceView view) {
		sdkOptions.setSurfaceView(view);
	}
	
	void setStreamAppOnly(boolean enabled) {
		sdkOptions.setStreamAppOnly(enabled);
	}
	
	void takeScreenShot(@NotNull ScreenShotCallback callback) {
		// The result is delivered on whatever thread the interactor uses, because nothing here
		// posts it to the UI thread.
		this.sessionInteractor.takeScreenShot(new com.normerel.sdk.domain.callback.capture.ScreenShotCallback() {
			@Override
			public void onFailure(String message) {
				callback.onFailure(message);
			}
			
			@Override
			public void onSuccess(ScreenShot screenShot) {
				// A null or empty capture is reported as a failure, so no bitmap is ever created
				// with zero size.
				if (screenShot == null || screenShot.isEmpty()) {
					callback.onFailure("Empty screenshot buffer");
					return;
				}
				// ARGB_8888 uses 4 bytes per pixel, so the buffer must hold width × height × 4
				// bytes; for example, a 1080 × 1920 frame needs 8,294,400 bytes, or
				// copyPixelsFromBuffer throws.
				Bitmap bitmap = Bitmap
						.createBitmap(screenShot.getWidth(), screenShot.getHeight(), Bitmap.Config.ARGB_8888);
				bitmap.copyPixelsFromBuffer(screenShot.getBuffer());
				callback.onSuccess(bitmap);
			}
		});
		
	}
	
	void addPrivateView(View view) {
		this.captureProvider.addPrivateView(view);
	}
	
	/**
	 * The interactor call runs on the executor. On success, initFeatureComponents runs before the
	 * UI post, so the chat exists when the host callback fires. With no callback, screen sharing
	 * starts automatically; a failure with no callback is only logged.
	 */
	void connectSession(String code, @Nullable SessionConnectionCallback callback) {
		schedulers.runOnExecutor(() -> {
			AppLogger.logConnection("Connecting session API with code {0}", code);
			sessionInteractor.connectSession(code, new SessionConnectionCallback() {
				@Override
				public void onSuccess(String message, SessionFeatures features) {
					AppLogger.logConnection("Session with {0} connected successfully ", message);
					initFeatureComponents(features);
					schedulers.runOnUIThread(() -> {
						if (callback != null) {
							callback.onSuccess(message, features);
						} else {
							startScreenShare(null);
						}
					});
				}
				
				@Override
				public void onFailure(int errorCode, String message) {
					AppLogger.logConnection("Session connection failure: {0}:{1}", errorCode, message);
					schedulers.runOnUIThread(() -> {
						if (callback != null) {
							callback.onFailure(errorCode, message);
						}
					});
				}
			});
		});
	}
	
	/**
	 * Null or empty messages are dropped silently on the executor without reaching the interactor.
	 */
	void sendChatMessage(String message) {
		schedulers.runOnExecutor(() -> {
			if (message != null && !message.isEmpty()) {
				sessionInteractor.sendChatMessage(message);
			}
		});
	}
	
	/**
	 * Subscribing is posted to the UI thread while unsubscribing runs on the caller's thread; both
	 * do nothing until the chat feature has created chatManager.
	 */
	void subscribeChatRecycler(RecyclerView recycler) {
		schedulers.runOnUIThread(() -> {
			if (chatManager != null) {
				chatManager.subscribeRecycler(recycler);
			}
		});
	}
	
	void unsubscribeChatRecycler(RecyclerView recycler) {
		if (chatManager != null) {
			chatManager.unsubscribeRecycler(recycler);
		}
	}
	
	SessionFeatures getSessionFeatures() {
		return this.sessionInteractor.getSessionFeatures();
	}
	
	String getViewerName() {
		return this.sessionInteractor.getViewerName();
	}
	
	void setWidgetImageResource(int id) {
		// The drawable is cropped through BitmapUtil before it is shown as the widget image.
		Drawable drawable = ContextManager.getAppContext().getResources().getDrawable(id);
		if (drawable != null) {
			this.mainOverlay.setWidgetImage(BitmapUtil.getCroppedBitmap(drawable));
		} else {
			AppLogger.logError("Can't take drawable by id {0}", id);
		}
	}
	
	void setWidgetBackgroundColor(int color) {
		this.mainOverlay.setWidgetBackgroundColor(color);
	}
	
	void setWidgetForegroundColor(int color) {
		this.mainOverlay.setWidgetForegroundColor(color);
	}
	
	/**
	 * Hiding detaches the overlay at once. Showing only sets the option, so the overlay reappears
	 * at the next successful startStreaming.
	 */
	void setOverlayVisible(boolean isVisible) {
		this.sdkOptions.setShowOverlay(isVisible);
		if (!isVisible) {
			this.mainOverlay.detachOverlay();
		}
	}
	
	void setWidgetImage(@NotNull Bitmap bitmap) {
		this.mainOverlay.setWidgetImage(bitmap);
	}
	
	void showCodePicker(CodeDialogCallback callback) {
		this.dialogHelper.showCodePickerDialog(callback);
	}
	
	void setBubbleDisplayTime(long bubbleDisplayTime) {
		this.mainOverlay.setBubbleDisplayTime(bubbleDisplayTime);
	}
	
	void showBubble(String message) {
		this.mainOverlay.displayBubble(message);
	}
	
	boolean isSessionPaused() {
		return this.sessionInteractor.isSessionPaused();
	}
	
	boolean isSessionStarted() {
		return this.sessionInteractor.isSessionStarted();
	}
	
	boolean isAppForeground() {
		return isAppForeground;
	}
	
	boolean isAppStreamOnly() {
		return sdkOptions.isAppStreamOnly();
	}
	
	/**
	 * Updates both the stored option and the live overlay, so the change applies to the current
	 * session and to any overlay attached later.
	 */
	void setCameraEnabled(boolean enable) {
		sdkOptions.setCameraEnabled(enable);
		mainOverlay.setCameraEnabled(enable);
	}
	
	void setStreamImage(Bitmap bitmap) {
		// Stored both in the options and in the capture provider, which uses it during capture.
		sdkOptions.setStreamImage(bitmap);
		captureProvider.setStreamImage(bitmap);
	}
	
	/**
	 * On success the host callback runs first. The overlay is then attached (when setShowOverlay
	 * asked for it) and the notification receiver registered, all on the UI thread.
	 */
	final void startStreaming(@Nullable StartScreenShareCallback callback) {
		// Only the interactor call runs on the executor; both outcomes are posted back to the UI
		// thread, and a failure with no callback is dropped.
		schedulers.runOnExecutor(() -> sessionInteractor.startStreaming(new StartScreenShareCallback() {
			@Override
			public void onSuccess() {
				schedulers.runOnUIThread(() -> {
					if (callback != null) {
						callback.onSuccess();
					}
					if (sdkOptions.isShowOverlay()) {
						mainOverlay.attachOverlay(ContextManager.getAppContext(), sessionInteractor.getSessionFeatures());
					}
					registerStreamServiceBrodcastListener();
				});
			}
			
			@Override
			public void onFailure(String error) {
				schedulers.runOnUIThread(() -> {
					if (callback != null) {
						callback.onFailure(error);
					}
				});
			}
		}));
	}
	
	/**
	 * Creates the chat once per session, only when the feature is on, and fills it with the
	 * messages the interactor already holds. handleSessionEnd clears it, so the next session
	 * builds a new one.
	 */
	final void initFeatureComponents(SessionFeatures features) {
		if (features.featureChat() && chatManager == null) {
			ArrayList<ChatMessage> chatMessages = this.sessionInteractor.getChatMessages();
			chatManager = new ChatManager(chatMessages);
			
		}
		
	}
}

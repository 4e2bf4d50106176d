/*
 * Opens each kind of dialog by launching DialogViewActivity with a Bundle. In that Bundle,
 * FEATURE_KEY names the dialog and the other keys carry its text. Answers come back through
 * LocalBroadcastManager broadcasts. Before each launch that expects an answer, a receiver is
 * registered for the action named after that dialog. The receiver turns the broadcast extras into
 * a call on the caller's callback and then unregisters itself. File and code receivers are kept
 * per helper instance, and request receivers are kept in a static map keyed by action. The
 * screen-share callback sits in a static field that sessionConnectConfirmed consumes and clears.
 */
package com.normerel.sdk.presentation.ui.view.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.domain.callback.filetransfer.FileApproveCallback;
import com.normerel.sdk.domain.callback.filetransfer.FilePickCallback;
import com.normerel.sdk.domain.callback.session.StartScreenShareCallback;
import com.normerel.sdk.domain.entity.filetransfer.FileModel;
import com.normerel.sdk.presentation.ui.presenter.dialog.DialogProvider;
import com.normerel.sdk.presentation.ui.presenter.dialog.callback.CodeDialogCallback;
import com.normerel.sdk.presentation.ui.presenter.dialog.callback.DialogCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Helper class to show dialogs.</p>
 */
public class SupportDialogHelper implements DialogProvider {

    /**
     * Extra keys for the launch bundle and the result broadcasts. FEATURE_KEY and DIALOG_TYPE_KEY
     * hold the same string, so either one names the dialog type. CODE_KEY equals CODE_DIALOG: the
     * first is used as an extra key, the second as a dialog type and broadcast action.
     */
    public static final String CODE_KEY = "code";
    public static final String APP_NAME = "app_package_name";
    public static final String TITTLE_KEY = "tittle";
    public static final String MESSAGE_KEY = "message";
    public static final String FEATURE_KEY = "dialog_type_key";
    public static final String VIEWER_NAME_KEY = "viewer_name";
    public static final String PLUGIN_VENDOR = "vendor";
    public static final String REMOTE_ASSIST_MODE = "assist_mode";

    public static final String DIALOG_TYPE_KEY = "dialog_type_key";
    /**
     * Dialog type values put under FEATURE_KEY. The file, download, code and three request types
     * also serve as the broadcast actions for their answers.
     */
    public static final String FILE_TRANSFER_DIALOG = "file_transfer";
    public static final String FILE_DOWNLOAD_REQUEST = "file_request";
    public static final String CODE_DIALOG = "code";
    public static final String CONFIRMATION_DIALOG = "confirmation";
    public static final String REMOTE_ASSIST_REQUEST = "remote_request";
    public static final String PLUGIN_INSTALL_REQUEST = "plugin_request";
    public static final String SESSION_END_REQUEST = "end_session";
    public static final String CONNECT_FAILED_DIALOG = "connect_failed";
    public static final String TRY_AGAIN_DIALOG = "try_again";
    public static final String ASK_DIALOG = "ask";
    public static final String DIALOG_RESULT = "dialog_result";
    public static final String PICKED_FILES_KEY = "files";
    /**
     * Action of the broadcast that makes every DialogViewActivity with a registered dismiss
     * receiver finish.
     */
    public static final String DIALOG_CANCEL_ACTION = "cancel";

    /**
     * Values of the DIALOG_RESULT int extra in a download answer, read by
     * listenFileDownloadDialogResult.
     */
    public static final int APPROVE_ALL = -1;
    public static final int FILE_DENIED = 0;
    public static final int FILE_APPROVED = 1;

    /**
     * Shared by all instances. It is set by the ask and try-again dialogs and consumed once by
     * sessionConnectConfirmed, so a later dialog of either kind overwrites a callback that was
     * never answered.
     */
    private static StartScreenShareCallback sStartScreenShareCallback;

    /**
     * The receivers of the file and code dialogs now shown. A new dialog of the kind replaces its receiver,
     * so an earlier dialog closed without an answer doesn't get the next answer too.
     */
    private BroadcastReceiver filePickReceiver;
    private BroadcastReceiver fileDownloadReceiver;
    private BroadcastReceiver codeReceiver;

    /**
     * The receiver of the request dialog now shown, per action, replaced in the same way when a
     * request is withdrawn and asked again.
     */
    private static final Map<String, BroadcastReceiver> requestReceivers = new HashMap<>();

    /**
     * Listens on button click for file transfer request
     */
    private void listenFilePickResult(@NotNull FilePickCallback filePickCallback) {
        // Registering on the application context means the receiver does not depend on any
        // activity being alive.
        Context context = ContextManager.getAppContext();
        IntentFilter intentFilter = new IntentFilter(FILE_TRANSFER_DIALOG);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // The receiver from an earlier file-pick dialog is dropped first. The field keeps its
        // reference even after that receiver unregisters itself, so this call may target one that
        // is already unregistered.
        if (filePickReceiver != null) {
            manager.unregisterReceiver(filePickReceiver);
        }
        manager.registerReceiver(filePickReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals(FILE_TRANSFER_DIALOG)) {

                    CharSequence[] fileStrings = intent.getCharSequenceArrayExtra(PICKED_FILES_KEY);

                    // A missing or empty file list makes no callback call at all; the receiver
                    // still unregisters below.
                    if (fileStrings != null && fileStrings.length > 0) {

                        ArrayList<FileModel> files = new ArrayList<>();
                        // Each picked entry arrives as a CharSequence and becomes a FileModel
                        // built from its string form, keeping the order; for example, two entries
                        // give a list of two models.
                        for (CharSequence file : fileStrings) {
                            files.add(new FileModel(file.toString()));
                        }

                        filePickCallback.onFilesPicked(files);
                    }
                }
                // One answer per dialog: the receiver removes itself after the first broadcast it
                // receives.
                manager.unregisterReceiver(this);
            }
        }, intentFilter);
    }

    /**
     * Listens on result code dialog
     */
    private void listenCodeDialogResult(@NotNull CodeDialogCallback codeDialogCallback) {
        Context context = ContextManager.getAppContext();
        IntentFilter intentFilter = new IntentFilter(CODE_DIALOG);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (codeReceiver != null) {
            manager.unregisterReceiver(codeReceiver);
        }
        manager.registerReceiver(codeReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals(CODE_DIALOG)) {

                    String code = intent.getStringExtra(CODE_KEY);

                    // A null or empty code counts as a failure and calls onFailure; any other
                    // string goes to onCode unchanged.
                    if (code != null && !code.isEmpty()) {
                        codeDialogCallback.onCode(code);
                    } else {
                        codeDialogCallback.onFailure();
                    }
                }

                manager.unregisterReceiver(this);
            }
        }, intentFilter);
    }

    /**
     * Listens on button click for file transfer download request
     */
    private void listenFileDownloadDialogResult(FileApproveCallback approveCallback) {
        Context context = ContextManager.getAppContext();
        IntentFilter intentFilter = new IntentFilter(FILE_DOWNLOAD_REQUEST);
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (fileDownloadReceiver != null) {
            manager.unregisterReceiver(fileDownloadReceiver);
        }
        manager.registerReceiver(fileDownloadReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals(FILE_DOWNLOAD_REQUEST)) {
                    // With a null callback, the receiver still takes the answer and unregisters.
                    if (approveCallback != null) {
                        // The int result picks the callback. With no DIALOG_RESULT extra, the
                        // default FILE_DENIED (0) gives onDecline(false). APPROVE_ALL (-1) gives
                        // onApprove(true), and FILE_APPROVED (1) gives onApprove(false).
                        int approved = intent.getIntExtra(DIALOG_RESULT, FILE_DENIED);
                        switch (approved) {
                            case APPROVE_ALL: {
                                approveCallback.onApprove(true);
                                break;
                            }
                            case FILE_DENIED: {
                                approveCallback.onDecline(false);
                                break;
                            }
                            case FILE_APPROVED: {
                                approveCallback.onApprove(false);
                                break;
                            }
                            // Any other value calls nothing, but the receiver still unregisters
                            // below.
                            default: {
                            }
                        }
                    }
                }
                manager.unregisterReceiver(this);
            }
        }, intentFilter);
    }

    /**
     * Listens on Positive or negative button for some request (plugin, remote assist or session end).
     * Always call <ct>:unregister(this)</ct> for LocalBroadcastManager when listen on dialog result
     */
    private void listenRequestDialogResult(String action, DialogCallback callback) {
        Context context = ContextManager.getAppContext();
        IntentFilter intentFilter = new IntentFilter(action);

        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // The map holds at most one receiver per action: the one from an earlier dialog with the
        // same action is taken out and unregistered before the new one is added.
        BroadcastReceiver earlier = requestReceivers.remove(action);
        if (earlier != null) {
            manager.unregisterReceiver(earlier);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {

                if (callback != null) {
                    // A missing DIALOG_RESULT reads as false, so a broadcast without it counts as
                    // the negative button.
                    if (intent.getBooleanExtra(SupportDialogHelper.DIALOG_RESULT, false)) {
                        callback.onPositiveButton();
                    } else {
                        callback.onNegativeButton();
                    }
                }

                // Unregisters through the context passed to onReceive and swallows
                // IllegalArgumentException, so the callback result stands either way. The map
                // entry is left in place, so the next dialog for this action unregisters it again.
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    /** if something else unregister this **/
                }
            }
        };
        // Stored before registering, so the next call for this action finds and replaces it.
        requestReceivers.put(action, receiver);
        manager.registerReceiver(receiver, intentFilter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showScreenShareAskDialog(String viewerName,
                                         @Nullable StartScreenShareCallback startScreenShareCallback) {
        // No receiver is registered for this dialog; its answer comes back through the static
        // sessionConnectConfirmed.
        sStartScreenShareCallback = startScreenShareCallback;

        Bundle bundle = new Bundle();
        bundle.putString(FEATURE_KEY, ASK_DIALOG);
        bundle.putString(VIEWER_NAME_KEY, viewerName);
        startDialogActivity(bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showFileTransferDialog(@NotNull FilePickCallback filePickCallback) {
        Bundle bundle = new Bundle();
        bundle.putString(FEATURE_KEY, FILE_TRANSFER_DIALOG);
        // The receiver is registered before the activity starts, so it is in place before the
        // dialog can broadcast its answer; the other answered dialogs follow the same order.
        listenFilePickResult(filePickCallback);
        startDialogActivity(bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showFileDownloadRequestDialog(String viewerName, String file,
                                              @Nullable FileApproveCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString(FEATURE_KEY, FILE_DOWNLOAD_REQUEST);
        bundle.putString(VIEWER_NAME_KEY, viewerName);
        // The file goes in as a Serializable under the literal key "file", not under one of the
        // constants above.
        bundle.putSerializable("file", file);
        listenFileDownloadDialogResult(callback);
        startDialogActivity(bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void declineRequestDialog() {
        // Carries no extras. Every DialogViewActivity with a live dismiss receiver finishes,
        // whatever dialog it shows, while the answer receivers registered here stay registered.
        Intent intent = new Intent(DIALOG_CANCEL_ACTION);
        LocalBroadcastManager manager =
                LocalBroadcastManager.getInstance(ContextManager.getAppContext());
        manager.sendBroadcast(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showConfirmationDialog(String viewerName) {
        // Takes no callback and registers no receiver, so nothing is reported back through this
        // class.
        Bundle bundle = new Bundle();

        bundle.putString(FEATURE_KEY, CONFIRMATION_DIALOG);
        bundle.putString(VIEWER_NAME_KEY, viewerName);

        startDialogActivity(bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showRemoteControlRequestDialog(String viewerName, int remoteAssistMode,
                                               DialogCallback remoteAssistAnswerCallback) {
        Bundle bundle = new Bundle();
        bundle.putString(FEATURE_KEY, REMOTE_ASSIST_REQUEST);
        bundle.putString(VIEWER_NAME_KEY, viewerName);
        bundle.putInt(REMOTE_ASSIST_MODE, remoteAssistMode);
        listenRequestDialogResult(REMOTE_ASSIST_REQUEST, remoteAssistAnswerCallback);

        startDialogActivity(bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showPluginRequestDialog(String viewerName, String vendor,
                                        DialogCallback pluginAnswerCallback) {
        Bundle bundle = new Bundle();
        bundle.putString(FEATURE_KEY, PLUGIN_INSTALL_REQUEST);
        bundle.putString(VIEWER_NAME_KEY, viewerName);
        bundle.putString(PLUGIN_VENDOR, vendor);
        listenRequestDialogResult(PLUGIN_INSTALL_REQUEST, pluginAnswerCallback);

        startDialogActivity(bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showSessionEndDialog(String message, @Nullable DialogCallback sessionEndCallback) {
        Bundle bundle = new Bundle();
        bundle.putString(FEATURE_KEY, SESSION_END_REQUEST);
        bundle.putString(MESSAGE_KEY, message);
        // sessionEndCallback may be null; in that case the receiver just unregisters when the
        // answer arrives.
        listenRequestDialogResult(SESSION_END_REQUEST, sessionEndCallback);

        startDialogActivity(bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showTryAgainDialog(String title, String message,
                                   @Nullable StartScreenShareCallback startScreenShareCallback) {
        // Replaces any callback left by a pending ask dialog, so only the latest of the two
        // dialogs is answered.
        sStartScreenShareCallback = startScreenShareCallback;
        Bundle bundle = new Bundle();
        bundle.putString(FEATURE_KEY, TRY_AGAIN_DIALOG);
        bundle.putString(TITTLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);
        startDialogActivity(bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showFailedDialog(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(FEATURE_KEY, CONNECT_FAILED_DIALOG);
        bundle.putString(TITTLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);
        startDialogActivity(bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showCodePickerDialog(@NotNull CodeDialogCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString(FEATURE_KEY, CODE_DIALOG);
        listenCodeDialogResult(callback);
        startDialogActivity(bundle);
    }

    /**
     * Send result of confirmation start screen share dialog
     */
    public static void sessionConnectConfirmed(boolean close, boolean autoConfirmed) {
        // Nothing is called when close is true or no callback is stored. For example, close=false
        // with autoConfirmed=true starts the session with the stored callback, while close=false
        // with autoConfirmed=false reports onFailure with an empty message.
        if (sStartScreenShareCallback != null && !close) {
            if (autoConfirmed) {
                SupportHelper.getInstance().startSession(sStartScreenShareCallback);
            } else {
                sStartScreenShareCallback.onFailure("");
            }
        }

        // Cleared in every case, so each stored callback is used at most once.
        sStartScreenShareCallback = null;
    }

    /**
     * Starts DialogViewActivity with specific type of dialog
     *
     * @param bundle - bundle used by DialogVewActivity to show dialogs
     */
    private void startDialogActivity(Bundle bundle) {
        Context context = ContextManager.getAppContext();
        Intent intent = new Intent(context, DialogViewActivity.class);

        // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an activity.
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing DialogViewActivity in
        // that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }


}

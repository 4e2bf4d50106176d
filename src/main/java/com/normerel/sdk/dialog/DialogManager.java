/*
 * Static entry points launch DialogActivity with a Bundle that names the dialog type and carries
 * its data. Static completion hooks are called by the dialog fragments to report the user's
 * choice. Callbacks for screen share start, session stop and code entry wait in static fields
 * between the show call and the completion call. Each completion method invokes its callback at
 * most once and then clears the field. Only one callback of each kind is held, so a later show
 * call replaces a pending one without notifying it.
 */
package com.normerel.sdk.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.network.api.callback.StartScreenShareCallback;
import com.normerel.sdk.network.socket.dto.File;
import com.normerel.sdk.support.SupportHelperInternal;
import com.normerel.sdk.support.callback.CodeCallback;
import com.normerel.sdk.support.callback.StopSessionCallback;

public class DialogManager {

    /**
     * The fragments read their arguments back using these same key strings.
     */
    public static final String VIEWER_NAME_KEY = "viewer_name_key";
    public static final String FEATURE_KEY = "dialog_type_key";
    public static final String REMOTE_ASSIST_REQUEST = "remote_request";

    /**
     * Pending callbacks; each is set by a show method and cleared by the matching complete method.
     */
    private static StopSessionCallback sSessionStopCallback;
    private static StartScreenShareCallback sStartScreenShareCallback;
    private static CodeCallback sCodeCallback;

    /**
     * The end button passes true, while the cancel button and the fragment's onDestroy pass false.
     * Only true runs stop, and both clear the field, so a false call that follows a true one does
     * nothing.
     */
    static void completeSessionStop(boolean doStop) {
        if (sSessionStopCallback != null && doStop) {
            sSessionStopCallback.stop();
        }
        sSessionStopCallback = null;
    }

    /**
     * The ask and try-again dialogs share sStartScreenShareCallback, and both are completed
     * through completeScreenShareStart.
     */
    public static void showAskDialog(String viewerName, @Nullable StartScreenShareCallback callback) {
        sStartScreenShareCallback = callback;
        Bundle args = new Bundle();
        args.putString(FEATURE_KEY, "ask");
        args.putString(VIEWER_NAME_KEY, viewerName);
        startDialogActivity(args);
    }

    public static void showConfirmationDialog(String viewerName) {
        Bundle args = new Bundle();
        args.putString(FEATURE_KEY, "confirmation");
        args.putString(VIEWER_NAME_KEY, viewerName);
        startDialogActivity(args);
    }

    public static void showFailedDialog(String tittle, String errorMessage) {
        Bundle args = new Bundle();
        args.putString(FEATURE_KEY, "connect_failed");
        args.putString("tittle_key", tittle);
        args.putString("message_key", errorMessage);
        startDialogActivity(args);
    }

    public static void showFileDownloadRequestDialog(String viewerName, File fileInfo) {
        Bundle args = new Bundle();
        args.putString(FEATURE_KEY, "file_request");
        args.putString(VIEWER_NAME_KEY, viewerName);
        args.putSerializable("file", fileInfo);
        startDialogActivity(args);
    }

    public static void showFileTransferDialog() {
        Bundle args = new Bundle();
        args.putString(FEATURE_KEY, "file_transfer");
        startDialogActivity(args);
    }

    /**
     * The dialog's buttons complete this through completeCodeRequest, which calls onCode or
     * onFailure.
     */
    public static void showManualCodeDialog(@NonNull CodeCallback codeCallback) {
        sCodeCallback = codeCallback;
        Bundle args = new Bundle();
        args.putString(FEATURE_KEY, "code");
        startDialogActivity(args);
    }

    public static void showRemoteControlRequestDialog(String viewerName, int assistMode,
                                                      String pluginPackageName, String appPackageName) {
        Bundle args = new Bundle();
        args.putString(FEATURE_KEY, REMOTE_ASSIST_REQUEST);
        args.putString(VIEWER_NAME_KEY, viewerName);
        args.putString("package_name", pluginPackageName);
        args.putString("app_package_name", appPackageName);
        args.putInt("assist_mode", assistMode);
        startDialogActivity(args);
    }

    public static void showSessionEndDialog(String Message, @Nullable StopSessionCallback callback) {
        sSessionStopCallback = callback;
        Bundle args = new Bundle();
        args.putString(FEATURE_KEY, "end_session");
        args.putString("message_key", Message);
        startDialogActivity(args);
    }

    public static void showTryAgainDialog(String tittle, String errorMessage, @Nullable StartScreenShareCallback callback) {
        sStartScreenShareCallback = callback;
        Bundle args = new Bundle();
        args.putString(FEATURE_KEY, "try_again");
        args.putString("tittle_key", tittle);
        args.putString("message_key", errorMessage);
        startDialogActivity(args);
    }

    /**
     * The whole Bundle becomes the intent extras, which DialogActivity reads back with getExtras.
     * The context comes from SupportHelperInternal.
     */
    private static void startDialogActivity(Bundle dialogType) {
        Context context = SupportHelperInternal.getInstance().getContext();
        Intent dialogActivity = new Intent(context, DialogActivity.class);
        dialogActivity.putExtras(dialogType);
        context.startActivity(dialogActivity);
    }

    /**
     * A cancelled call, as sent from the fragment's onDestroy, only clears the callback. Otherwise
     * allow hands the callback to SupportHelper.startSession, and deny calls onFailure with an
     * empty message. A button press clears the field first, so the onDestroy call that follows
     * finds nothing to do.
     */
    static void completeScreenShareStart(boolean cancelled, boolean allow) {
        if (sStartScreenShareCallback != null && (!cancelled)) {
            if (allow) {
                SupportHelper.getInstance().startSession(sStartScreenShareCallback);
            } else {
                sStartScreenShareCallback.onFailure("");
            }
        }
        sStartScreenShareCallback = null;
    }

    /**
     * Unlike screen share, a cancellation is still reported here, through onFailure. An
     * uncancelled call passes the entered text as it is, which may be empty.
     */
    static void completeCodeRequest(boolean cancelled, String code) {
        if (sCodeCallback != null) {
            if (!cancelled) {
                sCodeCallback.onCode(code);
            } else {
                sCodeCallback.onFailure();
            }
        }
        sCodeCallback = null;
    }
}

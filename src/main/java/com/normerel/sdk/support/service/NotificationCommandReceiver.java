/*
 * Handles the broadcasts fired by the session notification's body and its control buttons. Each
 * action string from StreamService leads to one session call or dialog. UPDATE_ACTION calls back
 * into the owning StreamService to rebuild its notification, which is why the receiver is
 * constructed with that service.
 */
package com.normerel.sdk.support.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.dialog.DialogManager;
import com.normerel.sdk.overlay.callback.BackToAppCallback;
import com.normerel.sdk.support.SupportHelperInternal;

public class NotificationCommandReceiver extends BroadcastReceiver {
    private StreamService mStreamService;

    public NotificationCommandReceiver(StreamService streamService) {
        mStreamService = streamService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an action there is nothing to dispatch, and switching on a null string below
        // would throw a NullPointerException.
        if (intent.getAction() == null) {
            return;
        }
        // From API 31 an app targeting API 31 or newer may not send this and gets a
        // SecurityException; an older target may still send it in answer to a tap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S) {
            // Closing system dialogs collapses the notification shade before the chosen action
            // runs.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        switch (intent.getAction()) {

            case StreamService.PAUSE_ACTION:
                SupportHelper.getInstance().pauseSession();
                break;

            case StreamService.RESUME_ACTION:
                SupportHelper.getInstance().resumeSession();
                break;

            case StreamService.END_ACTION:
                String name = SupportHelper.getInstance().getViewerName();
                // The prompt is the end-screensharing text, a space, the viewer name and " ?"; a
                // null name is printed as the word null.
                DialogManager.showSessionEndDialog(context.getString(R.string.end_screensharing) + " " + name + " ?", null);
                break;

            case StreamService.FILE_TRANSFER_ACTION:
                DialogManager.showFileTransferDialog();
                break;

            case StreamService.CAMERA_ACTION:
                SupportHelper.getInstance().startCameraActivity();
                break;

            case StreamService.DRAW_ACTION:
                // Posts to the looper of the thread running onReceive, so drawing starts 500 ms
                // after the tap rather than at once.
                new Handler().postDelayed(() -> SupportHelper.getInstance().startDrawActivity(true), 500);
                break;

            case StreamService.UPDATE_ACTION:
                mStreamService.updateNotificationPanel();
                break;

            case StreamService.BACK_TO_APP_ACTION:
                // The callback is optional; with none registered, a tap on the notification body
                // does nothing further.
                BackToAppCallback backToAppCallback = SupportHelperInternal.getInstance().getBackToAppCallback();
                if (backToAppCallback != null) {
                    backToAppCallback.backToAppPress();
                }
                break;
        }
    }
}

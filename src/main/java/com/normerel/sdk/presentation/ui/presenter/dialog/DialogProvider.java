/*
 * Contract for showing session dialogs: screen-share ask and retry, failure, session end, plugin
 * and remote-control requests, code entry, file transfer, confirmation and file download request.
 * Most methods take a callback object for the dialog's outcome. The three that take none are
 * showFailedDialog, showConfirmationDialog and declineRequestDialog.
 */
package com.normerel.sdk.presentation.ui.presenter.dialog;

import com.normerel.sdk.domain.callback.filetransfer.FileApproveCallback;
import com.normerel.sdk.domain.callback.filetransfer.FilePickCallback;
import com.normerel.sdk.domain.callback.session.StartScreenShareCallback;
import com.normerel.sdk.presentation.ui.presenter.dialog.callback.CodeDialogCallback;
import com.normerel.sdk.presentation.ui.presenter.dialog.callback.DialogCallback;

public interface DialogProvider {
    void showScreenShareAskDialog(String initiator, StartScreenShareCallback callback);
    void showTryAgainDialog(String title, String message, StartScreenShareCallback callback);
    void showFailedDialog(String title, String description);
    void showSessionEndDialog(String message, DialogCallback callback);
    void declineRequestDialog();
    void showPluginRequestDialog(String viewerName, String vendor, DialogCallback callback);
    void showRemoteControlRequestDialog(String agentName, int accessMode, DialogCallback callback);
    void showCodePickerDialog(CodeDialogCallback callback);
    void showFileTransferDialog(FilePickCallback callback);
    void showConfirmationDialog(String viewerName);
    void showFileDownloadRequestDialog(String viewerName, String fileName, FileApproveCallback callback);
}

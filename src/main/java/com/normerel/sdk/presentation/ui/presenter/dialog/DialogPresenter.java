/*
 * Maps a dialog description Bundle onto one of the DialogView show methods. resolveDialog reads
 * the type string stored under dialog_type_key and dispatches on it. If that key is absent but a
 * file was picked, it builds a file_transfer Bundle holding the ClipData and shows the file
 * transfer dialog.
 */
package com.normerel.sdk.presentation.ui.presenter.dialog;

import android.content.ClipData;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogPresenter {

    private DialogView dialogView;

    public DialogPresenter(DialogView dialogView) {
        this.dialogView = dialogView;
    }

    private void processDialog(String type, Bundle bundle) {
        // Six request-style types share the general dialog; an unrecognised type shows nothing.
        switch (type) {
            case "try_again":
            case "connect_failed":
            case "ask":
            case "remote_request":
            case "plugin_request":
            case "end_session":
                dialogView.showGeneralRequestDialog(bundle);
                break;
            case "code":
                dialogView.showManualCodeDialog(bundle);
                break;
            case "confirmation":
                dialogView.showConfirmationDialog(bundle);
                break;
            case "file_transfer":
                dialogView.showFileTransferDialog(bundle);
                break;
            case "file_request":
                dialogView.showFileDownloadRequestDialog(bundle);
                break;
        }
    }

    public void resolveDialog(@NotNull Bundle dialogBundle, @Nullable ClipData pickedFile) {
        String dialogType = dialogBundle.getString("dialog_type_key");
        if (dialogType != null) {
            processDialog(dialogType, dialogBundle);
        } else if (pickedFile != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("dialog_type_key", "file_transfer");
            bundle.putParcelable("file", pickedFile);
            dialogView.showFileTransferDialog(bundle);
        }
    }
}

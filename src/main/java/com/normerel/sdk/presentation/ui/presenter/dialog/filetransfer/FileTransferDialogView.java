/*
 * Prepares the dialog with pull and push flags, or closes it.
 */
package com.normerel.sdk.presentation.ui.presenter.dialog.filetransfer;

public interface FileTransferDialogView {
    void prepareDialog(boolean pull, boolean push);
    void closeDialog();
}

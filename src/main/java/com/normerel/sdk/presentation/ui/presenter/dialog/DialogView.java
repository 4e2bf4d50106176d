/*
 * Shows each dialog kind from a Bundle of arguments, and closes the current dialog through
 * closeDialog.
 */
package com.normerel.sdk.presentation.ui.presenter.dialog;

import android.os.Bundle;

public interface DialogView {
    void showGeneralRequestDialog(Bundle bundle);
    void showManualCodeDialog(Bundle bundle);
    void showConfirmationDialog(Bundle bundle);
    void showFileTransferDialog(Bundle bundle);
    void showFileDownloadRequestDialog(Bundle bundle);
    void closeDialog();
}

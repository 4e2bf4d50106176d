/*
 * Configures the file transfer dialog from the session feature policy held by SupportHelper, and
 * does so as soon as the presenter is constructed.
 */
package com.normerel.sdk.presentation.ui.presenter.dialog.filetransfer;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;

import org.jetbrains.annotations.NotNull;

public class FileTransferDialogPresenter {

    private FileTransferDialogView view;

    public FileTransferDialogPresenter(@NotNull FileTransferDialogView view) {
        this.view = view;
        prepareView();
    }

    private void prepareView() {
        SessionFeatures featurePolicy = SupportHelper.getInstance().getFeaturePolicy();
        // With no policy available, the dialog is closed instead of prepared, so no transfer
        // direction is offered.
        if (featurePolicy == null) {
            view.closeDialog();
            return;
        }
        boolean isPullEnabled = featurePolicy.featureFilePullEnabled();
        boolean isPushEnabled = featurePolicy.featureFilePushEnabled();
        view.prepareDialog(isPullEnabled, isPushEnabled);
    }
}

/*
 * Delivers an entered code string, or reports failure through onFailure.
 */
package com.normerel.sdk.presentation.ui.presenter.dialog.callback;

public interface CodeDialogCallback {
    void onCode(String code);
    void onFailure();
}

/*
 * Reports which of a dialog's two buttons, negative or positive, was pressed.
 */
package com.normerel.sdk.presentation.ui.presenter.dialog.callback;

public interface DialogCallback {
    void onNegativeButton();
    void onPositiveButton();
}

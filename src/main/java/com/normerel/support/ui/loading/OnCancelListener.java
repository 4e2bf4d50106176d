package com.normerel.support.ui.loading;

/**
 * Loading indicator's cancel click event listener
 */
public interface OnCancelListener {

    /**
     * Invoked once 'Cancel'has been clicked
     */
    void onCancel();
}

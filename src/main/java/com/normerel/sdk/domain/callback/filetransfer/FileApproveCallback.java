/*
 * Answers a file approval prompt with approve or decline, each carrying a saveDecision flag.
 */
package com.normerel.sdk.domain.callback.filetransfer;

public interface FileApproveCallback {
    void onApprove(boolean saveDecision);

    void onDecline(boolean saveDecision);
}

/*
 * Lets a caller toggle chat and its send button, and ask whether chat is visible.
 */
package com.normerel.sdk.presentation.ui.presenter.chat;

public interface ChatView {

    void disableSendChatMessageButton();
    void enableSendChatMessageButton();
    void enableChat();
    void disableChat();
    boolean isChatVisible();
}

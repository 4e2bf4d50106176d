/*
 * Receives published chat messages, either one at a time or as a list, through two overloads of
 * the same method.
 */
package com.normerel.sdk.network.api.callback;

import com.normerel.sdk.domain.entity.chat.ChatMessage;

import java.util.List;

public interface ChatMessageCallback {

    void onMessagePublished(ChatMessage message);

    void onMessagePublished(List<ChatMessage> messages);
}

/*
 * Chat channel. subscribeChatChannel registers ready and pub handlers before subscribing, so the
 * handlers exist before any event arrives. On ready the listener is notified first, and then the
 * message history is fetched at most once per ten seconds. The fetched list and each later
 * published message reach the listener through the two onPub overloads. sendChatMessage sends the
 * text as a message command and passes the server's message id to the caller.
 */
package com.normerel.sdk.data.network.socket.channel.channels;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.chat.ChatMessage;

import io.socket.client.Ack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatChannel extends Channel {

    private ChatChannelInterface channelInterface;
    /**
     * Time of the last history fetch. It starts at 0, so the first ready always fetches, since now
     * minus 0 exceeds 10000 ms.
     */
    private volatile long lastMessagesFetch;

    public ChatChannel(SocketTransport transport, Config options) {
        super("chat", transport, options, new ChatMessage());
    }

    private void fetchChannelMessages() {
        // Example: a second ready 4000 ms after a fetch is skipped, while one 12000 ms after it
        // fetches again.
        if (System.currentTimeMillis() - lastMessagesFetch > 10000) {
            fetchChatMessages();
        }
    }

    private void fetchChatMessages() {
        lastMessagesFetch = System.currentTimeMillis();
        fetchChannelData(0L, new Ack() {
            @Override
            public void call(Object... args) {
                if (args.length > 1 && (args[1] instanceof JSONObject)) {
                    JSONObject data = (JSONObject) args[1];
                    if (data.length() > 0) {
                        ChatMessage chatMessage = new ChatMessage();
                        // Ready is set before parsing, so it holds even when parsing throws; the
                        // call after the if covers empty or missing data.
                        setReady(true);
                        try {
                            List<ChatMessage> messages = chatMessage.setListFromJSON(data);
                            channelInterface.onPub(messages);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                setReady(true);
            }
        });
    }

    public void sendChatMessage(ChatMessage chatMessage, Ack callback) {
        sendCommand("message", chatMessage.getMessage(), new Ack() {
            @Override
            public void call(Object... args) {
                if (args.length > 0) {
                    if (args[0] instanceof JSONObject) {
                        JSONObject data = (JSONObject) args[0];
                        // optString yields an empty string when mid is absent, so the callback
                        // gets a String rather than null.
                        String messageId = data.optString("mid");
                        if (callback != null) {
                            callback.call(messageId);
                        }
                    }
                }
            }
        });
    }

    public void subscribeChatChannel(ChatChannelInterface channelInterface) {
        this.channelInterface = channelInterface;
        on("ready", args -> {
            this.channelInterface.onReady();
            fetchChannelMessages();
        }).on("pub", (args) -> {
            if (args.length >= 2) {
                ChatMessage message = (ChatMessage) args[1];
                ChatMessage msgObject = null;
                try {
                    // The listener receives a clone, not the instance that was emitted.
                    msgObject = (ChatMessage) message.clone();
                    if (msgObject != null) {
                        this.channelInterface.onPub(msgObject);
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        });

        subscribeChannel();
    }

    public interface ChatChannelInterface extends ChannelInterface {
        void onPub(List<ChatMessage> messages);

        void onPub(ChatMessage message);
    }
}

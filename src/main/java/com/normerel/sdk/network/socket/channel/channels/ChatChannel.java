/*
 * Runs the chat feature on the "chat" channel. subscribeChatChannel stores the listener, registers
 * handlers for "ready" and "pub", and then subscribes. On "ready" the listener is told first, and
 * then the message history is fetched, at most once per ten seconds. The fetched JSON object
 * becomes a list of ChatMessage passed to the list overload of onPub, while each live "pub"
 * message is cloned and passed to the single-message overload. sendChatMessage sends a "message"
 * command and hands the reply's "mid" to the caller's Ack.
 */
package com.normerel.sdk.network.socket.channel.channels;

import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.ChatMessage;
import com.normerel.sdk.network.socket.network.SocketTransport;

import io.socket.client.Ack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatChannel extends Channel {

    /**
     * Millisecond time of the last history request. It starts at 0, so the first check always
     * passes, and volatile makes a write on one thread visible on another.
     */
    private volatile long lastMessagesFetch;
    private ChatChannelInterface channelInterface;

    public ChatChannel(SocketTransport socketTransport, Config config) {
        super("chat", socketTransport, config, new ChatMessage());
    }

    /**
     * fetch the message history, at most once every 10 seconds
     */
    private void fetchChannelMessages() {
        // Example: with the last fetch at 1000 ms and now at 8000 ms, the gap is 7000, which is
        // not above 10000, so nothing is fetched; at 11001 ms it fetches again.
        if (System.currentTimeMillis() - lastMessagesFetch > 10 * 1000) {
            fetchChatMessages();
        }
    }

    private void fetchChatMessages() {
        // The stamp is taken before the request goes out, so the ten-second window counts from the
        // request, not from the reply.
        lastMessagesFetch = System.currentTimeMillis();
        this.fetch(0L, args -> {
            // args[1] carries the history. With fewer elements, a payload that is not an object,
            // or an empty object, the listener is skipped and the channel is only marked ready.
            if (args.length > 1) {
                if (args[1] instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) args[1];
                    if (jsonObject.length() > 0) {
                        ChatMessage chatMessage = new ChatMessage();
                        setReady(true);
                        try {
                            // A parse error is printed and the listener gets nothing, but setReady
                            // below still runs.
                            List<ChatMessage> chatMessageList = chatMessage.setListFromJSON(jsonObject);
                            channelInterface.onPub(chatMessageList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            setReady(true);
        });
    }

    public void sendChatMessage(ChatMessage message, Ack ack) {
        // Only the message text is sent. The reply's first element is read as a JSON object, and
        // its "mid" goes to the Ack; optString yields an empty string when "mid" is absent.
        this.command("message", message.getMessage(), args -> {
            if (args.length > 0) {
                if (args[0] instanceof JSONObject) {
                    JSONObject response = (JSONObject) args[0];
                    String messageID = response.optString("mid");
                    if (ack != null) {
                        ack.call(messageID);
                    }
                }
            }
        });
    }

    public void subscribeChatChannel(ChatChannelInterface channelInterface) {
        this.channelInterface = channelInterface;
        this.on("ready", args -> {
            this.channelInterface.onReady();
            fetchChannelMessages();
        })
                .on("pub", args -> {
                    if (args.length >= 2) {

                        // The second argument is taken as a ChatMessage and the first is ignored.
                        ChatMessage chatMessage = (ChatMessage) args[1];

                        try {
                            // The listener receives a clone, so it can keep or change the message
                            // apart from the object carried by the event.
                            ChatMessage clonedChatMessage = ((ChatMessage) chatMessage.clone());
                            if (clonedChatMessage != null) {
                                this.channelInterface.onPub(clonedChatMessage);
                            }
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                });
        this.subscribe();
    }

    /**
     * Chat Channel interface
     */
    public interface ChatChannelInterface extends Channel.ChannelInterface {
        void onPub(List<ChatMessage> chatHistoryList);

        void onPub(ChatMessage chatItem);
    }
}

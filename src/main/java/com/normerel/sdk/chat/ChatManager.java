/*
 * Holds the chat's message list, shares it with every subscribed RecyclerView adapter and sends
 * the user's messages to the server one at a time. List changes post adapter notifications to the
 * UI thread and, once a recycler has subscribed, scroll every layout manager to the last message.
 * sendChatMessage shows a message as sent, queues it and starts a sending pass. Each send starts a
 * 3000 ms timer; the acknowledgement cancels it, stores the message id, marks the message
 * delivered, drops it from the queue and sends the next. If the timer expires first, the sending
 * flag is cleared so the next dispatch starts over with whatever is still queued.
 */
package com.normerel.sdk.chat;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.normerel.sdk.network.api.SupportAPI;
import com.normerel.sdk.network.socket.dto.ChatMessage;
import com.normerel.sdk.util.UIThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatManager {
    /**
     * Milliseconds to wait for an acknowledgement before the current sending pass is abandoned.
     */
    private final int MESSAGE_SEND_TIMEOUT = 3000;
    private SupportAPI mAPI;
    /**
     * Passed by reference to each ChatMessagesAdapter, so adapters read this list directly and
     * only need the notify calls to learn of changes.
     */
    private ArrayList<ChatMessage> mMessagesList;
    private ArrayList<RecyclerView.Adapter> mAdaptersList;
    private ArrayList<RecyclerView.LayoutManager> mLayoutManagersList;
    /**
     * Messages awaiting acknowledgement; they stay here until delivered, so a later pass resends
     * any that timed out. The queue's iterator is weakly consistent, so messages queued during a
     * pass may be sent by that same pass.
     */
    private Queue<ChatMessage> mSendingQueue;
    private Timer mTrackingTimer;
    private Iterator<ChatMessage> mSendingQueueIterator;
    private boolean mScrollToLastMessage = false;
    /**
     * True while a pass runs; volatile because the timer thread clears it.
     */
    private volatile boolean messageSending = false;


    public ChatManager(SupportAPI api) {
        mAPI = api;
        mMessagesList = new ArrayList<>();
        mAdaptersList = new ArrayList<>();
        mLayoutManagersList = new ArrayList<>();
        mSendingQueue = new ConcurrentLinkedQueue<>();
    }

    public void add(ChatMessage chatMessage) {
        // Agent messages come from the other side and count as delivered at once.
        if (chatMessage.getType().equals("agent")) {
            chatMessage.setStatus("delivered");
        }

        mMessagesList.add(chatMessage);
        notifyItemInserted(mMessagesList.size() - 1);
    }

    public void add(int i, ChatMessage message) {
        if (message.getType().equals("agent")) {
            message.setStatus("delivered");
        }
        // The index follows ArrayList rules: 0 to size inclusive, otherwise
        // IndexOutOfBoundsException.
        mMessagesList.add(i, message);
        notifyItemInserted(i);
    }

    public void addAll(ChatMessage... messages) {
        addAll(Arrays.asList(messages));
    }

    /**
     * Skips messages already present by equals, so merging a message twice adds it once; no
     * adapter is notified here, and replaceAll notifies afterwards.
     */
    private void addAll(Collection<? extends ChatMessage> messages) {
        if (messages != null) {
            for (ChatMessage msg : messages) {
                if (!mMessagesList.contains(msg)) {
                    mMessagesList.add(msg);
                }
            }
        }
    }

    public void clear() {
        mMessagesList.clear();
        notifyDataSetChanged();
    }

    /**
     * Synchronized with the timer check; the flag makes calls during a pass return at once, and
     * each new pass iterates the queue from its head.
     */
    public synchronized void dispatchMessageQueue() {
        if (!messageSending) {
            messageSending = true;
            mSendingQueueIterator = mSendingQueue.iterator();
            triggerMessageSending();
        }
    }

    private void triggerMessageSending() {
        if (mSendingQueueIterator.hasNext()) {
            ChatMessage msg = mSendingQueueIterator.next();
            // Started before the send so that a missing acknowledgement still ends the pass.
            scheduleTrackingTimer();
            mAPI.sendChatMessage(msg, args -> {
                terminateTimer();
                // The acknowledgement's first argument is stored as the server-assigned message
                // id.
                msg.setMid((String) args[0]);
                displayMessageDelivered(msg);
                // The next message goes out only after this one is acknowledged, which keeps sends
                // in queue order.
                triggerMessageSending();
            });
        } else {
            // Queue exhausted; the pass ends and a later dispatch starts a new one.
            messageSending = false;
        }
    }

    private void scheduleTrackingTimer() {
        if (mTrackingTimer != null) {
            terminateTimer();
        }
        final Timer timer = new Timer();
        mTrackingTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (ChatManager.this) {
                    // Acts only if this timer is still current: if message A's timer fires just as
                    // A is acknowledged and B's timer has replaced it, the stale task sees B's
                    // timer and leaves the flag alone.
                    if (mTrackingTimer == timer) {
                        messageSending = false;
                        terminateTimer();
                    }
                }
            }
        }, MESSAGE_SEND_TIMEOUT);
    }

    /**
     * Synchronized so the timer task and the acknowledgement path do not cancel or replace
     * mTrackingTimer at the same time; purge drops the cancelled task from the timer's queue.
     */
    private synchronized void terminateTimer() {
        if (mTrackingTimer != null) {
            mTrackingTimer.cancel();
            mTrackingTimer.purge();
            mTrackingTimer = null;
        }
    }

    public ChatMessage getItem(int position) {
        return mMessagesList.get(position);
    }

    /**
     * Returns the live list, not a copy, so changes made through it send no adapter notifications.
     */
    public ArrayList<ChatMessage> getMessages() {
        return mMessagesList;
    }

    /**
     * Becomes true when the first recycler subscribes, and nothing in this class sets it back.
     */
    public boolean isScrollToLastMessage() {
        return mScrollToLastMessage;
    }

    public void remove(int position) {
        mMessagesList.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(ChatMessage chatMessage) {
        mMessagesList.remove(chatMessage);
        // Sends a full refresh because the removed message's position is not known here.
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        // Adapters are notified on the UI thread, and the adapter list is read when the task runs,
        // not when it is posted.
        UIThreadUtil.runOnUIThread(() -> {
            for (RecyclerView.Adapter adapter : mAdaptersList) {
                adapter.notifyDataSetChanged();
            }
            if (mScrollToLastMessage) {
                scrollToLastMessage();
            }
        });
    }

    private void notifyItemChanged(int position) {
        UIThreadUtil.runOnUIThread(() -> {
            for (RecyclerView.Adapter adapter : mAdaptersList) {
                adapter.notifyItemChanged(position);
            }
            if (mScrollToLastMessage) {
                scrollToLastMessage();
            }
        });
    }

    private void notifyItemInserted(final int position) {
        UIThreadUtil.runOnUIThread(() -> {
            for (RecyclerView.Adapter adapter : mAdaptersList) {
                adapter.notifyItemInserted(position);
            }
            if (mScrollToLastMessage) {
                scrollToLastMessage();
            }
        });
    }

    private void notifyItemRemoved(int position) {
        UIThreadUtil.runOnUIThread(() -> {
            for (RecyclerView.Adapter adapter : mAdaptersList) {
                adapter.notifyItemRemoved(position);
            }
            if (mScrollToLastMessage) {
                scrollToLastMessage();
            }
        });
    }

    /**
     * Only stops notifications and scrolling; the RecyclerViews keep their adapters, which still
     * share the message list.
     */
    public void removeSubscribers() {
        mAdaptersList.clear();
        mLayoutManagersList.clear();
    }

    public void replaceAll(Collection<? extends ChatMessage> messages) {

        // A null collection keeps the current messages, while an empty one clears them.
        if (messages != null) mMessagesList.clear();

        addAll(messages);
        // Appends unacknowledged messages after the server's list so they stay visible: server
        // [m1, m2] with p queued gives [m1, m2, p], and p is skipped if the server list already
        // contains it.
        addAll(mSendingQueue);

        // Forces a new pass even if one was running, so the dispatch below resends everything
        // still queued.
        messageSending = false;
        notifyDataSetChanged();
        dispatchMessageQueue();
    }

    public void sendChatMessage(String message) {
        ChatMessage chatMessage = new ChatMessage(message);
        chatMessage.setType("host");
        chatMessage.setTs(System.currentTimeMillis());

        // Shown before queueing so the message appears immediately with the sent look.
        displayMessageSent(chatMessage);

        mSendingQueue.add(chatMessage);
        dispatchMessageQueue();
    }

    private void setBottomScrollable(boolean scrollToLastMessage) {
        this.mScrollToLastMessage = scrollToLastMessage;
    }

    public void subscribeRecycler(RecyclerView recyclerView, Context context) {
        // Turns on scrolling to the newest message for all later list changes.
        setBottomScrollable(true);
        ChatMessagesAdapter adapter = new ChatMessagesAdapter(mMessagesList);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        subscribeRecycler(adapter, layoutManager);
    }

    public void unsubscribeRecycler(RecyclerView recyclerView) {
        // Matches by the recycler's current adapter and layout manager, so this must run before
        // either is replaced.
        unsubscribeRecycler(recyclerView.getAdapter(), recyclerView.getLayoutManager());
    }

    private void unsubscribeRecycler(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        mAdaptersList.remove(adapter);
        mLayoutManagersList.remove(layoutManager);
    }

    private void subscribeRecycler(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        mAdaptersList.add(adapter);
        mLayoutManagersList.add(layoutManager);
    }


    private void scrollToLastMessage() {
        for (RecyclerView.LayoutManager layoutManager : mLayoutManagersList) {
            // Uses the list size when the UI task runs, so the newest message is targeted even if
            // more arrived after the task was posted.
            layoutManager.scrollToPosition(getMessagesCount() - 1);
        }
    }

    private int getMessagesCount() {
        return mMessagesList.size();
    }

    private void displayMessageSent(ChatMessage message) {
        message.setStatus("sent");
        add(message);
    }

    private void displayMessageDelivered(ChatMessage message) {
        // Acts only for queued messages, so a repeated acknowledgement for an already delivered
        // message is ignored.
        if (mSendingQueue.contains(message)) {
            mSendingQueue.remove(message);
            message.setStatus("delivered");
            // Updates just that row so it is redrawn at full opacity.
            notifyItemChanged(mMessagesList.indexOf(message));
        }
    }

    private boolean messageIsSent(ChatMessage msg) {
        return mMessagesList.contains(msg);
    }
}

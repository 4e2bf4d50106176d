package com.normerel.sdk.presentation.ui.view.chat;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerel.sdk.domain.entity.chat.ChatMessage;
import com.normerel.sdk.util.Utils;

import java.util.ArrayList;

/**
 * Drives every subscribed RecyclerView from one message list. Adapters and layout managers are
 * kept in parallel lists, one entry of each per subscription.
 */
public class ChatManager {

    //region Manager fields

    private final boolean scrollToLastMessage = true;
    private ArrayList<ChatMessage> messagesList;
    private ArrayList<RecyclerView.Adapter> adaptersList;
    private ArrayList<RecyclerView.LayoutManager> layoutManagersList;

    //endregion

    //region Constructor

    public ChatManager(ArrayList<ChatMessage> messagesList){
        this.messagesList = messagesList;
        adaptersList = new ArrayList<>();
        layoutManagersList = new ArrayList<>();
    }

    //endregion

    //region Private methods

    private int getMessagesCount(){
        return messagesList.size();
    }

    //endregion

    //region Private recycler view wrapped methods

    private void scrollToLastMessage(){
        if(scrollToLastMessage) {
            // Scrolls to the last index, e.g. 10 messages scroll to position 9.
            for (RecyclerView.LayoutManager lm : layoutManagersList)
                lm.scrollToPosition(getMessagesCount() - 1);
        }
    }

    //endregion

    //region Public methods

    public void notifyDataSetChanged(ArrayList<ChatMessage> messages){
        this.messagesList = messages;

        // The list reference is swapped at once on the calling thread, while adapter updates and
        // scrolling are posted to the UI thread.
        Utils.runOnUIThread(() -> {
            if (adaptersList == null) return;
            for (RecyclerView.Adapter adapter : adaptersList) {
                // Only ChatMessagesAdapter instances receive the new list; any other adapter is
                // only notified.
                if(adapter instanceof ChatMessagesAdapter) ((ChatMessagesAdapter) adapter).updateCollection(new ArrayList<>(messagesList));
                adapter.notifyDataSetChanged();
            }
            scrollToLastMessage();
        });
    }

    public void notifyItemChanged(int position){
        ChatMessage message = messagesList.get(position);

        Utils.runOnUIThread(() -> {
            if (adaptersList == null) return;
            for (RecyclerView.Adapter adapter : adaptersList)
                adapter.notifyItemChanged(position);
            scrollToLastMessage();
        });
    }

    /**
     * Messages are appended. Each adapter takes the list as it is now together with the notice of
     * what it gained, so that a layout between a change and its notice never sees an unannounced
     * count.
     */
    public void notifyItemInserted(int position) {
        Utils.runOnUIThread(() -> {
            if (adaptersList == null) return;
            for (RecyclerView.Adapter adapter : adaptersList) {
                int count = adapter.getItemCount();
                if(adapter instanceof ChatMessagesAdapter) ((ChatMessagesAdapter) adapter).updateCollection(new ArrayList<>(messagesList));
                adapter.notifyItemRangeInserted(count, adapter.getItemCount() - count);
            }
            scrollToLastMessage();
        });
    }

    public void notifyItemRemoved(int position) {
        Utils.runOnUIThread(() -> {
            if (adaptersList == null) return;
            for (RecyclerView.Adapter adapter : adaptersList) {
                if(adapter instanceof ChatMessagesAdapter) ((ChatMessagesAdapter) adapter).updateCollection(new ArrayList<>(messagesList));
                adapter.notifyItemRemoved(position);
            }
            scrollToLastMessage();
        });
    }

    public void subscribeRecycler(RecyclerView recyclerView){
        // The adapter keeps its own copy of the list, renewed when it is told of a change.
        ChatMessagesAdapter adapter = new ChatMessagesAdapter(new ArrayList<>(messagesList));
        recyclerView.setAdapter(adapter);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(manager);

        subscribeRecycler(adapter, manager);
    }

    /**
     * After this call, updates already posted to the UI thread do nothing, and any other method
     * that touches the lists throws a NullPointerException.
     */
    public void terminate(){
        messagesList = null;
        adaptersList = null;
        layoutManagersList = null;
    }

    /**
     * Removal uses the recycler's current adapter and layout manager, so these must be the ones
     * set by subscribeRecycler.
     */
    public void unsubscribeRecycler(RecyclerView recyclerView){
        if (recyclerView != null)
            unsubscribeRecycler(recyclerView.getAdapter(), recyclerView.getLayoutManager());
    }

    private void unsubscribeRecycler(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        adaptersList.remove(adapter);
        layoutManagersList.remove(layoutManager);
    }

    private void subscribeRecycler(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        adaptersList.add(adapter);
        layoutManagersList.add(layoutManager);
        scrollToLastMessage();
    }

    //endregion

}

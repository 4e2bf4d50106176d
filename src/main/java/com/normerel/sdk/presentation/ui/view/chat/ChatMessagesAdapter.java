/*
 * Turns a list of ChatMessage objects into chat_message rows for a RecyclerView. Own messages are
 * grey, show the host avatar, sit after it with a right margin, and stay at 40% alpha until
 * delivered. Other messages are light blue, show the sender's name and the viewer avatar, sit
 * before that avatar with a left margin, and are always opaque. updateCollection swaps the list
 * without notifying, so the caller must follow it with the matching RecyclerView notification.
 */
package com.normerel.sdk.presentation.ui.view.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.normerel.sdk.R;
import com.normerel.sdk.domain.entity.chat.ChatMessage;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder> {

    /**
     * Alpha of an own message before and after delivery.
     */
    private final float MESSAGE_SENT = 0.4f;
    private final float MESSAGE_DELIVERED = 1.0f;

    /**
     * Held by reference and replaced only through updateCollection.
     */
    private ArrayList<ChatMessage> messagesList;
    private int colorGrey;
    private int colorBlue;
    private int messageMargin;

    public ChatMessagesAdapter(ArrayList<ChatMessage> list){
        this.messagesList = list;
    }

    @Override
    public @NotNull ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Colours and margin are read on each view creation and kept in fields that
        // onBindViewHolder uses. RecyclerView creates a holder before binding it, so the fields
        // are set by the first bind.
        messageMargin = (int) context.getResources().getDimension(R.dimen.chat_message_side_margin);
        colorGrey = ContextCompat.getColor(context, R.color.grey);
        colorBlue = ContextCompat.getColor(context, R.color.lightBlue);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.chat_message, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull ViewHolder holder, int position) {
        ChatMessage message = messagesList.get(position);

        // mutate() gives this row's background its own state, so setting its colour does not
        // recolour other rows that share the drawable.
        GradientDrawable drawable = (GradientDrawable) holder.messageLayout.getBackground().mutate();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.messageLayout.getLayoutParams();

        holder.messageTextView.setText(message.getMessage());

        // Holders are recycled, so each branch sets every visibility and removes the opposite
        // layout rule. Otherwise a row last used for the other side would keep both START_OF and
        // END_OF.
        if (message.isOwn()){
            drawable.setColor(colorGrey);
            holder.hostImage.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the hidden avatar's space, while GONE gives the name text none.
            holder.viewerImage.setVisibility(View.INVISIBLE);
            holder.viewerNameTextView.setVisibility(View.GONE);

            params.addRule(RelativeLayout.END_OF, holder.hostImage.getId());
            params.setMargins(0, params.topMargin, messageMargin, params.bottomMargin);
            params.removeRule(RelativeLayout.START_OF);

            displayMessageSent(holder);

            // Undelivered own messages show at 0.4 alpha and delivered ones at 1.0.
            if(!message.isDelivered()){
                displayMessageSent(holder);
            } else{
                displayMessageDelivered(holder);
            }

        } else {
            drawable.setColor(colorBlue);
            holder.viewerImage.setVisibility(View.VISIBLE);
            holder.viewerNameTextView.setVisibility(View.VISIBLE);
            holder.viewerNameTextView.setText(message.getName());
            holder.hostImage.setVisibility(View.INVISIBLE);

            params.addRule(RelativeLayout.START_OF, holder.viewerImage.getId());
            params.setMargins(messageMargin, params.topMargin, 0, params.bottomMargin);
            params.removeRule(RelativeLayout.END_OF);
            displayMessageDelivered(holder);
        }

        // Reassigning the params makes the changed rules and margins take effect in layout.
        holder.messageLayout.setLayoutParams(params);
    }

    private void displayMessageSent(ViewHolder holder) {
        holder.messageLayout.setAlpha(MESSAGE_SENT);
    }

    private void displayMessageDelivered(ViewHolder holder) {
        holder.messageLayout.setAlpha(MESSAGE_DELIVERED);
    }

    @Override
    public int getItemCount() {
        // Counts the list last given through the constructor or updateCollection.
        return messagesList.size();
    }



    /**
     * Looks up the row's views once, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        ConstraintLayout messageLayout;
        TextView messageTextView;
        ImageView hostImage;
        TextView viewerNameTextView;
        ImageView viewerImage;

        ViewHolder(View view) {
            super(view);

            messageLayout = view.findViewById(R.id.messageLayout);
            messageTextView = view.findViewById(R.id.messageTextView);
            hostImage = view.findViewById(R.id.hostImage);
            viewerNameTextView = view.findViewById(R.id.viewerNameTextView);
            viewerImage = view.findViewById(R.id.viewerImage);
        }
    }

    //region Public methods

    public void updateCollection(ArrayList<ChatMessage> messagesList){
        // Nothing on screen changes until a notify call follows. ChatManager passes a fresh copy
        // here and then calls notifyDataSetChanged or a ranged notification.
        this.messagesList = messagesList;
    }

    //endregion
}

/*
 * Renders the message list shared with ChatManager as chat_message rows. Host messages get a grey
 * bubble after the host image, at 40% opacity while sent and full opacity once delivered. Agent
 * messages get a light blue bubble before the viewer image, show the sender name and are always
 * fully opaque. Each binding rewrites visibility, layout rules and margins, because a recycled
 * holder may last have shown the other kind of message.
 */
package com.normerel.sdk.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normerel.sdk.R;
import com.normerel.sdk.network.socket.dto.ChatMessage;
import com.normerel.sdk.support.SupportHelperInternal;

import java.util.ArrayList;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder> {
    /**
     * Bubble alpha for host messages awaiting acknowledgement, against 1.0 once delivered.
     */
    private final float MESSAGE_SENT = 0.4F;
    private final float MESSAGE_DELIVERED = 1.0F;

    /**
     * Taken from SupportHelperInternal on each view creation rather than from the parent view, and
     * read again during binding.
     */
    private Context context;
    private int messageMargin;
    /**
     * The list owned by ChatManager, not a copy; its size gives the item count and ChatManager's
     * notify calls report its changes.
     */
    private ArrayList<ChatMessage> mMessagesList;

    ChatMessagesAdapter(ArrayList<ChatMessage> mMessagesList) {
        this.mMessagesList = mMessagesList;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout messageLayout;
        TextView messageText;
        ImageView hostImage;
        TextView viewerNameText;
        ImageView viewerImage;

        ViewHolder(View itemView) {
            super(itemView);
            messageLayout = itemView.findViewById(R.id.messageLayout);
            messageText = itemView.findViewById(R.id.messageTextView);
            hostImage = itemView.findViewById(R.id.hostImage);
            viewerNameText = itemView.findViewById(R.id.viewerNameTextView);
            viewerImage = itemView.findViewById(R.id.viewerImage);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        context = SupportHelperInternal.getInstance().getContext();

        // Side margin in whole pixels, cast from the dimension and applied on the side away from
        // the sender's image.
        messageMargin = (int) context.getResources().getDimension(R.dimen.chat_message_side_margin);

        View view = LayoutInflater.from(context).inflate(R.layout.chat_message, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        ChatMessage item = mMessagesList.get(position);

        // mutate gives this row its own drawable state, so setting its colour does not recolour
        // other bubbles sharing the background; the casts require a GradientDrawable background
        // and a RelativeLayout parent.
        GradientDrawable messageBackground = (GradientDrawable) viewHolder.messageLayout.getBackground().mutate();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.messageLayout.getLayoutParams();

        viewHolder.messageText.setText(item.getMessage());

        if (item.getType().equals("host")) {

            messageBackground.setColor(ContextCompat.getColor(context, R.color.grey));

            viewHolder.hostImage.setVisibility(View.VISIBLE);
            viewHolder.viewerImage.setVisibility(View.INVISIBLE);
            viewHolder.viewerNameText.setVisibility(View.GONE);

            // Anchors the bubble after the host image and removes START_OF, which a recycled agent
            // row may still carry.
            layoutParams.addRule(RelativeLayout.END_OF, viewHolder.hostImage.getId());
            // The margin goes on one side only: a 48 px margin gives (0, top, 48, bottom) here and
            // (48, top, 0, bottom) for agent rows.
            layoutParams.setMargins(0, layoutParams.topMargin, messageMargin, layoutParams.bottomMargin);
            layoutParams.removeRule(RelativeLayout.START_OF);

            if (item.getStatus().equals("sent")) {
                displayMessageSent(viewHolder);
            }

            if (item.getStatus().equals("delivered")) {
                displayMessageDelivered(viewHolder);
            }
        }

        if (item.getType().equals("agent")) {
            messageBackground.setColor(ContextCompat.getColor(context, R.color.lightBlue));

            viewHolder.viewerImage.setVisibility(View.VISIBLE);
            viewHolder.viewerNameText.setVisibility(View.VISIBLE);
            viewHolder.viewerNameText.setText(item.getName());
            viewHolder.hostImage.setVisibility(View.INVISIBLE);

            layoutParams.addRule(RelativeLayout.START_OF, viewHolder.viewerImage.getId());
            layoutParams.setMargins(messageMargin, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            layoutParams.removeRule(RelativeLayout.END_OF);

            // Agent rows are fully opaque whatever their status, which ChatManager.add sets to
            // delivered anyway.
            displayMessageDelivered(viewHolder);
        }

        // Reassigning the params makes the changed rules and margins take effect in the next
        // layout.
        viewHolder.messageLayout.setLayoutParams(layoutParams);
    }

    private void displayMessageSent(ViewHolder viewHolder) {
        viewHolder.messageLayout.setAlpha(MESSAGE_SENT);
    }

    private void displayMessageDelivered(ViewHolder viewHolder) {
        viewHolder.messageLayout.setAlpha(MESSAGE_DELIVERED);
    }

    @Override
    public int getItemCount() {
        return mMessagesList.size();
    }
}

/*
 * Feeds a RecyclerView with text bubbles kept as a queue: addBubble appends at the tail and
 * removeFirstBubble drops the head, each with a matching fine-grained change notice. One shared
 * inverted flag mirrors every item's layout: the triangle moves to the end and flips, while the
 * text sits to its left with end gravity. Changing the flag rebinds all items.
 */
package com.normerel.sdk.presentation.ui.view.overlay.mainoverlay;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.normerel.sdk.R;

import java.util.ArrayList;

public class WidgetBubbleAdapter extends RecyclerView.Adapter<WidgetBubbleAdapter.ViewHolder> {

    private boolean invertedItem = false;
    private ArrayList<String> bubbleList = new ArrayList<>();

    WidgetBubbleAdapter() {
    }

    void addBubble(String bubble) {
        bubbleList.add(bubble);
        // The new item's index is size - 1, the position just filled by add.
        notifyItemInserted(bubbleList.size() - 1);
    }

    void removeFirstBubble() {
        // Throws IndexOutOfBoundsException on an empty list, so callers can check
        // isBubbleListEmpty first.
        bubbleList.remove(0);
        notifyItemRemoved(0);
    }

    boolean isBubbleListEmpty() {
        return bubbleList.isEmpty();
    }

    @Override
    public int getItemCount() {
        return bubbleList.size();
    }

    public void setItemInverted (boolean itemInverted) {
        // Rebinds only when the value actually changes.
        if (invertedItem != itemInverted) {
            invertedItem = itemInverted;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String bubbleText = bubbleList.get(position);

        RelativeLayout.LayoutParams triangleLayoutParams =
                (RelativeLayout.LayoutParams) holder.triangleView.getLayoutParams();
        RelativeLayout.LayoutParams tooltipLayoutParams =
                (RelativeLayout.LayoutParams) holder.tooltipText.getLayoutParams();
        // Each branch both adds its rules and removes the opposite ones, because recycled holders
        // can still carry rules from a binding in the other mode.
        if (invertedItem) {
            triangleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            triangleLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            // A scale of -1 mirrors the triangle horizontally so it points the other way.
            holder.triangleView.setScaleX(-1);
            tooltipLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.view_triangle);
            tooltipLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
            holder.tooltipText.setGravity(Gravity.END);
        } else {
            triangleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            triangleLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            holder.triangleView.setScaleX(1);
            tooltipLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.view_triangle);
            tooltipLayoutParams.removeRule(RelativeLayout.LEFT_OF);
            holder.tooltipText.setGravity(Gravity.START);
        }

        holder.tooltipText.setText(bubbleText);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself; passing the
        // parent still gives the layout params their proper type.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.msg_item, parent, false);
        return new ViewHolder(view);
    }

    void clearBubbles() {
        bubbleList.clear();
        notifyDataSetChanged();
    }

    /**
     * Looks up the text and triangle views once per holder, so binding does no searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tooltipText;
        View triangleView;

        ViewHolder(View itemView) {
            super(itemView);
            tooltipText = itemView.findViewById(R.id.text_tool_tip);
            triangleView = itemView.findViewById(R.id.view_triangle);
        }
    }
}

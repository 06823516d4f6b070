/*
 * Binds chat messages to rows aligned by sender. Each row layout holds a left and a right bubble.
 * onBindViewHolder shows the right one when a message's sender equals the current user id and the
 * left one otherwise, then writes the content into the visible bubble's text view. The adapter
 * reads the list it was given directly, so its item count follows that list.
 */
package com.rs.eservice.mobile.epmandroid.alternative;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rs.eservice.mobile.epmandroid.R;

import java.util.List;

public class ChatViewRecyclerAdapter extends RecyclerView.Adapter<ChatViewRecyclerAdapter.ChatItemViewHolder> {
    /**
     * Held by reference, not copied; ChatActivity appends to this same list.
     */
    private List<ChatMessage> chatMessageList;
    private String currentUserId;

    public ChatViewRecyclerAdapter(List<ChatMessage> chatMessageList, String currentUserId) {
        this.chatMessageList = chatMessageList;
        this.currentUserId = currentUserId;
    }

    @Override
    public ChatItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.z_chat_item, viewGroup, false);
        return new ChatItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChatItemViewHolder holder, int position) {
        View itemView = holder.itemView;
        ChatMessage currentMessage = chatMessageList.get(position);
        int contentId;

        // Uses equals, so a message counts as the user's own only when the sender strings match
        // exactly.
        if (currentMessage.getSender().equals(currentUserId)) {
            // Both visibilities are set on every bind because rows are recycled and may still
            // carry the previous message's state.
            itemView.findViewById(R.id.chatItemLeft).setVisibility(View.GONE);
            itemView.findViewById(R.id.chatItemRight).setVisibility(View.VISIBLE);
            contentId = R.id.chatContentRight;
        } else {
            itemView.findViewById(R.id.chatItemLeft).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.chatItemRight).setVisibility(View.GONE);
            contentId = R.id.chatContentLeft;
        }

        TextView content = (TextView) itemView.findViewById(contentId);
        content.setText(currentMessage.getContent());
    }

    @Override
    public int getItemCount() {
        return chatMessageList.size();
    }

    public class ChatItemViewHolder extends RecyclerView.ViewHolder {
        public View holderView;
        public ChatItemViewHolder(View itemView) {
            super(itemView);
            holderView = itemView;
        }
    }
}

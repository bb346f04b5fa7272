/*
 * Shows chat messages in a RecyclerView, drawing a message on the right when its sender id equals
 * currentUserId and on the left otherwise. addMessage and clearMessages change the list and redraw
 * every row. bindHolder loads the sender avatar and shows the text after it passes through
 * LudoUtils.filterObsceneText together with the member names. Long clicks on a left-side message
 * and clicks on the menu icon send the sender id to the ChatListener.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.game.ChatMessage;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter {

    private final List<String> memberNames;
    private final List<ChatMessage> messages;
    private final LayoutInflater inflater;
    private ChatListener listener;
    /**
     * Controls whether other people's messages show a menu icon; own messages never show it.
     */
    private final boolean showMenu;
    private final Context context;
    /**
     * Id compared with each message's sender; while it is null, no message counts as the user's
     * own.
     */
    private String currentUserId;

    public ChatAdapter(Context context, List<String> memberNames, boolean showMenu) {
        inflater = LayoutInflater.from(context);
        this.memberNames = memberNames;
        this.showMenu = showMenu;
        messages = new ArrayList<>();
        this.context = context;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public void addMessage(ChatMessage message) {
        messages.add(message);
        // Redraws the whole list instead of notifying a single inserted row.
        notifyDataSetChanged();
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ChatViewHolder) holder, position);
    }

    public ChatViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ChatViewHolder(inflater.inflate(R.layout.item_chat, parent, false));
    }

    public void bindHolder(ChatViewHolder holder, int position) {
        ChatMessage item = messages.get(position);
        TextView view;
        ImageView avatar;

        // check if message belongs to current user
        if (item.getSenderId().equals(currentUserId)) {
            // Each branch hides the other side's views because holders are recycled and may still
            // show the opposite layout from an earlier message.
            holder.leftMessage.setVisibility(View.GONE);
            holder.leftAvatar.setVisibility(View.GONE);
            holder.leftParent.setVisibility(View.GONE);
            holder.rightParent.setVisibility(View.VISIBLE);
            view = holder.rightMessage;
            avatar = holder.rightAvatar;
            holder.menuIcon.setVisibility(View.GONE);
        } else {
            holder.rightMessage.setVisibility(View.GONE);
            holder.rightAvatar.setVisibility(View.GONE);
            holder.rightParent.setVisibility(View.GONE);
            holder.leftParent.setVisibility(View.VISIBLE);
            view = holder.leftMessage;
            avatar = holder.leftAvatar;
            if (showMenu) holder.menuIcon.setVisibility(View.VISIBLE);
            else holder.menuIcon.setVisibility(View.GONE);
        }

        // Only the chosen side's text and avatar are made visible again here, since an earlier
        // bind of this recycled holder may have hidden them.
        if (view != null && avatar != null) {
            view.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.VISIBLE);
            MediaUtils.loadProfileImage(this.context, avatar, item.getSenderAvatar());
            // apply message filter here
            if (this.context != null)
                view.setText(LudoUtils.filterObsceneText(this.context, memberNames, item.getMessage()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void clearMessages() {
        messages.clear();
        notifyDataSetChanged();
    }

    public interface ChatListener {
        void onSenderSelected(String userId);

        void onMenuRequested(String senderId);
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {
        private ImageView leftAvatar;
        private TextView leftMessage;
        private ImageView rightAvatar;
        private TextView rightMessage;
        private View leftParent;
        private View rightParent;
        private View menuIcon;

        ChatViewHolder(View itemView) {
            super(itemView);
            leftAvatar = (ImageView) itemView.findViewById(R.id.senderDpLeft_chatItem);
            leftMessage = (TextView) itemView.findViewById(R.id.messageLeft_chatItem);
            rightAvatar = (ImageView) itemView.findViewById(R.id.senderDpRight_chatItem);
            rightMessage = (TextView) itemView.findViewById(R.id.messageRight_chatItem);
            leftParent = itemView.findViewById(R.id.leftMessageParent_chatItem);
            rightParent = itemView.findViewById(R.id.rightMessageParent_chatItem);
            menuIcon = itemView.findViewById(R.id.menuIcon_chat);

            // select sender on message long click
            leftMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Right-side messages use a different view, so this handler serves only
                    // left-side messages from other people; the visibility check skips it while
                    // the view is hidden.
                    if (view.getVisibility() == View.VISIBLE) {
                        final int position = getAdapterPosition();
                        if (position > -1) {
                            final ChatMessage item = messages.get(position);
                            if (item != null && listener != null) listener.onSenderSelected(item.getSenderId());
                        }
                    }
                    // Returns true in every case, so the long click is consumed.
                    return true;
                }
            });

            // request the menu on menu icon click
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon is hidden for own messages and whenever showMenu is false, so this
                    // check limits menu requests to other senders when the menu is enabled.
                    if (view.getVisibility() == View.VISIBLE) {
                        final int position = getAdapterPosition();
                        if (position > -1) {
                            final ChatMessage item = messages.get(position);
                            if (item != null && listener != null) listener.onMenuRequested(item.getSenderId());
                        }
                    }
                }
            });
        }
    }
}

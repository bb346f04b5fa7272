/*
 * Shows a fixed list of preset chat messages and reports the one the user picks to a
 * MessageListener. Each row displays what MediaUtils.getMessage returns for its stored string,
 * while a click hands the listener the stored string itself, not the displayed text. The list is
 * filled once in the constructor and never changes afterwards.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.MediaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for the preset chat messages taken from LudoUtils.loadObsceneWords().
 */
public class MessageAdapter extends RecyclerView.Adapter {

    /**
     * Entries are fixed after construction, so adapter positions stay valid for the adapter's
     * whole life.
     */
    private final List<String> messages;
    private final LayoutInflater inflater;
    private MessageListener listener;
    private final Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MessageAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Copied into an ArrayList so the list is independent of the returned list.
        messages = new ArrayList<>(LudoUtils.loadObsceneWords());
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public MessageViewHolder createHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(inflater.inflate(R.layout.item_message, parent, false));
    }

    public void bindHolder(MessageViewHolder holder, int position) {
        // The displayed text is resolved again on every bind through MediaUtils.getMessage with
        // the adapter's context.
        holder.messageText.setText(MediaUtils.getMessage(context, messages.get(position)));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;

        public MessageViewHolder(final View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.textView_messageItem);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks made before a listener is set are ignored; the listener receives the
                    // stored entry, not the resolved text.
                    if (listener != null) listener.onMessageSelected(messages
                            .get(getAdapterPosition()));
                }
            });
        }
    }

    public interface MessageListener {
        void onMessageSelected(String message);
    }
}

/*
 * Shows one of two emoji id sets in a clickable RecyclerView list, chosen by a category number.
 * Category 2 uses the seat ids and every other value uses the board ids. The choice is made once
 * in the constructor and copied into a fixed list. Each bind sets the drawable for the row's id,
 * and a click passes that id to the listener.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {
    private final WeakReference<Context> contextRef;
    private final LayoutInflater inflater;
    private final List<String> emojis;
    private final int category;
    private EmojiSelectListener listener;

    public EmojiAdapter(Context context, int category) {
        contextRef = new WeakReference<>(context);
        inflater = LayoutInflater.from(context);
        this.category = category;
        emojis = new ArrayList<>(Arrays.asList(loadEmojis(category)));
    }

    private String[] loadEmojis(int category) {
        // Category 2 gives the seat ids, while 0, 1 or any other number gives the board ids.
        if (category != 2) {
            return LudoUtils.getBoardIds();
        }
        return LudoUtils.getSeatIds();
    }

    protected Context getContext() {
        return contextRef.get();
    }

    public void setListener(EmojiSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EmojiViewHolder(inflater.inflate(R.layout.item_emoji, parent, false));
    }

    @Override
    public void onBindViewHolder(EmojiViewHolder holder, int position) {
        Context context = getContext();
        if (context != null) {
            // The drawable is fetched by id and set directly on the image view; nothing is set
            // when the context is gone, so a recycled row keeps its old image.
            Drawable drawable = GameImageUtils.getEmojiDrawable(context, emojis.get(position));
            holder.emojiView.setImageDrawable(drawable);
        }
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    class EmojiViewHolder extends RecyclerView.ViewHolder {
        private ImageView emojiView;

        EmojiViewHolder(View itemView) {
            super(itemView);
            emojiView = itemView.findViewById(R.id.emojiView_emojiItem);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The id is looked up at click time from the adapter's current position.
                        listener.onEmojiSelected(emojis.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    public interface EmojiSelectListener {
        void onEmojiSelected(String emojiId);
    }
}

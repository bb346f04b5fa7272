/*
 * Displays the seat emoji ids from LudoUtils as a clickable RecyclerView list. The constructor
 * copies the ids into a new list once. Each bind loads the matching emoji resource into the row's
 * image, and a row click passes that row's id to the optional listener. The context is held
 * through a weak reference, so binds do nothing once it has been cleared.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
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

public class AnimojiAdapter extends RecyclerView.Adapter<AnimojiAdapter.AnimojiViewHolder> {
    private final WeakReference<Context> contextRef;
    private final LayoutInflater inflater;
    private final List<String> animojis;
    private AnimojiSelectListener listener;

    public AnimojiAdapter(Context context) {
        contextRef = new WeakReference<>(context);
        inflater = LayoutInflater.from(context);
        // The list never changes after construction, and both the item count and the click lookup
        // index into it.
        animojis = new ArrayList<>(Arrays.asList(LudoUtils.getSeatIds()));
    }

    public void setListener(AnimojiSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public AnimojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnimojiViewHolder(inflater.inflate(R.layout.item_animoji, parent, false));
    }

    @Override
    public void onBindViewHolder(AnimojiViewHolder holder, int position) {
        Context context = getContext();
        // Skipped when the weak reference has been cleared, which leaves a recycled row showing
        // its previous image.
        if (context != null) {
            GameImageUtils.loadResourceInto(context, GameImageUtils.getEmojiResource(context, animojis.get(position)), holder.emojiView);
        }
    }

    @Override
    public int getItemCount() {
        return animojis.size();
    }

    protected Context getContext() {
        return contextRef.get();
    }

    class AnimojiViewHolder extends RecyclerView.ViewHolder {
        private ImageView emojiView;

        AnimojiViewHolder(View itemView) {
            super(itemView);
            emojiView = itemView.findViewById(R.id.emojiView_animojiItem);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read when the click happens, not captured at bind time.
                        listener.onAnimojiSelected(animojis.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    public interface AnimojiSelectListener {
        void onAnimojiSelected(String emojiId);
    }
}

/*
 * Shows avatar images in a RecyclerView and tracks one selected avatar, which is marked with a
 * tick. Each bound item is compared with selectedAvatar by equals, so the tick follows the value
 * rather than a position. Clicking a picture first updates the selection and redraws the affected
 * rows, then reports the new value to the listener.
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

import java.lang.ref.WeakReference;
import java.util.List;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder> {

    private final WeakReference<Context> contextRef;
    private final LayoutInflater inflater;
    private List<String> avatars;
    private AvatarSelectListener listener;
    /**
     * Holds the selected avatar value itself; null, or a value that is not in the list, means no
     * row shows the tick.
     */
    private String selectedAvatar;

    public AvatarAdapter(Context context, List<String> avatars, String selectedAvatar) {
        contextRef = new WeakReference<>(context);
        inflater = LayoutInflater.from(context);
        this.avatars = avatars;
        this.selectedAvatar = selectedAvatar;
    }

    public void setListener(AvatarSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AvatarViewHolder(inflater.inflate(R.layout.item_avtar, parent, false));
    }

    @Override
    public void onBindViewHolder(AvatarViewHolder holder, int position) {
        String avatar = avatars.get(position);
        if (avatar.equals(selectedAvatar)) {
            holder.tick.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the tick's layout space reserved on unselected
            // rows.
            holder.tick.setVisibility(View.INVISIBLE);
        }
        Context context = contextRef.get();
        if (context != null) {
            GameImageUtils.loadAvatar(context, holder.picture, avatar);
        }
    }

    private void selectAvatar(String url) {
        // The old index must be found before selectedAvatar is overwritten, and indexOf gives -1
        // for a value not in the list, so that row is skipped; for example, with [a, b, c] and b
        // selected, clicking c redraws rows 1 and 2.
        int previousIndex = -1;
        if (selectedAvatar != null) {
            previousIndex = avatars.indexOf(selectedAvatar);
        }
        selectedAvatar = url;
        if (previousIndex > -1) {
            notifyItemChanged(previousIndex);
        }
        int currentIndex = avatars.indexOf(selectedAvatar);
        if (currentIndex > -1) {
            notifyItemChanged(currentIndex);
        }
    }

    @Override
    public int getItemCount() {
        return avatars.size();
    }

    class AvatarViewHolder extends RecyclerView.ViewHolder {
        private ImageView tick;
        private ImageView picture;

        AvatarViewHolder(View itemView) {
            super(itemView);
            tick = itemView.findViewById(R.id.tickImage);
            picture = itemView.findViewById(R.id.profile_pics);
            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is updated before the listener runs, so the listener receives
                    // the newly selected value.
                    selectAvatar(avatars.get(getAdapterPosition()));
                    if (listener != null) {
                        listener.onAvatarSelected(selectedAvatar);
                    }

                }
            });

        }
    }

    public interface AvatarSelectListener {
        void onAvatarSelected(String url);
    }
}

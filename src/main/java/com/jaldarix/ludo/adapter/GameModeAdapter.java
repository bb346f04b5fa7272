/*
 * Lists game mode cards from a caller-supplied list of Slot objects, which it reorders and changes
 * in place. Each card shows the slot label and uses the resource id from getCount() as its
 * background, in grayscale when the slot is inactive. Slots with a negative position show only a
 * spacer. applyModeSelection switches slots 2 and 3 on or off, sortModes puts active slots first,
 * and both redraw the list.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.EventTracker;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.Slot;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GameModeAdapter extends RecyclerView.Adapter {

    private final List<Slot> modes;
    private final LayoutInflater inflater;
    private final Context context;
    private ModeSelectListener listener;

    public GameModeAdapter(Context context, List<Slot> modes) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.modes = modes;
    }

    public void setListener(ModeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ModeViewHolder) holder, position);
    }

    public ModeViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ModeViewHolder(inflater.inflate(R.layout.item_game_mode, parent, false));
    }

    public void bindHolder(ModeViewHolder holder, int position) {
        if (!modes.isEmpty()) {
            Slot mode = modes.get(position);
            // A position of -1 or lower marks a spacer entry that shows no card.
            if (mode.getPosition() > -1) {
                holder.modeName.setText(mode.getLabel());
                // Logs the label's height and width through EventTracker on every bind; before the
                // first layout pass Android reports both as 0.
                EventTracker.trackEvent("###", "h: " + holder.modeName.getHeight() +
                        "\nw: " + holder.modeName.getWidth());
                // Active slots use the resource directly; inactive ones load the same drawable and
                // show the grayscale copy from MediaUtils.toGrayscale.
                if (mode.isActive()) holder.modeCard.setBackgroundResource(mode.getCount());
                else
                    holder.modeCard.setBackground(MediaUtils
                            .toGrayscale(ContextCompat.getDrawable(context, mode.getCount())));
                holder.homeCardSpace.setVisibility(View.GONE);
                holder.modeCard.setVisibility(View.VISIBLE);
            } else {
                holder.homeCardSpace.setVisibility(View.VISIBLE);
                holder.modeCard.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return modes.size();
    }

    /**
     * Type 1 makes slots 2 and 3 depend on LudoUtils.isMultiplayerEnabled() and enables every other slot.
     * Any other type disables slots 2 and 3 and leaves the rest as they were.
     */
    public void applyModeSelection(int type) {
        switch (type) {
            case 1:
                boolean special = LudoUtils.isMultiplayerEnabled();
                for (Slot slot : modes)
                    if (slot.getPosition() == 2 || slot.getPosition() == 3) {
                        slot.setActive(special);
                    } else slot.setActive(true);
                break;
            default:
                for (Slot slot : modes)
                    if (slot.getPosition() == 2 || slot.getPosition() == 3) {
                        slot.setActive(false);
                    }
                break;
        }
        // Redraws every card so the new active states show at once.
        notifyDataSetChanged();
    }

    public void sortModes() {
        // active modes first, then by ascending level
        Collections.sort(modes, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareSlots((Slot) o1, (Slot) o2);
            }

            public int compareSlots(Slot a, Slot b) {
                // Example: active level 3, inactive level 1 and active level 2 sort to active 2,
                // active 3, inactive 1. Equal activity and level compare as 0, and since
                // Collections.sort is stable, such slots keep their order.
                int result = -1;
                if (a.isActive() == b.isActive()) {
                    if (a.getLevel() < b.getLevel()) {
                        result = -1;
                    } else result = b.getLevel() < a.getLevel() ? 1 : 0;
                } else result = a.isActive() ? -1 : 1;
                return result;
            }
        });
        notifyDataSetChanged();
    }

    public interface ModeSelectListener {
        void onModeSelected(int type);
    }

    class ModeViewHolder extends RecyclerView.ViewHolder {
        private View modeCard;
        private TextView modeName;
        private View homeCardSpace;

        ModeViewHolder(View itemView) {
            super(itemView);
            homeCardSpace = itemView.findViewById(R.id.homeCardSpace);
            modeCard = itemView.findViewById(R.id.mode);
            modeName = (TextView) itemView.findViewById(R.id.mode_name);
            modeCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // Bounds are checked at click time because the list may have changed since
                    // binding. The listener gets the slot's position field, not the adapter index,
                    // so a re-sort does not change what a card reports.
                    if (listener != null && position >= 0 && position < modes.size())
                        listener.onModeSelected(modes.get(position).getPosition());
                }
            });
        }
    }
}

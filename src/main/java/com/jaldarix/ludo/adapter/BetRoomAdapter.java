/*
 * Renders a list of bet rooms and greys out any room the stored user cannot afford. Each bind
 * reads the user's stats from AppPreferences and compares their coins with the entry fee. It then
 * applies the active or inactive colour set before filling in the compact fee text. In friends
 * mode only the entry text and coin image are looked up, so every step that touches the prize and
 * label views is guarded by the same flag the holder used. Row clicks pass the room and its
 * position to the listener.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows Player items as bet rooms. getE() is used as the entry fee and getW() as the
 * prize. friendsMode picks both the row layout and which views exist.
 */
public class BetRoomAdapter extends RecyclerView.Adapter<BetRoomAdapter.BetRoomViewHolder> {
    /**
     * Set only in the constructor and also read inside the view holder, so the inflated layout and
     * the views that were looked up always agree.
     */
    private boolean friendsMode;
    private WeakReference<Context> contextRef;
    private LayoutInflater inflater;
    private List<Player> rooms;
    private BetRoomListener listener;

    public BetRoomAdapter(Context context, List<Player> rooms, boolean friendsMode) {
        contextRef = new WeakReference<>(context);
        inflater = LayoutInflater.from(context);
        this.rooms = rooms;
        this.friendsMode = friendsMode;
    }

    public void setListener(BetRoomListener listener) {
        this.listener = listener;
    }

    @Override
    public BetRoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (!friendsMode) {
            return new BetRoomViewHolder(inflater.inflate(R.layout.item_bet_room, parent, false));
        } else {
            return new BetRoomViewHolder(inflater.inflate(R.layout.item_friends_bet_room, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(BetRoomViewHolder holder, int position) {
        Player room = rooms.get(position);
        Account user = AppPreferences.getInstance().getUserStats();
        // With no stored stats, every room is shown as inactive.
        if (user == null) {
            applyInactiveStyle(holder);
        } else {
            // A user holding exactly the entry fee can still enter; for example, 500 coins against
            // a fee of 500 stays active, while 499 is greyed out.
            if (user.getCoins() < room.getE()) {
                applyInactiveStyle(holder);
            } else {
                applyActiveStyle(holder);
            }
        }
        // Spaces are stripped from the compact form before it goes into either layout's text.
        String entry = LudoUtils.formatCompactNumber(room.getE(), 10000L).replace(" ", "");

        if (!friendsMode) {
            holder.entryCoins.setText(String.format("%s coins", entry));
            holder.winValue.setText(LudoUtils.formatCompactNumber(room.getW(), 1000L).replace(" ", ""));
        } else {
            // The text is a localized prefix followed by the fee; %1s is a string with a minimum
            // width of 1, so a non-empty fee is inserted unchanged.
            holder.entryCoins.setText(String.format(holder.entryCoins.getContext().getString(R.string.room_with) + " %1s ", entry));
        }
    }

    private void applyActiveStyle(BetRoomViewHolder holder) {
        //change colors
        if (getContext() != null) {
            holder.coinImage.setImageResource(R.drawable.coin);
            holder.entryCoins.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow_home));
            // The label and prize views are only looked up outside friends mode and stay null
            // there, so they must be skipped.
            if (!friendsMode) {
                holder.entryText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                holder.winText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                holder.winValue.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow_home));
            }

        }
    }

    private void applyInactiveStyle(BetRoomViewHolder holder) {
        //change colors of inactive
        if (getContext() != null) {
            holder.coinImage.setImageResource(R.drawable.inactive_coin);
            holder.entryCoins.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveBetRoomText));
            if (!friendsMode) {
                holder.entryText.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveBetRoomText));
                holder.winText.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveBetRoomText));
                holder.winValue.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveBetRoomText));
            }
        }
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    protected Context getContext() {
        return contextRef.get();
    }

    class BetRoomViewHolder extends RecyclerView.ViewHolder {
        private TextView entryCoins;
        private ImageView coinImage;
        private TextView winText;
        private TextView winValue;
        private TextView entryText;

        BetRoomViewHolder(View itemView) {
            super(itemView);
            entryCoins = itemView.findViewById(R.id.entryCoins);
            coinImage = itemView.findViewById(R.id.coinImage_betRoom);
            if (!friendsMode) {
                winText = itemView.findViewById(R.id.winText);
                winValue = itemView.findViewById(R.id.win);
                entryText = itemView.findViewById(R.id.entryText);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at click time, once to fetch the room and once for
                        // the callback.
                        listener.onRoomClicked(rooms.get(getAdapterPosition()), getAdapterPosition());
                    }

                }
            });
        }
    }

    public interface BetRoomListener {
        void onRoomClicked(Player player, int pos);
    }
}

/*
 * Lists bet rooms from a list of Player objects, each row showing a coin icon and the room's fee
 * from getE() in compact form. The adapter keeps a selected position that callers set and read,
 * but binding does not use it. setRooms replaces the whole list and redraws it, and getRoom lets
 * callers look up the Player at a position.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;

import java.util.List;

public class SmallBetAdapter extends RecyclerView.Adapter {

    private List<Player> rooms;
    private final LayoutInflater inflater;
    /**
     * Index into rooms chosen by the caller; it starts at 0 and is not reset when setRooms swaps
     * the list.
     */
    private int selectedPosition;
    private final Context context;

    public SmallBetAdapter(Context context, List<Player> rooms) {
        inflater = LayoutInflater.from(context);
        this.rooms = rooms;
        this.context = context;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // Positions at or past the end are ignored, while negative values are stored as given.
        if (position < this.rooms.size()) this.selectedPosition = position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SmallBetViewHolder) holder, position);
    }

    public SmallBetViewHolder createHolder(ViewGroup parent, int viewType) {
        return new SmallBetViewHolder(inflater.inflate(R.layout.small_bet_item, parent, false));
    }

    public void bindHolder(SmallBetViewHolder holder, int position) {
        final Player room = this.rooms.get(position);
        AppPreferences.getInstance().getUserStats();

        // Every row gets the same coin image and white text, applied again on each bind.
        styleHolder(holder);

        // The fee is compacted with LudoUtils.formatCompactNumber, its spaces are removed, and it
        // is wrapped in HTML so it can be colored apart from the label.
        holder.feeText.setText(Html.fromHtml("Room with <font color='#f9c61d'>" +
                LudoUtils.formatCompactNumber(room.getE(), 10000L).replace(" ", "") + "</font>"));
    }

    private void styleHolder(final SmallBetViewHolder holder) {
            holder.coinView.setImageResource(R.drawable.coin);
            holder.feeText.setTextColor(ContextCompat.getColor(this.context, R.color.white));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    public void setRooms(List<Player> rooms) {
        // The list is kept by reference, so changes the caller makes to it show up on the next
        // redraw.
        this.rooms = rooms;
        notifyDataSetChanged();
    }

    public Player getRoom(int position) {
        return this.rooms.get(position);
    }

    class SmallBetViewHolder extends RecyclerView.ViewHolder {
        TextView feeText;
        ImageView coinView;

        SmallBetViewHolder(View itemView) {
            super(itemView);
            feeText = (TextView) itemView.findViewById(R.id.feeText_smallBetItem);
            coinView = (ImageView) itemView.findViewById(R.id.coinView_smallBetItem);
        }
    }
}

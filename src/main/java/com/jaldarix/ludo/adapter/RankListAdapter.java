/*
 * Displays a list of strings in a RecyclerView, one item_rank_list row with a single TextView per
 * entry. onCreateViewHolder and onBindViewHolder forward to newViewHolder and bindItem.
 * getItemCount reads the size of the list passed to the constructor, which is stored without
 * copying.
 */
package com.jaldarix.ludo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.ludo.R;

import java.util.List;

/**
 * Recycler adapter for ranks
 */
public class RankListAdapter extends RecyclerView.Adapter {

    private List<String> items;


    public RankListAdapter(List<String> items) {
        this.items = items;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
        // The cast holds because onCreateViewHolder only returns RankViewHolder instances.
        bindItem((RankViewHolder) v, i);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return newViewHolder(viewGroup, i);
    }


    public RankViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent's context, and with attachToRoot false so that RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rank_list, parent, false);
        return new RankViewHolder(view);
    }


    public void bindItem(RankViewHolder holder, int position) {
        holder.titleText.setText(items.get(position));
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public class RankViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public RankViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title);
        }
    }
}

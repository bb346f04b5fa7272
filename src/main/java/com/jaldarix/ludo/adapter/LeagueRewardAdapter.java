/*
 * Shows a fixed list of TimeRecord entries as rows, one per record. Each row has the record's
 * label in the league column, and its start, end and duration millisecond values printed as plain
 * numbers in the three rank columns. The list is held by reference and never reassigned, so
 * changes to it appear only after the owner calls a notify method on this adapter.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.TimeRecord;

import java.lang.ref.WeakReference;
import java.util.List;

public class LeagueRewardAdapter extends RecyclerView.Adapter<LeagueRewardAdapter.LeagueRewardHolder> {
    private final WeakReference<Context> contextRef;
    private final LayoutInflater inflater;
    private final List<TimeRecord> rewards;

    public LeagueRewardAdapter(Context context, List<TimeRecord> rewards) {
        inflater = LayoutInflater.from(context);
        contextRef = new WeakReference<>(context);
        this.rewards = rewards;
    }

    @Override
    public LeagueRewardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LeagueRewardHolder(inflater.inflate(R.layout.item_league_reward, parent, false));
    }

    @Override
    public void onBindViewHolder(LeagueRewardHolder viewHolder, int position) {
        // Out-of-range positions leave the row as it was last bound.
        if (position > -1 && position < rewards.size()) {
            TimeRecord record = rewards.get(position);
            viewHolder.leagueText.setText(record.getLabel());
            // The raw long values are converted with String.valueOf, so no time formatting is
            // applied.
            viewHolder.rank1Text.setText(String.valueOf(record.getStartMillis()));
            viewHolder.rank2Text.setText(String.valueOf(record.getEndMillis()));
            viewHolder.rank3Text.setText(String.valueOf(record.getDurationMillis()));
        }
    }

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    class LeagueRewardHolder extends RecyclerView.ViewHolder {
        TextView leagueText;
        TextView rank1Text;
        TextView rank2Text;
        TextView rank3Text;

        LeagueRewardHolder(View itemView) {
            super(itemView);

            leagueText = (TextView) itemView.findViewById(R.id.league);
            rank1Text = (TextView) itemView.findViewById(R.id.rank1);
            rank2Text = (TextView) itemView.findViewById(R.id.rank2);
            rank3Text = (TextView) itemView.findViewById(R.id.rank3);
        }
    }
}

/*
 * Feeds a RecyclerView with leaderboard rows built from UserProfile objects, each showing name,
 * country and flag, compact coin count, rank and avatar, plus a bar on the current user's row.
 * setPlayers replaces the list, numbers the ranks in list order and then redraws everything. As a
 * side effect it records the current user's rank, which getPlayerRank returns afterwards. The list
 * given to the constructor is shown as is, with no ranks assigned.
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
import com.jaldarix.ludo.league.UserProfile;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;

import java.util.List;

public class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.LeaderBoardHolder> {
    private final Context context;
    private LayoutInflater inflater;
    private List<UserProfile> players;
    private final String currentUid;
    /**
     * Rank of the player whose uid equals currentUid, set only by assignRanks. It is 0 until that
     * uid is first found, and if the uid is absent from a new list the value from an earlier list
     * is kept.
     */
    private int playerRank;

    public LeaderBoardAdapter(Context context, List<UserProfile> players, String currentUid) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.players = players;
        this.currentUid = currentUid;
    }

    /**
     * A null list is ignored, leaving the current rows in place.
     */
    public void setPlayers(List<UserProfile> profiles) {
        if (profiles != null) {
            this.players = assignRanks(profiles);
            notifyDataSetChanged();
        }
    }

    public int getPlayerRank() {
        return playerRank;
    }

    // Players with equal coin counts share a rank; the list is expected to be sorted by coins.
    private List<UserProfile> assignRanks(List<UserProfile> profiles) {
        if (profiles != null) {
            // Dense ranking that steps only when the coin count changes, so coins 900, 500, 500,
            // 200 give ranks 1, 2, 2, 3. The profiles are modified in place and the same list is
            // returned.
            int rank = 0;
            // Starting from -1 makes the first player with a non-negative coin count open rank 1.
            long lastScore = -1;
            for (UserProfile player : profiles) {
                if (player.getCoins() != lastScore) {
                    lastScore = player.getCoins();
                    rank += 1;
                }
                if (currentUid != null && currentUid.equals(player.getUid())) {
                    this.playerRank = rank;
                }
                player.setRank(rank);
            }
        }
        return profiles;
    }

    @Override
    public LeaderBoardAdapter.LeaderBoardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LeaderBoardHolder(inflater.inflate(R.layout.item_leader_board, parent, false));
    }

    @Override
    public void onBindViewHolder(LeaderBoardHolder viewHolder, int position) {
        if (position > -1 && position < players.size()) {
            UserProfile profile = players.get(position);

            viewHolder.nameText.setText(String.valueOf(profile.getName()));
            // A missing country shows as empty text and clears the flag image, so a recycled row
            // does not keep the previous player's flag.
            String country = profile.getCountry() != null ? profile.getCountry() : "";
            viewHolder.countryText.setText(country);
            if (country != null && !country.isEmpty())
                viewHolder.flagView.setImageResource(GameImageUtils.getDrawableIdByName(context, country));
            else
                viewHolder.flagView.setImageDrawable(null);

            viewHolder.coinsText.setText(LudoUtils.formatCompactNumber(profile.getCoins(), 1000000L));
            viewHolder.rankText.setText(String.valueOf(profile.getRank()));

            GameImageUtils.loadAvatar(context, viewHolder.avatar, String.valueOf(profile.getAvtaar()));

            // Unlike the rank lookup, this uid match ignores case. The bar is hidden explicitly
            // otherwise because holders are reused across rows.
            if (currentUid != null && currentUid.equalsIgnoreCase((String) profile.getUid())) {
                viewHolder.currentPlayerBar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.currentPlayerBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    class LeaderBoardHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView nameText;
        final TextView countryText;
        final ImageView flagView;
        final TextView coinsText;
        private final TextView rankText;
        private final View currentPlayerBar;

        LeaderBoardHolder(View itemView) {
            super(itemView);
            currentPlayerBar = itemView.findViewById(R.id.currentPlayerBar);
            avatar = (ImageView) itemView.findViewById(R.id.avatar_ldbItem);
            nameText = (TextView) itemView.findViewById(R.id.name_ldbItem);
            countryText = (TextView) itemView.findViewById(R.id.country_ldbItem);
            coinsText = (TextView) itemView.findViewById(R.id.coinCount_ldbItem);
            rankText = (TextView) itemView.findViewById(R.id.rank);
            flagView = (ImageView) itemView.findViewById(R.id.countryFlag_ldb);
        }
    }
}

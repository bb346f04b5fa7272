/*
 * Shows the league reward table in a vertical RecyclerView, with the rank list from LudoUtils
 * passed in reversed order to LeagueRewardAdapter. A close button, when the layout has one, calls
 * the CloseListener set by the host.
 */
package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.LeagueRewardAdapter;
import com.jaldarix.ludo.util.LinearLayoutPagerManager;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.TimeRecord;

import java.util.Collections;
import java.util.List;

public class LeagueRewardFragment extends Fragment {

    private LeagueInfoFragment.CloseListener closeListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_league_reward_info,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView rewardList = view.findViewById(R.id.scroller);
        // The layout manager is a LinearLayoutPagerManager, vertical and not reversed, with 6 as
        // its last argument.
        rewardList.setLayoutManager(new LinearLayoutPagerManager(getContext(),
                LinearLayoutManager.VERTICAL,false,6));
        List<TimeRecord> rankList = LudoUtils.getRankList(getContext());
        // Reverses the returned list in place before the adapter receives it, so the last entry of
        // getRankList is shown first.
        Collections.reverse(rankList);
        rewardList.setAdapter(new LeagueRewardAdapter(getContext(), rankList));

        View close = view.findViewById(R.id.close_Dialog);
        if(close !=null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(closeListener !=null)
                        closeListener.onClose();
                }
            });
        }
    }

    /**
     * Shares LeagueInfoFragment's listener type, so one host callback can close either panel.
     */
    public void setCloseListener(LeagueInfoFragment.CloseListener closeListener) {
        this.closeListener = closeListener;
    }
}

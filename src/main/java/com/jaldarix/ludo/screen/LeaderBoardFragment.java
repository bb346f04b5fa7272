/*
 * Shows the player's league leader board. It reads the stored league record from AppPreferences as
 * JSON, fills four header labels from it, and asks LeagueService for the ranking of that week,
 * tier and cohort. The request starts from onViewCreated once the list and its adapter exist. The
 * asynchronous result reaches updateLeaderBoard, which parses it with Gson and hands the players
 * to the adapter. Each failure path ends in a debug log line and a toast.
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
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.LeaderBoardAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.league.LeaderboardResponse;
import com.jaldarix.ludo.league.LeagueService;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.ToastManager;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardFragment extends Fragment {

    private TextView weekText, tierText, cohortText, lastWeekText;
    private LeaderBoardAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leader_board, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView list = view.findViewById(R.id.leaderBoardList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with an empty list so the RecyclerView can be shown before the answer
        // arrives; the cast requires the hosting activity to be MainActivity, otherwise it throws
        // ClassCastException.
        adapter = new LeaderBoardAdapter(getContext(), new ArrayList<>(), ((MainActivity)getActivity()).getUid());
        list.setAdapter(adapter);

        weekText = view.findViewById(R.id.weekInfo);
        tierText = view.findViewById(R.id.tierInfo);
        cohortText = view.findViewById(R.id.cohortInfo);
        lastWeekText = view.findViewById(R.id.lastWeekInfo);

        // Must run after the four labels are found, since loadLeaderBoard writes to them.
        loadLeaderBoard();
    }

    private void loadLeaderBoard(){
        String leagueData = AppPreferences.getInstance().getLeagueData();

        if(getContext()==null || leagueData ==null){
            DebugLog.log("###", "League: leader board load failed: no league data");
            ToastManager.getInstance().showMessage(getString(R.string.leaderBoardFailedNodata),false);
            return;
        }

        try {
            JSONObject parent = new JSONObject(leagueData);
            // A missing or non-integer "code" throws JSONException and ends in the invalid-data
            // toast; any code other than 200 leaves the labels and list unchanged, with no
            // message.
            int code = parent.getInt("code");

            if(code==HttpURLConnection.HTTP_OK){

                // The labels fall back to -1 through optInt, but the request below uses getInt, so
                // for a record without weekId the label first shows "Week=> -1" and then getInt
                // throws, giving the invalid-data toast.
                weekText.setText("Week=> "+parent.optInt("weekId",-1));
                tierText.setText("Tier=> "+parent.optInt("tierId",-1));
                cohortText.setText("Cohort=> "+parent.optInt("cohortId",-1));
                lastWeekText.setText("LastWeek=> "+parent.optString("lastWeek","N/A"));

                LeagueService leagueService = new LeagueService();
                leagueService.getLeaderboard(getContext(), parent.getInt("weekId"), parent.getInt("tierId"), parent.getInt("cohortId"), new LeagueService.LeagueCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        updateLeaderBoard(data);
                    }

                    @Override
                    public void onFailure() {
                        DebugLog.log("###", "League: leader board load failed");
                        // The callback may arrive after the fragment has been detached, when
                        // getString would throw, so it returns without a message.
                        if(getContext()==null)
                            return;
                        ToastManager.getInstance().showMessage(LeaderBoardFragment.this.getString(R.string.leaderBoardFailedToLoad),false);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.log("###", "League: leader board load failed: invalid league data");
            ToastManager.getInstance().showMessage(getString(R.string.leaderBoardFailedInvlidData),false);
        }
    }

    private void updateLeaderBoard(JSONObject object){
        // Drops a result that arrives after detachment or before onViewCreated has built the
        // adapter.
        if(getContext()==null || adapter ==null)
            return;

        // The org.json object is turned back into a string so Gson can map it onto the
        // LeaderboardResponse fields.
        LeaderboardResponse response = new Gson().fromJson(object.toString(),LeaderboardResponse.class);
        adapter.setPlayers(response.getList());
    }
}

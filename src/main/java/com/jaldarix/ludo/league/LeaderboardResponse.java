package com.jaldarix.ludo.league;

import java.util.List;

/**
 * Leaderboard reply of the league server: the league's code and times, and its players.
 */
public class LeaderboardResponse {
    private int code;
    private long startAt;
    private long endAt;
    private long currentAt;
    private List<UserProfile> list;

    public int getCode() {
        return code;
    }

    public long getStartAt() {
        return startAt;
    }

    public long getEndAt() {
        return endAt;
    }

    public long getCurrentAt() {
        return currentAt;
    }

    public List<UserProfile> getList() {
        return list;
    }

    public void setList(List<UserProfile> list) {
        this.list = list;
    }
}

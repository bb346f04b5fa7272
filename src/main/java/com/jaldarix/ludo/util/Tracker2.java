/*
 * Sends analytics events through FlurryAgent, one static method per event family, each wrapped in
 * try/catch so a logging failure only prints a stack trace. The match-scoped methods (ad,
 * video-cache and gold) first read the last match id that AppPreferences holds for the given
 * state. They log only when the current id differs, then store the current id under that state, so
 * this read, log and write order is what suppresses repeats. The other methods log every call,
 * with the state or other values as event parameters.
 */
package com.jaldarix.ludo.util;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Tracker2 {

    // Logs each state only once per match id.
    public static void logAdState (String matchId, int state) {
        try {

            // Stays null for any state other than 0, 1 or 2, so such states are logged on every
            // call and never stored.
            String prevMatchId = null;

            switch (state) {

                case 0: {
                    prevMatchId = AppPreferences.getInstance().getAutoPlayEligibleMatchId();
                    break;
                }
                case 1: {
                    prevMatchId = AppPreferences.getInstance().getAutoPlayUsedMatchId();
                    break;
                }
                case 2: {
                    prevMatchId = AppPreferences.getInstance().getAutoPlayCompletedMatchId();
                    break;
                }
            }
            // Compares only against the most recent id stored for this state, so match A, then B,
            // then A again logs three times; a null matchId throws here and the catch skips the
            // event.
            if (!matchId.equals(prevMatchId)) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("state", String.valueOf(state));
                // The event name is fixed and the state travels as a parameter, e.g. state 1
                // becomes {"state":"1"}.
                FlurryAgent.logEvent("AP", params);

                // Written only after logging, so a second call with the same match id and state
                // finds its id stored and sends nothing.
                switch (state) {
                    case 0: {
                        AppPreferences.getInstance().setAutoPlayEligibleMatchId(matchId);
                        break;
                    }
                    case 1: {
                        AppPreferences.getInstance().setAutoPlayUsedMatchId(matchId);
                        break;
                    }
                    case 2: {
                        AppPreferences.getInstance().setAutoPlayCompletedMatchId(matchId);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Logs each state only once per match id.
    public static void logVideoCacheState (String matchId, int state) {
        try {

            String prevMatchId = null;

            // Same scheme as logAdState but with its own three stored ids, so the two methods
            // never suppress each other's events.
            switch (state) {
                case 0: {
                    prevMatchId = AppPreferences.getInstance().getAudioChatEligibleMatchId();
                    break;
                }
                case 1: {
                    prevMatchId = AppPreferences.getInstance().getAudioChatUsedMatchId();
                    break;
                }
                case 2: {
                    prevMatchId = AppPreferences.getInstance().getAudioChatMutedMatchId();
                    break;
                }
            }
            if (!matchId.equals(prevMatchId)) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("state", String.valueOf(state));
                FlurryAgent.logEvent("VC", params);

                switch (state) {
                    case 0: {
                        AppPreferences.getInstance().setAudioChatEligibleMatchId(matchId);
                        break;
                    }
                    case 1: {
                        AppPreferences.getInstance().setAudioChatUsedMatchId(matchId);
                        break;
                    }
                    case 2: {
                        AppPreferences.getInstance().setAudioChatMutedMatchId(matchId);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logRewardAd (int rewardType) {
        try {
            // The reward type is appended to the name, so rewardType 3 logs the event "rewad3"
            // with no parameters.
            FlurryAgent.logEvent("rewad" + rewardType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // State 0 is always logged; states 1 and 2 only once per match id.
    public static void logGoldState (String matchId, long roomFee, int state) {
        try {

            String prevMatchId = null;

            // State 0 has no stored id, which is why the condition below lets it through on every
            // call.
            switch (state) {
                case 1: {
                    prevMatchId = AppPreferences.getInstance().getGoldRoomMatchedMatchId();
                    break;
                }
                case 2: {
                    prevMatchId = AppPreferences.getInstance().getGoldRoomGameOverMatchId();
                    break;
                }
            }
            // A null matchId is checked here rather than throwing, so states 1 and 2 with no match
            // id are skipped while state 0 still logs.
            if (state == 0 || (matchId != null && !matchId.equals(prevMatchId))) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("state", String.valueOf(state));
                // The fee becomes part of the event name, e.g. roomFee 500 and state 2 log
                // "GLD-500" with {"state":"2"}, so each fee counts as a separate event.
                FlurryAgent.logEvent("GLD-" + roomFee, params);
                Log.d("###", "GLD-" + roomFee + ": state-" + state);

                // State 0 matches no case, so nothing is stored for it.
                switch (state) {
                    case 1: {
                        AppPreferences.getInstance().setGoldRoomMatchedMatchId(matchId);
                        break;
                    }
                    case 2: {
                        AppPreferences.getInstance().setGoldRoomGameOverMatchId(matchId);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logFriendState(int state) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("state", String.valueOf(state));
            FlurryAgent.logEvent("FR", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logLevelState(int state) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("state", String.valueOf(state));
            FlurryAgent.logEvent("LE", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logFetchGcFailure() {
        try {
            FlurryAgent.logEvent("FetchGCFail");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logSale(String status, String iap) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("status", status);
            params.put("IAP", iap);
            FlurryAgent.logEvent("SALE", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

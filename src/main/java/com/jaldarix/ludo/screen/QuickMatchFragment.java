/*
 * Shows a matchmaking screen with the player's own name and avatar beside one or three spinning
 * opponent avatar wheels and a countdown. onCreateView reads the "data" argument to choose two or
 * four players, and onViewCreated binds and sets up the views. showSearching starts the wheels
 * together with a timer that ticks once a second. The countdown in remainingMillis is read on a
 * java.util.Timer thread and changed on the UI thread, and the wheels are stopped when it runs
 * out. onStop cancels the timer and onStart restarts it with the time that was left.
 */
package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.PlayerDpAdapter;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.widget.OnWheelChangedListener;
import com.jaldarix.ludo.widget.OnWheelScrollListener;
import com.jaldarix.ludo.widget.WheelView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickMatchFragment extends Fragment {
    private static final long TIMER_COUNTDOWN_DURATION_MILLIS = 32000L;
    private static final int SPINNING_ANIMATION_MIN_DURATION_MILLIS = 240;
    private static final int SPINNING_ANIMATION_MAX_DURATION_MILLIS = 60000;
    private static final int RANDOM_BETWEEN = 50;
    /**
     * True between a wheel's scroll-start and scroll-finish callbacks; all three wheels share it
     * because each gets the same listener.
     */
    private boolean wheelsSpinning = false;
    private OnWheelScrollListener wheelStateListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            wheelsSpinning = true;
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            wheelsSpinning = false;
        }
    };
    private OnWheelChangedListener wheelScrollListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (!wheelsSpinning) {

            }
        }
    };

    private WheelView opponent1Wheel, opponent2Wheel, opponent3Wheel;
    private TextView timerText, opponent1Name, opponent2Name, opponent3Name;
    private Timer countdownTimer;
    private boolean countdownPaused;
    /**
     * Milliseconds left on the countdown, lowered in steps of 1000 by tickCountdown; it is 0 until
     * startCountdown sets it, so the first updateTimerText shows "00:00".
     */
    private long remainingMillis;
    private View vsView;
    private boolean viewReady;
    private int playerCount;
    private boolean searchStarted;
    private Player betRoom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String data = getArguments().getString("data");
        try {
            JSONObject dataObject = new JSONObject(data);
            // A missing lobbyName falls back to "lobby2"; only "lobby4" selects four players and
            // any other name selects two.
            final String lobby = dataObject.optString("lobbyName", "lobby2");
            String betRoomStr = dataObject.getString("betRoom");
            betRoom = new Gson().fromJson(betRoomStr, Player.class);
            switch (lobby) {
                case "lobby4":
                    playerCount = 4;
                    break;
                default:
                    playerCount = 2;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return inflater.inflate(R.layout.fragment_quick_match, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView playerName = (TextView) view.findViewById(R.id.playerName_quickGame);
        ImageView playerDp = (ImageView) view.findViewById(R.id.playerDp_quickGame);
        RelativeLayout opponent1Parent = (RelativeLayout) view.findViewById(R.id.opponent_1_parent);
        RelativeLayout opponent2Parent = (RelativeLayout) view.findViewById(R.id.opponent_2_parent);
        RelativeLayout opponent3Parent = (RelativeLayout) view.findViewById(R.id.opponent_3_parent);
        opponent1Name = (TextView) view.findViewById(R.id.opponent_1_Name_quickGame);
        opponent2Name = (TextView) view.findViewById(R.id.opponent_2_Name_quickGame);
        opponent3Name = (TextView) view.findViewById(R.id.opponent_3_Name_quickGame);
        opponent1Wheel = (WheelView) view.findViewById(R.id.wheel_opponent_1);
        opponent2Wheel = (WheelView) view.findViewById(R.id.wheel_opponent_2);
        opponent3Wheel = (WheelView) view.findViewById(R.id.wheel_opponent_3);
        timerText = (TextView) view.findViewById(R.id.timerText_quickMatch);
        vsView = view.findViewById(R.id.vs_matchingScreen);
        setupWheel(opponent1Wheel);
        setupWheel(opponent2Wheel);
        setupWheel(opponent3Wheel);
        // Two players need a single opponent slot; any other count, including 0, shows all three.
        if (playerCount == 2) {
            opponent2Parent.setVisibility(View.GONE);
            opponent3Parent.setVisibility(View.GONE);
        } else {
            opponent1Parent.setVisibility(View.VISIBLE);
            opponent2Parent.setVisibility(View.VISIBLE);
            opponent3Parent.setVisibility(View.VISIBLE);
        }
        if (getActivity() != null) {
            PlayerProfile playerProfile = AppPreferences.getInstance().getUserData();
            if (playerProfile != null) {
                playerName.setText(playerProfile.getN());
                GameImageUtils.loadAvatarWithPlaceholder(getContext(), playerDp, playerProfile.getA(), R.drawable.default_rolling_avatar_1);
            }
        }
        // Timer text and searching state are set up only on a fresh creation, not when the view is
        // rebuilt from saved state.
        if (savedInstanceState == null) {
            updateTimerText();
            if (searchStarted) {
                showSearching();
            }
        }
        viewReady = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes a countdown that onStop paused, keeping the remaining time.
        if (countdownPaused) {
            countdownPaused = false;
            // startCountdown resets remainingMillis to the full 32000, so the value left at onStop
            // is saved first and put back afterwards; if paused at 17000, the screen shows "00:17"
            // and the new timer counts down from there.
            long remaining = remainingMillis;
            startCountdown();
            remainingMillis = remaining;
            updateTimerText();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records whether a countdown was running, so onStart restarts one only in that case;
        // cancelCountdown nulls the field afterwards.
        countdownPaused = countdownTimer != null;
        cancelCountdown();
    }

    private void setupWheel(WheelView wheel) {
        wheel.setViewAdapter(new PlayerDpAdapter(getContext(), getAvatarDrawables()));
        // Starts each wheel on a random index from 0 to 9, so the wheels begin on different
        // positions.
        wheel.setCurrentItem((int) (Math.random() * 10));
        wheel.addChangingListener(wheelScrollListener);
        wheel.addScrollingListener(wheelStateListener);
        wheel.setVisibleItems(1); // Number of items
        wheel.setCyclic(true);
        wheel.setInterpolator(new LinearInterpolator());
        // Disabling scrolling of wheel
        wheel.setEnabled(false);
    }

    /**
     * The wheel adapter cycles through these four avatar drawables.
     */
    private List<Integer> getAvatarDrawables() {
        List<Integer> drawables = new ArrayList<>();
        drawables.add(R.drawable.default_rolling_avatar_1);
        drawables.add(R.drawable.default_rolling_avatar_2);
        drawables.add(R.drawable.default_rolling_avatar_3);
        drawables.add(R.drawable.default_rolling_avatar_4);
        return drawables;
    }

    /**
     * Matches the visibility set in onViewCreated: one wheel for two players, otherwise all three.
     */
    private void spinAllWheels() {
        if (playerCount == 2) {
            spinWheel(opponent1Wheel);
        } else {
            spinWheel(opponent1Wheel);
            spinWheel(opponent2Wheel);
            spinWheel(opponent3Wheel);
        }
    }

    private void stopAllWheels() {
        if (playerCount == 2) {
            stopWheel(opponent1Wheel);
        } else {
            stopWheel(opponent1Wheel);
            stopWheel(opponent2Wheel);
            stopWheel(opponent3Wheel);
        }
    }

    private void spinWheel(final WheelView wheel) {
        // Posting runs the scroll on the UI thread after the wheel's pending work; the context
        // check skips it if the fragment was detached in the meantime.
        wheel.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    wheel.setCurrentItem(wheel.getCurrentItem(), false);
                    // After truncation this adds 0 to 49 to 240, so each wheel gets its own value;
                    // for example, Math.random() returning 0.5 gives 265.
                    int time = (int) (SPINNING_ANIMATION_MIN_DURATION_MILLIS + Math.random() * RANDOM_BETWEEN);
                    wheel.scroll(time, SPINNING_ANIMATION_MAX_DURATION_MILLIS);
                }
            }
        });
    }

    private void stopWheel(WheelView wheel) {
        wheel.stopScrolling();
    }

    private void showSearching() {
        // With playerCount 0 no name changes here, but the wheels still spin and the countdown
        // still starts.
        if (playerCount == 2) {
            opponent1Name.setText(R.string.searching);
        } else if (playerCount == 4) {
            opponent1Name.setText(R.string.searching);
            opponent2Name.setText(R.string.searching);
            opponent3Name.setText(R.string.searching);
        }
        spinAllWheels();
        startCountdown();
    }

    public void onSearchEvent(int event) {
        // Intentionally empty.
    }

    private void startCountdown() {
        // Cancelling first keeps at most one timer per fragment, and each call restarts from the
        // full 32000.
        cancelCountdown();
        remainingMillis = TIMER_COUNTDOWN_DURATION_MILLIS;
        updateTimerText();
        countdownTimer = new Timer();
        // The task runs on the Timer's own thread with a 1000 ms delay and period, so its UI work
        // is posted through runOnUiThread.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (getActivity() != null) {
                        // The value is read here on the Timer thread but decremented later on the
                        // UI thread; starting from 32000, 32 ticks bring the display to "00:00"
                        // and the next tick cancels the timer and stops the wheels.
                        if (remainingMillis > 1) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tickCountdown();
                                }
                            });
                        } else {
                            // Calling cancel from inside the task makes the current run the
                            // timer's last.
                            cancelCountdown();
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fragment may have been detached by the time the
                                        // posted runnable executes, so attachment is checked
                                        // again.
                                        if (getContext() != null && isAdded()) {
                                            stopAllWheels();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }catch (NullPointerException npe){
                    // The activity can detach between a getActivity() check and its use; the
                    // resulting NullPointerException is only printed.
                    npe.printStackTrace();
                }
            }
        }, 1000, 1000);
    }

    private void tickCountdown() {
        // Each call removes exactly one second, matching the 1000 ms period.
        remainingMillis -= 1000;
        updateTimerText();
    }

    private void updateTimerText() {
        // Minutes and seconds are each taken modulo the next larger unit, so 32000 gives 0 minutes
        // and 32 seconds, shown as "00:32"; Locale.ENGLISH keeps ASCII digits.
        String timerString = String.format(Locale.ENGLISH, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
                TimeUnit.MILLISECONDS.toSeconds(remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
        timerText.setText(timerString);
    }

    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            // Nulling the field lets onStop tell whether a countdown is still active.
            countdownTimer = null;
        }
    }
}

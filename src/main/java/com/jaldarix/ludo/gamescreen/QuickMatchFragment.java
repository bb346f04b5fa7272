/*
 * Runs a matchmaking screen. The "data" JSON in the arguments gives a lobby name, which picks a
 * two- or four-player layout, and a bet room parsed with Gson. Opponent slots show cyclic avatar
 * wheels that ignore touch. Once onOpponentFound is called, the names switch to a searching text,
 * the wheels start a long scroll and a 32-second countdown ticks once a second on a Timer thread,
 * posting its updates to the UI thread; when it runs out the wheels stop. onStop cancels the timer
 * and onStart schedules it again, keeping the remaining time.
 */
package com.jaldarix.ludo.gamescreen;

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
import com.jaldarix.ludo.adapter.PlayerCardAdapter;
import com.jaldarix.ludo.core.BetRoom;
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.widget.WheelChangeListener;
import com.jaldarix.ludo.widget.WheelScrollListener;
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

    private BetRoom betRoom;
    private int playerCount;
    private View vsScreen;
    private Timer countdownTimer;
    private boolean countdownPaused;
    private long remainingMillis;
    private int matchStage;
    private boolean viewCreated;
    private WheelView opponent1Wheel;
    private WheelView opponent2Wheel;
    private WheelView opponent3Wheel;
    private TextView timerText;
    private boolean matchFound;
    private TextView opponent1Name;
    private TextView opponent2Name;
    private TextView opponent3Name;

    public QuickMatchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold a "data" string. A missing betRoom key or bad JSON throws before
        // the lobby switch, so playerCount stays 0 and betRoom null, and onViewCreated and
        // spinWheels then treat the match like the four-player case.
        String jsonString = getArguments().getString("data");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            String lobbyName = jsonObject.optString("lobbyName", "lobby2");
            String betRoomString = jsonObject.getString("betRoom");
            betRoom = new Gson().fromJson(betRoomString, BetRoom.class);

            // Only "lobby4" gives four players; any other name, and a missing name through the
            // "lobby2" fallback, gives two.
            switch (lobbyName) {
                case "lobby4":
                    playerCount = 4;
                    break;
                case "lobby2":
                default:
                    playerCount = 2;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View rootView = inflater.inflate(R.layout.fragment_quick_match, container, false);
        return rootView;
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
        vsScreen = view.findViewById(R.id.vs_matchingScreen);

        setupWheel(opponent1Wheel);
        setupWheel(opponent2Wheel);
        setupWheel(opponent3Wheel);

        // A two-player game hides the second and third opponent slots; the other branch shows all
        // three.
        if (playerCount == 2) {
            if (betRoom != null) {}
            opponent2Parent.setVisibility(View.GONE);
            opponent3Parent.setVisibility(View.GONE);
        } else {
            opponent1Parent.setVisibility(View.VISIBLE);
            opponent2Parent.setVisibility(View.VISIBLE);
            opponent3Parent.setVisibility(View.VISIBLE);
            if (betRoom != null) {}
        }

        if (getActivity() != null) {
            UserProfile profile = AppPreferences.getInstance().getUserProfile();
            if (profile != null) {
                playerName.setText(profile.getN());
                MediaUtils.loadProfileImage(getContext(), playerDp, profile.getA(), R.drawable.default_rolling_avatar_1);
            }
        }

        // On a fresh creation the timer text is drawn, and if onOpponentFound was called before
        // the view existed, the search display it put off starts now.
        if (savedInstanceState == null) {
            updateTimerText();
            if (matchFound) {
                showSearching();
            }
        }

        // From here on onOpponentFound updates the views directly instead of leaving it to
        // onViewCreated.
        viewCreated = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (countdownPaused) {
            countdownPaused = false;
            scheduleCountdown();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records whether a countdown was running, so onStart restarts it from the stored
        // remainingMillis rather than from 32 seconds.
        countdownPaused = countdownTimer != null;
        cancelCountdown();
    }

    /**
     * Each wheel gets its own adapter over the four avatars, starts at a random index from 0 to 9,
     * loops cyclically, shows one item, and is disabled so that only code scrolls it.
     */
    private void setupWheel(WheelView wheelView) {
        wheelView.setViewAdapter(new PlayerCardAdapter(getContext(), createAvatarList()));
        wheelView.setCurrentItem((int) (Math.random() * 10));
        wheelView.addChangingListener(wheelItemListener);
        wheelView.addScrollingListener(wheelScrollListener);
        wheelView.setVisibleItems(1);
        wheelView.setCyclic(true);
        wheelView.setInterpolator(new LinearInterpolator());
        wheelView.setEnabled(false);
    }

    private List<Integer> createAvatarList() {
        List<Integer> avatarResource = new ArrayList<>();

        avatarResource.add(R.drawable.default_rolling_avatar_1);
        avatarResource.add(R.drawable.default_rolling_avatar_2);
        avatarResource.add(R.drawable.default_rolling_avatar_3);
        avatarResource.add(R.drawable.default_rolling_avatar_4);

        return avatarResource;
    }

    /**
     * One flag for all three wheels, because they share the same scroll listener.
     */
    private boolean wheelScrolling = false;
    private WheelScrollListener wheelScrollListener = new WheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            wheelScrolling = true;
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            wheelScrolling = false;
        }
    };

    private WheelChangeListener wheelItemListener = new WheelChangeListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (!wheelScrolling) {}
        }
    };

    /**
     * This can arrive before the view exists; then only matchFound is set, and onViewCreated
     * starts the search display later.
     */
    public void onOpponentFound() {
        matchFound = true;
        matchStage = 1;

        if (viewCreated) {
            showSearching();
        }
    }

    /**
     * A two-player game spins only the first wheel; any other count spins all three.
     */
    private void spinWheels() {
        if (playerCount == 2) {
            spinWheel(opponent1Wheel);
        } else {
            spinWheel(opponent1Wheel);
            spinWheel(opponent2Wheel);
            spinWheel(opponent3Wheel);
        }
    }

    private void stopWheels() {
        if (playerCount == 2) {
            stopWheel(opponent1Wheel);
        } else {
            stopWheel(opponent1Wheel);
            stopWheel(opponent2Wheel);
            stopWheel(opponent3Wheel);
        }
    }

    /**
     * Posted to the wheel's own queue and skipped if the fragment has lost its context. The scroll
     * distance is random from 240 to 289 over 60000 ms, longer than the 32-second countdown, so
     * stopWheels ends it before it finishes.
     */
    private void spinWheel(final WheelView wheel) {
        wheel.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    wheel.setCurrentItem(wheel.getCurrentItem(), false);
                    wheel.scroll((int) (Math.random() * 50) + 240, 60000);
                }
            }
        });
    }

    private void stopWheel(final WheelView wheel) {
        wheel.stopScrolling();
    }

    private void showSearching() {
        if (playerCount == 2) {
            opponent1Name.setText(R.string.searching);
        } else if (playerCount == 4) {
            opponent1Name.setText(R.string.searching);
            opponent2Name.setText(R.string.searching);
            opponent3Name.setText(R.string.searching);
        }

        spinWheels();
        startCountdown();
    }

    /**
     * Cancels any running timer first so two timers never tick the same counter, then starts again
     * from 32000 ms.
     */
    private void startCountdown() {
        cancelCountdown();

        remainingMillis = 32 * 1000;
        updateTimerText();
        scheduleCountdown();
    }

    private void scheduleCountdown() {
        countdownTimer = new Timer();
        // The first run comes one second after scheduling, then one every second. While
        // remainingMillis is above 1, each run posts a one-second tick to the UI thread; after
        // that the timer cancels itself and the wheels stop on the UI thread if the fragment is
        // still added. From 32000 ms, about 32 ticks reach 0 and the next run stops the wheels.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (getActivity() == null) {
                        return;
                    }
                    if (remainingMillis > 1) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tickCountdown();
                            }
                        });
                    } else {
                        cancelCountdown();

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getContext() != null && isAdded()) {
                                        stopWheels();
                                    }
                                }
                            });
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 1000, 1000);
    }

    private void tickCountdown() {
        remainingMillis -= 1000;
        updateTimerText();
    }

    /**
     * Formats mm:ss from the minutes within the hour and the seconds within the minute, so 32000
     * ms shows 00:32 and 75000 ms shows 01:15.
     */
    private void updateTimerText() {
        long time = remainingMillis;
        String timeString = String.format(Locale.ENGLISH, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));

        timerText.setText(timeString);
    }

    /**
     * Does nothing when no timer exists; setting the field to null is what lets onStop tell
     * whether a countdown was still running.
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public void onPlayerCountChanged(int currentCount) {
    }

    /**
     * Integer division shows whole seconds, so 12500 ms remaining reads as 12.
     */
    public void showWaitMessage() {
        if (getContext() != null) {
            ToastManager.getInstance().showMessage("Hold on for " + remainingMillis / 1000 + " sec. more. We're looking for an opponent...", false);
        }
    }
}

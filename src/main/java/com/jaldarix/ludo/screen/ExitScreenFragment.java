/*
 * Shows an exit-confirmation screen whose three buttons close the host activity, pop this screen
 * off the back stack, or send a feedback email. Each time its view is created it advances a
 * counter held by the host activity and may call that activity's onAdClosed. It hands its frame
 * layout to the activity through onBannerContainerReady and empties that layout on exit and
 * destroy. Each lifecycle callback forwards to a different method of the host activity, which must
 * be a MainActivity for the casts to succeed.
 */
package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;

import java.util.Calendar;

public class ExitScreenFragment extends Fragment {

    FrameLayout adLayout;
    /**
     * True from onResume until onSaveInstanceState; popping the back stack after state is saved
     * would throw IllegalStateException.
     */
    private boolean resumed;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks arriving while detached are dropped, since handleClick needs a context.
            if (getContext() != null) {
                handleClick(v);
            }
        }
    };

    public ExitScreenFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.exit_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so recreating the view also advances the room-status
        // counter.
        showInterstitialIfDue();
        view.findViewById(R.id.feedBack_exitScreen)
                .setOnClickListener(clickListener);
        view.findViewById(R.id.exit_exitScreen)
                .setOnClickListener(clickListener);
        Button button = view.findViewById(R.id.no_exitScreen);
        button.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
        button.setOnClickListener(clickListener);

        adLayout = view.findViewById(R.id.rectangular_exit_ad_layout);
        showRectangularAd();
    }

    private void showInterstitialIfDue() {
        if (getActivity() != null) {
            // Frequency must be positive to avoid a modulo by zero; with frequency 3, status 3 or
            // 6 passes and status 4 does not.
            if (AppPreferences.getInstance().isShowExitInterstitial() &&
                    AppPreferences.getInstance().getExitScreenAdsFrequency() > 0 &&
                    ((MainActivity)getActivity()).getRoomStatus() > 0 &&
                    ((MainActivity)getActivity()).getRoomStatus() %
                            AppPreferences.getInstance().getExitScreenAdsFrequency() == 0) {
                long lastInterstitialShowTime = ((MainActivity)getActivity()).getLastShownTime();
                // A last-shown time of zero is treated as never shown; otherwise the elapsed
                // milliseconds must reach the configured interval.
                if (lastInterstitialShowTime == 0 ||
                        Calendar.getInstance().getTimeInMillis() - lastInterstitialShowTime >=
                                AppPreferences.getInstance().getInterstitialInterval()) {
                    ((MainActivity)getActivity()).onAdClosed();
                }
            }
        }
        ((MainActivity)getActivity()).setRoomStatus(((MainActivity)getActivity()).getRoomStatus() +1);
    }

    private void showRectangularAd() {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).onBannerContainerReady(adLayout);
        }
    }

    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.exit_exitScreen:
                exit();
                break;
            case R.id.no_exitScreen:
                // Requiring resumed blocks the pop once state has been saved.
                if (getActivity() != null && isAdded() && resumed) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case R.id.feedBack_exitScreen:
                if (getActivity() != null) {
                    // Passes the activity's uid along with the fixed arguments 1 and null.
                    LudoUtils.sendFeedbackEmail(getContext(), ((MainActivity)getActivity()).getUid(),
                            1, null);
                }
                break;
        }
    }

    private void clearAdViews() {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Notifies the activity through onAdLoaded before the layout's children are removed.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).onAdLoaded();
        }
        clearAdViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause forwards to onAdFailed.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).onAdFailed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Each resume forwards to onNetworkConnected.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).onNetworkConnected();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start forwards to onGameStarted.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).onGameStarted();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed = false;
    }

    public void exit() {
        // Empties the layout before the activity closes.
        clearAdViews();
        ((MainActivity)getActivity()).closeActivity();
    }

    // Intentionally does nothing on this screen.
    public void refreshScreen() {
    }
}

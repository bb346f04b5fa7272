/*
 * Shows the exit confirmation screen with feedback, exit and stay buttons, and hosts the rectangle
 * ad view shared through AdManager2. On view creation it bumps a counter kept on MainActivity,
 * which may trigger an interstitial, then moves the shared ad view into this screen's container
 * and loads it. The rectangle ad follows the fragment's pause and resume, and the resumed flag
 * gates the stay button's back-stack pop.
 */
package com.jaldarix.ludo.gamescreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.ToastManager;

public class ExitFragment extends Fragment {
    FrameLayout adContainer;
    /**
     * Set in onResume and cleared in onSaveInstanceState, so the back-stack pop is skipped once
     * state has been saved.
     */
    private boolean resumed;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(getContext() != null) {
                onButtonClick(view);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.exit_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateLaunchCount();

        view.findViewById(R.id.feedBack_exitScreen).setOnClickListener(clickListener);

        view.findViewById(R.id.exit_exitScreen).setOnClickListener(clickListener);

        Button noButton = view.findViewById(R.id.no_exitScreen);
        Animation emphasisAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis);
        noButton.startAnimation(emphasisAnimation);
        noButton.setOnClickListener(clickListener);

        adContainer = view.findViewById(R.id.rectangular_exit_ad_layout);
        showRectangularAd();
    }

    /**
     * Uses MainActivity's getChatEnabled value as a visit counter. An interstitial shows when the
     * frequency and the counter are both positive and the counter is a multiple of the frequency,
     * and the counter is then incremented. For example, with frequency 3, counter 3 shows an ad
     * and becomes 4, while counter 4 shows nothing.
     */
    private void updateLaunchCount() {
        if (AppPreferences.getInstance().getExitScreenAdsFrequency() > 0
                && ((MainActivity) getActivity()).getChatEnabled() > 0 &&
                (((MainActivity) getActivity()).getChatEnabled()) % (AppPreferences.getInstance().getExitScreenAdsFrequency()) == 0) {
            AdManager2.getInstance(getActivity()).showInterstitial();
        }

        ((MainActivity) getActivity()).setChatEnabled((((MainActivity) getActivity()).getChatEnabled() + 1));

    }

    /**
     * The shared ad view is detached from whatever parent holds it before being added here,
     * because an Android view with a parent cannot be added to another container. A new request is
     * then loaded with buildAdRequest(1).
     */
    private void showRectangularAd(){
        if (AdManager2.getInstance(getActivity()).getRectangleAdView() != null) {
            ViewGroup adParent = (ViewGroup) AdManager2.getInstance(getActivity()).getRectangleAdView().getParent();
            if(adParent != null){
                adParent.removeAllViews();
            }
            adContainer.addView(AdManager2.getInstance(getActivity()).getRectangleAdView());
            adContainer.setVisibility(View.VISIBLE);
            ToastManager.getInstance().showToast("Exit rectangular ad Requested");
            AdManager2.getInstance(getActivity()).getRectangleAdView().loadAd(AdManager2.getInstance(getActivity()).buildAdRequest(1));
        }
    }

    private void onButtonClick(View view){
        switch (view.getId()) {
            case R.id.feedBack_exitScreen:
                if (getActivity() != null) {
                    AppUtils.sendFeedbackEmail(getContext(), ((MainActivity) getActivity()).getUid(), 1);
                }
                break;

            case R.id.exit_exitScreen:
                exitApp();
                break;

            case R.id.no_exitScreen:
                // Back
                if (getActivity() != null && isAdded() && resumed) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;

            default:break;
        }
    }

    private void clearAdContainer(){
        adContainer.removeAllViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared rectangle ad view is reused on later visits, so it is paused, not destroyed,
        // before the container is emptied.
        if (AdManager2.getInstance(getActivity()).getRectangleAdView() != null) {
            AdManager2.getInstance(getActivity()).getRectangleAdView().pause();
        }
        clearAdContainer();
    }

    @Override
    public void onPause() {
        super.onPause();
        AdManager2.getInstance(getActivity()).pauseRectangleAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        AdManager2.getInstance(getActivity()).resumeRectangleAd();
    }

    @Override
    public void onStart() {
        super.onStart();
        AdManager2.getInstance(getActivity()).resumeSmartBanner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed = false;
    }

    public void noOp(){
        // Do nothing
    }

    /**
     * The container is emptied before the activity exits so the shared ad view is no longer
     * attached to this screen's layout.
     */
    public void exitApp(){
        clearAdContainer();
        ((MainActivity)getActivity()).exitApp();
    }
}

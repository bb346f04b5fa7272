package com.jaldarix.ludo.ads;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Pulse Animation class, which creates and handles a repeating zoom in-out
 * animation on a view.
 */
public class PulseAnimator {

    /**
     * View linked with the animator.
     */
    View view = null;

    /**
     * Pulse cycle that is currently waiting or running.
     */
    private AnimatorSet pulse = null;

    /**
     * Class constructor.
     *
     * @param view
     * View obj
     */
    public PulseAnimator(View view) {
        this.view = view;
    }


    /**
     * Method to start the animation with particular delay.
     *
     * @param delay
     * Delay in starting the animation. Repeating cycles use 4s.
     */
    public void startPulse(long delay) {
        // Returns without effect once stop() has cleared the view. The cancelled cycle's end
        // listener lands here and no new pulse starts.
        if (view == null) {
            return;
        }

        AnimatorSet scaleDown = new AnimatorSet();
        // Both axes share the same keyframes so the view keeps its proportions. The values swing
        // by ±10%, then ±5% and ±2%, and settle back at 1.
        scaleDown.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.1f, 0.9f, 1.05f, 0.95f, 1.02f, 0.98f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.1f, 0.9f, 1.05f, 0.95f, 1.02f, 0.98f, 1f)
        );

        scaleDown.setInterpolator(new AccelerateDecelerateInterpolator());
        // The 1200 ms is spread across all eight keyframes, so each step takes about 170 ms.
        scaleDown.setDuration(1200);
        scaleDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // Each finished cycle builds a fresh AnimatorSet, so the view pulses for 1.2 s every 4
            // s until stop() is called.
            @Override
            public void onAnimationEnd(Animator animation) {
                //Start Animation again after 4s.
                startPulse(4000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scaleDown.setStartDelay(delay);

        pulse = scaleDown;
        scaleDown.start();
    }


    /**
     * Method to clear the animation instance.
     */
    public void stop() {
        if (view == null) {
            return;
        }

        view.clearAnimation();
        view = null;
        if (pulse != null) {
            AnimatorSet current = pulse;
            pulse = null;
            current.cancel();
        }
    }
}

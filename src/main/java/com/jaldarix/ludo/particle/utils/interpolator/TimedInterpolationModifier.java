/*
 * Animates a particle's alpha from startValue to endValue between startTime and endTime, shaping
 * progress with an Android Interpolator and holding the end values outside that window.
 */
package com.jaldarix.ludo.particle.utils.interpolator;

import android.view.animation.Interpolator;

import com.jaldarix.ludo.particle.utils.Particle;

public class TimedInterpolationModifier implements ParticleModifier {

    private int startValue;
    private int endValue;

    private long startTime;
    private long endTime;

    private Interpolator interpolator;

    private float duration;
    private float delta;

    public TimedInterpolationModifier (int startValue, int endValue, long startTime, long endTime, Interpolator
            interpolator) {

        this.startValue = startValue;
        this.endValue = endValue;

        this.startTime = startTime;
        this.endTime = endTime;

        // duration and delta are computed once here, so each modify call only scales and offsets.
        duration = (float) (this.endTime - this.startTime);
        delta = this.endValue - this.startValue;

        this.interpolator = interpolator;
    }

    @Override
    public void modify (Particle p, long currentTime) {

        if (currentTime < startTime) {

            p.alpha = startValue;

        } else if (currentTime > endTime) {

            p.alpha = endValue;

        } else {

            // With start 0, end 1000 and current 250 the fraction is 0.25; with a linear
            // interpolator, alpha 255 to 0 gives 255 - 63.75, truncated to 191.
            float time = (currentTime - startTime) * 1.0f / duration;
            time = interpolator.getInterpolation(time);

            p.alpha = (int) (startValue + delta * time);
        }

    }
}

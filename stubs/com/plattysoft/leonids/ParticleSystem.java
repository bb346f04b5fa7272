// Stand-in for com.plattysoft.leonids.ParticleSystem (Leonids particle effects): takes the settings of an
// effect and its emit calls, and draws nothing.
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;
import android.view.animation.Interpolator;

import com.plattysoft.leonids.modifiers.ParticleModifier;

public class ParticleSystem {
    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return this;
    }

    public ParticleSystem setSpeedByComponentsRange(float speedMinX, float speedMaxX, float speedMinY, float speedMaxY) {
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        return this;
    }

    public ParticleSystem setFadeOut(long millis, Interpolator interpolator) {
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        return this;
    }

    /**
     * No particles are emitted and nothing is added to the activity's views, unlike Leonids, which
     * animates them from the emitter.
     */
    public void oneShot(View emitter, int numParticles) {
    }

    public void cancel() {
    }
}

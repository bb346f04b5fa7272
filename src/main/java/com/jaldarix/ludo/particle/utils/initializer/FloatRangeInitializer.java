/*
 * Sets a particle's size to a uniform random float from min (inclusive) up to max (exclusive),
 * using the caller's Random.
 */
package com.jaldarix.ludo.particle.utils.initializer;

import com.jaldarix.ludo.particle.utils.Particle;

import java.util.Random;

public class FloatRangeInitializer implements ParticleInitializer {

    private float min;
    private float max;

    public FloatRangeInitializer (float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void initialize (Particle p, Random r) {
        // nextFloat gives a value in [0, 1), so with min 2 and max 6 a draw of 0.5 gives size 4.
        p.size = r.nextFloat() * (max - min) + min;
    }
}

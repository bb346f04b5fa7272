/*
 * Sets a particle's rotation, not its size, to a uniform random float from min (inclusive) up to
 * max (exclusive).
 */
package com.jaldarix.ludo.particle.utils.initializer;

import com.jaldarix.ludo.particle.utils.Particle;

import java.util.Random;

public class ReverseRangeInitializer implements ParticleInitializer {

    private float max;
    private float min;

    public ReverseRangeInitializer (float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void initialize (Particle p, Random r) {
        // With min -30 and max 30, a draw of 0.25 gives rotation -15.
        p.rotation = r.nextFloat() * (max - min) + min;
    }
}

/*
 * Contract for setting one property of a newly made particle, with the supplied Random providing
 * any randomness.
 */
package com.jaldarix.ludo.particle.utils.initializer;

import com.jaldarix.ludo.particle.utils.Particle;

import java.util.Random;

public interface ParticleInitializer {

    void initialize (Particle p, Random r);

}

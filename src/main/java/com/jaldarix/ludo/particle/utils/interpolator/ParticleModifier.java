/*
 * Contract for updating a live particle's state from the current time.
 */
package com.jaldarix.ludo.particle.utils.interpolator;

import com.jaldarix.ludo.particle.utils.Particle;

public interface ParticleModifier {

    public void modify (Particle p, long currentTime);
}

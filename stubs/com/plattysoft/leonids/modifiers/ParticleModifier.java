// Stand-in for com.plattysoft.leonids.modifiers.ParticleModifier (Leonids): a change applied to particles
// over their life.
package com.plattysoft.leonids.modifiers;

public interface ParticleModifier {
}

// Stand-in for com.plattysoft.leonids.modifiers.ScaleModifier (Leonids): scales particles between two
// values over a time window.
package com.plattysoft.leonids.modifiers;

public class ScaleModifier implements ParticleModifier {
    public ScaleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
    }
}

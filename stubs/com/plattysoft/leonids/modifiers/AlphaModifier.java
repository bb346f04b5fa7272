// Stand-in for com.plattysoft.leonids.modifiers.AlphaModifier (Leonids): fades particles between two
// alpha values over a time window.
package com.plattysoft.leonids.modifiers;

public class AlphaModifier implements ParticleModifier {
    public AlphaModifier(int initialValue, int finalValue, long startMillis, long endMillis) {
    }
}

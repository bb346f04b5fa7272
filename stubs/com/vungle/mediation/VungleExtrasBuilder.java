// Stand-in for the Vungle AdMob mediation adapter's extras builder: the placement ids as a Bundle.
package com.vungle.mediation;

import android.os.Bundle;

public final class VungleExtrasBuilder {
    private final Bundle bundle = new Bundle();

    public VungleExtrasBuilder(String[] placements) {
        bundle.putStringArray("allPlacements", placements);
    }

    public Bundle build() {
        return bundle;
    }
}

// Stand-in for Google Mobile Ads' AdMob mediation adapter class (its class keys network extras such as npa=1).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

// Stand-in for the Vungle AdMob mediation adapter (interstitial); its class keys the Vungle network extras.
package com.vungle.mediation;

public class VungleInterstitialAdapter {
}

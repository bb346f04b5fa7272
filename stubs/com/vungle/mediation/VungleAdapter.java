// Stand-in for the Vungle AdMob mediation adapter (rewarded video); its class keys the Vungle network extras.
package com.vungle.mediation;

public class VungleAdapter {
}

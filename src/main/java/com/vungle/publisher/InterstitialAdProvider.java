/*
 * get() builds an InterstitialAd with its no-argument constructor, passes it with the stored
 * injector to a.a.d.a, and returns the result. c() gives the same value as Object.
 */
package com.vungle.publisher;

import a.a.c;

public final class InterstitialAdProvider implements c {
  private final a.b_2<InterstitialAd> interstitialAdProvider;
  private static final boolean checksDisabled = true;

  public InterstitialAdProvider(a.b_2<InterstitialAd> interstitialAdProvider) {
    // checksDisabled is always true, so a null injector is accepted here.
    if (!(checksDisabled || interstitialAdProvider != null)) {
      throw new AssertionError();
    }
    this.interstitialAdProvider = interstitialAdProvider;
  }

  @Override
  public Object c() {
    return get();
  }

  public InterstitialAd get() {
    return a.a.d.a(interstitialAdProvider, new InterstitialAd());
  }

  public static c<InterstitialAd> create(a.b_2<InterstitialAd> interstitialAdProvider) {  
    return new InterstitialAdProvider(interstitialAdProvider);
  }

}

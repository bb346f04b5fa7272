/*
 * get() builds an InterstitialAd.InterstitialAdFactory directly and passes it with the injector
 * given at construction to a.a.d.a, returning that call's result. c() returns the same value as
 * Object, and create wraps the constructor.
 */
package com.vungle.publisher;

import a.a.c;

public final class InterstitialAdFactoryProvider implements c {
  private final a.b_2<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider;
  private static final boolean checksDisabled = true;

  public InterstitialAdFactoryProvider(a.b_2<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider) {
    // With checksDisabled set to true this guard never throws, so a null injector shows up only
    // when get() runs.
    if (!(checksDisabled || interstitialAdFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.interstitialAdFactoryProvider = interstitialAdFactoryProvider;
  }

  @Override
  public Object c() {
    return get();
  }

  public InterstitialAd.InterstitialAdFactory get() {
    return a.a.d.a(interstitialAdFactoryProvider, new InterstitialAd.InterstitialAdFactory());
  }

  public static c<InterstitialAd.InterstitialAdFactory> create(a.b_2<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider) {  
    return new InterstitialAdFactoryProvider(interstitialAdFactoryProvider);
  }

}

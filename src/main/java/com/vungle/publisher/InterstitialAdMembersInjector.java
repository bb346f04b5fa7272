/*
 * Fills an InterstitialAd after it is built, setting environment and interstitialAdFactory from
 * one get() call on each provider passed to the constructor. The raw a(Object) casts its argument
 * and hands off to injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class InterstitialAdMembersInjector implements a.b_2 {
  private final Provider<Environment> adProvider;
  private final Provider<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider;
  private static final boolean checksDisabled = true;

  public InterstitialAdMembersInjector(Provider<Environment> adProvider, Provider<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider) {
    if (!(checksDisabled || adProvider != null)) {
      throw new AssertionError();
    }
    this.adProvider = adProvider;
    if (!(checksDisabled || interstitialAdFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.interstitialAdFactoryProvider = interstitialAdFactoryProvider;
  }

  public static a.b_2<InterstitialAd> create(Provider<Environment> adProvider, Provider<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider) {  
    return new InterstitialAdMembersInjector(adProvider, interstitialAdFactoryProvider);
  }

  @Override
  public void a(Object o) {
    // Throws ClassCastException for anything that is not an InterstitialAd.
    injectMembers((InterstitialAd) o);
  }

  public void injectMembers(InterstitialAd instance) {
    if (instance == null) {
      // A null target is rejected before either provider is called.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.environment = adProvider.get();
    // This is the factory that getAssetBaseFactory returns, so an ad injected without it hands the
    // base class null.
    instance.interstitialAdFactory = interstitialAdFactoryProvider.get();
  }

}

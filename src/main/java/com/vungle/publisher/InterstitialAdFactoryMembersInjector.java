/*
 * Fills an InterstitialAd.InterstitialAdFactory after it is built. environment and adConfigFactory
 * are resolved through one get() call each, while interstitialAdProvider is stored as a provider.
 * The raw a(Object) casts its argument and hands off to injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class InterstitialAdFactoryMembersInjector implements a.b_2 {
  private final Provider<Environment> adProvider;
  private final Provider<InterstitialAd> interstitialAdProvider;
  private final Provider<AdConfig.AdConfigFactory> adConfigFactoryProvider;
  private static final boolean checksDisabled = true;

  public InterstitialAdFactoryMembersInjector(Provider<Environment> adProvider, Provider<InterstitialAd> interstitialAdProvider, Provider<AdConfig.AdConfigFactory> adConfigFactoryProvider) {
    // checksDisabled is always true, so none of these guards throws, and a null provider fails
    // only when injectMembers calls get() on it.
    if (!(checksDisabled || adProvider != null)) {
      throw new AssertionError();
    }
    this.adProvider = adProvider;
    if (!(checksDisabled || interstitialAdProvider != null)) {
      throw new AssertionError();
    }
    this.interstitialAdProvider = interstitialAdProvider;
    if (!(checksDisabled || adConfigFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.adConfigFactoryProvider = adConfigFactoryProvider;
  }

  public static a.b_2<InterstitialAd.InterstitialAdFactory> create(Provider<Environment> adProvider, Provider<InterstitialAd> interstitialAdProvider, Provider<AdConfig.AdConfigFactory> adConfigFactoryProvider) {  
    return new InterstitialAdFactoryMembersInjector(adProvider, interstitialAdProvider, adConfigFactoryProvider);
  }

  @Override
  public void a(Object o) {
    // Any argument that is not an InterstitialAd.InterstitialAdFactory throws ClassCastException.
    injectMembers((InterstitialAd.InterstitialAdFactory) o);
  }

  public void injectMembers(InterstitialAd.InterstitialAdFactory instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.environment = adProvider.get();
    // The provider itself is stored, so getInterstitialAd() asks it again on each call rather than
    // reusing one ad.
    instance.interstitialAdProvider = interstitialAdProvider;
    // Resolved once here; getBaseDaoFactory then returns this same AdConfigFactory for as long as
    // the factory lives.
    instance.adConfigFactory = adConfigFactoryProvider.get();
  }

}

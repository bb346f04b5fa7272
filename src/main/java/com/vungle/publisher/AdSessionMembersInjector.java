/*
 * Fills an AdSession after it is built, setting environment, clock, adSessionFactory and
 * interstitialAdFactory from one get() call on each provider given to the constructor. The raw
 * a(Object) casts its argument and hands off to injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdSessionMembersInjector implements a.b_2 {
  private final Provider<Environment> adProvider;
  private final Provider<Clock> clockProvider;
  private final Provider<AdSession.AdSessionFactory> adSessionFactoryProvider;
  private final Provider<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider;
  private static final boolean checksDisabled = true;

  public AdSessionMembersInjector(Provider<Environment> adProvider, Provider<Clock> clockProvider, Provider<AdSession.AdSessionFactory> adSessionFactoryProvider, Provider<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider) {
    // checksDisabled is always true, so these guards never throw and a null provider is kept as
    // given.
    if (!(checksDisabled || adProvider != null)) {
      throw new AssertionError();
    }
    this.adProvider = adProvider;
    if (!(checksDisabled || clockProvider != null)) {
      throw new AssertionError();
    }
    this.clockProvider = clockProvider;
    if (!(checksDisabled || adSessionFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.adSessionFactoryProvider = adSessionFactoryProvider;
    if (!(checksDisabled || interstitialAdFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.interstitialAdFactoryProvider = interstitialAdFactoryProvider;
  }

  public static a.b_2<AdSession> create(Provider<Environment> adProvider, Provider<Clock> clockProvider, Provider<AdSession.AdSessionFactory> adSessionFactoryProvider, Provider<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider) {  
    return new AdSessionMembersInjector(adProvider, clockProvider, adSessionFactoryProvider, interstitialAdFactoryProvider);
  }

  @Override
  public void a(Object o) {
    // Throws ClassCastException for anything that is not an AdSession.
    injectMembers((AdSession) o);
  }

  public void injectMembers(AdSession instance) {
    if (instance == null) {
      // A null target is rejected before any provider is called.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.environment = adProvider.get();
    instance.clock = clockProvider.get();
    // getAssetBaseFactory returns this field, so the session reaches its factory only after this
    // line runs.
    instance.adSessionFactory = adSessionFactoryProvider.get();
    // Sets the session's own interstitialAdFactory, which getBaseAdControllerFactory returns; the
    // AdSessionFactory gets its own value from a separate injector.
    instance.interstitialAdFactory = interstitialAdFactoryProvider.get();
  }

}

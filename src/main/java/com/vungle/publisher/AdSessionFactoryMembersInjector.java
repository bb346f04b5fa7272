/*
 * Fills the six injected fields of an AdSession.AdSessionFactory from providers passed in at
 * construction. Provider names do not match the fields they fill: adProvider gives environment,
 * adRecordProvider gives downloaderFactory, adConfigProvider gives cacheFactory,
 * interstitialAdFactoryProvider gives interstitialAdFactory, and streamingAdFactoryProvider gives
 * adRecordFactory. adSessionProvider is the only one stored without being resolved. The raw
 * a(Object) casts its argument and hands off to injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class AdSessionFactoryMembersInjector implements a.b_2 {
  private final Provider<Environment> adProvider;
  private final Provider<Downloader.DownloaderFactory> adRecordProvider;
  private final Provider<Cache.CacheFactory> adConfigProvider;
  private final Provider<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider;
  private final Provider<AdRecord.AdRecordFactory> streamingAdFactoryProvider;
  private final Provider<AdSession> adSessionProvider;
  private static final boolean checksDisabled = true;

  public AdSessionFactoryMembersInjector(Provider<Environment> adProvider, Provider<Downloader.DownloaderFactory> adRecordProvider, Provider<Cache.CacheFactory> adConfigProvider, Provider<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider, Provider<AdRecord.AdRecordFactory> streamingAdFactoryProvider, Provider<AdSession> adSessionProvider) {
    // checksDisabled is always true, so none of these six guards throws, and a null provider
    // surfaces only when injectMembers calls get() on it.
    if (!(checksDisabled || adProvider != null)) {
      throw new AssertionError();
    }
    this.adProvider = adProvider;
    if (!(checksDisabled || adRecordProvider != null)) {
      throw new AssertionError();
    }
    this.adRecordProvider = adRecordProvider;
    if (!(checksDisabled || adConfigProvider != null)) {
      throw new AssertionError();
    }
    this.adConfigProvider = adConfigProvider;
    if (!(checksDisabled || interstitialAdFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.interstitialAdFactoryProvider = interstitialAdFactoryProvider;
    if (!(checksDisabled || streamingAdFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.streamingAdFactoryProvider = streamingAdFactoryProvider;
    if (!(checksDisabled || adSessionProvider != null)) {
      throw new AssertionError();
    }
    this.adSessionProvider = adSessionProvider;
  }

  public static a.b_2<AdSession.AdSessionFactory> create(Provider<Environment> adProvider, Provider<Downloader.DownloaderFactory> adRecordProvider, Provider<Cache.CacheFactory> adConfigProvider, Provider<InterstitialAd.InterstitialAdFactory> interstitialAdFactoryProvider, Provider<AdRecord.AdRecordFactory> streamingAdFactoryProvider, Provider<AdSession> adSessionProvider) {  
    return new AdSessionFactoryMembersInjector(adProvider, adRecordProvider, adConfigProvider, interstitialAdFactoryProvider, streamingAdFactoryProvider, adSessionProvider);
  }

  @Override
  public void a(Object o) {
    // Any argument that is not an AdSession.AdSessionFactory throws ClassCastException.
    injectMembers((AdSession.AdSessionFactory) o);
  }

  public void injectMembers(AdSession.AdSessionFactory instance) {
    if (instance == null) {
      // A null target is rejected before any of the six providers is called.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each line calls get() once, in this order, so five provider lookups happen per injection.
    instance.environment = adProvider.get();
    instance.downloaderFactory = adRecordProvider.get();
    instance.cacheFactory = adConfigProvider.get();
    instance.interstitialAdFactory = interstitialAdFactoryProvider.get();
    // The AdRecordFactory comes from streamingAdFactoryProvider, and it is what
    // getAdRecordCursorMapper later returns.
    instance.adRecordFactory = streamingAdFactoryProvider.get();
    // Stored as a provider so each getAdSession() call asks it again rather than reusing one
    // session.
    instance.adSessionProvider = adSessionProvider;
  }

}

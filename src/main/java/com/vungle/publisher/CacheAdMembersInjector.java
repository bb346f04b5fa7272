/*
 * Fills a CacheAd after it is built, setting environment and cacheAdFactory from one get() call on
 * each provider given to the constructor. The raw a(Object) casts its argument and hands off to
 * injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class CacheAdMembersInjector implements a.b_2 {
  private final Provider<Environment> adProvider;
  private final Provider<CacheAd.CacheAdFactory> cacheAdFactoryProvider;
  private static final boolean checksDisabled = true;

  public CacheAdMembersInjector(Provider<Environment> adProvider, Provider<CacheAd.CacheAdFactory> cacheAdFactoryProvider) {
    if (!(checksDisabled || adProvider != null)) {
      throw new AssertionError();
    }
    this.adProvider = adProvider;
    if (!(checksDisabled || cacheAdFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.cacheAdFactoryProvider = cacheAdFactoryProvider;
  }

  public static a.b_2<CacheAd> create(Provider<Environment> adProvider, Provider<CacheAd.CacheAdFactory> cacheAdFactoryProvider) {  
    return new CacheAdMembersInjector(adProvider, cacheAdFactoryProvider);
  }

  @Override
  public void a(Object o) {
    injectMembers((CacheAd) o);
  }

  public void injectMembers(CacheAd instance) {
    // A null target is rejected before either provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.environment = adProvider.get();
    // Unlike the factory injector, this resolves its provider right away, so the CacheAd keeps the
    // factory returned at injection time.
    instance.cacheAdFactory = cacheAdFactoryProvider.get();
  }

}

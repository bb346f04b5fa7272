/*
 * Fills a CacheAd.CacheAdFactory after it is built. environment gets a value from its provider,
 * while cacheAdProvider receives the CacheAd provider itself. The raw a(Object) entry point casts
 * to CacheAdFactory and hands off to injectMembers.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class CacheAdFactoryMembersInjector implements a.b_2 {
  private final Provider<Environment> adProvider;
  private final Provider<CacheAd> cacheAdFactoryProvider;
  private static final boolean checksDisabled = true;

  public CacheAdFactoryMembersInjector(Provider<Environment> adProvider, Provider<CacheAd> cacheAdFactoryProvider) {
    if (!(checksDisabled || adProvider != null)) {
      throw new AssertionError();
    }
    this.adProvider = adProvider;
    if (!(checksDisabled || cacheAdFactoryProvider != null)) {
      throw new AssertionError();
    }
    this.cacheAdFactoryProvider = cacheAdFactoryProvider;
  }

  public static a.b_2<CacheAd.CacheAdFactory> create(Provider<Environment> adProvider, Provider<CacheAd> cacheAdFactoryProvider) {  
    return new CacheAdFactoryMembersInjector(adProvider, cacheAdFactoryProvider);
  }

  @Override
  public void a(Object o) {
    // Any object that is not a CacheAd.CacheAdFactory throws ClassCastException here.
    injectMembers((CacheAd.CacheAdFactory) o);
  }

  public void injectMembers(CacheAd.CacheAdFactory instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.environment = adProvider.get();
    // The provider object is stored rather than a CacheAd, so getCacheAd() asks it again on every
    // call.
    instance.cacheAdProvider = cacheAdFactoryProvider;
  }

}
